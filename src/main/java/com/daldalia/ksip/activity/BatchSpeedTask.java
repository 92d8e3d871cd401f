package com.daldalia.ksip.activity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BatchSpeedTask extends TimerTask {
    final BatchSpeedClickListener clickListener;

    BatchSpeedTask(BatchSpeedClickListener batchSpeedClickListener) {
        this.clickListener = batchSpeedClickListener;
    }

    public void run() {
        ExecutorService threadPool = Executors.newFixedThreadPool(500);

        for (int i = 0; i < clickListener.fragment.lineList.size(); i++) {
            String remoteHost = clickListener.fragment.lineList.get(i).getHost();
            threadPool.execute(new PingOneTask(this, remoteHost, i));
        }
        threadPool.shutdown();
        while (true) {
            if (threadPool.isShutdown()) break;
        }
        // delay2S wait pingtaskdone
        TimerTask wait2STask = new BatchDoneTask(this);
        Timer timer2S = new Timer();
        timer2S.schedule(wait2STask, 2000);
    }
}
