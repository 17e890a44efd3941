package com.welrabex.roulette;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the on-screen controller buttons: a filled and outlined body shape per
 * button id with a stroked glyph on top.
 */
public final class TouchRenderer {

    // --- coordinate system: glyphs are authored in units of the button radius
    //     around the origin, left=-x right=+x up=-y down=+y ---

    /** Line segments {x1, y1, x2, y2}; LETTER indexes runs of them. */
    static final float[][] STROKES = {
            // --- letter A (two legs + crossbar) ---
            { -0.32f, 0.42f,    0.00f, -0.42f },
            {  0.00f, -0.42f,   0.32f, 0.42f },
            { -0.19f, 0.10f,    0.19f, 0.10f },        // crossbar
            // --- letter B ---
            { -0.24f, -0.42f,   -0.24f, 0.42f },       // spine
            { -0.24f, -0.42f,   0.10f, -0.42f },       // top
            {  0.10f, -0.42f,   0.24f, -0.30f },       // upper bowl
            {  0.24f, -0.30f,   0.24f, -0.12f },
            {  0.24f, -0.12f,   0.10f, 0.00f },
            { -0.24f, 0.00f,    0.12f, 0.00f },        // middle bar
            {  0.12f, 0.00f,    0.28f, 0.13f },        // lower bowl
            {  0.28f, 0.13f,    0.28f, 0.29f },
            {  0.28f, 0.29f,    0.12f, 0.42f },
            {  0.12f, 0.42f,   -0.24f, 0.42f },        // bottom
            // --- letter X ---
            { -0.30f, -0.42f,   0.30f, 0.42f },
            {  0.30f, -0.42f,  -0.30f, 0.42f },
            // --- letter Y ---
            { -0.30f, -0.42f,   0.00f, 0.00f },
            {  0.30f, -0.42f,   0.00f, 0.00f },
            {  0.00f, 0.00f,    0.00f, 0.42f },
            // --- house ---
            { -0.48f, 0.02f,    0.00f, -0.44f },       // roof
            {  0.00f, -0.44f,   0.48f, 0.02f },
            { -0.30f, -0.14f,  -0.30f, 0.40f },        // left wall
            {  0.30f, -0.14f,   0.30f, 0.40f },        // right wall
            { -0.30f, 0.40f,    0.30f, 0.40f },        // floor
            // --- letter L ---
            { -0.20f, -0.42f,  -0.20f, 0.42f },
            { -0.20f, 0.42f,    0.26f, 0.42f },
            // --- letter R ---
            { -0.24f, -0.42f,  -0.24f, 0.42f },        // spine
            { -0.24f, -0.42f,   0.10f, -0.42f },       // top
            {  0.10f, -0.42f,   0.26f, -0.28f },       // bowl
            {  0.26f, -0.28f,   0.26f, -0.12f },
            {  0.26f, -0.12f,   0.10f, 0.00f },
            {  0.10f, 0.00f,   -0.24f, 0.00f },        // bar
            {  0.02f, 0.00f,    0.28f, 0.42f },        // leg
            // --- letter Z ---
            { -0.24f, -0.42f,   0.24f, -0.42f },       // top bar
            {  0.24f, -0.42f,  -0.24f, 0.42f },        // diagonal
            { -0.24f, 0.42f,    0.26f, 0.42f },        // bottom bar
            // --- wave ---
            { -0.46f, 0.00f,   -0.345f, -0.092f },
            { -0.345f, -0.092f, -0.23f, -0.13f },
            { -0.23f, -0.13f,  -0.115f, -0.092f },
            { -0.115f, -0.092f, 0.00f, 0.00f },
            {  0.00f, 0.00f,    0.115f, 0.092f },
            {  0.115f, 0.092f,  0.23f, 0.13f },
            {  0.23f, 0.13f,    0.345f, 0.092f },
            {  0.345f, 0.092f,  0.46f, 0.00f },
    };

    /** {first stroke index, count} per glyph, indexed by L_* constants. */
    static final int[][] LETTER = {
            { 0, 3 }, { 3, 10 }, { 13, 2 }, { 15, 3 },   // A B X Y
            { 18, 5 }, { 23, 2 },                        // house L
            { 25, 7 }, { 32, 3 }, { 35, 8 },             // R Z wave
    };
    /**
     * Only glyphs reached by a fixed id get a constant. B, X and Y are reached by arithmetic on
     * L_A's block.
     */
    static final int L_A = 0, L_HOUSE = 4, L_L = 5, L_R = 6, L_Z = 7, L_WAVE = 8;

