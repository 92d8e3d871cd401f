package com.daldalia.ksip.activity;

import android.app.Activity;

import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.ping.Pinger;

class PingOneTask implements Runnable {
    final BatchSpeedTask batchSpeedTask;
    final String ip;
    final int index;

    PingOneTask(BatchSpeedTask batchSpeedTask, String ip, int index) {
        this.batchSpeedTask = batchSpeedTask;
        this.ip = ip;
        this.index = index;
    }

    public void run() {
        PingTask pingTask = new PingTask(this.ip, 3, 5, new StringBuffer());
        Pinger.runPing(pingTask);
        String speed = pingTask.getResult();
        Activity activity = batchSpeedTask.clickListener.fragment.getActivity();
        // null once the user has left the screen: there is no row left to show the result
        if (activity != null) activity.runOnUiThread(new UpdateSpeedRunnable(this, speed));
    }
}
