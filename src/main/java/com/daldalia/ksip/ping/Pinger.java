/*
 * Runs the system ping command for one PingTask, handing each output line and the average round
 * trip to the task.
 */
package com.daldalia.ksip.ping;

import com.daldalia.ksip.f.PingTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {

    private static final Pattern RTT = Pattern.compile("min/avg/max\\S* = [\\d.]+/([\\d.]+)/");
    private static final Pattern TIME = Pattern.compile("time[=<]([\\d.]+) ?ms");

    /**
     * Blocks until ping exits. The task's timeout is the reply timeout in seconds. Each output
     * line, or each group of lines read at once, becomes the task's output. The result is "-"
     * when no reply came or ping could not run, and the task is marked finished in every case.
     */
    public static void runPing(PingTask task) {
        String result = "-";
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(task.getCount()),
                    "-W", String.valueOf(task.getTimeout()), task.getHost())
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String avg = null;
            double sum = 0;
            int replies = 0;
            String line;
            StringBuilder block = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Lines that arrive together (the summary at the end) are handed on as one block,
                // so a caller polling getOutput does not miss any of them.
                block.append(block.length() > 0 ? "\n" : "").append(line);
                if (!reader.ready()) {
                    task.setOutput(block.toString());
                    block.setLength(0);
                }
                task.getLog().append(line).append("\n");
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    sum += Double.parseDouble(time.group(1));
                    replies++;
                }
                Matcher rtt = RTT.matcher(line);
                if (rtt.find()) {
                    avg = rtt.group(1);
                }
            }
            process.waitFor();
            // Callers poll getOutput until isFinished: give them time to take the last block.
            Thread.sleep(200);
            if (avg != null) {
                result = Math.round(Double.parseDouble(avg)) + "ms";
            } else if (replies > 0) {
                result = Math.round(sum / replies) + "ms";
            }
        } catch (Exception e) {
            result = "-";
        } finally {
            task.setResult(result);
            task.setFinished(true);
        }
    }
}
