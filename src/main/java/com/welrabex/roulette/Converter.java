/*
 * Converts a game executable or bare pack into a rebuilt engine pack for the phone. run() indexes
 * the source pack with readPck, matches the engine version and the project.binary MD5 against the
 * bundled versions.json, patches the settings through Ecfg, converts S3TC textures to ETC2 on a
 * thread pool, and has write() build the new pack into a .part file that is renamed over out.
 * refreshScripts takes the same path with the existing output pack as its source, but only swaps
 * the autoloads and the bundled script payload. Progress lives in volatile fields that set()
 * updates from any thread; writeStatus stores them as JSON, and state changes only after that.
 * readPck must run before read, identify or write, because they depend on src, entries, byPath and
 * engine.
 */
package com.welrabex.roulette;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the player's Buckshot Roulette game file into a game pack for the
 * phone: patches the project settings, adds Welrabex's scripts and converts
 * the S3TC textures to ETC2. Runs on a background thread and reports progress
 * through a small status file.
 */
final class Converter implements Runnable {

    /**
     * The one run the UI watches; start and refresh replace it only when no run is still in state
     * running.
     */
    static volatile Converter current;

    /**
     * Launches a full conversion on a new thread just below normal priority. If a run is already
     * running, that run is returned and these arguments are dropped. It is synchronized on the
     * class together with refresh, so two callers cannot both create a run.
     */
    static synchronized Converter start(Context ctx, Uri src, File out, File statusFile) {
        if (current != null && "running".equals(current.state)) {
            return current;
        }
        current = new Converter(ctx, src, out, statusFile);
        Thread t = new Thread(current, "welrabex-convert");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        return current;
    }

    /**
     * Re-applies only the welrabex scripts to the already-converted game pck.
     */
    static synchronized Converter refresh(Context ctx, File out, File statusFile) {
        if (current != null && "running".equals(current.state)) {
            return current;
        }
        // Source is null here, because refreshOnly makes run() skip the source file entirely.
        current = new Converter(ctx, null, out, statusFile);
        // Set before the thread starts, so the new thread is guaranteed to see it even though the
        // field is not volatile.
        current.refreshOnly = true;
        Thread t = new Thread(current, "welrabex-refresh");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        return current;
    }

    /** Name of the icon file saved next to the pck. */
    static final String ICON_FILE = "game_icon.png";

    /**
     * Starts as running, and that is what makes start and refresh refuse a second run until run()
     * finishes.
     */
    volatile String state = "running"; // running | done | error
    // How the run ended; state takes it only once the status file holds it, so the UI never
    // sees a finished run before the status it reads back is written.
    private String end = "running";
    /**
     * Progress fields written by the run thread and by texture workers through set(). Each field
     * is volatile on its own, so a reader may see phase and fraction from different updates.
     */
    volatile String phase = "Starting";
    volatile String detail = "";
    volatile String message = "";
    volatile float fraction = 0f;

    /**
     * Cached for the process. A hashing failure caches an empty string, which is then returned
     * without retrying.
     */
    private static String payloadHash;

    /**
     * Fingerprint of the whole bundled payload. Stored in the status file when
     * a run succeeds.
     */
    static synchronized String payloadHash(Context ctx) {
        if (payloadHash != null) {
            return payloadHash;
        }
        try {
            // SHA-256 over each payload asset's path and bytes in sorted order, so the same
            // bundled files always give the same hex string.
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            hashAssets(ctx.getAssets(), "payload", d);
            payloadHash = hex(d.digest());
        } catch (Exception e) {
            payloadHash = "";
        }
        return payloadHash;
    }

    /**
     * Walks the asset tree depth-first and sorts names at each level, so the digest does not
     * depend on the order in which AssetManager lists them. An entry with a non-empty listing is
     * treated as a directory; anything else is opened as a file.
     */
    private static void hashAssets(AssetManager am, String dir, MessageDigest d) throws Exception {
        String[] kids = am.list(dir);
        if (kids == null) {
            return;
        }
        Arrays.sort(kids);
        for (String kid : kids) {
            String path = dir + "/" + kid;
            String[] sub = am.list(path);
            if (sub != null && sub.length > 0) {
                hashAssets(am, path, d);
            } else {
                try (InputStream in = am.open(path)) {
                    // The path goes into the digest before the content, so renaming a file changes
                    // the hash even when its bytes stay the same.
                    d.update(path.getBytes(StandardCharsets.UTF_8));
                    d.update(KitActivity.readAll(in));
                }
            }
        }
    }

    private final Context ctx;
    private final Uri source;
    private final File out;
    private final File status;
    /**
     * Scratch directory under the cache dir, shared by every run; a full run clears it at the
     * start and deletes it at the end.
     */
    private final File work;
    private boolean refreshOnly;

    private Converter(Context ctx, Uri source, File out, File status) {
        // The application context is held because the run thread outlives the caller.
        this.ctx = ctx.getApplicationContext();
        this.source = source;
        this.out = out;
        this.status = status;
        this.work = new File(ctx.getCacheDir(), "convert");
    }

    // ---- Orchestration ----------------------------------------------------

