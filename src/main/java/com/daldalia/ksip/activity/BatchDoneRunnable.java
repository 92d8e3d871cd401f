/*
 * Runs on the UI thread once a batch speed test has finished. It shows a completion toast and puts
 * back the idle batch-speed icon.
 */
package com.daldalia.ksip.activity;

import android.widget.Toast;

import com.daldalia.ksip.R;

class BatchDoneRunnable implements Runnable {
    final BatchDoneTask batchDoneTask;

    BatchDoneRunnable(BatchDoneTask batchDoneTask) {
        this.batchDoneTask = batchDoneTask;
    }

    public void run() {
        Toast.makeText(batchDoneTask.batchSpeedTask.clickListener.fragment.getContext(), "已完成批量测速", Toast.LENGTH_SHORT).show();
        // Restores the drawable that BatchSpeedClickListener swapped to the busy one when the run
        // started.
        batchDoneTask.batchSpeedTask.clickListener.fragment.batchSpeedImg.setImageDrawable(
                batchDoneTask.batchSpeedTask.clickListener.fragment.getResources().getDrawable(R.drawable.batspeed));
    }
}
