/*
 * Plain holder for one line's host, ping count, reply timeout and shared log buffer, all fixed at
 * construction, plus a region, line name and selected flag that are set afterwards.
 */
package com.daldalia.ksip.f;

public class PingTask {

    private String lineName;
    private String region;
    private boolean selected;

    private String host;
    private int timeout;
    private int count;
    /**
     * The log buffer is kept by reference, so text appended through getLog is seen by whoever
     * passed it in.
     */
    private StringBuffer log;

    private volatile boolean finished;
    private volatile String output;
    private volatile String result;

    /**
     * The count comes before the timeout here, unlike the field order.
     */
    public PingTask(String host, int count, int timeout, StringBuffer log) {
        this.host = host;
        this.timeout = timeout;
        this.count = count;
        this.log = log;
    }

    public String getHost() {
        return host;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCount() {
        return count;
    }

    public void setIgnored(boolean ignored) {
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getRegion() {
        return region;
    }

    public String getLineName() {
        return lineName;
    }

    public int getTimeout() {
        return timeout;
    }

    public StringBuffer getLog() {
        return log;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The newest line the ping printed.
     */
    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    /**
     * The average round trip as "<int>ms", or "-" when no reply came.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
