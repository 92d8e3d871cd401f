package com.daldalia.ksip.activity;

import java.util.TimerTask;

class BatchDoneTask extends TimerTask {
    final BatchSpeedTask batchSpeedTask;

    BatchDoneTask(BatchSpeedTask batchSpeedTask2) {
        this.batchSpeedTask = batchSpeedTask2;
    }

    public void run() {
        batchSpeedTask.clickListener.fragment.getActivity().runOnUiThread(new BatchDoneRunnable(this));
    }
}
