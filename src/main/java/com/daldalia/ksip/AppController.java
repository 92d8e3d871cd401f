/*
 * Serves as the process-wide application object that keeps login, server, domain, line-selection
 * and interval settings in plain fields, each reached through a getter and setter. The platform
 * creates it and calls onCreate, which records it as the shared instance. Other code reaches it
 * either through getInstance or, as the about and agreement screens do, by casting
 * getApplicationContext. Each value starts from its field default when the object is created and
 * changes only when a setter runs.
 */
package com.daldalia.ksip;

public class AppController extends VpnApplication {

    /**
     * Shared reference written by onCreate; being static, it lasts as long as the class stays
     * loaded.
     */
    private static AppController instance;
    /**
     * Starts false and changes only through setLoggedIn.
     */
    private boolean loggedIn;
    private String lineUpdateTime;
    private String localPublicIp;
    private String remindOnOff;
    private String serverUrl;
    private String realNameFlag;
    private String remainStr;
    private String password;
    private String username;
    private String forceUpdate;
    private int disconnectAction;
    /**
     * Starts at 60; every other int field here starts at 0, each string at null and loggedIn at
     * false until a setter runs.
     */
    private int refreshInterval=60;
    private int oneLineInterval;
    private int manyLineInterval;
    private int loopMode;
    private String realNameCheck;
    private String latestVersion;
    private String cachePath;
    /**
     * Read by the about and agreement screens to build page URLs; those screens fill it with the
     * seed domain resource whenever it is null or empty.
     */
    private String webDomainName;
    private String wapDomainName;
    private String selectedAreaName;
    private String selectedLineName;
    private String sysDomainName;
    private String sys2DomainName;
    private String sys3DomainName;
    private String urlDownload;
    private int protocolType;
    private String mobile;

    /**
     * Returns the object that onCreate recorded, or null if called before the application's
     * onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }
    /**
     * Getters return the stored value unchanged, including null for any string that was never set.
     */
    public String getWapDomainName() {return wapDomainName;    }
    public String getWebDomainName() {        return webDomainName;    }
    public boolean getLoggedIn() {        return loggedIn;    }
    public int getRefreshInterval() {        return refreshInterval;    }
    public String getForceUpdate() {        return forceUpdate;    }
    public String getLineUpdateTime() {        return lineUpdateTime;    }
    public String getLocalPublicIp() {        return localPublicIp;    }
    public String getServerUrl() {        return serverUrl;    }
    public String getRemindOnOff() {        return remindOnOff;    }
    public String getRealNameFlag() {        return realNameFlag;    }
    public String getMobile() {        return mobile;    }
    public String getSelectedAreaName() {        return selectedAreaName;    }
    public String getSelectedLineName() {        return selectedLineName;    }
    public int getDisconnectAction() {        return disconnectAction;    }
    public int getManyLineInterval() {        return manyLineInterval;    }
    public String getSysDomainName() {        return sysDomainName;    }
    public int getOneLineInterval() {        return oneLineInterval;    }
    public String getSys2DomainName() {        return sys2DomainName;    }
    public String getRealNameCheck() {        return realNameCheck;    }
    public int getLoopMode() {        return loopMode;    }
    public String getSys3DomainName() {        return sys3DomainName;    }
    public String getUrlDownload() {        return urlDownload;    }
    public String getCachePath() {        return cachePath;    }
    public String getLatestVersion() {        return latestVersion;    }
    public int getProtocolType() {        return protocolType;    }
    public String getRemainStr() {        return remainStr;    }
    public String getPassword() {        return password;    }
    public String getUsername() {        return username;    }

    /**
     * Setters store the argument as given, without null or range checks, so an empty string or a
     * negative interval is kept as is and callers must check values themselves.
     */
    public void setWapDomainName(String _v) {        this.wapDomainName = _v;    }
    public void setWebDomainName(String _v) {        this.webDomainName = _v;    }
    public void setLoggedIn(boolean _v) {        this.loggedIn = _v;    }
    public void setRefreshInterval(int _v) {        this.refreshInterval = _v;    }
    public void setForceUpdate(String _v) {        this.forceUpdate = _v;    }
    public void setLineUpdateTime(String _v) {        this.lineUpdateTime = _v;    }
    public void setLocalPublicIp(String _v) {        this.localPublicIp = _v;    }
    public void setServerUrl(String _v) {        this.serverUrl = _v;    }
    public void setRemindOnOff(String _v) {        this.remindOnOff = _v;    }
    public void setRealNameFlag(String _v) {        this.realNameFlag = _v;    }
    public void setMobile(String _v) {        this.mobile = _v;    }
    public void setSelectedAreaName(String _v) {        this.selectedAreaName = _v;    }
    public void setDisconnectAction(int _v) {        this.disconnectAction = _v;    }
    public void setManyLineInterval(int _v) {        this.manyLineInterval = _v;    }
    public void setSysDomainName(String _v) {        this.sysDomainName = _v;    }
    public void setOneLineInterval(int _v) {        this.oneLineInterval = _v;    }
    public void setSys2DomainName(String _v) {        this.sys2DomainName = _v;    }
    public void setRealNameCheck(String _v) {        this.realNameCheck = _v;    }
    public void setLoopMode(int _v) {        this.loopMode = _v;    }
    public void setSys3DomainName(String _v) {        this.sys3DomainName = _v;    }
    public void setUrlDownload(String _v) {        this.urlDownload = _v;    }
    public void setCachePath(String _v) {        this.cachePath = _v;    }
    public void setLatestVersion(String _v) {        this.latestVersion = _v;    }
    public void setProtocolType(int _v) {        this.protocolType = _v;    }
    public void setRemainStr(String _v) {        this.remainStr = _v;    }
    public void setPassword(String _v) {        this.password = _v;    }
    public void setUsername(String _v) {        this.username = _v;    }

    public void setOneLineAutoEnabled(boolean _v) {}

    public void setAutoConnectLast(boolean _v) {}

    public void setAutoStartApp(boolean _v) {}

    public void setHideMain(boolean _v) {}

    public void setManyLineAutoEnabled(boolean _v) {}

    public void setSelectedLineName(String v) {
        this.selectedLineName = v;
    }

    public void setWeb2DomainName(String v) {}

    public void setLogoUrl(String v) {}

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded only after super.onCreate returns, so a getInstance call made during the
        // parent's setup still sees null.
        instance = this;
    }
}