    static final int BASE_GREY = 0xBF;
    static final int INK_PRESSED = 0x1A; // ink grey while pressed
    static final int FILL = 0x12;        // body fill grey while not pressed
    static final float STROKE = 0.15f;   // outline width relative to the radius

    /** Maps 0..1 to an alpha byte, clamped. */
    static int alpha(float v) {
        // Out-of-range input is clamped, so 1.2 gives 255 and -0.1 gives 0.
        return Math.max(0, Math.min(255, Math.round(255f * v)));
    }

    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint inkFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final Path tmp = new Path();
    final RectF rect = new RectF();

    public TouchRenderer() {
        fill.setStyle(Paint.Style.FILL);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        inkFill.setStyle(Paint.Style.FILL);
    }

    /**
     * Draw one cell.
     * @param h intensity 0..1 of the ink and the fill
     * @param pressed dark ink on a light fill instead of white ink on a dark fill
     */
    public void button(Canvas c, int button, float cx, float cy, float r,
                       float h, boolean pressed) {
        // Ink reaches full opacity at half intensity. For example, h = 0.25 gives 0.5, which gives
        // alpha 128.
        int inkAlpha = alpha(Math.min(1f, h * 2f));
        int inkColor = pressed ? grey(inkAlpha, INK_PRESSED) : grey(inkAlpha, 255);
        // This rebuilds the shared path, so it must run before the fill and the outline draw it.
        body(button, cx, cy, r);
        // The pressed fill saturates at h = 0.625, while the unpressed fill alpha follows h
        // directly.
        fill.setColor(pressed ? grey(alpha(Math.min(1f, h * 1.6f)), 255)
                : grey(alpha(h), FILL));
        c.drawPath(path, fill);
        // For the default circle body this puts the outline's outer edge at 0.86r + 0.075r =
        // 0.935r.
        ink.setStrokeWidth(r * STROKE);
        ink.setColor(inkColor);
        c.drawPath(path, ink);
        // tri() fills with inkFill, so its colour must be set before icon() runs. ring() never
        // sets it.
        inkFill.setColor(inkColor);
        icon(c, button, cx, cy, r);
    }

    /** Stroked ring around a button at the given grey level. */
    public void ring(Canvas c, float cx, float cy, float r, float h, int level) {
        // The stroke is centred on the circle, so the outer edge sits at 0.94r + 0.06r = 1.00r.
        ink.setStrokeWidth(r * 0.12f);
        ink.setColor(grey(alpha(h), level));
        c.drawCircle(cx, cy, r * 0.94f, ink);
    }

    void body(int button, float cx, float cy, float r) {
        path.reset();
        switch (button) {
            case 6: case 7:
                rbox(path, cx, cy, r, 0.90f, 0.62f, 0.22f, 0.22f, 0.22f, 0.22f); break;
            case 8: rbox(path, cx, cy, r, 0.90f, 0.62f, 0.55f, 0.18f, 0.18f, 0.18f); break;
            case 9: rbox(path, cx, cy, r, 0.90f, 0.62f, 0.18f, 0.55f, 0.18f, 0.18f); break;
            case 10: // plus sign: union of two rounded bars
                rbox(path, cx, cy, r, 0.82f, 0.27f, 0.06f, 0.06f, 0.06f, 0.06f);
                tmp.reset();
                rbox(tmp, cx, cy, r, 0.27f, 0.82f, 0.06f, 0.06f, 0.06f, 0.06f);
                // The union merges the two overlapping bars into one outline, so the stroke does
                // not draw their edges across the middle.
                path.op(tmp, Path.Op.UNION);
                break;
            case 11:
                rbox(path, cx, cy, r, 0.82f, 0.25f, 0.06f, 0.06f, 0.06f, 0.06f); break;
            default: path.addCircle(cx, cy, r * 0.86f, Path.Direction.CW);
        }
    }

    /** rx, ry are half-extents and corner radii are scaled by r; radii given as TL, TR, BL, BR. */
    void rbox(Path p, float cx, float cy, float r, float rx, float ry,
              float tl, float tr, float bl, float br) {
        rect.set(cx - rx * r, cy - ry * r, cx + rx * r, cy + ry * r);
        // addRoundRect takes x/y radius pairs in the order TL, TR, BR, BL, so bl and br are
        // swapped here against the parameter order.
        p.addRoundRect(rect, new float[] { tl * r, tl * r, tr * r, tr * r,
                br * r, br * r, bl * r, bl * r }, Path.Direction.CW);
    }

