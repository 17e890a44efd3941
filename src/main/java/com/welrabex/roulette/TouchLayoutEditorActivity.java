/*
 * Edits the on-screen control layout stored in an Ini. onCreate opens the file named by
 * EXTRA_FILE, or config/controls.ini under external files, reads the clamped touch scale and
 * opacity, and loads the saved button positions into layout. Board draws the buttons from layout
 * and writes dragged positions straight into its x and y arrays, while the panel buttons resize or
 * reset the button picked in sel. Every edit calls changed(), which refreshes the caption and
 * redraws the board. Only Save hands the layout back to the Ini; Cancel finishes without it.
 */
package com.welrabex.roulette;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/** Customize: a small tool panel over a full-screen board where every button
 *  can be dragged and resized. */
public class TouchLayoutEditorActivity extends Activity {
  /**
   * Intent extra holding the path of the Ini to edit; when it is absent, the default controls.ini
   * is used.
   */
  public static final String EXTRA_FILE = "controls_ini";
  static final int BG = 0xFF2B3340, PANEL = 0xE0101318, TEXT = 0xFFECEFF4, ACCENT = 0xFFE5393B, TOOL = 0xFF242A35;
  static final int PICK = 0xFFFFD54F;

  final TouchLayout layout = new TouchLayout();
  final TouchRenderer draw = new TouchRenderer();
  Ini ini;
  /**
   * Read once in onCreate and used only for drawing; the editor never changes them.
   */
  float scale = 1f, opacity = 0.45f;
  boolean cameraStick = false;
  /**
   * Index into the layout arrays, or -1 when nothing is selected; each touch down resets it, so
   * tapping empty space clears it.
   */
  int sel = -1;                       // highlighted button
  Board board;
  TextView info;

