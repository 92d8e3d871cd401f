/*
 * Applies one host's ping result on the UI thread. It stores the result on that host's row in the
 * batch's captured line list and redraws the fragment's list.
 */
package com.daldalia.ksip.activity;

class UpdateSpeedRunnable implements Runnable {
    final PingOneTask pingOneTask;
    final String speed;

    UpdateSpeedRunnable(PingOneTask pingOneTask, String speed) {
        this.pingOneTask = pingOneTask;
        this.speed = speed;
    }

    public void run() {
        pingOneTask.batchSpeedTask.lines.get(pingOneTask.index).setPingResult(speed);
        pingOneTask.batchSpeedTask.clickListener.fragment.lineAdapter.notifyDataSetChanged();
    }
}
