package com.welrabex.roulette;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packages the game logs, config, telemetry and logcat into a zip and saves it to the
 *  shared Downloads collection (or the app's external files folder on older Android). */
final class LogExport {
  /**
   * Static helpers only; never instantiated.
   */
  private LogExport() {}

  /**
   * Per-file cap of 8 MiB (8,388,608 bytes), applied by read().
   */
  static final int MAX_FILE = 8 * 1024 * 1024;
  static final int MAX_TELEMETRY_FILES = 5;

  // Runs on a background thread; reading logcat and zipping take a while.
  static void run(Activity act) {
    new Thread(() -> {
      // The name has minute resolution, so two exports in the same minute share a name. Locale.US
      // keeps the digits ASCII, e.g. WelrabexRoulette-logs-2024-01-31_09-05.zip.
      String name = "WelrabexRoulette-logs-"
          + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date()) + ".zip";
      try {
        File tmp = new File(act.getCacheDir(), name);
        build(act, tmp);
        Uri uri = save(act, tmp, name);
        act.runOnUiThread(() -> share(act, uri, name));
      } catch (Exception e) {
        // e.getMessage() may be null, and the string concatenation then shows "null".
        act.runOnUiThread(() ->
            ((KitActivity) act).toast("Could not export the logs: " + e.getMessage()));
      }
    }, "log-export").start();
  }

  /**
   * Entry names must be unique within one zip, as ZipOutputStream throws on a duplicate name. Logs
   * keep their path below the storage they were found in, so same-named logs don't collide.
   */
  static void build(Activity act, File out) throws Exception {
    File dir = act.getExternalFilesDir(null);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      StringBuilder note = new StringBuilder()
          .append("app ").append(((KitActivity) act).appVersion()).append('\n')
          .append("device ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append(" (").append(Build.DEVICE).append(")\n")
          .append("android ").append(Build.VERSION.RELEASE)
          .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
          .append("abi ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n')
          .append("exported ").append(new Date()).append('\n');
      put(zip, "info.txt", note.toString().getBytes(StandardCharsets.UTF_8));
      put(zip, "logcat.txt", logcat());
      // Internal storage is searched up to 4 folder levels deep. External storage is searched 3
      // levels deep.
      File files = act.getFilesDir();
      for (File f : findLogs(files, 4))
        put(zip, "game-log/internal/" + files.toPath().relativize(f.toPath()), read(f));
      if (dir != null) {
        for (File f : findLogs(dir, 3))
          put(zip, "game-log/external/" + dir.toPath().relativize(f.toPath()), read(f));
        File cfg = new File(dir, "config");
        // listFiles returns null when the config folder is missing, so that case is skipped.
        File[] iniFiles = cfg.listFiles((d, n) -> n.endsWith(".ini"));
        if (iniFiles != null)
          for (File f : iniFiles) put(zip, "config/" + f.getName(), read(f));
        // Conversion state.
        File status = new File(dir, "convert_status.json");
        if (status.isFile()) put(zip, "convert_status.json", read(status));
        File[] snaps = new File(dir, "telemetry").listFiles(File::isFile);
        if (snaps != null) {
          // Newest first; only the most recent few are included.
          Arrays.sort(snaps, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
          // At most MAX_TELEMETRY_FILES entries; with 12 snapshots, only the 5 newest are zipped.
          for (int i = 0; i < Math.min(MAX_TELEMETRY_FILES, snaps.length); i++)
            put(zip, "telemetry/" + snaps[i].getName(), read(snaps[i]));
        }
      }
    }
  }

  /**
   * Collects only *.log files whose parent folder is named "logs". depth counts the folder levels
   * still allowed below dir: depth 0 lists dir itself, and a negative depth returns an empty list.
   */
  static List<File> findLogs(File dir, int depth) {
    List<File> out = new ArrayList<>();
    if (dir == null || depth < 0) return out;
    // Null when dir is missing or unreadable. The result is then an empty list, not an error.
    File[] files = dir.listFiles();
    if (files == null) return out;
    for (File f : files) {
      if (f.isDirectory()) {
        // Skip our own payload and telemetry folders.
        if (f.getName().equals("payload") || f.getName().equals("telemetry")) continue;
        out.addAll(findLogs(f, depth - 1));
      } else if (f.getName().endsWith(".log") && dir.getName().equals("logs")) {
        out.add(f);
      }
    }
    return out;
  }

  /**
   * -d dumps and exits, -t keeps the last 20000 lines, and -v time adds timestamps. stderr is
   * merged into the output, so errors appear in the text too.
   */
  static byte[] logcat() {
    try {
      Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "20000")
          .redirectErrorStream(true).start();
      // Drain the output before waitFor(); a full pipe buffer would block logcat and hang the
      // wait.
      byte[] out = KitActivity.readAll(p.getInputStream());
      p.waitFor();
      return out;
    } catch (Exception e) {
      // On failure the entry still exists and holds the error text instead.
      return ("logcat not available: " + e).getBytes(StandardCharsets.UTF_8);
    }
  }

  /**
   * Reads the whole file into memory, then trims it. A 10 MiB log keeps bytes 2 MiB..10 MiB, its
   * newest 8 MiB.
   */
  static byte[] read(File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      byte[] all = KitActivity.readAll(in);
      // Keep the newest bytes if a log grows past the cap.
      return all.length > MAX_FILE
          ? Arrays.copyOfRange(all, all.length - MAX_FILE, all.length) : all;
    }
  }

  static void put(ZipOutputStream zip, String path, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(path));
    zip.write(data);
    zip.closeEntry();
  }

  /**
   * Returns the MediaStore Uri on API 29+, or null on older versions. share() uses null to choose
   * the "saved in app folder" message. The temp zip is deleted only after a successful copy.
   */
  static Uri save(Activity act, File zip, String name) throws Exception {
    if (Build.VERSION.SDK_INT >= 29) {
      ContentValues v = new ContentValues();
      v.put(MediaStore.Downloads.DISPLAY_NAME, name);
      v.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
      v.put(MediaStore.Downloads.RELATIVE_PATH, "Download");
      Uri u = act.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
      // insert() returns null when the Downloads collection can't take the row. This surfaces as
      // an export error.
      if (u == null) throw new IOException("Downloads is not available");
      try (OutputStream os = act.getContentResolver().openOutputStream(u);
           InputStream in = new FileInputStream(zip)) {
        os.write(KitActivity.readAll(in));
      }
      zip.delete();
      return u;
    }
    // Before Android 10 the zip goes to the app's external files folder.
    File app = new File(act.getExternalFilesDir(null), name);
    try (InputStream in = new FileInputStream(zip);
         OutputStream os = new FileOutputStream(app)) {
      os.write(KitActivity.readAll(in));
    }
    zip.delete();
    return null;
  }

  /**
   * Must run on the UI thread (toast and startActivity). A null u means the older-Android path was
   * used, which has no share Uri.
   */
  static void share(Activity act, Uri u, String name) {
    KitActivity a = (KitActivity) act;
    if (u == null) {
      a.toast("Saved as " + name + " in Android/data/com.welrabex.roulette/files.");
      return;
    }
    a.toast("Saved to Downloads: " + name);
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
        .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      act.startActivity(Intent.createChooser(send, "Send the logs"));
    } catch (Exception ignored) {
      // The file is in Downloads either way.
    }
  }
}
