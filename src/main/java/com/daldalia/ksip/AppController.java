package com.daldalia.ksip;

/**
 * Application subclass holding process-wide settings and session state. Other code reaches it
 * either through getInstance or by casting getApplicationContext.
 */
public class AppController extends VpnApplication {

    /**
     * Assigned only in onCreate, so getInstance returns null until the application has been
     * created.
     */
    private static AppController instance;
    private boolean loggedIn;
    private String username;
    private String password;
    private String accessKey;
    private String serverUrl;
    private String proxyUrl;
    private String configUrl;
    private String installId;
    private String authToken;
    private String sessionToken;
    private int maxRetries;
    /**
     * Defaults to 60. Every other int field starts at 0 and every reference field at null until
     * its setter runs.
     */
    private int refreshInterval=60;
    private int readTimeout;
    private int threadCount;
    private int retryDelay;
    private String fallbackDomain;
    private String logPath;
    private String cachePath;
    private String domainName;
    private String webDomainName;
    private String region;
    private String language;
    private String nodeName;
    private String pingHost;
    private String pingPath;
    private String channelId;
    private int port;
    private String deviceId;

    /**
     * Returns the object registered in onCreate, or null if called before that.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }
    public String getWebDomainName() {return webDomainName;    }
    public String getDomainName() {        return domainName;    }
    public boolean getLoggedIn() {        return loggedIn;    }
    public int getRefreshInterval() {        return refreshInterval;    }
    public String getSessionToken() {        return sessionToken;    }
    public String getUsername() {        return username;    }
    public String getPassword() {        return password;    }
    public String getServerUrl() {        return serverUrl;    }
    public String getAccessKey() {        return accessKey;    }
    public String getProxyUrl() {        return proxyUrl;    }
    public String getMobile() {        return deviceId;    }
    public String getRegion() {        return region;    }
    public String getLanguage() {        return language;    }
    public int getMaxRetries() {        return maxRetries;    }
    public int getThreadCount() {        return threadCount;    }
    public String getNodeName() {        return nodeName;    }
    public int getReadTimeout() {        return readTimeout;    }
    public String getPingHost() {        return pingHost;    }
    public String getFallbackDomain() {        return fallbackDomain;    }
    public int getRetryDelay() {        return retryDelay;    }
    public String getPingPath() {        return pingPath;    }
    public String getChannelId() {        return channelId;    }
    public String getCachePath() {        return cachePath;    }
    public String getLogPath() {        return logPath;    }
    public int getPort() {        return port;    }
    public String getConfigUrl() {        return configUrl;    }
    public String getInstallId() {        return installId;    }
    public String getAuthToken() {        return authToken;    }

    public void setWebDomainName(String _v) {        this.webDomainName = _v;    }
    public void setDomainName(String _v) {        this.domainName = _v;    }
    public void setLoggedIn(boolean _v) {        this.loggedIn = _v;    }
    public void setRefreshInterval(int _v) {        this.refreshInterval = _v;    }
    public void setSessionToken(String _v) {        this.sessionToken = _v;    }
    public void setUsername(String _v) {        this.username = _v;    }
    public void setPassword(String _v) {        this.password = _v;    }
    public void setServerUrl(String _v) {        this.serverUrl = _v;    }
    public void setAccessKey(String _v) {        this.accessKey = _v;    }
    public void setProxyUrl(String _v) {        this.proxyUrl = _v;    }
    public void setMobile(String _v) {        this.deviceId = _v;    }
    public void setRegion(String _v) {        this.region = _v;    }
    public void setMaxRetries(int _v) {        this.maxRetries = _v;    }
    public void setThreadCount(int _v) {        this.threadCount = _v;    }
    public void setNodeName(String _v) {        this.nodeName = _v;    }
    public void setReadTimeout(int _v) {        this.readTimeout = _v;    }
    public void setPingHost(String _v) {        this.pingHost = _v;    }
    public void setFallbackDomain(String _v) {        this.fallbackDomain = _v;    }
    public void setRetryDelay(int _v) {        this.retryDelay = _v;    }
    public void setPingPath(String _v) {        this.pingPath = _v;    }
    public void setChannelId(String _v) {        this.channelId = _v;    }
    public void setCachePath(String _v) {        this.cachePath = _v;    }
    public void setLogPath(String _v) {        this.logPath = _v;    }
    public void setPort(int _v) {        this.port = _v;    }
    public void setConfigUrl(String _v) {        this.configUrl = _v;    }
    public void setInstallId(String _v) {        this.installId = _v;    }
    public void setAuthToken(String _v) {        this.authToken = _v;    }

    /**
     * These flag setters discard their argument, so no matching state is stored and no getter
     * exists for it.
     */
    public void setReservedFlagA(boolean _v) {}

    public void setReservedFlagB(boolean _v) {}

    public void setReservedFlagC(boolean _v) {}

    public void setReservedFlagD(boolean _v) {}

    public void setReservedFlagE(boolean _v) {}

    public void setLanguage(String v) {
        this.language = v;
    }

    /**
     * Discards its argument like the flag setters above.
     */
    public void setReservedText(String v) {}

    /**
     * Runs once per process, before any activity is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate returns, so the base class finishes its own setup before
        // getInstance can hand out this object.
        instance = this;
    }
}