  /**
   * Draws the window edge to edge with the system bars hidden. SDK 28 and up lets content extend
   * into the display cutout, SDK 30 and up uses the insets controller, and older versions use the
   * legacy visibility flags. Runtime errors are only logged, so the editor still opens with the
   * bars visible.
   */
  public static void fullScreen(Activity a) {
    try {
      View decor = a.getWindow().getDecorView();
      if (Build.VERSION.SDK_INT >= 28) {
        a.getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
      if (Build.VERSION.SDK_INT >= 30) {
        a.getWindow().setDecorFitsSystemWindows(false);
        final WindowInsetsController ic = a.getWindow().getInsetsController();
        if (ic != null) {
          ic.hide(WindowInsets.Type.systemBars());
          ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } catch (RuntimeException e) {
      Log.w("Welrabex", "full screen failed", e);
    }
  }

  /**
   * Reapplies full screen each time the window regains focus, since the bars can come back while
   * focus is elsewhere.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) fullScreen(this);
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    String file = getIntent().getStringExtra(EXTRA_FILE);
    ini = new Ini(file != null ? new File(file) : new File(new File(getExternalFilesDir(null), "config"), "controls.ini"));
    // Out-of-range values are clamped rather than rejected, so touch_scale 2 becomes 1.6, and text
    // that does not parse falls back to 1.
    scale   = TouchLayout.clamp(TouchLayout.num(ini.get("touch_scale", "1.0"), 1f), 0.6f, 1.6f);
    opacity = TouchLayout.clamp(TouchLayout.num(ini.get("touch_opacity", "0.45"), 0.45f), 0.25f, 1f);
    // load starts from the defaults, so buttons missing from the Ini keep their default position.
    layout.load(ini);

    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG);
    board = new Board(this);
    root.addView(board, new FrameLayout.LayoutParams(-1, -1));

    // tool panel
    LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable pbg = new GradientDrawable(); pbg.setColor(PANEL); pbg.setCornerRadius(dp(14));
    panel.setBackground(pbg); panel.setPadding(dp(10), dp(8), dp(10), dp(8));
    info = new TextView(this); info.setTextColor(TEXT); info.setTextSize(13);
    info.setGravity(Gravity.CENTER); panel.addView(info);
    LinearLayout r1 = new LinearLayout(this), r2 = new LinearLayout(this);
    r1.addView(tool("Smaller", v -> resize(-0.1f)));
    r1.addView(tool("Bigger", v -> resize(+0.1f)));
    // Restores the selected button to its default position and size 1; it does nothing when no
    // button is selected.
    r1.addView(tool("Put back", v -> { if (sel >= 0) { layout.reset(sel); changed(); } }));
    // Resets every button in memory only; the Ini changes only if Save follows.
    r2.addView(tool("Reset all", v -> { layout.reset(); sel = -1; changed(); }));
    r2.addView(tool("Cancel", v -> finish()));
    // Buttons left at their defaults have their entries removed by TouchLayout.save rather than
    // written out.
    r2.addView(tool("Save", v -> { layout.save(ini); finish(); }));
    panel.addView(r1); panel.addView(r2);
    FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    pl.topMargin = dp(70);
    root.addView(panel, pl);

    setContentView(root);
    fullScreen(this);
    changed();
  }

  /**
   * Steps the selected size by d, rounds it to one decimal and keeps it within 0.5 to 2.5. For
   * example, 1.0 plus 0.1 gives 1.1, while 0.5 minus 0.1 stays 0.5.
   */
  void resize(float d) {
    if (sel < 0) return;
    layout.size[sel] = TouchLayout.clamp(Math.round((layout.size[sel] + d) * 10f) / 10f, 0.5f, 2.5f);
    changed();
  }

  /**
   * Must run after info and board exist, which is why onCreate calls it last. The caption shows
   * size as a percentage, so 1.1 shows as 110%.
   */
  void changed() {
    info.setText(sel < 0 ? "Drag a control to move it. Tap one, then Smaller / Bigger."
                         : name(sel) + ": size " + Math.round(layout.size[sel] * 100) + "%");
    board.invalidate();
  }

  /**
   * Keys longer than two letters are shown in title case, so LEFT becomes Left, while UP and A
   * stay as they are.
   */
  static String name(int i) {
    String k = TouchLayout.KEYS[i];
    if (i == TouchLayout.LSTICK) k = "Left stick";
    else if (i == TouchLayout.RSTICK) k = "Camera stick";
    else if (k.length() > 2) k = k.charAt(0) + k.substring(1).toLowerCase(Locale.ROOT);
    return k;
  }

  /**
   * Full-screen view that paints the layout and handles dragging. drag is the button under the
   * finger, while the activity's sel stays set after the finger lifts.
   */
  class Board extends View {
    int drag = -1; float grabDx, grabDy;
    final Paint grid = new Paint(), pick = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
    Board(Context c) { super(c); grid.setColor(0x22FFFFFF); pick.setStyle(Paint.Style.STROKE);
      pick.setColor(PICK); label.setTextAlign(Paint.Align.CENTER);
      label.setTypeface(Typeface.DEFAULT_BOLD); label.setColor(0xFFFFFFFF); }

    /**
     * Radius in pixels, scaled by the view height on both axes so buttons stay round. For example,
     * A at its default 0.085 on a 1080-pixel-tall view, with scale and size 1, is about 92 pixels.
     */
    float R(int i) { return layout.radius(i, scale) * getHeight(); }
    boolean shown(int i) { return i != TouchLayout.RSTICK || cameraStick; }

    @Override protected void onDraw(Canvas cv) {
      float w = getWidth(), h = getHeight();
      for (int i = 1; i <= 9; i++) { cv.drawLine(w * i / 10f, 0, w * i / 10f, h, grid);
        cv.drawLine(0, h * i / 10f, w, h * i / 10f, grid); }   // alignment grid
      // the global controls switch sits above the buttons
      draw.ring(cv, w * TouchLayout.TOGGLE_X, h * TouchLayout.TOGGLE_Y,
                scale * TouchLayout.TOGGLE_R * h, 0.5f, 230);
      // Opacity is raised to at least 0.5 here so that faint play settings stay visible while
      // editing.
      float show = Math.max(opacity, 0.5f);
      for (int i = 0; i < TouchLayout.N; i++) {
        if (!shown(i)) continue;
        float cx = layout.x[i] * w, cy = layout.y[i] * h, r = R(i);
        if (i >= TouchLayout.LSTICK) {
          // a stick socket, not a button, so look distinct in the editor
          draw.ring(cv, cx, cy, r, show, TouchRenderer.BASE_GREY);
          draw.button(cv, TouchLayout.ICON[i], cx, cy, r * TouchLayout.KNOB, show, false);
          label.setTextSize(dp(11));
          cv.drawText(i == TouchLayout.LSTICK ? "MOVE" : "CAMERA", cx, cy + r + dp(14), label);
        } else {
          draw.button(cv, TouchLayout.ICON[i], cx, cy, r, show, false);
        }
        if (i == sel) { pick.setStrokeWidth(dp(3)); cv.drawCircle(cx, cy, r + dp(4), pick); }
      }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
      float w = getWidth(), h = getHeight();
      switch (e.getActionMasked()) {
        // Picks the nearest shown button whose centre lies within 1.15 times its radius, treating
        // the radius as at least 22 dp so small buttons are still easy to grab.
        case MotionEvent.ACTION_DOWN: {
          drag = -1; float best = 1e9f;
          for (int i = 0; i < TouchLayout.N; i++) {     // pick the nearest button
            if (!shown(i)) continue;
            float dx = e.getX() - layout.x[i] * w, dy = e.getY() - layout.y[i] * h;
            float d = (float) Math.sqrt(dx * dx + dy * dy), r = Math.max(R(i), dp(22));
            if (d < r * 1.15f && d < best) { best = d; drag = i; }
          }
          // The grab offset keeps the button's centre where it was relative to the finger, so the
          // button does not jump to the touch point when the drag starts.
          sel = drag; if (drag >= 0) { grabDx = layout.x[drag] * w - e.getX(); grabDy = layout.y[drag] * h - e.getY(); }
          changed();
          // Returning true on down is what makes the view receive the following move and up
          // events.
          return true;
        }
        case MotionEvent.ACTION_MOVE:
          // Positions are stored as fractions of the view size and clamped to 0 to 1, so a centre
          // can sit on the edge but never off screen.
          if (drag >= 0) { layout.x[drag] = TouchLayout.clamp((e.getX() + grabDx) / w, 0, 1);
                           layout.y[drag] = TouchLayout.clamp((e.getY() + grabDy) / h, 0, 1); invalidate(); }
          return true;
        // Ending a drag keeps the selection, so Smaller and Bigger still act on the last button
        // touched.
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: drag = -1; return true;
        default: return super.onTouchEvent(e);
      }
    }
  }

  /**
   * Builds one 92 by 40 dp panel button; Save stands out by its accent colour.
   */
  Button tool(String t, View.OnClickListener c) {
    Button b = new Button(this); b.setText(t); b.setAllCaps(false);
    b.setTextColor(0xFFFFFFFF); b.setTextSize(13);
    GradientDrawable bg = new GradientDrawable(); bg.setColor("Save".equals(t) ? ACCENT : TOOL); bg.setCornerRadius(dp(10));
    b.setBackground(bg); b.setOnClickListener(c);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(92), dp(40));
    lp.setMargins(dp(3), dp(4), dp(3), 0); b.setLayoutParams(lp); return b;
  }
  /**
   * Converts dp to pixels with the screen density, rounded, so 14 dp at density 2.75 gives 39
   * pixels.
   */
  int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
}
