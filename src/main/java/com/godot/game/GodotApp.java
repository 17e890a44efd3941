package com.godot.game;

import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welrabex.roulette.StaleScripts;
import com.welrabex.roulette.TouchPad;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.GodotActivity;

/** The game: runs the converted game pack in the Godot engine, with the touch pad over it. */
public class GodotApp extends GodotActivity {
    private TouchPad pad;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A game converted with an older payload: the launcher updates it, then starts it again.
        if (!StaleScripts.check(this)) {
            finish();
            return;
        }
        pad = TouchPad.attach(this);
        if (pad != null) pad.connect(getGodot());
    }

    // the game pack the launcher writes
    @Override public List<String> getCommandLine() {
        return Arrays.asList("--main-pack", new File(getExternalFilesDir(null), "game.pck").getPath());
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        controller(e);
        return super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        controller(e);
        return super.dispatchGenericMotionEvent(e);
    }

    // a physical controller hides the touch pad until the next touch
    private void controller(InputEvent e) {
        if (pad != null && TouchPad.isController(e.getSource())) pad.controllerUsed();
    }
}
