package com.welrabex.roulette;

import java.util.Locale;

/**
 * The on-screen controller layout, in fractions of the screen so it fits any
 * phone or tablet. Each button can be moved and resized; positions and sizes are
 * stored in an Ini as "pos_KEY" entries.
 */
public final class TouchLayout {
  public TouchLayout() { reset(); }

  /**
   * Index i in KEYS, BIT, ICON and DEF always refers to the same button; keep the four in the same
   * order.
   */
  public static final String[] KEYS = {"A","B","UP","DOWN","LEFT","RIGHT","MENU","FIND"};

  public static final int J_A    = 0;
  public static final int J_B    = 1;
  public static final int J_UP   = 11;
  public static final int J_DOWN = 12;
  public static final int J_LEFT = 13;
  public static final int J_RIGHT = 14;
  public static final int J_BACK = 4;
  /**
   * Not an input bit; a negative marker value.
   */
  public static final int MENU  = -2;

  // Input bit for each KEYS entry.
  public static final int[]   BIT  = {J_A, J_B, J_UP, J_DOWN, J_LEFT, J_RIGHT, MENU, J_BACK};
  // Icon drawn for each KEYS entry.
  public static final int[]   ICON = {1, 2, 12, 14, 15, 13, 5, 20};

  // Default fractional {x, y, radiusFrac}.
  public static final float[][] DEF = {
    {0.925f, 0.640f, 0.085f},   // A
    {0.840f, 0.820f, 0.085f},   // B
    {0.110f, 0.560f, 0.065f},   // UP
    {0.110f, 0.840f, 0.065f},   // DOWN
    {0.045f, 0.700f, 0.065f},   // LEFT
    {0.175f, 0.700f, 0.065f},   // RIGHT
    {0.050f, 0.090f, 0.050f},   // MENU
    {0.940f, 0.430f, 0.055f},   // FIND
  };

  // Selectable button slots, then the two stick indices.
  public static final int N = KEYS.length;
  /**
   * The arrays hold N entries, indices 0..N-1.
   */
  public static final int NBUTTONS = N;
  public static final int LSTICK = NBUTTONS;
  public static final int RSTICK = LSTICK + 1;

  /** The global touch controls switch, as a fraction of the screen. */
  public static final float TOGGLE_X = 0.50f, TOGGLE_Y = 0.060f, TOGGLE_R = 0.032f;
  /** The glyph draws this fraction of its circle so it keeps a margin inside. */
  public static final float KNOB = 0.46f;

  public final float[] x = new float[N];
  public final float[] y = new float[N];
  public final float[] size = new float[N];
  public void reset() { for (int i = 0; i < N; i++) reset(i); }
  /**
   * size is a multiplier on the default radius; 1 means the DEF radius.
   */
  public void reset(int i) { x[i] = DEF[i][0]; y[i] = DEF[i][1]; size[i] = 1f; }

  /** Radius as a fraction of the screen for button i. */
  public float radius(int i, float scale) { return DEF[i][2] * scale * size[i]; }

  /**
   * Entries read "x y [size]". Missing or one-token entries keep the defaults, and unparseable
   * numbers keep the current value. x and y are clamped to 0..1 and size to 0.5..2.5.
   */
  public void load(Ini ini) {
    reset();
    for (int i = 0; i < N; i++) {
      String v = ini.get("pos_" + KEYS[i], null);
      if (v == null) continue;
      String[] p = v.trim().split("\\s+");
      if (p.length >= 2) {
        x[i] = clamp(num(p[0], x[i]), 0f, 1f);
        y[i] = clamp(num(p[1], y[i]), 0f, 1f);
      }
      if (p.length >= 3) size[i] = clamp(num(p[2], 1f), 0.5f, 2.5f);
    }
  }

  /**
   * Entries within 0.001 of the default are removed, so untouched buttons follow future defaults.
   * Locale.ROOT keeps a dot decimal that Float.parseFloat reads back, e.g. "0.925 0.640 1.25".
   */
  public void save(Ini ini) {
    for (int i = 0; i < N; i++) {
      boolean moved = Math.abs(x[i] - DEF[i][0]) > 0.001f
                   || Math.abs(y[i] - DEF[i][1]) > 0.001f
                   || Math.abs(size[i] - 1f) > 0.001f;
      if (!moved) { ini.remove("pos_" + KEYS[i]); continue; }
      ini.set("pos_" + KEYS[i], String.format(Locale.ROOT,
          "%.3f %.3f %.2f", x[i], y[i], size[i]));
    }
  }

  static float num(String s, float fb) {
    try { return Float.parseFloat(s.trim()); } catch (Exception e) { return fb; }
  }
  static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
}
