/*
 * Keeps one account and the ConfigData it received, and turns the stored "HH:mm" power times into
 * the next matching moment in the default time zone. Getters that go through deviceSettings give
 * null or 0 until setDeviceSettings has been called. save writes the whole object to PrefsStore,
 * and the tests read it back with PrefsStore.getConfigs.
 */
package model;

import java.util.Calendar;

import app.PrefsStore;

/**
 * The stored account: credentials, the remember flag, the server it signed in to and the device settings it got.
 */
public class Configs {
    private final String userName;
    private final String password;
    private boolean rememberMe;
    /**
     * Read from PrefsStore once, when the object is built; changing SERVER_URL afterwards leaves
     * this value as it was.
     */
    private final String serverUrl = PrefsStore.getString("SERVER_URL");
    private ConfigData deviceSettings;

    public Configs(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * These three id getters and getIntervalMinutes give null (or 0) rather than throwing while no
     * settings are attached.
     */
    public String getAccountId() {
        return deviceSettings == null ? null : deviceSettings.getAccountId();
    }

    public String getUserId() {
        return deviceSettings == null ? null : deviceSettings.getUserId();
    }

    public String getToken() {
        return deviceSettings == null ? null : deviceSettings.getToken();
    }

    public int getIntervalMinutes() {
        return deviceSettings == null ? 0 : deviceSettings.getIntervalMinutes();
    }

    /**
     * The next power-on (true) or power-off (false) time after now, or null when the settings have none.
     */
    public Calendar getTime(boolean powerOn) {
        String time = deviceSettings == null ? null : deviceSettings.getPowerTime(powerOn);
        // Takes one or two hour digits and exactly two minute digits. "6:30" and "06:30" pass,
        // while "0630", "6:3" or an empty string give null, so parseInt only ever sees digits.
        if (time == null || !time.matches("\\d{1,2}:\\d{2}")) return null;
        String[] parts = time.split(":");
        return nextTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    /** Today at hours:minutes, or tomorrow when that has passed. */
    public static Calendar nextTime(int hours, int minutes) {
        // With now at 14:03, nextTime(14, 5) gives today at 14:05 and nextTime(6, 30) gives
        // tomorrow at 06:30.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time equal to now is not after it, so it also moves to tomorrow. Adding to
        // DAY_OF_MONTH rolls over month and year ends.
        if (!time.after(Calendar.getInstance())) time.add(Calendar.DAY_OF_MONTH, 1);
        return time;
    }

    /**
     * Returns this so that settings and save can be chained onto the constructor.
     */
    public Configs setDeviceSettings(ConfigData deviceSettings) {
        this.deviceSettings = deviceSettings;
        return this;
    }

    public void save() {
        // The whole object goes under the "Configs" key; removing that key is how the tests leave
        // no account.
        PrefsStore.putObject("Configs", this);
    }
}
