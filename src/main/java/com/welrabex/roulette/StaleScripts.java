package com.welrabex.roulette;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Answers "does a finished conversion match the installed payload?" by reading the
 *  conversion status JSON and comparing its payload hash. */
public final class StaleScripts {
  private StaleScripts() {}

  static final String EXTRA_AFTER_UPDATE = "com.welrabex.roulette.AFTER_UPDATE";

  /** Converted content is current. If not, jump to re-convert and return false. */
  public static boolean check(Activity act) {
    try {
      File status = new File(act.getExternalFilesDir(null), "convert_status.json");
      JSONObject o;
      try (InputStream in = new FileInputStream(status)) {
        o = new JSONObject(new String(KitActivity.readAll(in), StandardCharsets.UTF_8));
      }
      // optString gives a non-null value, so a missing key fails the comparison instead of
      // throwing.
      if ("done".equals(o.optString("state"))
          && Converter.payloadHash(act).equals(o.optString("payload")))
        return true;
    } catch (Exception ignored) {
      // No or unreadable status: treat the conversion as stale.
    }
    act.startActivity(new Intent(LauncherActivity.ACTION_PLAY)
        .setClassName(act, "com.welrabex.roulette.LauncherActivity")
        .putExtra(EXTRA_AFTER_UPDATE, true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    return false;
  }
}
