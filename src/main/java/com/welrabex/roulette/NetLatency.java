package com.welrabex.roulette;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Holds a Wi-Fi lock in low-latency (or high-performance) mode for multiplayer.
 * The lock is not reference counted. Call {@link #init} first; without a context
 * or a Wi-Fi service nothing is held.
 */
public final class NetLatency {
  private NetLatency() {}

  private static Context app;
  private static WifiManager.WifiLock lock;

  /**
   * Keeps the application context, so no Activity is held by this static field.
   */
  static void init(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  /** Acquires or releases the Wi-Fi lock. Runtime errors are swallowed;
   *  returns whether the lock is held. */
  public static boolean setActive(boolean on) {
    try {
      if (app == null) return false;
      // The lock and its mode are created once and then reused for every call.
      if (lock == null) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return false;
        // Low-latency mode exists from API 29; older devices get high-performance mode.
        int mode = Build.VERSION.SDK_INT >= 29
            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        lock = wifi.createWifiLock(mode, "welrabex:multiplayer");
        // Unreferenced: one release() drops it no matter how many acquire() calls came before.
        lock.setReferenceCounted(false);
      }
      if (on && !lock.isHeld()) lock.acquire();
      else if (!on && lock.isHeld()) lock.release();
      return lock.isHeld();
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
