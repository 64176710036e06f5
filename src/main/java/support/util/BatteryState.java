/*
 * Shared static battery state: a filter for battery-changed broadcasts, a level that starts as
 * NaN, and a timestamp.
 */
package support.util;

import android.content.IntentFilter;

public final class BatteryState
{
    public static long lastUpdateMillis;
    public static IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    public static float batteryLevel = Float.NaN;
}
