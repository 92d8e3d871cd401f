/*
 * One VPN line: a row of the server-layout tables, in the column order of
 * DatabaseHelper.createServerTable (the _id and field1 to field4 columns are not kept). Several
 * screens read the same column under names of their own, so a column may have more than one
 * getter.
 */
package com.daldalia.ksip.f;

public class VpnLine {

    private String hostName;
    private String ip;
    private int nasnum;
    private int sortnum;
    private String port;
    private String rate;
    private String markid;
    private String provincename;
    private String cityname;
    private String score;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String uptime;
    private String totalUsers;
    private String totalTraffic;
    private String logType;
    private String operator;
    private String message;
    private String configData;
    private int quality;
    private String city;
    private int type;
    private String regionName;
    private double lat;
    private double lon;
    private int collectid;
    private int isCheck;
    private int mode;
    private String modekey;
    private int localremote;
    private String configname;

    public VpnLine(String hostName, String ip, int nasnum, int sortnum, String port, String rate,
                   String markid, String provincename, String cityname, String score, String ping,
                   String speed, String countryLong, String countryShort, String numVpnSessions,
                   String uptime, String totalUsers, String totalTraffic, String logType,
                   String operator, String message, String configData, int quality, String city,
                   int type, String regionName, double lat, double lon, int collectid, int isCheck,
                   int mode, String modekey, int localremote, String configname) {
        this.hostName = hostName;
        this.ip = ip;
        this.nasnum = nasnum;
        this.sortnum = sortnum;
        this.port = port;
        this.rate = rate;
        this.markid = markid;
        this.provincename = provincename;
        this.cityname = cityname;
        this.score = score;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.numVpnSessions = numVpnSessions;
        this.uptime = uptime;
        this.totalUsers = totalUsers;
        this.totalTraffic = totalTraffic;
        this.logType = logType;
        this.operator = operator;
        this.message = message;
        this.configData = configData;
        this.quality = quality;
        this.city = city;
        this.type = type;
        this.regionName = regionName;
        this.lat = lat;
        this.lon = lon;
        this.collectid = collectid;
        this.isCheck = isCheck;
        this.mode = mode;
        this.modekey = modekey;
        this.localremote = localremote;
        this.configname = configname;
    }

    // hostName
    public String getHostName() { return hostName; }
    public String getLineName() { return hostName; }
    public String getLineId() { return hostName; }

    // ip
    public String getIp() { return ip; }
    public String getHost() { return ip; }
    public String getHostAddress() { return ip; }
    public String getAddress() { return ip; }
    public String getServerAddress() { return ip; }
    public String getServerIp() { return ip; }

    // nasnum
    public int getNasnum() { return nasnum; }

    // sortnum
    public int getSortnum() { return sortnum; }

    // port
    public String getPort() { return port; }

    // rate: the load (空闲, 低, 中, 高)
    public String getLoad() { return rate; }

    // markid: the server type
    public String getServerType() { return markid; }

    // provincename
    public String getProvince() { return provincename; }
    public String getProvinceName() { return provincename; }

    // cityname
    public String getCity() { return cityname; }
    public String getCityName() { return cityname; }

    // ping: "<int>ms", "-", or null while untested
    public String getPing() { return ping; }
    public void setPingResult(String ping) { this.ping = ping; }

    // countryLong: the line's display name
    public String getName() { return countryLong; }

    // countryShort: the area
    public String getArea() { return countryShort; }
    public String getAreaName() { return countryShort; }
    public String getRegion() { return countryShort; }
    public void setAreaName(String countryShort) { this.countryShort = countryShort; }

    // collectid: the favourite flag
    public int getCollectId() { return collectid; }

    // isCheck
    public int getChecked() { return isCheck; }
    public int getSelected() { return isCheck; }
    public void setChecked(int isCheck) { this.isCheck = isCheck; }
    public void setSelected(int isCheck) { this.isCheck = isCheck; }

    // mode: 2 is a keyword line
    public int getMode() { return mode; }

    // modekey: the keywords of a keyword line
    public String getKeyword() { return modekey; }

    // localremote: the login mode
    public int getLoginMode() { return localremote; }

    // configname
    public String getLogoUrl() { return configname; }
}
