package com.welrabex.roulette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.godot.game.GodotApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    Context ctx = RuntimeEnvironment.getApplication();
    File root = ctx.getExternalFilesDir(null);
    GodotApp game;
    TouchPad pad;

    @Before public void converted() throws Exception {
        Files.writeString(new File(root, "convert_status.json").toPath(), new JSONObject()
                .put("state", "done").put("payload", Converter.payloadHash(ctx)).toString());
    }

    @After public void noPassThrough() {
        TouchPad.setPassThrough(false);
        TouchPad.setPassRects(null);
    }

    void start(String touchMode) {
        new Ini(new File(root, "config/controls.ini")).set("touch_mode", touchMode);
        new Ini(new File(root, "config/controls.ini")).set("look_speed", "2.0");
        ShadowLog.clear();
        game = Robolectric.buildActivity(GodotApp.class,
                new Intent().setClassName(ctx, LauncherActivity.GAME_ACTIVITY)).setup().get();
        pad = (TouchPad) Ui.find(game.getWindow().getDecorView(), v -> v instanceof TouchPad);
    }

    /** What the engine was given since the last call. */
    static List<String> sent() {
        List<String> s = ShadowLog.getLogsForTag("godot").stream().map(l -> l.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return s;
    }

    boolean touch(int action, float nx, float ny) {
        return pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, nx * pad.getWidth(), ny * pad.getHeight(), 0));
    }

    void tap(float nx, float ny) {
        touch(MotionEvent.ACTION_DOWN, nx, ny);
        touch(MotionEvent.ACTION_UP, nx, ny);
    }

    void drag(float nx, float ny, float tx, float ty) {
        touch(MotionEvent.ACTION_DOWN, nx, ny);
        touch(MotionEvent.ACTION_MOVE, tx, ty);
        touch(MotionEvent.ACTION_UP, tx, ty);
    }

    @Test public void aStaleGameGoesBackToTheLauncherToUpdateThenPlay() throws Exception {
        Files.writeString(new File(root, "convert_status.json").toPath(),
                new JSONObject().put("state", "done").put("payload", "older").toString());
        start("pad");
        assertTrue(game.isFinishing());
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.ACTION_PLAY, back.getAction());
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(StaleScripts.EXTRA_AFTER_UPDATE, false));
    }

    @Test public void buttonsModePlaysTheGamePackWithTheTouchPad() {
        start("pad");
        assertFalse(game.isFinishing());
        List<String> started = sent();
        assertEquals("start [--main-pack, " + new File(root, "game.pck").getPath() + "]", started.get(0));
        assertTrue(started.get(1).startsWith("joyconnectionchanged 15 true "));

        float[] a = TouchLayout.DEF[0];
        tap(a[0], a[1]);
        assertEquals(List.of("joybutton 15 0 true", "joybutton 15 0 false"), sent());

        // a drag off the buttons looks around: 10 px at look_speed 2 moves the mouse 16
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                0.5f * pad.getWidth() + 10, 0.5f * pad.getHeight(), 0));
        touch(MotionEvent.ACTION_UP, 0.5f, 0.5f);
        List<String> look = sent();
        assertEquals("joyaxis 15 4 1.0", look.get(0));
        assertTrue(look.get(1), look.get(1).startsWith("dispatchMouseEvent 2 0 16.0 0.0 "));
        assertEquals("joyaxis 15 4 0.0", look.get(2));

        tap(0.5f, 0.06f);                            // the ring hides the buttons
        tap(a[0], a[1]);
        drag(0.5f, 0.5f, 0.6f, 0.5f);
        assertEquals(List.of(), sent());
        drag(0.5f, 0.06f, 0.5f, 0.5f);               // and brings them back; the finger does no more
        assertEquals(List.of(), sent());
        tap(a[0], a[1]);
        assertEquals(2, sent().size());

        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0,
                0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertFalse(pad.shown());
        drag(a[0], a[1], 0.5f, 0.5f);                // the next touch only brings them back
        assertTrue(pad.shown());
        assertEquals(List.of(), sent());

        float[] menu = TouchLayout.DEF[6];
        tap(menu[0], menu[1]);
        assertTrue(game.isFinishing());
    }

    @Test public void otherTouchModesAttachNoPad() {
        for (String mode : new String[]{"direct", "relative"}) {
            start(mode);
            assertNull(pad);
            assertFalse(game.isFinishing());
        }
    }

    @Test public void passThroughAreasGiveTapsOffTheButtonsToTheGame() {
        start("pad");
        TouchPad.setPassThrough(true);
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        assertTrue(touch(MotionEvent.ACTION_DOWN, TouchLayout.DEF[0][0], TouchLayout.DEF[0][1]));
        touch(MotionEvent.ACTION_UP, TouchLayout.DEF[0][0], TouchLayout.DEF[0][1]);
        TouchPad.setPassThrough(false);
        // one area, and three leftover floats that are ignored
        TouchPad.setPassRects(new float[]{0.4f, 0.4f, 0.6f, 0.6f, 0f, 0f, 1f});
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0.3f, 0.3f));
    }

    @Test public void theWifiLockIsHeldWhileMultiplayerAsksForIt() {
        start("pad");
        assertTrue(NetLatency.setActive(true));
        assertFalse(NetLatency.setActive(false));
    }
}
