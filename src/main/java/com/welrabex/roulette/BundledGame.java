/*
 * Starts the game conversion and supplies its input as a read-only file descriptor. maybeStart
 * starts a conversion only when the game is not ready, no Converter is current and the last status
 * is not "error"; start clears the status file and hands Converter a null Uri. With a null Uri,
 * open copies the packaged asset into dir, publishes progress through the converter's phase,
 * detail and fraction fields, and returns a descriptor to the copy.
 */
package com.welrabex.roulette;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class BundledGame {
    private static final String ASSET = "Buckshot Roulette.exe";
    private static final long SIZE = 796325472L;

    public static void maybeStart(LauncherActivity activity) {
        if (activity.gameReady() || Converter.current != null) {
            return;
        }
        JSONObject st = activity.status();
        // A missing status counts as not failed, so a first launch starts converting at once.
        if (st == null || !"error".equals(st.optString("state"))) {
            start(activity);
        }
    }

    public static void start(LauncherActivity activity) {
        if (LauncherActivity.converting()) return;
        // Deleting the old status file keeps a previous run's error from being read for this run.
        activity.statusFile.delete();
        Converter.start(activity, null, activity.gamePck, activity.statusFile);
        activity.show(0);
    }

    public static ParcelFileDescriptor open(
            Context context, Uri uri, File dir, Converter converter) throws IOException {
        if (uri != null) {
            return context.getContentResolver().openFileDescriptor(uri, "r");
        }
        File out = new File(dir, "bundled-game.exe");
        converter.phase = "Preparing bundled game";
        converter.detail = "Reading " + ASSET + " from the APK";
        try {
            try (InputStream in = context.getAssets().open(ASSET, AssetManager.ACCESS_STREAMING);
                 FileOutputStream fileOut = new FileOutputStream(out)) {
                byte[] buf = new byte[1024 * 1024];
                int count;
                long copied = 0L;
                while ((count = in.read(buf)) != -1) {
                    fileOut.write(buf, 0, count);
                    copied += count;
                    // Integer division gives whole megabytes, so 5,500,000 bytes shows as "5 / 759
                    // MB".
                    converter.detail = (copied / 1048576) + " / 759 MB";
                    // Copying fills only the first 1% of progress: half of SIZE copied gives
                    // 0.005, and the value stops at 0.01.
                    converter.fraction = Math.min(0.01f, copied * 0.01f / SIZE);
                }
                // A short read leaves a truncated copy, so it fails here instead of being
                // converted.
                if (copied != SIZE) {
                    throw new IOException("The bundled game file is incomplete.");
                }
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            converter.phase = "Checking the game file";
            converter.detail = "Verifying the bundled EXE";
            return descriptor;
        } finally {
            // The open descriptor stays readable after the file is unlinked.
            out.delete();
        }
    }
}
