package com.welrabex.roulette;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;

import java.io.File;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotLib;

/** On-screen touch pad that Godot sees as a joypad. Look is relative: dragging off the buttons
    moves the mouse by the finger's delta, so bigger drags / faster flicks turn further. A small
    ring at the top center hides and unhides the pad. */
public final class TouchPad extends View {
    static final int PAD_ID = 15;                   // joypad device id, announced as "Welrabex touch buttons"

    /** Mouse delta per pixel of look drag; the ini look_speed scales on top. */
    static final float LOOK_SCALE = 0.8f;

    static volatile boolean passAll;                                       // pad mode → the game takes taps
    static volatile float[] passRects = new float[0];                      // normalized {x0,y0,x1,y1} areas the game takes

    public static void setPassThrough(boolean enabled) { passAll = enabled; }

    /** Normalized rectangles, four floats each, where taps off the pad's controls go to the game. */
    public static void setPassRects(float[] rects) {
        // The array is kept as passed, so later writes to it change the hit tests.
        passRects = rects == null ? new float[0] : rects; }

    static boolean inPassRect(float x, float y) {
        // The volatile field is read once, so a concurrent setPassRects cannot change the array
        // mid-loop. Floats left over after the last group of four are ignored.
        float[] r = passRects;
        for (int i = 0; i + 3 < r.length; i += 4)
            if (x >= r[i] && y >= r[i + 1] && x <= r[i + 2] && y <= r[i + 3]) return true;
        return false;
    }

    volatile Godot godot;
    boolean on;
    int sent;                             // last packed button mask sent to Godot
    boolean hiddenByRing;                 // hidden by tapping the top ring
    boolean hiddenByController;           // hidden because a physical controller was used; the next touch unhides
    int tapId = -1;                       // pointer that tapped the ring or unhid the pad; ignored until lifted
    long iniCheckedAt;
    long iniTime = -1;
    float sentTrigger = 0;                // last value sent on the look-trigger axis

    static final class Finger { boolean look; float lx, ly; float x0, y0; int id = -1; int button = -1; }
    final Finger[] fingers = new Finger[10];

    final TouchLayout layout = new TouchLayout();
    final TouchRenderer draw = new TouchRenderer();
    float opacity = 0.45f;
    float scale = 1;
    float lookSpeed = 1;
    float aspect = 16f / 9f;              // width / height, for round hit areas in normalized space
    final Activity activity;
    final Ini ini;

    TouchPad(Activity act, File iniFile) {
        super(act);
        activity = act;
        for (int i = 0; i < fingers.length; i++) fingers[i] = new Finger();
        ini = new Ini(iniFile);
        reload();
    }

    /** Adds the pad over the activity when controls.ini selects pad mode; returns null otherwise. */
    public static TouchPad attach(Activity act) {
        NetLatency.init(act);
        File cfg = new File(new File(act.getExternalFilesDir(null), "config"), "controls.ini");
        TouchPad pad = new TouchPad(act, cfg);
        if (!pad.on) return null;
        act.addContentView(pad, new ViewGroup.LayoutParams(-1, -1));
        return pad;
    }

    public void connect(Godot godot) {
        this.godot = godot;
        godot.runOnRenderThread(() -> GodotLib.joyconnectionchanged(PAD_ID, true, "Welrabex touch buttons"));
    }

