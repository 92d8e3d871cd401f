/*
 * Plain holder for one line's host, port, speed and shared log buffer, all fixed at construction,
 * plus a region, line name and selected flag that are set afterwards.
 */
package com.daldalia.ksip.f;

public class PingTask {

    private String lineName;
    private String region;
    private boolean selected;

    private String host;
    private int port;
    private int speed;
    /**
     * The log buffer is kept by reference, so text appended through getLog is seen by whoever
     * passed it in.
     */
    private StringBuffer log;

    private volatile boolean finished;
    private volatile String output;
    private volatile String result;

    /**
     * The proto argument is stored as the host, and speed comes before port here, unlike the field
     * order.
     */
    public PingTask(String proto, int speed, int port, StringBuffer log) {
        this.host = proto;
        this.port = port;
        this.speed = speed;
        this.log = log;
    }

    public String getHost() {
        return host;
    }

    public void setRegion(String server_name) {
        this.region = server_name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSpeed() {
        return speed;
    }

    public void setIgnored(boolean ip_view) {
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

    public int getPort() {
        return port;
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
