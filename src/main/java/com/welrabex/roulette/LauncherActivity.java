/*
 * Runs the app's launcher: it either hands a Play request straight to the game activity or shows a
 * four-tab settings screen whose pages are built on request through buildPage. Readiness comes
 * from two files under the external files folder: the converted game file must exist, and the JSON
 * status must say "done" and carry the current payload hash. Converter.current is shared static
 * state that converting() and the tick Runnable poll every 250 ms while a conversion or refresh
 * runs. When the work ends, the tick redraws the page and, if playAfterUpdate was set in onCreate,
 * starts the game. Settings are written through Ini objects over files in the config folder.
 */
package com.welrabex.roulette;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class LauncherActivity extends KitActivity {

    /**
     * The game activity is started by class name only, so this class never refers to the game
     * activity's class directly.
     */
    static final String GAME_ACTIVITY = "com.godot.game.GodotApp";
    /**
     * The pinned shortcut's intent carries this action, and onCreate checks for it to choose the
     * fast path.
     */
    static final String ACTION_PLAY = "com.welrabex.roulette.PLAY";
    static final String STEAM_URL = "https://store.steampowered.com/app/2835570/Buckshot_Roulette/";

    File root;
    File config;
    File gamePck;      // the finished game
    File statusFile;   // JSON conversion status
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle s) {
        // The paths are assigned before anything else because the fast path below calls gameReady
        // and scriptsCurrent, which read statusFile and gamePck.
        root = getExternalFilesDir(null);
        config = new File(root, "config"); config.mkdirs();
        gamePck = new File(root, "game.pck");
        // The import tree and converter.pck are deleted on every creation of this activity, on the
        // fast path as well.
        Converter.deleteTree(new File(root, "import"));
        new File(root, "converter.pck").delete();
        statusFile = new File(root, "convert_status.json");

        // The shortcut/launcher entry point: go straight into the game.
        if (ACTION_PLAY.equals(getIntent().getAction()) && gameReady() && scriptsCurrent() && !converting()) {
            // Android requires super.onCreate even for an activity that finishes at once. The game
            // is started before finish, so only the game is left on screen.
            super.onCreate(s);
            startActivity(new Intent().setClassName(this, GAME_ACTIVITY));
            finish();
            return;
        }
        // A Play request that asks for an update first: launch the game once the update is done.
        playAfterUpdate = ACTION_PLAY.equals(getIntent().getAction())
                && getIntent().getBooleanExtra(StaleScripts.EXTRA_AFTER_UPDATE, false);
        if (playAfterUpdate) toast("Updating the game first...");
        super.onCreate(s);
    }

    // "Add to home screen": pinned shortcut for the Play entry. Prefers the
    // game's own icon, extracted from the game file at setup, else the app icon.
    void addShortcut() {
        // Without a ShortcutManager, or with a home screen that cannot pin shortcuts, the method
        // stops after a toast and requests nothing.
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            toast("This home screen does not support shortcuts.");
            return;
        }
        Icon icon = null;
        File png = new File(root, Converter.ICON_FILE);
        // Icon choice falls back in two steps: the extracted PNG is used if it exists and decodes
        // to a bitmap, otherwise the app's own icon resource.
        if (png.exists()) {
            Bitmap b = android.graphics.BitmapFactory.decodeFile(png.getPath());
            if (b != null) icon = Icon.createWithBitmap(b);
        }
        if (icon == null) icon = Icon.createWithResource(this, getApplicationInfo().icon);
        // The fixed id "play" makes every request refer to the same shortcut rather than add a
        // second one.
        ShortcutInfo info = new ShortcutInfo.Builder(this, "play")
                .setShortLabel("Buckshot Roulette")
                .setIcon(icon)
                .setIntent(new Intent(this, LauncherActivity.class)
                        .setAction(ACTION_PLAY)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                .build();
        // With no callback, the code never learns whether the user accepted the pin.
        sm.requestPinShortcut(info, null);
    }

    // ---- tab contract ----
    @Override protected String title() { return "Welrabex Roulette"; }
    @Override protected String subtitle() {
        return "Play your own copy of Buckshot Roulette \u00b7 " + appVersion();
    }
    @Override protected String[] tabs() { return new String[]{"Game", "Graphics", "Controls", "About"}; }
    /**
     * Tab indexes follow the order of tabs(). Any index of 3 or above falls to the About page.
     */
    @Override protected void buildPage(int i) {
        switch (i) {
            case 0: gamePage(); break;
            case 1: graphicsPage(); break;
            case 2: controlsPage(); break;
            default: aboutPage();
        }
    }

    /**
     * Each call builds a new Ini over the same file. Nothing is cached in this class.
     */
    Ini graphics() { return new Ini(new File(config, "graphics.ini")); }
    Ini controls() { return new Ini(new File(config, "controls.ini")); }

    /**
     * Returns null both when the file is missing and when reading or parsing throws, so callers
     * treat a broken status exactly like no status.
     */
    JSONObject status() {
        try {
            if (!statusFile.exists()) return null;
            return new JSONObject(new String(readAll(
                    new java.io.FileInputStream(statusFile)), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    /**
     * Both conditions must hold. Once onActivityResult deletes the status file, the game counts as
     * not ready even while game.pck still exists.
     */
    boolean gameReady() {
        JSONObject st = status();
        return gamePck.exists() && st != null && "done".equals(st.optString("state"));
    }

    /**
     * The redraws are posted, so the page is rebuilt only after the toggle's own callback has
     * returned.
     */
    @Override protected void onToggle(Ini ini, String key, boolean on) {
        // The heat guard section only exists while the guard is on
        if ("thermal_guard".equals(key)) ui.post(() -> show(tab));
        // one switch sets both shadow options
        if ("cool_shadows".equals(key)) {
            // On gives softness 1 and resolution 2048. Off gives back 2 and 4096, the High preset
            // values.
            ini.set("shadow_softness", on ? "1" : "2");
            ini.set("shadow_resolution", on ? "2048" : "4096");
            ui.post(() -> show(tab)); // the choices show the new values
        }
    }

    /**
     * Static and free of activity state. It is false when no Converter has been started in this
     * process (current is null) and whenever the state is anything other than "running", "done"
     * and "error" included.
     */
    static boolean converting() {
        Converter c = Converter.current;
        return c != null && "running".equals(c.state);
    }

    // whether the converted game was built with this app's current payload
    boolean scriptsCurrent() {
        JSONObject st = status();
        return st != null && Converter.payloadHash(this).equals(st.optString("payload"));
    }

    @Override protected void onResume() {
        super.onResume();
        // a ready game built with another payload is refreshed right away
        boolean refreshing = !converting() && gameReady() && !scriptsCurrent();
        if (refreshing) {
            Converter.refresh(this, gamePck, statusFile);
            // Switching to the Game tab shows the live progress of the refresh just started.
            show(0);
        }
        // The tick is removed before it may be posted again, so only one tick chain runs after
        // repeated resumes. It follows a refresh started here even when that refresh has already
        // ended, so its end (and a Play that waits for it) is never missed.
        ui.removeCallbacks(tick);
        if (refreshing || converting()) ui.post(tick);
    }
    /**
     * Pausing stops the tick chain. onResume starts it again if work is still running.
     */
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(tick); }

    // live progress while converting
    private final Runnable tick = new Runnable() {
        // Runs on the main looper. Each pass either reposts itself in 250 ms or ends the chain,
        // and with no Converter it ends without any change.
        @Override public void run() {
            Converter c = Converter.current;
            if (c == null) return;
            // A state other than "running" ends the chain. The screen may turn off again, and a
            // toast appears only for "done".
            if (!"running".equals(c.state)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if ("done".equals(c.state)) toast("The game is ready.");
                show(tab);               // re-render the current page
                // a Play request that waited for the update launches the game once it succeeded
                if (playAfterUpdate && "done".equals(c.state) && gameReady() && scriptsCurrent()) {
                    playAfterUpdate = false;
                    // The launcher is not finished here, so it stays behind the game in the task.
                    startActivity(new Intent().setClassName(LauncherActivity.this, GAME_ACTIVITY));
                }
                return;
            }
            // The keep-screen-on flag is set again on every running tick, so the screen stays on
            // for the whole conversion.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // update only the progress views, not the whole page
            if (progBar != null && progBar.isAttachedToWindow()) {
                progPhase.setText(c.phase);
                progDetail.setText(c.detail);
                // fraction is scaled to the bar's maximum of 1000. Example: 0.4237 × 1000 = 423.7,
                // rounded to 424.
                progBar.setProgress(Math.round(c.fraction * 1000));
            }
            ui.postDelayed(this, 250);
        }
    };
    /**
     * Assigned only in the busy branch of gamePage, and null until that branch has run once.
     */
    private TextView progPhase, progDetail;
    private ProgressBar progBar;

    // ---- Game ----
    boolean playAfterUpdate;    // launch the game once the running update is done

    void gamePage() {
        boolean busy = converting();
        // ready is false whenever work is running. The busy branch returns early anyway, so Play
        // never appears during setup.
        boolean ready = !busy && gameReady();
        JSONObject st = status();

        LinearLayout hero = card();
        hero.addView(text("Buckshot Roulette", 20, -1249292, true));
        hero.addView(text("Single player and online multiplayer with chat.", 13, -6642766, false));
        hero.addView(space(12));
        hero.addView(statusLine("Game",
                busy ? "setting up..." : ready ? "ready" : "not set up yet",
                ready ? -13318277 : busy ? -12877066 : -678620));
        // ready implies a non-null status. The version is cut from the detail text: "X 1.0 is
        // ready (abc)." loses " is ready" to become "X 1.0 (abc).", and the regex then removes the
        // trailing bracket and period, leaving "X 1.0".
        if (ready) hero.addView(statusLine("Version",
                st.optString("detail").replace(" is ready", "")
                  .replaceAll("\\s*\\(.*\\)\\.?$", ""), -6642766));
        hero.addView(space(16));

        if (busy) {
            // live conversion progress on the page
            Converter c = Converter.current;
            progPhase = text(c.phase, 15, -1249292, true);
            hero.addView(progPhase);
            progBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progBar.setMax(1000);
            progBar.setProgress(Math.round(c.fraction * 1000));
            progBar.setProgressTintList(android.content.res.ColorStateList.valueOf(-12877066));
            progBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(-14407115));
            hero.addView(progBar, fullWidth(20));
            progDetail = text(c.detail, 12, -6642766, false);
            hero.addView(progDetail);
            hero.addView(text("Keep the app open. Everything stays on this phone.", 12, -6642766, false));
            content.addView(hero);
            // Removing before posting keeps one tick chain even when the page is rebuilt while a
            // chain is already running.
            ui.removeCallbacks(tick);
            ui.post(tick);
            return;
        }

        Button play = button(ready ? "\u25b6  Play" : "Set up the game first", ready ? -1754821 : -14407115);
        play.setTextSize(18);
        // The disabled button still carries the click listener, but it can only fire when ready is
        // true.
        play.setEnabled(ready);
        play.setOnClickListener(v -> startActivity(new Intent()
                .setClassName(this, GAME_ACTIVITY)));
        hero.addView(play, fullWidth(56));
        if (ready) {
            hero.addView(space(6));
            Button sc = button("Add to home screen", -14407115);
            sc.setOnClickListener(v -> addShortcut());
            hero.addView(sc, fullWidth(44));
            if (!new File(root, Converter.ICON_FILE).exists()) {
                hero.addView(text("Set up again from your game file once to give the shortcut the "
                        + "game's own icon.", 11, -6642766, false));
            }
        }
        content.addView(hero);

        // Only an "error" state shows this card, with the status's "message" text.
        if (st != null && "error".equals(st.optString("state"))) {
            LinearLayout err = card();
            err.addView(header("Last setup failed"));
            err.addView(warning(st.optString("message")));
            content.addView(err);
        }

        LinearLayout setup = card();
        setup.addView(header("Your game file"));
        setup.addView(text("You need your own copy of Buckshot Roulette from Steam. "
                + "On your PC, open the game's folder (Steam: right-click the game > Manage > "
                + "Browse local files), copy \"Buckshot Roulette.exe\" to this phone, then pick "
                + "it here. The app checks it and converts it for the phone. Nothing is "
                + "uploaded anywhere.", 13, -6642766, false));
        setup.addView(space(8));
        Button pick = button(ready ? "Set up again from a game file\u2026" : "Pick Buckshot Roulette.exe\u2026",
                ready ? -14407115 : -12877066);
        // Any MIME type is allowed so the picker can offer the game's executable. The chosen
        // document comes back to onActivityResult under REQ_GAME_FILE.
        pick.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_GAME_FILE));
        setup.addView(pick, fullWidth(48));
        setup.addView(space(6));
        setup.addView(text("Needs about 1.2 GB free while setting up, 0.75 GB afterwards. "
                + "The picked file is only read; you can delete it afterwards.", 11, -6642766, false));
        content.addView(setup);

        // Multiplayer is part of Game, not a tab of its own
        Ini netIni = new Ini(new File(config, "multiplayer.ini"));
        LinearLayout mp = card();
        mp.addView(header("Multiplayer"));
        mp.addView(text("Your name", 15, -1249292, false));
        EditText nick = new EditText(this);
        nick.setSingleLine(true);
        // The length filter caps the typed name at 24 characters before the watcher saves it.
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        nick.setText(netIni.get("nickname", ""));
        nick.setHint("Player");
        nick.setTextColor(-1249292); nick.setHintTextColor(-6642766);
        nick.setBackground(round(-14407115, 10));
        nick.setPadding(dp(12), dp(10), dp(12), dp(10));
        nick.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable e) {
                // '=' and ';' are stripped before saving
                netIni.set("nickname", e.toString().replace("=", "").replace(";", "").trim());
            }
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
        });
        mp.addView(nick, fullWidth(48));
        mp.addView(toggle(netIni, "chat", "In-game chat", "on", "off", "on",
                "Messages with the other players at the table."));
        mp.addView(toggle(netIni, "voice", "Voice chat", "on", "off", "on",
                "Talk with the other players. Your mic always starts off: the mic button "
                + "next to CHAT switches it. Android asks for the microphone the first time."));
        mp.addView(choice(netIni, "voice_mode", "Talking",
                new String[]{"toggle", "hold"}, new String[]{"Tap to switch", "Hold to talk"},
                "toggle", "Tap to switch: the mic stays on until you tap again, and you are "
                + "only sent while you speak. Hold to talk: you are sent while you hold the "
                + "mic button."));
        mp.addView(slider(netIni, "voice_volume", "Voice volume", 0, 200, 10, 100, "%",
                1.0f, null));
        mp.addView(text("Games are played directly between the phones (the host's phone connects "
                + "everyone). As in any peer-to-peer game, the players at a table can see each "
                + "other's internet address; nothing else about you is shared, and the game, chat "
                + "and voice never pass through a server.", 11, -6642766, false));
        content.addView(mp);
    }
    /**
     * Request code for the game-file picker, matched in onActivityResult.
     */
    static final int REQ_GAME_FILE = 1;

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, or a result without a URI, leaves the game, its status and any
        // running conversion untouched.
        if (req == REQ_GAME_FILE && res == RESULT_OK && data != null && data.getData() != null) {
            // The old status is deleted first, so gameReady stays false until the converter writes
            // a new one.
            statusFile.delete();
            Converter.start(this, data.getData(), gamePck, statusFile);
            show(0);
        }
    }

    // ---- Graphics ----
    static final String[] PRESET_KEYS  = {"render_scale","shadow_resolution","shadow_softness","shadow_refresh","mesh_detail","fps_cap"};
    /**
     * Used in place of a key that is missing from graphics.ini. An empty file therefore matches
     * High.
     */
    static final String[] PRESET_DEFAULTS = {"1.00","4096","2","1","1.0","60"};   // High IS the defaults
    static final String[][] PRESETS = {
        {"1.00","4096","2","1","1.0","60"},   // High
        {"0.85","2048","1","2","1.0","60"},   // Medium
        {"0.60","1024","0","3","2.0","30"},   // Low
    };
    static final String[] PRESET_NAMES = {"High","Medium","Low"};

    /**
     * Numbers match within 0.001, so "1", "1.0" and "1.00" are equal. If either side is not a
     * number, the comparison falls back to case-insensitive text.
     */
    static boolean sameValue(String a, String b) {
        try { return Math.abs(Double.parseDouble(a) - Double.parseDouble(b)) < 0.001; }
        catch (NumberFormatException e) { return a.equalsIgnoreCase(b); }
    }
    /**
     * Returns the first preset whose six values all match, or -1 for a custom mix. Example: only
     * fps_cap=30 set gives High failing on fps_cap, Medium on render_scale 1.00 vs 0.85 and Low on
     * 1.00 vs 0.60, so the result is -1.
     */
    static int currentPreset(Ini g) {
        for (int p = 0; p < PRESETS.length; p++) {
            boolean match = true;
            for (int k = 0; k < PRESET_KEYS.length && match; k++)
                match = sameValue(g.get(PRESET_KEYS[k], PRESET_DEFAULTS[k]), PRESETS[p][k]);
            if (match) return p;
        }
        return -1;
    }

    LinearLayout presetCard(Ini g) {
        LinearLayout c = card();
        c.addView(header("Graphics preset"));
        int now = currentPreset(g);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(6), 0, 0);
        for (int i = 0; i < PRESET_NAMES.length; i++) {
            final int idx = i;
            boolean on = (i == now);
            TextView b = text(PRESET_NAMES[i], 13, on ? -1 : -6642766, true);
            b.setGravity(android.view.Gravity.CENTER);
            b.setPadding(dp(10), dp(8), dp(10), dp(8));
            b.setBackground(round(on ? -12877066 : -14407115, 10));
            // A tap writes all six values of that row and then redraws. The highlight, the sliders
            // and the shadow switch then reflect the preset.
            b.setOnClickListener(v -> {
                for (int k = 0; k < PRESET_KEYS.length; k++)
                    g.set(PRESET_KEYS[k], PRESETS[idx][k]);
                show(tab);
            });
            // Width 0 with weight 1 gives the three buttons equal widths. -2 is WRAP_CONTENT for
            // the height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
            row.addView(b, lp);
        }
        c.addView(row);
        // The note follows the matched index, and -1 falls through to the Custom text.
        String note = now == 0 ? "High: the original PC look (the default). Heavy: made for fast phones."
                : now == 1 ? "Medium: lighter shadows and 85% 3D resolution. For upper mid-range phones."
                : now == 2 ? "Low: 60% 3D resolution, simple shadows, reduced objects, 30 fps. For budget phones."
                : "Custom: your own mix of the settings below. Pick a preset to start over from it.";
        c.addView(text(note, 12, -6642766, false));
        return c;
    }

    void graphicsPage() {
        Ini g = graphics();
        content.addView(presetCard(g));

        LinearLayout look = card();
        look.addView(header("Picture"));
        look.addView(slider(g, "render_scale", "3D resolution", 50, 100, 5, 100, "%", 0.01f,
                "100% = the game's own picture. Lower is cooler and faster but softer; menus and text stay sharp."));
        look.addView(toggle(g, "widescreen", "Widescreen", "on", "off", "off",
                "Fills screens wider than 16:9 instead of black bars at the sides: more of the room shows, "
                + "menus stay in the middle. Off is the PC picture. About a fifth more 3D work on a 19.5:9 phone."));
        // the switch mirrors the two shadow options it sets
        g.set("cool_shadows", ("1".equals(g.get("shadow_softness","2"))
                && "2048".equals(g.get("shadow_resolution","4096"))) ? "on" : "off");
        look.addView(toggle(g, "cool_shadows", "Cooler shadows", "on", "off", "off",
                "Shadow softness 1 and Medium detail: about 30% less GPU work and a "
                + "cooler phone, with almost no visible difference. Sets the two "
                + "options below."));
        look.addView(choice(g, "shadow_resolution", "Shadow detail", new String[]{"4096","2048","1024"},
                new String[]{"Full","Medium","Low"}, "4096", "Lower saves a little GPU work; shadow edges get coarser."));
        look.addView(choice(g, "shadow_softness", "Shadow edge softness", new String[]{"0","1","2","3","4","5"},
                new String[]{"Hard","1","2","3","4","5"}, "2", "2 is the original. Hard edges save about 11% GPU work; higher is softer and costs more."));
        look.addView(choice(g, "shadow_refresh", "Moving shadows", new String[]{"1","2","3"},
                new String[]{"Every frame","Every 2nd","Every 3rd"}, "1", "Every frame is the original. Every 3rd saves about 12% GPU work but moving shadows lag a little."));
        look.addView(choice(g, "mesh_detail", "Object detail", new String[]{"1.0","2.0"},
                new String[]{"Full","Reduced"}, "1.0", "Reduced uses simpler versions of small or distant objects."));
        content.addView(look);

        LinearLayout speed = card();
        speed.addView(header("Performance"));
        speed.addView(choice(g, "fps_cap", "Frame rate limit", new String[]{"60","30"}, new String[]{"60 fps","30 fps"}, "60", "30 fps runs much cooler and saves battery."));
        speed.addView(toggle(g, "thermal_guard", "Heat guard", "on", "off", "on",
                "When the phone is about to throttle, lowers the 3D resolution a step "
                + "until it cools down."));
        // The level slider is built unless the switch reads "off" in any letter case. Toggling the
        // switch redraws through onToggle, so the slider appears or disappears at once.
        if (!"off".equalsIgnoreCase(g.get("thermal_guard", "on")))
            speed.addView(slider(g, "thermal_guard_level", "Heat guard steps in at", 80, 99, 1, 90, "%", 0.01f,
                    "How warm the phone may get first (Android's thermal headroom). "
                    + "Lower: steps in earlier, stays cooler."));
        speed.addView(toggle(g, "fps_counter", "Performance overlay", "on", "off", "off",
                "Frame rate, frame time, memory and heat in the top left corner."));
        content.addView(speed);

        LinearLayout adv = card();
        adv.addView(header("Advanced"));
        adv.addView(choice(g, "shadow_mode", "Shadow method", new String[]{"mixed","cube","paraboloid"},
                new String[]{"Balanced","Exact","Fast"}, "mixed", "Balanced: the main lights keep exact shadows, weak fill lights use cheaper ones (default). Exact: every light like the PC (heaviest). Fast: all lights use the cheaper method (shading on faces changes)."));
        adv.addView(choice(g, "idle_fps", "Idle frame rate", new String[]{"0","30"},
                new String[]{"Off","30 fps"}, "0", "30 fps while nothing on screen changes for 2 seconds; any touch restores full speed."));
        adv.addView(choice(g, "transparency_fallback", "Fade workaround", new String[]{"auto","on","off"},
                new String[]{"Auto","On","Off"}, "auto", "Hides fully faded objects on renderers that ignore fading. Auto: only where needed."));
        adv.addView(toggle(g, "telemetry", "Performance log", "on", "off", "off",
                "Writes frame rate, GPU time and heat readings every 5 seconds to the app's telemetry folder, for testing."));
        content.addView(adv);
        content.addView(note("Changes apply the next time the game starts."));
    }

    // ---- Controls ----
    void controlsPage() {
        Ini c = controls();

        LinearLayout mode = card();
        mode.addView(header("Touch"));
        // the old touch_pad key is replaced by touch_mode
        c.remove("touch_pad");
        mode.addView(choice(c, "touch_mode", "Touch mode", new String[]{"direct","relative","pad"},
                new String[]{"Tap","Trackpad","Buttons"}, "direct",
                "Tap: touch what you want to click. Trackpad: drag to move a cursor, tap "
                + "to click. Buttons: a D-pad, A, B and a menu button over the game, "
                + "played the game's controller way; tapping the game is off."));
        // The mode is read after the choice row is built, and it decides which extra settings
        // follow. Any value other than "pad" or "relative" gets the tap-assist switch.
        String tMode = c.get("touch_mode", "direct");
        if ("pad".equalsIgnoreCase(tMode)) {
            mode.addView(slider(c, "touch_opacity", "Opacity", 10, 100, 5, 45, "%",
                    0.01f, null));
            mode.addView(slider(c, "touch_scale", "Size", 60, 160, 5, 100, "%",
                    0.01f, null));
            mode.addView(space(6));
            Button layout = button("Edit button layout", -12877066);
            // The editor receives the absolute path of controls.ini, the same file the Ini above
            // writes.
            layout.setOnClickListener(v -> startActivity(new Intent(this, TouchLayoutEditorActivity.class)
                    .putExtra(TouchLayoutEditorActivity.EXTRA_FILE, new File(config, "controls.ini").getAbsolutePath())));
            mode.addView(layout, fullWidth(48));
            mode.addView(text("The buttons hide while a controller is used and come back "
                    + "at the next touch.", 12, -6642766, false));
        } else if ("relative".equalsIgnoreCase(tMode)) {
            mode.addView(slider(c, "cursor_speed", "Cursor speed", 25, 400, 25, 100, "%",
                    0.01f, null));
            mode.addView(slider(c, "cursor_size", "Cursor size", 50, 300, 25, 100, "%", 0.01f, null));
        } else {
            mode.addView(toggle(c, "tap_assist", "Tap assist", "on", "off", "off",
                    "A tap that just misses goes to the nearest thing you can use."));
        }
        mode.addView(slider(c, "look_speed", "Look-around speed", 25, 300, 25, 100, "%", 0.01f,
                "Multiplayer: drag with two fingers to look around (Buttons mode: one finger on an empty spot)."));
        content.addView(mode);

        LinearLayout ctl = card();
        ctl.addView(header("Controller"));
        ctl.addView(text("Bluetooth and USB controllers work in the game's own way: the D-pad or "
                + "stick picks, A confirms.", 13, -6642766, false));
        content.addView(ctl);
        content.addView(note(
                "The Android back button: press twice to leave a game, twice in the menu to quit."));
    }

    // ---- About ----
    void aboutPage() {
        LinearLayout about = card();
        about.addView(header("About"));
        about.addView(text("Welrabex Roulette lets people who own Buckshot Roulette on Steam "
                + "play their own copy on Android. The app contains no part of the game: you "
                + "provide the game file, and it is converted on this phone. Never share or "
                + "upload converted game data.", 13, -1249292, false));
        about.addView(space(10));
        Button buy = button("Buy Buckshot Roulette on Steam", -12877066);
        // Opens the store page through whichever app handles the view intent for the link.
        buy.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse(STEAM_URL))));
        about.addView(buy, fullWidth(48));
        content.addView(about);

        LinearLayout na = card();
        na.addView(header("Not affiliated"));
        na.addView(text("Welrabex Roulette is an independent fan project. It is not made, "
                + "endorsed or supported by Mike Klubnika, CRITICAL REFLEX or Valve. "
                + "Buckshot Roulette is their work and trademark.", 13, -6642766, false));
        content.addView(na);

        LinearLayout lic = card();
        lic.addView(header("License"));
        lic.addView(text("The app's own code is free software under the GNU General Public "
                + "License v3.0 or later. The license covers only this project's code, not "
                + "Buckshot Roulette. Built with the Godot Engine (MIT license).", 13, -6642766, false));
        content.addView(lic);

        LinearLayout logs = card();
        logs.addView(header("Report a problem"));
        logs.addView(text("Saves the game's logs, your settings and your phone's model into "
                + "one zip file in Downloads, then opens the share menu so you can send it "
                + "with your report. It contains no game files and no passwords, but it does "
                + "include your multiplayer name, player ID and lobby IDs.", 13, -6642766, false));
        logs.addView(space(10));
        Button logBtn = button("Export logs", -14407115);
        // The toast is shown first, then LogExport.run is called.
        logBtn.setOnClickListener(v -> {
            toast("Collecting the logs...");
            LogExport.run(this);
        });
        logs.addView(logBtn, fullWidth(48));
        content.addView(logs);

        LinearLayout reset = card();
        reset.addView(header("Reset settings"));
        reset.addView(text("Puts every setting back to its default: graphics, controls, "
                + "the button layout and multiplayer (name and chat). The game itself stays "
                + "set up.", 13, -6642766, false));
        reset.addView(space(10));
        Button rbtn = button("Reset all settings", -14407115);
        // A confirmation dialog guards the reset. Cancel closes it without changes.
        rbtn.setOnClickListener(v -> new android.app.AlertDialog.Builder(this)
                .setTitle("Reset all settings?")
                .setMessage("Every setting goes back to its default. This cannot be undone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (d, w) -> {
                    // Deleting the three setting files restores defaults, since every getter here
                    // falls back to its default when a key is absent. The game file and its status
                    // are kept, so the game stays ready.
                    for (String f : new String[]{"graphics.ini","controls.ini","multiplayer.ini"})
                        new File(config, f).delete();
                    toast("All settings are back to their defaults.");
                    // Redraws the current tab so its controls show the default values.
                    show(tab);
                }).show());
        reset.addView(rbtn, fullWidth(48));
        content.addView(reset);
    }

}
