package com.welrabex.roulette;

import static com.welrabex.roulette.Ui.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.widget.ProgressBar;

import com.godot.game.GodotApp;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInGame;

@RunWith(RobolectricTestRunner.class)
public class GameSetupTest {
    LauncherActivity a;

    @Before public void open() {
        Converter.current = null;
        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    void setUpGame() throws Exception {
        Setup.pick(a, StandInGame.bytes());
        Setup.finish(null);
    }

    static String s(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    /** The keys of a project.binary, in order. */
    static List<String> keys(byte[] ecfg) {
        ByteBuffer b = ByteBuffer.wrap(ecfg).order(ByteOrder.LITTLE_ENDIAN);
        List<String> keys = new ArrayList<>();
        b.position(8);
        for (int i = b.getInt(4); i > 0; i--) {
            byte[] k = new byte[b.getInt()];
            b.get(k);
            keys.add(s(k));
            int value = b.getInt();
            b.position(b.position() + value);
        }
        return keys;
    }

    @Test public void pickedGameFileShowsProgressThenIsReady() throws Exception {
        Setup.pick(a, StandInGame.bytes());
        assertNotNull(text(a.content, "setting up..."));
        assertNotNull(Ui.find(a.content, v -> v instanceof ProgressBar));
        Setup.finish(null);
        assertNotNull(text(a.content, "ready"));
        assertNotNull(text(a.content, "Stand-in 1.0"));

        Map<String, byte[]> pck = Setup.pack(a.gamePck);
        List<String> keys = keys(pck.get("res://project.binary"));
        assertEquals(keys.indexOf("autoload/GameState") - 1, keys.indexOf("autoload/MobileSettings"));
        assertTrue(s(pck.get("res://.godot/global_script_class_cache.cfg")).contains("\"is_abstract\": false,"));
        String script = s(pck.get("res://multiplayer/scripts/user scripts/MP_ItemResource_User.gd"));
        assertTrue(script.contains("\nvar L_assigned_mesh : Node3D") && !script.contains("@export"));
        for (String[] t : new String[][]{{"red", "30"}, {"glass", "31"}}) {
            String ctex = "res://.godot/imported/" + t[0] + ".png-s3tc.ctex";
            assertTrue(s(pck.get("res://" + t[0] + ".png.import")).contains("path.etc2=\"" + ctex + "\""));
            assertEquals(t[1], String.valueOf(pck.get(ctex)[48]));
        }
        assertNotNull(pck.get("res://welrabex/mobile_settings.gd"));
        assertNotNull(pck.get("res://welrabex/net/webrtc.gdextension"));
        assertEquals("res://welrabex/net/webrtc.gdextension\n", s(pck.get("res://.godot/extension_list.cfg")));
        assertTrue(new File(a.root, Converter.ICON_FILE).exists());
        JSONObject st = a.status();
        assertEquals("done", st.getString("state"));
        assertEquals(Converter.payloadHash(a), st.getString("payload"));
    }

    @Test public void playShortcutAndTheDirectPathStartTheGame() throws Exception {
        setUpGame();
        Ui.click(a.content, "\u25b6  Play");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherActivity.GAME_ACTIVITY, play.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(GodotApp.class, play).setup().get().isFinishing());

        Ui.click(a.content, "Add to home screen");
        ShortcutInfo sc = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("play", sc.getId());
        assertEquals(LauncherActivity.ACTION_PLAY, sc.getIntent().getAction());
        assertEquals(Icon.TYPE_BITMAP, sc.getIcon().getType());

        LauncherActivity direct = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(LauncherActivity.ACTION_PLAY)).setup().get();
        assertEquals(LauncherActivity.GAME_ACTIVITY, shadowOf(direct).getNextStartedActivity().getComponent().getClassName());
        assertTrue(direct.isFinishing());
    }

    @Test public void anOlderConversionIsRefreshedAndThenPlayed() throws Exception {
        setUpGame();
        Files.writeString(a.statusFile.toPath(), a.status().put("payload", "older").toString());
        int files = Setup.pack(a.gamePck).size();
        shadowOf(a).clearNextStartedActivities();
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class, new Intent(LauncherActivity.ACTION_PLAY)
                .putExtra(StaleScripts.EXTRA_AFTER_UPDATE, true)).setup().get();
        Setup.finish(null);
        assertEquals(Converter.payloadHash(l), l.status().getString("payload"));
        Map<String, byte[]> pck = Setup.pack(l.gamePck);
        assertEquals(files, pck.size());
        assertTrue(pck.containsKey("res://.godot/imported/glass.png-s3tc.ctex"));
        assertEquals(LauncherActivity.GAME_ACTIVITY, shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void failedSetupsShowWhy() throws Exception {
        byte[] good = StandInGame.bytes();
        byte[] engine = good.clone();
        engine[good.length - 12 - (int) ByteBuffer.wrap(good, good.length - 12, 8)
                .order(ByteOrder.LITTLE_ENDIAN).getLong() + 12] = 9;   // engine 4.9 in the pack header
        byte[] changed = good.clone();
        changed[0x100] ^= 1;
        Object[][] cases = {{new byte[64], "no game pack"}, {engine, "Supported: Stand-in 1.0"},
                {changed, "does not match the original"}};
        for (Object[] c : cases) {
            Setup.pick(a, (byte[]) c[0]);
            Setup.finish(null);
            assertNotNull(text(a.content, "Last setup failed"));
            String message = a.status().getString("message");
            assertTrue(message, message.contains((String) c[1]));
            assertNotNull(text(a.content, message));
            assertFalse(a.gamePck.exists());
        }
        // a cancelled picker changes nothing
        Converter before = Converter.current;
        text(a.content, "Pick ").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSame(before, Converter.current);
    }

    @Test public void withoutAUriOrBundledExeTheSetupFailsAndOnlyStartRetries() throws Exception {
        BundledGame.start(a);
        Setup.finish(null);
        assertEquals("error", a.status().getString("state"));
        assertNotNull(text(a.content, "Last setup failed"));
        Converter.current = null;                   // as in a new process
        BundledGame.maybeStart(a);
        assertNull(Converter.current);
        BundledGame.start(a);
        assertNotNull(Converter.current);
        Setup.finish(null);
    }
}