    void icon(Canvas c, int button, float cx, float cy, float s) {
        // Ids 1..4 map to LETTER rows 0..3, so A, B, X and Y must stay first and in that order.
        if (button >= 1 && button <= 4) { // A, B, X, Y
            letter(c, button - 1, cx, cy, s, 1f); return;
        }
        if (button == 5) { letter(c, L_HOUSE, cx, cy, s, 1f); return; }
        if (button == 6 || button == 7) {
            letter(c, button == 6 ? L_L : L_R, cx, cy, s, 1f); return;
        }
        if (button == 8 || button == 9) { // ZL and ZR
            // At scale 0.80 the Z spans about -0.46s..-0.08s and the L or R starts near 0.13s, so
            // the two glyphs never overlap.
            letter(c, L_Z, cx - 0.27f * s, cy, s, 0.80f);
            letter(c, button == 8 ? L_L : L_R, cx + 0.29f * s, cy,
                    s, 0.80f);
            return;
        }
        if (button >= 12 && button <= 15) {
            arrow(c, button - 12, cx, cy, s); return;
        }
        if (button == 16) {
            // circled R with a small triangle above it
            // The ring is centred 0.18s lower, so its top sits at -0.26s. The triangle, from
            // -0.58s to -0.33s, points down at it.
            c.drawCircle(cx, cy + s * 0.18f, s * 0.44f, ink);
            letter(c, L_R, cx, cy + s * 0.18f, s, 0.55f);
            tri(c, cx, cy, s, 0f, -0.33f, 0.20f, -0.58f, -0.20f, -0.58f);
            return;
        }
        if (button == 17) {
            letter(c, L_WAVE, cx, cy, s, 1f); return;
        }
        if (button == 20) { // crosshair
            c.drawCircle(cx, cy, s * 0.36f, ink);
            float r = s * 0.62f, r2 = s * 0.50f;
            c.drawLine(cx, cy - r, cx, cy - r2, ink);
            c.drawLine(cx, cy + r2, cx, cy + r, ink);
            c.drawLine(cx - r, cy, cx - r2, cy, ink);
            c.drawLine(cx + r2, cy, cx + r, cy, ink);
            c.drawCircle(cx, cy, s * 0.09f, inkFill);
            return;
        }
        // Ids 0, 10, 11 and any id above 20 fall through every branch and get no glyph.
        if (button == 18 || button == 19) { // circled L or R
            c.drawCircle(cx, cy, s * 0.56f, ink);
            letter(c, button == 18 ? L_L : L_R, cx, cy, s, 0.62f);
        }
    }

    /**
     * The argument a scales the glyph on top of s. The stroke width comes from whatever ink was
     * last set to.
     */
    void letter(Canvas c, int l, float cx, float cy, float s, float a) {
        for (int i = 0; i < LETTER[l][1]; i++) {
            float[] seg = STROKES[LETTER[l][0] + i];
            c.drawLine(cx + seg[0] * a * s, cy + seg[1] * a * s,
                    cx + seg[2] * a * s, cy + seg[3] * a * s, ink);
        }
    }

    /** dir 0..3 = up/right/down/left, by quarter turns of the upward triangle. */
    void arrow(Canvas c, int dir, float cx, float cy, float s) {
        // Each pass maps (x, y) to (-y, x), which on screen, with y growing downward, is a quarter
        // turn clockwise. The tip (0, -0.42) goes to (0.42, 0), so dir 1 points right.
        float ax = 0f, ay = -0.42f, bx = 0.40f, by = 0.28f, dx = -0.40f, dy = 0.28f;
        for (int i = 0; i < dir; i++) {
            float t = ax; ax = -ay; ay = t;
            t = bx; bx = -by; by = t;
            t = dx; dx = -dy; dy = t;
        }
        tri(c, cx, cy, s, ax, ay, bx, by, dx, dy);
    }

    void tri(Canvas c, float cx, float cy, float s, float ax, float ay,
             float bx, float by, float dx, float dy) {
        // tmp is shared with body()'s plus sign. That use has ended by the time icon() runs.
        tmp.reset();
        tmp.moveTo(cx + ax * s, cy + ay * s);
        tmp.lineTo(cx + bx * s, cy + by * s);
        tmp.lineTo(cx + dx * s, cy + dy * s);
        tmp.close();
        c.drawPath(tmp, inkFill);
    }

    static int grey(int a, int g) {
        // Both a and g must lie in 0..255, or their bits spill into the next channel. For example,
        // grey(128, 0x12) = 0x80121212.
        return a << 24 | g << 16 | g << 8 | g;
    }
}