    public static boolean isController(int sources) {
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /* ---- settings reload ---- */
    void reload() {
        // Ranges: opacity 0.1 to 1, scale 0.6 to 1.6, look_speed 0.25 to 3 (next line).
        on = "pad".equalsIgnoreCase(ini.get("touch_mode", "direct")); opacity = TouchLayout.clamp(TouchLayout.num(ini.get("touch_opacity", "0.45"), 0.45f), 0.1f, 1); scale = TouchLayout.clamp(TouchLayout.num(ini.get("touch_scale", "1.0"), 1), 0.6f, 1.6f);
        lookSpeed = TouchLayout.clamp(TouchLayout.num(ini.get("look_speed", "1.0"), 1), 0.25f, 3);
        layout.load(ini);
        iniTime = ini.file.lastModified();
        invalidate();
    }

    /** Re-reads the ini when its file changed, checking at most once a second. */
    void reloadIfChanged() {
        long now = System.currentTimeMillis();
        // Throttled because this runs on every touch event.
        if (now - iniCheckedAt < 1000) return;
        iniCheckedAt = now;
        if (ini.file.lastModified() != iniTime) reload();
    }

    /** A physical controller was used: hide the pad and let go of everything held. */
    public void controllerUsed() {
        if (on && !hiddenByController) {
            hiddenByController = true;
            release();
            invalidate();
        }
    }

    boolean shown() { return on && !hiddenByRing && !hiddenByController; }

    /* ---- hit testing (layout is normalized; pixels only enter at the last moment) ---- */
    float distH(float x, float y, float cx, float cy) {
        // x is scaled by width/height, so distances are in units of screen height and hit areas
        // are round on screen. At 16:9, 0.09 of the width becomes 0.16.
        float dx = (x - cx) * aspect, dy = y - cy; return (float) Math.sqrt(dx * dx + dy * dy);
    }
    int hitButton(float nx, float ny) {
        int best = -1; float bd = 1e9f;
        for (int i = 0; i < TouchLayout.NBUTTONS; i++) {
            float d = distH(nx, ny, layout.x[i], layout.y[i]);
            // The hit area is 1.25 times the drawn radius, and the nearest button wins where areas
            // overlap.
            if (d < layout.radius(i, scale) * 1.25f && d < bd) { bd = d; best = i; }
        }
        return best;
    }
    // the ring sits at (0.5, 0.06) with radius scale * 0.032 of the height
    boolean onRing(float nx, float ny) { return distH(nx, ny, TouchLayout.TOGGLE_X, TouchLayout.TOGGLE_Y) < scale * TouchLayout.TOGGLE_R * 1.6f; }

    /* Face buttons & dpad let a held finger slide to a neighbour of the same cluster. */
    static boolean isDpad(int i) { int b = TouchLayout.BIT[i]; return b >= TouchLayout.J_UP && b <= TouchLayout.J_RIGHT; }
    static boolean isFace(int i) { int b = TouchLayout.BIT[i]; return b == TouchLayout.J_A || b == TouchLayout.J_B; }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Guards the division while the view has no height yet.
        if (h > 0) aspect = (float) w / h;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        reloadIfChanged();
        int act = e.getActionMasked(), idx = e.getActionIndex(); float W = getWidth(), H = getHeight();

        if (act == MotionEvent.ACTION_DOWN) {
            tapId = -1;
            float nx = e.getX() / W, ny = e.getY() / H;
            if (!on) return false;
            // taps off the pad's controls in a pass-through area belong to the game
            if (hitButton(nx, ny) < 0 && !onRing(nx, ny) && (passAll || inPassRect(nx, ny))) return false;
            // Tapping the ring also clears a controller hide and lets go of every held finger.
            if (onRing(nx, ny)) { hiddenByRing = !hiddenByRing; hiddenByController = false; tapId = e.getPointerId(0); release(); invalidate(); return true; }
            // the first tap after a controller hid the pad only brings it back
            if (hiddenByController) { hiddenByController = false; tapId = e.getPointerId(0); invalidate(); return true; }
        }
        if (!shown()) return true;

        for (int p = 0; p < e.getPointerCount(); p++) {
            int id = e.getPointerId(p);
            boolean lifted = act == MotionEvent.ACTION_CANCEL
                || ((act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) && p == idx);
            // the finger that tapped the ring or brought the pad back does nothing more until it lifts
            if (id == tapId) { if (lifted) tapId = -1; continue; }
            Finger f = null; for (Finger fi : fingers) if (fi.id == id) f = fi;
            if (lifted) {
                if (f != null) {
                    f.id = -1;
                    f.button = -1;
                    f.look = false;
                }
            } else {
                float nx = e.getX(p) / W, ny = e.getY(p) / H;
                int b = hitButton(nx, ny);
                if (f != null && f.look) {
                    // Normalized deltas go back to pixels here. A 50 px drag at look_speed 1 moves
                    // the mouse 50 * 0.8 = 40; at look_speed 2 it moves 80.
                    lookMove((nx - f.lx) * W, (ny - f.ly) * H);
                    f.lx = nx; f.ly = ny;
                } else if (f == null) {
                    boolean looking = false;
                    for (Finger fi : fingers) if (fi.id >= 0 && fi.look) looking = true;
                    // only one finger looks at a time; further fingers off the buttons are ignored
                    if (b >= 0 || !looking) {
                        for (Finger fi : fingers) if (fi.id < 0) { f = fi; break; }
                        if (f != null) {
                            f.id = id;
                            if (b < 0) { f.look = true; f.button = -1; f.lx = f.x0 = nx; f.ly = f.y0 = ny; }
                            else {
                                f.button = b;
                                // The menu fires once, when the finger first lands on the button,
                                // and runs on the UI thread.
                                if (TouchLayout.BIT[b] == TouchLayout.MENU) activity.runOnUiThread(this::menu);
                            }
                        }
                    }
                } else if (b >= 0 && b != f.button
                        && (isFace(b) && isFace(f.button) || isDpad(b) && isDpad(f.button))) {
                    f.button = b;
                }
            }
        }
        update();
        return true;
    }

