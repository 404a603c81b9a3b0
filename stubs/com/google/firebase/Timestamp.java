package com.google.firebase;

/**
 * Stand-in for Firebase's com.google.firebase.Timestamp (Firebase is not served): a point in time as seconds
 * and nanoseconds since the epoch.
 */
public final class Timestamp {
    private final long seconds;
    private final int nanoseconds;

    /**
     * Only nanoseconds are range-checked here; Firebase's Timestamp also rejects seconds outside
     * years 1 to 9999.
     */
    public Timestamp(long seconds, int nanoseconds) {
        if (nanoseconds < 0 || nanoseconds >= 1_000_000_000) {
            throw new IllegalArgumentException("Timestamp nanoseconds out of range: " + nanoseconds);
        }
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanoseconds() {
        return nanoseconds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && seconds == ((Timestamp) o).seconds
            && nanoseconds == ((Timestamp) o).nanoseconds;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(seconds) + nanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }
}
