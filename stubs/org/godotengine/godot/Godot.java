// Stand-in for the Godot engine's Godot class, which cannot run here (its native library is built
// for Android only). It has the one member the app calls.
package org.godotengine.godot;

public class Godot {
    /** There is no render thread here, so the action runs at once. */
    public void runOnRenderThread(Runnable action) {
        // Godot's own queues the action on its render thread instead.
        action.run();
    }
}
