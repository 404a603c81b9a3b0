/*
 * Holds three fixed drawable resource ids as compile-time int constants.
 */
package resources;

public final class ResourceIds {
    public static final int firstDrawableId = 2131230936;
    public static final int secondDrawableId = 2131231137;
    public static final int thirdDrawableId = 2131231249;
}
