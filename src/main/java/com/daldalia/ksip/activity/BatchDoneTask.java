package com.daldalia.ksip.activity;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

class BatchDoneTask extends TimerTask {
    final BatchSpeedTask batchSpeedTask;
    // The timer this task runs on; run() cancels it at its end, so its thread ends.
    final Timer timer = new Timer();

    BatchDoneTask(BatchSpeedTask batchSpeedTask) {
        this.batchSpeedTask = batchSpeedTask;
    }

    public void run() {
        Activity activity = batchSpeedTask.clickListener.fragment.getActivity();
        // null once the user has left the screen: there is nothing left to tell
        if (activity != null) activity.runOnUiThread(new BatchDoneRunnable(this));
        timer.cancel();
    }
}
