/*
 * Plain mutable holder of four free-form string fields describing a log upload; none of them is
 * validated or formatted here.
 */
package com.fenrorex.library.entity.logger;

/**
 * 日志上传描述
 */
public class LoggerDescBody {

    private String deviceid;
    private String userId;
    private String versionname;
    /**
     * Stored exactly as given; no time format is enforced.
     */
    private String logtime;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public String getLogtime() {
        return logtime;
    }

    public void setLogtime(String logtime) {
        this.logtime = logtime;
    }
}
