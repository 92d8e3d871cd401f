/*
 * Starts a batch speed test when the batch-speed icon is tapped. It shows the busy icon and a
 * toast, then hands the work to a BatchSpeedTask, which runs on its own timer one second later.
 */
package com.daldalia.ksip.activity;

import android.view.View;
import android.widget.Toast;

import com.daldalia.ksip.R;

import java.util.Timer;

class BatchSpeedClickListener implements View.OnClickListener {
    final ChooseLineFragment fragment;

    BatchSpeedClickListener(ChooseLineFragment chooseLineFragment) {
        this.fragment = chooseLineFragment;
    }

    public void onClick(View v) {
        fragment.batchSpeedImg.setImageDrawable(fragment.getResources().getDrawable(R.drawable.batspeed2));
        Toast.makeText(fragment.getContext(), "开始测速,大约需要3-10秒,请稍候", Toast.LENGTH_SHORT).show();

        BatchSpeedTask timerTask = new BatchSpeedTask(this);

        // This is the task's own timer, which the task cancels when it ends.
        Timer timer = timerTask.timer;
        timer.schedule(timerTask, 1000);
    }
}