    void menu() {
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        } else {
            activity.onBackPressed();
        }
    }

    /* ---- send the held set: look trigger axis + packed button mask ---- */
    void update() {
        float trigger = 0;
        // The trigger axis reads 1 while any finger is looking and 0 otherwise, and it is sent
        // only when that changes.
        for (Finger f : fingers) if (f.id >= 0 && f.look) trigger = 1;
        Godot g = godot;
        if (g != null && trigger != sentTrigger) {
            sentTrigger = trigger;
            float t = trigger;
            g.runOnRenderThread(() -> GodotLib.joyaxis(PAD_ID, 4, t));
        }

        int m = 0;
        for (Finger f : fingers)
            if (f.id >= 0 && f.button >= 0 && TouchLayout.BIT[f.button] >= 0) m |= 1 << f.button;
        int dm = sent ^ m;
        // Bits are packed by layout index, not by Godot button, and only changed bits (dm) are
        // sent. The lambda captures dm and freshM, so the render thread works on this call's
        // values even if sent changes again first.
        sent = m;
        if (dm != 0 && g != null) {
            int freshM = m;
            g.runOnRenderThread(() -> {
                for (int x = 0; x < TouchLayout.N; x++)
                    if (((dm >> x) & 1) != 0)
                        GodotLib.joybutton(PAD_ID, TouchLayout.BIT[x], ((freshM >> x) & 1) != 0);
            });
        }
        invalidate();
    }
    void release() {                                  // lift every finger
        for (Finger f : fingers) { f.id = -1; f.button = -1; f.look = false; }
        // update sends the releases to Godot and redraws.
        update();
    }

    /* ---- relative look: finger deltas go to Godot as mouse motion ---- */
    void lookMove(float dx, float dy) {
        Godot g = godot;
        if (g == null || (dx == 0 && dy == 0)) return;
        float mx = dx * LOOK_SCALE * lookSpeed, my = dy * LOOK_SCALE * lookSpeed;
        g.runOnRenderThread(() -> GodotLib.dispatchMouseEvent(MotionEvent.ACTION_MOVE, 0, mx, my, 0, 0, false, true, 0, 0, 0));
    }

    @Override protected void onDraw(Canvas c) {
        if (!on) return;
        float W = getWidth(), H = getHeight();
        /* The ring is always drawn; it is dimmed while the pad is hidden by it. */
        draw.ring(c, TouchLayout.TOGGLE_X * W, TouchLayout.TOGGLE_Y * H, scale * TouchLayout.TOGGLE_R * H, opacity, hiddenByRing ? 115 : 230);
        if (!shown()) return;
        int held = 0;
        // Unlike the sent mask, this includes the menu button, so it lights up while held.
        for (Finger f : fingers) if (f.id >= 0 && f.button >= 0) held |= 1 << f.button;
        for (int b = 0; b < TouchLayout.NBUTTONS; b++)
            draw.button(c, TouchLayout.ICON[b], layout.x[b] * W, layout.y[b] * H,
                layout.radius(b, scale) * H, opacity, (held >> b & 1) != 0);
    }
}
