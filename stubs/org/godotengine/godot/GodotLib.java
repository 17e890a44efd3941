// Stand-in for the Godot engine's GodotLib, whose calls go to native code that cannot run here.
// Each call logs its arguments under the tag "godot", so a run shows what the game would receive.
package org.godotengine.godot;

import android.util.Log;

public class GodotLib {
    static final String TAG = "godot";

    public static void joyconnectionchanged(int device, boolean connected, String name) {
        Log.i(TAG, "joyconnectionchanged " + device + " " + connected + " " + name);
    }

    public static void joyaxis(int device, int axis, float value) {
        Log.i(TAG, "joyaxis " + device + " " + axis + " " + value);
    }

    public static void joybutton(int device, int button, boolean pressed) {
        Log.i(TAG, "joybutton " + device + " " + button + " " + pressed);
    }

    public static void dispatchMouseEvent(int event, int buttonMask, float x, float y, float deltaX,
            float deltaY, boolean doubleClick, boolean sourceMouseRelative, float pressure,
            float tiltX, float tiltY) {
        Log.i(TAG, "dispatchMouseEvent " + event + " " + buttonMask + " " + x + " " + y + " "
                + deltaX + " " + deltaY + " " + doubleClick + " " + sourceMouseRelative + " "
                + pressure + " " + tiltX + " " + tiltY);
    }
}