    /** Updates the welrabex scripts in the existing game pck, leaving the rest. */
    private void refreshScripts() throws Exception {
        set("Updating the game", "Welrabex's scripts", 0f);
        JSONArray autoloads = new JSONObject(asset("payload/autoloads.json"))
                .getJSONArray("autoloads");
        // The already-built output pack is itself the source here; run()'s finally block closes
        // this channel.
        src = new FileInputStream(out).getChannel();
        readPck();

        String projPath = "res://project.binary";
        // The output pack must already hold project.binary; otherwise the player is asked to set
        // the game up again.
        if (!byPath.containsKey(projPath)) {
            throw new Fail("The converted game could not be read. Set it up again.");
        }
        Ecfg ecfg = new Ecfg(read(projPath));
        // Dropping every earlier welrabex autoload first means renamed or removed scripts do not
        // linger in the settings.
        ecfg.items.removeIf(i ->
                i[0].startsWith("autoload/") && i[1].contains("res://welrabex/"));

        // New autoloads go before the game's first remaining autoload; if there is none,
        // insertBefore gets null and appends them at the end.
        String firstAutoload = null;
        for (String[] it : ecfg.items) {
            if (it[0].startsWith("autoload/")) {
                firstAutoload = it[0];
                break;
            }
        }
        // Every entry is inserted before the same key, so the payload's order is kept: A then B
        // gives [A, B, first].
        for (int i = 0; i < autoloads.length(); i++) {
            JSONObject a = autoloads.getJSONObject(i);
            ecfg.insertBefore(firstAutoload, "autoload/" + a.getString("name"),
                    "*res://welrabex/" + a.getString("script"));
        }

        JSONObject overrides = new JSONObject(asset("payload/versions.json"))
                .getJSONObject("overrides");
        // Common overrides are applied first, so an android value wins for a key that both set.
        applyOverrides(ecfg, overrides.getJSONObject("common"));
        applyOverrides(ecfg, overrides.getJSONObject("android"));
        Map<String, byte[]> repl = new LinkedHashMap<>();
        repl.put(projPath, ecfg.toBytes());

        // Drop the old scripts, then lay down the current ones.
        entries.removeIf(e -> e.path.startsWith("res://welrabex/"));
        // Old welrabex entries are gone from the list above, so only the current payload is
        // written.
        Map<String, byte[]> add = new LinkedHashMap<>();
        collectPayload(ctx.getAssets(), "payload/welrabex", add);
        // Listed as payload, so write() drops any existing entry at this path and appends this
        // copy instead.
        add.put("res://.godot/extension_list.cfg",
                "res://welrabex/net/webrtc.gdextension\n"
                        .getBytes(StandardCharsets.UTF_8));

        // No textures are converted on a refresh; the empty map keeps every other entry's bytes
        // exactly as read from the pack.
        write(repl, new LinkedHashMap<>(), add);
        set("Done", "The game is up to date.", 1f);
        // State follows only after run()'s finally block has written the status file.
        end = "done";
    }

