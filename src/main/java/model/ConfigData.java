/*
 * Gson builds this from the data of a server reply and writes the private fields directly. The
 * public getters are also used outside the package, as by the tests, while Configs reads the
 * package-private ones.
 */
package model;

/**
 * Device settings from the server: ids, token, time zone ("UTC+07:00"), daily power-on/off times ("HH:mm") and the
 * online-report interval.
 */
public class ConfigData {
    private String deviceId;
    private String accountId;
    private String userId;
    private String token;
    private String timeZone;
    private String powerOnTime;
    private String powerOffTime;
    private int intervalMinutes;

    public String getDeviceId() {
        return deviceId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    String getAccountId() {
        return accountId;
    }

    String getUserId() {
        return userId;
    }

    String getToken() {
        return token;
    }

    /**
     * true picks powerOnTime and false picks powerOffTime. Either may be null when the reply
     * lacked it, and Configs.getTime turns that into a null Calendar.
     */
    String getPowerTime(boolean powerOn) {
        return powerOn ? powerOnTime : powerOffTime;
    }

    int getIntervalMinutes() {
        return intervalMinutes;
    }
}
