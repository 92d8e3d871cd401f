package com.daldalia.ksip.activity;

import com.daldalia.ksip.f.VpnLine;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BatchSpeedTask extends TimerTask {
    final BatchSpeedClickListener clickListener;
    // The rows of this run: a search or filter that replaces the fragment's list meanwhile
    // does not move the results onto other rows.
    final List<VpnLine> lines;
    // The timer this task runs on; run() cancels it at its end, so its thread ends.
    final Timer timer = new Timer();

    BatchSpeedTask(BatchSpeedClickListener batchSpeedClickListener) {
        this.clickListener = batchSpeedClickListener;
        this.lines = batchSpeedClickListener.fragment.lineList;
    }

    public void run() {
        ExecutorService threadPool = Executors.newFixedThreadPool(500);

        for (int i = 0; i < lines.size(); i++) {
            String remoteHost = lines.get(i).getHost();
            threadPool.execute(new PingOneTask(this, remoteHost, i));
        }
        threadPool.shutdown();
        while (true) {
            if (threadPool.isTerminated()) break;
        }
        // delay2S wait pingtaskdone
        BatchDoneTask wait2STask = new BatchDoneTask(this);
        Timer timer2S = wait2STask.timer;
        timer2S.schedule(wait2STask, 2000);
        timer.cancel();
    }
}
