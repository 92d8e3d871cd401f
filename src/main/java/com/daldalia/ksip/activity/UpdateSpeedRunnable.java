package com.daldalia.ksip.activity;

class UpdateSpeedRunnable implements Runnable {
    final PingOneTask pingOneTask;
    final String speed;

    UpdateSpeedRunnable(PingOneTask pingOneTask2, String str) {
        this.pingOneTask = pingOneTask2;
        this.speed = str;
    }

    public void run() {
        pingOneTask.batchSpeedTask.lines.get(pingOneTask.index).setPingResult(speed);
        pingOneTask.batchSpeedTask.clickListener.fragment.lineAdapter.notifyDataSetChanged();
    }
}