    @Override
    public void run() {
        ParcelFileDescriptor pfd = null;
        try {
            // A refresh returns early, but the finally block still closes src and writes the
            // status.
            if (refreshOnly) {
                refreshScripts();
                return;
            }
            // Start from an empty work directory.
            deleteTree(work);
            work.mkdirs();
            set("Checking the game file", "", 0f);
            JSONObject versions = new JSONObject(asset("payload/versions.json"));
            JSONArray autoloads = new JSONObject(asset("payload/autoloads.json"))
                    .getJSONArray("autoloads");

            // A picked file comes through the content resolver; no Uri reads the bundled exe.
            pfd = BundledGame.open(ctx, source, work, this);
            // A null descriptor from BundledGame ends the run with a message the player can act
            // on.
            if (pfd == null) {
                throw new Fail("The file could not be opened.");
            }
            // Every read uses an explicit position, so the channel's own position never matters,
            // and workers can share it.
            src = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            readPck();

            // A version matches only when both the engine triple from the pack header and the
            // stored MD5 of project.binary equal those of one supported entry.
            JSONObject version = identify(versions);
            if (version == null) {
                throw new Fail("This version of Buckshot Roulette is not supported yet. "
                        + "Supported: " + supportedNames(versions) + ".");
            }
            // A pckStart above zero means the pack sits inside an executable; only then are the
            // size and SHA-256 checked and the icon taken. A bare pack skips all three.
            if (pckStart > 0) {
                long size = src.size();
                // An exe_size of 0 or a missing exe_size turns off the size check, but the hash
                // check below still runs.
                long expected = version.optLong("exe_size", 0);
                if (expected != 0 && size != expected) {
                    throw new Fail("The game file is incomplete or changed. "
                            + "Copy it again from your Steam folder.");
                }
                set("Checking the game file", "Verifying " + version.getString("name"), 0.01f);
                if (!sha256(size).equals(version.getString("exe_sha256"))) {
                    throw new Fail("The game file does not match the original "
                            + version.getString("name") + ". Copy it again.");
                }
                // The icon is optional; a failure here is not an error.
                try {
                    // The icon goes next to the output pack rather than into the work directory,
                    // so the cleanup at the end leaves it.
                    extractIcon(new File(out.getParentFile(), ICON_FILE));
                } catch (Throwable ignored) {
                }
            }
            set("Patching", version.getString("name"), 0.08f);

            // Pack path to new bytes for entries whose content is replaced; write() keeps these
            // entries in their original table position.
            Map<String, byte[]> replacements = new LinkedHashMap<>();

            // project.binary: declare Welrabex's autoloads before the game's
            // own and apply the setting overrides.
            Ecfg ecfg = new Ecfg(read("res://project.binary"));
            // Same anchor search as in refreshScripts: the game's first autoload key, or null if
            // there is none.
            String firstAutoload = null;
            for (String[] it : ecfg.items) {
                if (it[0].startsWith("autoload/")) {
                    firstAutoload = it[0];
                    break;
                }
            }
            for (int i = 0; i < autoloads.length(); i++) {
                JSONObject a = autoloads.getJSONObject(i);
                ecfg.insertBefore(firstAutoload, "autoload/" + a.getString("name"),
                        "*res://welrabex/" + a.getString("script"));
            }
            JSONObject overrides = versions.getJSONObject("overrides");
            applyOverrides(ecfg, overrides.getJSONObject("common"));
            applyOverrides(ecfg, overrides.getJSONObject("android"));
            replacements.put("res://project.binary", ecfg.toBytes());

            // Class cache: add `is_abstract`/`is_tool` after each class's icon.
            replacements.put("res://.godot/global_script_class_cache.cfg",
                    utf8(read("res://.godot/global_script_class_cache.cfg"))
                            .replace("\"icon\": \"\",", "\"icon\": \"\",\n\"is_abstract\": false,\n\"is_tool\": false,")
                            .getBytes(StandardCharsets.UTF_8));

            // MP_ItemResource_User.gd: turn the exported hand/mesh node
            // references into plain vars.
            String userItemRes = "res://multiplayer/scripts/user scripts/MP_ItemResource_User.gd";
            // Patched only when the pack has the script. Each of the four declarations (R and L,
            // hand and mesh) is rewritten by plain text replacement, and text that lacks them
            // passes through unchanged.
            if (byPath.containsKey(userItemRes)) {
                String u = utf8(read(userItemRes));
                for (String side : new String[]{"R", "L"}) {
                    for (String slot : new String[]{"hand", "mesh"}) {
                        u = u.replace(
                                "@export var " + side + "_assigned_" + slot
                                        + " : Node3D",
                                "var " + side + "_assigned_" + slot + " : Node3D");
                    }
                }
                replacements.put(userItemRes, u.getBytes(StandardCharsets.UTF_8));
            }

            // Textures: find each import whose S3TC file is in the pack.
            List<String[]> targets = new ArrayList<>(); // [importPath, texturePath]
            // Every .import entry is read and scanned. Only imports naming an S3TC file present in
            // this pack become targets, so other imports are left alone.
            for (Entry e : entries) {
                if (e.path.endsWith(".import")) {
                    String t = s3tcTarget(utf8(read(e.path)));
                    if (t != null && byPath.containsKey(t)) {
                        targets.add(new String[]{e.path, t});
                    }
                }
            }

            // Convert textures in parallel; each worker writes its ETC2 result
            // to a temp file in the work directory.
            int workers = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
            Map<String, File> ctex = new LinkedHashMap<>();
            // The pool size is availableProcessors minus two, clamped to 1 through 6: 8 cores give
            // 6 workers, 4 give 2, and 2 give 1.
            ExecutorService pool = Executors.newFixedThreadPool(workers);
            // Counts finished textures across workers for the progress text; failed textures are
            // not counted.
            AtomicInteger done = new AtomicInteger();
            List<Future<File>> futures = new ArrayList<>();
            for (int i = 0; i < targets.size(); i++) {
                final String tex = targets.get(i)[1];
                // Temp files are named by target index, so workers never write to the same file.
                final File f = new File(work, "t" + i + ".ctex");
                futures.add(pool.submit(() -> {
                    // Workers call read() at the same time; it uses positional reads on the shared
                    // channel and only looks up maps filled before the pool started.
                    byte[] converted = NativeConvert.ctexToEtc2(read(tex));
                    // A null result from the native converter marks this texture as failed;
                    // failures are counted once all workers finish.
                    if (converted == null) {
                        return null;
                    }
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        fos.write(converted);
                    }
                    // With 40 targets, the 10th finished texture gives 0.10 + 0.60 × 10/40 = 0.25,
                    // so this phase spans 0.10 to 0.70.
                    int n = done.incrementAndGet();
                    set("Converting textures for the phone",
                            n + " of " + targets.size(),
                            0.10f + 0.60f * n / targets.size());
                    return f;
                }));
            }
            // shutdown lets the submitted tasks finish; the loop below waits on each future in
            // submission order.
            pool.shutdown();
            int failed = 0;
            for (int i = 0; i < targets.size(); i++) {
                // If a worker throws, get() rethrows it wrapped, and the outer catch reports it
                // with the Setup failed prefix.
                File f = futures.get(i).get();
                if (f == null) {
                    failed++;
                    continue;
                }
                // Keyed by the texture path, so write() swaps that pack entry's content for this
                // file.
                ctex.put(targets.get(i)[1], f);
                // Keep the s3tc remap and add the etc2 one beside it.
                String imp = utf8(read(targets.get(i)[0]));
                // A NUL terminator is appended to the rewritten import, since addEtc2Remap cut the
                // text at its first NUL.
                String remapped = addEtc2Remap(imp, targets.get(i)[1]) + "\0";
                replacements.put(targets.get(i)[0], remapped.getBytes(StandardCharsets.UTF_8));
            }
            // Nothing has been written yet, so failing here leaves the output pack untouched.
            if (failed > 0) {
                throw new Fail(failed + " textures could not be converted.");
            }

            Map<String, byte[]> payload = new LinkedHashMap<>();
            collectPayload(ctx.getAssets(), "payload/welrabex", payload);
            // List the GDExtension so Godot loads it at startup.
            payload.put("res://.godot/extension_list.cfg",
                    "res://welrabex/net/webrtc.gdextension\n"
                            .getBytes(StandardCharsets.UTF_8));

            // Reached only when every texture converted.
            write(replacements, ctex, payload);
            deleteTree(work);
            set("Done", version.getString("name") + " is ready (" + ctex.size()
                    + " textures converted).", 1f);
            end = "done";
        } catch (Throwable t) {
            // Fail messages are shown as they are; any other throwable shows its toString after a
            // prefix.
            message = t instanceof Fail ? t.getMessage() : "Setup failed: " + t;
            end = "error";
            deleteTree(work);
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
            } catch (Exception ignored) {
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception ignored) {
                }
            }
            // Written after both channels are closed and before state changes, so the UI sees a
            // finished run only once its status file exists.
            writeStatus();
            state = end;
        }
    }

    // ---- Icon -------------------------------------------------------------

    /**
     * Takes the game's own icon out of the Windows executable's resources and
     * saves it as a PNG. Failure is never an error.
     */
    private void extractIcon(File icon) throws Exception {
        // The offset of the PE header comes from the DOS header field at 0x3C; readAt returns
        // little-endian buffers, which matches the format.
        int peOff = readAt(0x3C, 4).getInt();
        ByteBuffer hdr = readAt(peOff, 24);
        // PE signature check; on a mismatch the method just returns without an icon or an error.
        if (hdr.getInt(0) != 0x00004550) {
            return; // not a Windows executable
        }
        // Within the 24 bytes of signature and file header, offset 6 holds the section count and
        // offset 20 holds the optional header size.
        int nSections = hdr.getShort(6) & 0xFFFF;
        int optSize = hdr.getShort(20) & 0xFFFF;
        int optOff = peOff + 24;
        ByteBuffer opt = readAt(optOff, optSize);
        int magic = opt.getShort(0) & 0xFFFF;
        // The data directory array starts at 0x70 in a PE32+ optional header (magic 0x20B) and at
        // 0x60 otherwise. The resource directory is the third 8-byte entry, hence +16 and +20.
        int ddOff = (magic == 0x20B) ? 0x70 : 0x60;
        int rsrcRva = opt.getInt(ddOff + 16);
        int rsrcSize = opt.getInt(ddOff + 20);
        // Resource sections over 64 MiB are skipped, which bounds the buffer readAt allocates.
        if (rsrcRva == 0 || rsrcSize <= 0 || rsrcSize > (64 << 20)) {
            return;
        }

        // Map the resource RVA to a real file offset.
        ByteBuffer secs = readAt(optOff + optSize, nSections * 40);
        long rsrcOff = -1;
        int secVa = 0, secRaw = 0;
        // Section headers are 40 bytes: virtual size at 8, virtual address at 12, raw size at 16
        // and raw data pointer at 20. The larger of the two sizes decides containment, and the
        // last matching section wins.
        for (int i = 0; i < nSections; i++) {
            int base = i * 40;
            int va = secs.getInt(base + 12);
            int vsz = Math.max(secs.getInt(base + 8), secs.getInt(base + 16));
            if (rsrcRva >= va && rsrcRva < va + vsz) {
                secRaw = secs.getInt(base + 20);
                rsrcOff = (long) secRaw + (rsrcRva - va);
                // The section's raw and virtual bases are kept so that the data RVAs below are
                // mapped through the same section.
                secVa = va;
            }
        }
        if (rsrcOff < 0) {
            return;
        }

        ByteBuffer rsrc = readAt(rsrcOff, rsrcSize);
        Bitmap best = null;
        // RT_ICON == 3; keep the widest image
        for (int[] typ : dirEntries(rsrc, 0)) {
            // Only ID entries of type 3 that point to a subdirectory are followed; a set high bit
            // makes the target negative as an int.
            if (typ[0] != 3 || typ[1] >= 0) {
                continue;
            }
            // Masking off the high bit gives the subdirectory's offset within the resource buffer.
            for (int[] nam : dirEntries(rsrc, typ[1] & 0x7FFFFFFF)) {
                if (nam[1] >= 0) {
                    continue;
                }
                for (int[] lng : dirEntries(rsrc, nam[1] & 0x7FFFFFFF)) {
                    // At the language level, a non-negative target is the offset of a data entry
                    // whose first two ints are the data RVA and its size.
                    if (lng[1] < 0) {
                        continue;
                    }
                    ByteBuffer de = rsrc.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                    de.position(lng[1]);
                    int dataRva = de.getInt();
                    int dataSize = de.getInt();
                    // The data RVA is mapped to a file offset through the resource section found
                    // above.
                    long dataOff = (long) secRaw + (dataRva - secVa);
                    // Images with a non-positive size or a size over 16 MiB are skipped.
                    if (dataSize <= 0 || dataSize > (16 << 20)) {
                        continue;
                    }
                    ByteBuffer img = readAt(dataOff, dataSize);
                    Bitmap bmp = decodeIcon(img.array());
                    // The widest decoded image wins; on a tie the first one is kept.
                    if (bmp != null && (best == null || bmp.getWidth() > best.getWidth())) {
                        best = bmp;
                    }
                }
            }
        }
        // Nothing is saved when no image decodes or when the best one is under 48 pixels wide.
        if (best == null || best.getWidth() < 48) {
            return;
        }
        // Written to a .part file and then renamed, so the icon file is never half-written; if the
        // rename fails the temp file is deleted.
        File tmp = new File(icon.getPath() + ".part");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            best.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        if (!tmp.renameTo(icon)) {
            tmp.delete();
        }
    }

    /**
     * One level of a PE resource directory. Returns `{id, target}` per entry,
     * with id -1 for named entries; a target with the high bit set points to a
     * subdirectory.
     */
    private static List<int[]> dirEntries(ByteBuffer rsrc, int off) {
        // A resource directory header is 16 bytes, with the named and ID entry counts at 12 and
        // 14. Entries of 8 bytes follow, named ones first.
        int named = rsrc.getShort(off + 12) & 0xFFFF;
        int ids = rsrc.getShort(off + 14) & 0xFFFF;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < named + ids; i++) {
            int eo = off + 16 + i * 8;
            int id = rsrc.getInt(eo);
            int target = rsrc.getInt(eo + 4);
            // Named entries have the high bit set in their first int, so they come out as -1 and
            // never match a type ID.
            out.add(new int[]{id >= 0 ? id : -1, target});
        }
        return out;
    }

    /** A RT_ICON is either a raw 32-bit BMP DIB or a PNG. */
    private static Bitmap decodeIcon(byte[] b) {
        // Checks the PNG signature on the leading bytes; such data goes straight to BitmapFactory.
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Anything else must start with a 40-byte BITMAPINFOHEADER, whose first int is its own
        // size.
        if (b.length < 40 || d.getInt(0) != 40) {
            return null;
        }
        int w = d.getInt(4);
        int h = d.getInt(8) / 2; // height is doubled: XOR image + mask
        int bpp = d.getShort(14);
        // Only square 32-bit images up to 1024 wide, with all pixel bytes present, are decoded. A
        // 48×48 icon needs 40 + 48×48×4 = 9256 bytes.
        if (bpp != 32 || w <= 0 || w > 1024 || h != w || 40L + (long) w * h * 4 > b.length) {
            return null;
        }
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = 40 + ((h - 1 - y) * w + x) * 4; // DIB rows are bottom-up
                // Pixel bytes sit in memory as B, G, R, A and are packed into one ARGB int; the
                // mask rows after the pixels are ignored.
                px[y * w + x] = (b[s + 3] & 0xFF) << 24 | (b[s + 2] & 0xFF) << 16
                        | (b[s + 1] & 0xFF) << 8 | (b[s] & 0xFF);
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    // ---- Progress ---------------------------------------------------------

    // Progress as the UI sees it; written to the status file when the run ends.
    private void set(String p, String d, float f) {
        phase = p;
        detail = d;
        fraction = f;
    }

    /**
     * Saves end and the last progress fields as JSON. Any failure, including a write error, is
     * swallowed, so run() still publishes its end state.
     */
    private void writeStatus() {
        try {
            JSONObject o = new JSONObject()
                    .put("state", end)
                    .put("phase", phase)
                    .put("detail", detail)
                    .put("message", message)
                    .put("fraction", fraction);
            // A finished run records the payload it was built with.
            if ("done".equals(end)) {
                // Only finished runs carry the payload hash; an error status has no payload key.
                o.put("payload", payloadHash(ctx));
            }
            try (FileOutputStream fos = new FileOutputStream(status)) {
                fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    // ---- PCK reader -------------------------------------------------------

    static final class Entry {

        String path;
        /**
         * An absolute offset in the source: the table's offset plus the pack's file base.
         */
        long offset;
        long size;
        /**
         * The MD5 as stored in the source table; identify compares the one for project.binary
         * against versions.json.
         */
        byte[] md5;
    }

    /**
     * The open source channel: the game file in a full run, or the existing output pack in a
     * refresh.
     */
    private FileChannel src;
    /**
     * The byte offset of the pack header within the source; 0 for a bare pack.
     */
    private long pckStart;
    /**
     * Entries in table order; write() keeps this order for the entries it keeps.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Path lookup over the same entries; for a repeated path this map keeps the later entry while
     * entries holds both.
     */
    private final Map<String, Entry> byPath = new LinkedHashMap<>();
    /**
     * Engine major, minor and patch from the pack header, copied unchanged into the rebuilt
     * header.
     */
    private int[] engine = new int[3];

    private ByteBuffer readAt(long offset, int len) throws Exception {
        // Loops because a positional read may return fewer bytes than asked; reaching end of file
        // before the buffer fills raises Fail. The returned buffer is flipped to position 0 and is
        // little-endian.
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int n = src.read(b, offset + b.position());
            if (n < 0) {
                throw new Fail("The game file ended early.");
            }
        }
        b.flip();
        return b;
    }

    private void readPck() throws Exception {
        long size = src.size();
        ByteBuffer head = readAt(0, 4);
        // A file that starts with the magic is a bare pack. Otherwise the last 12 bytes must hold
        // a 64-bit pack size followed by the magic, as for a pack appended to an executable.
        if ("GDPC".equals(new String(head.array(), 0, 4, StandardCharsets.US_ASCII))) {
            pckStart = 0;
        } else {
            long tail = size - 12;
            ByteBuffer b = readAt(tail, 12);
            long embedded = b.getLong();
            if (!"GDPC".equals(new String(b.array(), 8, 4, StandardCharsets.US_ASCII))) {
                throw new Fail("This file is not Buckshot Roulette (no game pack in it).");
            }
            // The pack starts that many bytes before the trailer: for a 1000-byte file with 300
            // stored, tail is 988 and pckStart is 688.
            pckStart = tail - embedded;
        }

        // Header read here: magic, format version, three engine ints, flags, a 64-bit file base
        // and reserved space, then the file count at 96; the table starts at 100.
        ByteBuffer h = readAt(pckStart, 100);
        h.position(4);
        int version = h.getInt();
        engine = new int[]{h.getInt(), h.getInt(), h.getInt()};
        int flags = h.getInt();
        long fileBase = h.getLong();
        if (version != 2) {
            throw new Fail("This game pack format (" + version + ") is not supported.");
        }
        if ((flags & 1) != 0) {
            throw new Fail("This game file is encrypted; it is not a supported version.");
        }
        // An embedded pack's file base may be relative to the pack start, so a value not past
        // pckStart is made absolute by adding it.
        if (pckStart != 0 && fileBase <= pckStart) {
            fileBase += pckStart;
        }
        h.position(96);
        int count = h.getInt();

        // Read the file table in one bounded block.
        ByteBuffer tb = readAt(pckStart + 100, (int) Math.min(size - (pckStart + 100), 16 << 20));
        // Each record holds a path length, the path bytes padded with NULs, offset, size, a
        // 16-byte MD5 and 4 bytes of flags.
        for (int i = 0; i < count; i++) {
            int pl = tb.getInt();
            byte[] pathBytes = new byte[pl];
            tb.get(pathBytes);
            int end = 0;
            // The path stops at the first NUL, which drops the padding.
            while (end < pl && pathBytes[end] != 0) {
                end++;
            }
            Entry e = new Entry();
            e.path = new String(pathBytes, 0, end, StandardCharsets.UTF_8);
            e.offset = tb.getLong() + fileBase;
            e.size = tb.getLong();
            e.md5 = new byte[16];
            tb.get(e.md5);
            tb.getInt(); // flags (unencrypted)
            entries.add(e);
            byPath.put(e.path, e);
        }
    }

    byte[] read(String path) throws Exception {
        // Reads the whole entry into a heap array; the stored offset is already absolute.
        Entry e = byPath.get(path);
        return readAt(e.offset, (int) e.size).array();
    }

    // ---- Verification -----------------------------------------------------

    private JSONObject identify(JSONObject versions) throws Exception {
        // Without project.binary, no supported version can match.
        Entry e = byPath.get("res://project.binary");
        if (e == null) {
            return null;
        }
        String engV = engine[0] + "." + engine[1] + "." + engine[2];
        String pb = hex(e.md5);
        JSONArray supported = versions.getJSONArray("supported");
        for (int i = 0; i < supported.length(); i++) {
            JSONObject v = supported.getJSONObject(i);
            if (v.getString("engine").equals(engV)
                    && v.getString("project_binary_md5").equals(pb)) {
                return v;
            }
        }
        return null;
    }

    private static String supportedNames(JSONObject versions) throws Exception {
        JSONArray supported = versions.getJSONArray("supported");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < supported.length(); i++) {
            s.append(i > 0 ? ", " : "").append(supported.getJSONObject(i).getString("name"));
        }
        return s.toString();
    }

    /**
     * Hashes bytes 0 up to size of the source in 1 MiB positional reads, moving progress from 0.01
     * to 0.08 and keeping the current detail text.
     */
    private String sha256(long size) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        long pos = 0;
        while (pos < size) {
            buf.clear();
            int n = src.read(buf, pos);
            if (n < 0) {
                break;
            }
            d.update(buf.array(), 0, n);
            pos += n;
            set("Checking the game file", detail, 0.01f + 0.07f * pos / size);
        }
        return hex(d.digest());
    }

    // ---- Rebuild ----------------------------------------------------------

    private void write(Map<String, byte[]> repl, Map<String, File> ctex, Map<String, byte[]> payload) throws Exception {
        // Final entry list: converted files, kept entries, and added scripts.
        List<Object[]> finals = new ArrayList<>(); // {path, size, source} where source is {byte[]|File|Entry}
        // For each source entry a converted texture wins, then a replacement; entries whose path
        // is in payload are dropped, so the copy appended below is the only one.
        for (Entry e : entries) {
            if (ctex.containsKey(e.path)) {
                finals.add(new Object[]{e.path, ctex.get(e.path).length(), ctex.get(e.path)});
            } else if (repl.containsKey(e.path)) {
                finals.add(new Object[]{e.path, (long) repl.get(e.path).length, repl.get(e.path)});
            } else if (!payload.containsKey(e.path)) {
                finals.add(new Object[]{e.path, e.size, e});
            }
        }
        for (Map.Entry<String, byte[]> p : payload.entrySet()) {
            finals.add(new Object[]{p.getKey(), (long) p.getValue().length, p.getValue()});
        }

        // Header (96 bytes) plus the table: count, then per file
        // (4 + pathlen + pad + 8 + 8 + 16 + 4).
        long index = 4; // file count
        // The table takes 4 bytes for the count, then per record a 4-byte length, the path padded
        // to 4, offset, size, MD5 and flags. A 30-byte path gives 4 + 30 + 2 + 8 + 8 + 16 + 4 =
        // 72.
        for (Object[] f : finals) {
            int pl = ((String) f[0]).getBytes(StandardCharsets.UTF_8).length;
            index += 4 + pl + pad(pl, 4) + 8 + 8 + 16 + 4;
        }
        // Data begins at the first multiple of 32 after the 96-byte header and the table: 96 +
        // 1000 = 1096 pads by 24 to 1120.
        long dataStart = 96 + index + pad(96 + index, 32);
        long[] offs = new long[finals.size()];
        long cursor = 0;
        // Offsets are relative to dataStart, and each entry is padded to 32: sizes 10 and 40 give
        // offsets 0 and 32, and cursor ends at 32 + 64 = 96.
        for (int i = 0; i < finals.size(); i++) {
            offs[i] = cursor;
            long sz = (long) finals.get(i)[1];
            cursor += sz + pad(sz, 32);
        }

        // Built in out.part; out itself is touched only after this file is complete.
        File tmp = new File(out.getPath() + ".part");
        byte[][] md5s = new byte[finals.size()][];
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            raf.setLength(0);
            FileChannel dst = raf.getChannel();
            ByteBuffer io = ByteBuffer.allocate(1 << 20);
            for (int i = 0; i < finals.size(); i++) {
                Object[] f = finals.get(i);
                long pos = dataStart + offs[i];
                MessageDigest m = MessageDigest.getInstance("MD5");
                Object srcObj = f[2];
                // Replacement and payload bytes are hashed and written in one call.
                if (srcObj instanceof byte[]) {
                    byte[] b = (byte[]) srcObj;
                    m.update(b);
                    dst.write(ByteBuffer.wrap(b), pos);
                } else {
                    // A File source is a converted texture; otherwise the source is an Entry,
                    // copied from the open source channel in 1 MiB chunks.
                    FileChannel in = srcObj instanceof File
                            ? new FileInputStream((File) srcObj).getChannel()
                            : null;
                    try {
                        long total = in != null ? in.size() : ((Entry) srcObj).size;
                        long done = 0;
                        while (done < total) {
                            io.clear();
                            // The limit keeps the last chunk from reading past this entry into the
                            // next one.
                            io.limit((int) Math.min(io.capacity(), total - done));
                            int n;
                            if (in != null) {
                                n = in.read(io, done);
                            } else {
                                n = src.read(io, ((Entry) srcObj).offset + done);
                            }
                            if (n < 0) {
                                throw new Fail("The game file ended early.");
                            }
                            io.flip();
                            m.update(io.array(), 0, n);
                            dst.write(io, pos + done);
                            done += n;
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
                // The MD5 is taken over the bytes actually written, so replaced entries get fresh
                // hashes in the table.
                md5s[i] = m.digest();
                // Progress updates every 50 files and on the last one, covering 0.70 to 1.0.
                if (i % 50 == 0 || i == finals.size() - 1) {
                    set("Writing the game data", (i + 1) + " of " + finals.size() + " files",
                            0.70f + 0.30f * (i + 1) / finals.size());
                }
            }
            // Pad the file out to the aligned end of the last entry.
            long total = dataStart + cursor;
            // Entries are written at padded positions, so only the tail after the last entry needs
            // an explicit write for the length to reach total.
            if (dst.size() < total) {
                dst.write(ByteBuffer.allocate((int) (total - dst.size())), dst.size());
            }
            ByteArrayOutputStream idx = new ByteArrayOutputStream();
            ByteBuffer hdr = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
            // The header mirrors what readPck reads: format 2, the source's engine triple, flags
            // 0, and a file base of dataStart, so table offsets are relative to it.
            hdr.put("GDPC".getBytes(StandardCharsets.US_ASCII)).putInt(2)
                    .putInt(engine[0]).putInt(engine[1]).putInt(engine[2]).putInt(0)
                    .putLong(dataStart).put(new byte[64]).putInt(finals.size());
            idx.write(hdr.array());
            for (int i = 0; i < finals.size(); i++) {
                byte[] pb = ((String) finals.get(i)[0]).getBytes(StandardCharsets.UTF_8);
                int p = pad(pb.length, 4);
                ByteBuffer e = ByteBuffer.allocate(4 + pb.length + p + 8 + 8 + 16 + 4)
                        .order(ByteOrder.LITTLE_ENDIAN);
                // The stored length includes the NUL padding, as readPck expects, and flags 0
                // marks each entry as unencrypted.
                e.putInt(pb.length + p).put(pb).put(new byte[p])
                        .putLong(offs[i]).putLong((long) finals.get(i)[1]).put(md5s[i]).putInt(0);
                idx.write(e.array());
            }
            // Header and table go in last at offset 0, once every MD5 is known.
            dst.write(ByteBuffer.wrap(idx.toByteArray()), 0);
            // Flushes the content to the device before the rename below.
            dst.force(false);
        }
        // The old output is deleted before the rename, which turns the temp file into the only
        // copy.
        if (out.exists() && !out.delete()) {
            throw new Fail("The old game data could not be replaced.");
        }
        if (!tmp.renameTo(out)) {
            throw new Fail("The game data could not be saved. Is there enough free space?");
        }
    }

    // ---- Data -------------------------------------------------------------

    private String asset(String path) throws Exception {
        try (InputStream in = ctx.getAssets().open(path)) {
            return utf8(KitActivity.readAll(in));
        }
    }

    private void collectPayload(AssetManager am, String dir, Map<String, byte[]> out) throws Exception {
        String[] kids = am.list(dir);
        if (kids == null) {
            return;
        }
        for (String kid : kids) {
            String path = dir + "/" + kid;
            String[] sub = am.list(path);
            if (sub != null && sub.length > 0) {
                collectPayload(am, path, out);
            } else {
                try (InputStream in = am.open(path)) {
                    out.put("res://welrabex/" + path.substring("payload/welrabex/".length()),
                            KitActivity.readAll(in));
                }
            }
        }
    }

    /**
     * Each JSON value goes through Ecfg.encode, so its Java type picks the stored type: true, 5
     * and 1.5 become a bool, an int and a real.
     */
    private static void applyOverrides(Ecfg ecfg, JSONObject overrides) throws Exception {
        Iterator<String> keys = overrides.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ecfg.set(key, overrides.get(key));
        }
    }

    // ---- Helpers ----------------------------------------------------------

    /**
     * Returns the `path.s3tc` target of a texture import file, or null.
     */
    static String s3tcTarget(String text) {
        for (String line : text.split("\n")) {
            if (line.startsWith("path.s3tc=")) {
                return strip(line.substring(line.indexOf('=') + 1).trim());
            }
        }
        return null;
    }

    /**
     * Adds a `path.etc2` remap after the `path.s3tc` line of a texture import,
     * dropping any `path.etc2` line already there.
     */
    static String addEtc2Remap(String importText, String etc2Path) {
        // Drop the NUL padding
        int nul = importText.indexOf('\0');
        String text = nul >= 0 ? importText.substring(0, nul) : importText;
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // The -1 limit keeps trailing empty strings, so a final newline survives the rebuild.
        for (String line : text.split("\n", -1)) {
            // never duplicate an existing etc2 line on a re-run
            if (line.startsWith("path.etc2=")) {
                continue;
            }
            if (!first) {
                out.append('\n');
            }
            first = false;
            out.append(line);
            // In run() the path given is the S3TC path itself, whose pack entry now holds the
            // converted data.
            if (line.startsWith("path.s3tc=")) {
                out.append("\npath.etc2=\"").append(etc2Path).append('"');
            }
        }
        return out.toString();
    }

    private static String strip(String v) {
        return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    private static String utf8(byte[] b) {
        // Trailing NULs are trimmed before decoding, so padded text from the pack matches and
        // replaces cleanly.
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Bytes needed to reach the next multiple: pad(30, 4) is 2 and pad(32, 32) is 0.
     */
    private static int pad(long n, int to) {
        return (int) ((to - n % to) % to);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xFF));
        }
        return s.toString();
    }

    /**
     * Depth-first: a plain file has no listing and is just deleted, and the results of delete are
     * ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    /** A failure with a message players can act on. */
    static final class Fail extends Exception {

        Fail(String message) {
            super(message);
        }
    }

    // ---- ECFG reader and writer -------------------------------------------

    static final class Ecfg {

        // [key, encoded variant], in file order
        final List<String[]> items = new ArrayList<>();

        /**
         * After the magic and an item count, each item is a length-prefixed UTF-8 key and a
         * length-prefixed variant blob. The blob is kept as ISO-8859-1 text, which maps each byte
         * to one char, so toBytes restores it exactly.
         */
        Ecfg(byte[] data) throws Exception {
            if (data.length < 8 || data[0] != 'E' || data[1] != 'C' || data[2] != 'F' || data[3] != 'G') {
                throw new Fail("The game's settings could not be read.");
            }
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            b.position(4);
            int count = b.getInt();
            for (int i = 0; i < count; i++) {
                int kl = b.getInt();
                byte[] k = new byte[kl];
                b.get(k);
                int vl = b.getInt();
                byte[] v = new byte[vl];
                b.get(v);
                items.add(new String[]{new String(k, StandardCharsets.UTF_8),
                                new String(v, StandardCharsets.ISO_8859_1)});
            }
        }

        // A Variant is stored latin-1; these encode the handful the patch uses.
        static String encode(Object v) {
            ByteBuffer buf;
            // Each branch writes a type tag first (1 bool, 2 int, 3 real, 4 string); bit 16 marks
            // the 64-bit form.
            if (v instanceof Boolean) {
                buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(1).putInt((Boolean) v ? 1 : 0);
            } else if (v instanceof Integer || v instanceof Long) {
                long n = ((Number) v).longValue();
                // Values that fit in 32 bits use 8 bytes; 5000000000 takes the 12-byte form with a
                // 64-bit value.
                if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
                    buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(2).putInt((int) n);
                } else {
                    buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(2 | (1 << 16)).putLong(n);
                }
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                // Whole doubles below 1e15 are stored as ints, so 3.0 becomes int 3 while 2.5
                // stays a 64-bit real.
                if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                    return encode((long) d);
                }
                buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(3 | (1 << 16)).putDouble(d);
            } else {
                // Anything else is stored as its string form in UTF-8, length-prefixed and padded
                // to 4: "abc" takes 4 + 4 + 3 + 1 = 12 bytes.
                byte[] s = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                int p = pad(s.length, 4);
                buf = ByteBuffer.allocate(8 + s.length + p).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(4).putInt(s.length).put(s).put(new byte[p]);
            }
            return new String(buf.array(), StandardCharsets.ISO_8859_1);
        }

        /**
         * Replaces the first item with this key in place, keeping its position; a new key goes at
         * the end.
         */
        void set(String key, Object value) {
            String enc = encode(value);
            for (String[] i : items) {
                if (i[0].equals(key)) {
                    i[1] = enc;
                    return;
                }
            }
            items.add(new String[]{key, enc});
        }

        /**
         * Any item with the key is removed first, so inserting again moves it; a missing or null
         * beforeKey appends.
         */
        void insertBefore(String beforeKey, String key, Object value) {
            items.removeIf(i -> i[0].equals(key));
            int at = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i)[0].equals(beforeKey)) {
                    at = i;
                    break;
                }
            }
            items.add(at, new String[]{key, encode(value)});
        }

        /**
         * Writes the same layout the constructor reads, in the current item order.
         */
        byte[] toBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer hdr = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            hdr.put(new byte[]{'E', 'C', 'F', 'G'}).putInt(items.size());
            out.write(hdr.array(), 0, 8);
            for (String[] it : items) {
                byte[] k = it[0].getBytes(StandardCharsets.UTF_8);
                byte[] v = it[1].getBytes(StandardCharsets.ISO_8859_1);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(k.length).array(), 0, 4);
                out.write(k, 0, k.length);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.length).array(), 0, 4);
                out.write(v, 0, v.length);
            }
            return out.toByteArray();
        }
    }
}
