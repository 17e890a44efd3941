// Stand-in for the Godot engine's GodotActivity, which cannot run here (the engine's native
// library is built for Android only). Like the engine's own, it is a ComponentActivity that starts
// a Godot in onCreate with the command line that getCommandLine() gives; here it only logs that
// command line under the tag "godot".
package org.godotengine.godot;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import java.util.Collections;
import java.util.List;

public class GodotActivity extends ComponentActivity {
    private Godot godot;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Godot has no engine behind it; runOnRenderThread is its only member.
        godot = new Godot();
        Log.i(GodotLib.TAG, "start " + getCommandLine());
    }

    public Godot getGodot() {
        return godot;
    }

    /** The engine's command line; empty by default. */
    public List<String> getCommandLine() {
        return Collections.emptyList();
    }
}
