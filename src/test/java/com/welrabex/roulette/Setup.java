/*
 * Plays the player's side of a setup. Setup is registered as a ContentProvider whose openFile
 * serves, read-only, the file whose absolute path is the URI's path. pick() saves the game file,
 * registers the provider, clicks the Game tab's button and feeds the picker's answer back to the
 * activity. finish() then drives the paused main looper until the converter thread is gone, and
 * pack() reads the files out of a standalone Godot pack.
 */
package com.welrabex.roulette;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The player's side of a setup: the documents provider behind the system picker, the picker's
 * answer, and waiting while the converter works.
 */
public class Setup extends ContentProvider {
    static final String AUTHORITY = "com.example.documents";

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Only openFile is used; the other operations answer null or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    /** Saves the game file on the "phone" and answers the Game tab's picker with it. */
    static void pick(LauncherActivity a, byte[] gameFile) throws Exception {
        File f = new File(a.getFilesDir(), "Download/game.exe");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), gameFile);
        Robolectric.setupContentProvider(Setup.class, AUTHORITY);
        a.show(0);
        // Once a game is ready the button reads "Set up again", and before that it starts with
        // "Pick "; Ui.text matches by prefix.
        Ui.text(a.content, a.gameReady() ? "Set up again" : "Pick ").performClick();
        // The URI is the authority followed by f's absolute path, so openFile's uri.getPath()
        // gives that same path back.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + AUTHORITY + f.getPath())));
    }

    /** Runs the main looper, 250 ms at a time, until the converter's thread has ended. */
    static void finish(Runnable eachTick) throws InterruptedException {
        // The loop ends only when no thread whose name starts with "welrabex-" is left.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("welrabex-"))) {
            Thread.sleep(10);
            // Sleeps 10 ms of real time for the worker, then advances the looper's clock by 250 ms
            // so that posted updates and delayed runnables fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (eachTick != null) eachTick.run();
        }
        // One last idle delivers whatever the thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** The files of a Godot pack, by path. */
    static Map<String, byte[]> pack(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Magic, four ints and the flags fill 24 bytes, the file base follows at 24, then 64
        // reserved bytes and the count at 96, so entries start at 100. Offsets count from that
        // base, measured from byte 0, so the pack must begin the file.
        long base = b.getLong(24);
        Map<String, byte[]> files = new LinkedHashMap<>();
        b.position(100);
        for (int i = b.getInt(96); i > 0; i--) {
            byte[] path = new byte[b.getInt()];
            b.get(path);
            // Peeks at the size 8 bytes ahead without moving; the absolute get below reads the
            // offset with getLong, which does advance the position.
            byte[] data = new byte[(int) b.getLong(b.position() + 8)];
            b.get((int) (base + b.getLong()), data);
            // Skips the size, the 16-byte MD5 and the 4-byte flags.
            b.position(b.position() + 8 + 16 + 4);
            // Paths are zero-padded to a multiple of 4, so the padding is stripped.
            files.put(new String(path, StandardCharsets.UTF_8).trim().replace("\0", ""), data);
        }
        return files;
    }
}
