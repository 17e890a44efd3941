/*
 * Drives TouchLayoutEditorActivity over a temporary controls.ini and checks what Save, Cancel,
 * Bigger, Smaller and Put back do to the file and to the layout, and how TouchLayout.load treats
 * bad entries. open() runs before each test: it writes touch_mode and a pos_B entry and launches
 * the editor with the file's path. Touches are given in 0..1 board coordinates.
 */
package com.welrabex.roulette;

import static com.welrabex.roulette.Ui.click;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchLayoutEditorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File file;
    TouchLayoutEditorActivity e;
    View screen;

    @Before public void open() throws Exception {
        file = tmp.newFile("controls.ini");
        Files.writeString(file.toPath(), "touch_mode=pad\npos_B=0.840 0.820 1.00\n");
        e = Robolectric.buildActivity(TouchLayoutEditorActivity.class, new Intent()
                .putExtra(TouchLayoutEditorActivity.EXTRA_FILE, file.getPath())).setup().get();
        screen = e.getWindow().getDecorView();
    }

    /**
     * Scales the 0..1 coordinates by the board's current size, so 0.5 on a board 1000 pixels wide
     * is x 500.
     */
    void touch(int action, float nx, float ny) {
        e.board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                nx * e.board.getWidth(), ny * e.board.getHeight(), 0));
    }

    void dragA() {
        // Row 0 of TouchLayout.DEF holds button A's default x and y; pressing there takes A, and
        // dropping it at the centre gives the 0.500 0.500 that Save writes.
        float[] a = TouchLayout.DEF[0];
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_UP, 0.5f, 0.5f);
    }

    @Test public void dragAndSaveWritesThePosEntry() {
        dragA();
        click(screen, "Save");
        Ini ini = new Ini(file);
        assertEquals("0.500 0.500 1.00", ini.get("pos_A", null));
        // The pos_B from open() equals B's defaults (0.84, 0.82, as the load test shows) and is
        // dropped on save, while touch_mode is kept.
        assertNull("an untouched button is removed", ini.get("pos_B", null));
        assertEquals("pad", ini.get("touch_mode", null));
        assertTrue(e.isFinishing());
    }

    @Test public void cancelLeavesTheFileAlone() throws Exception {
        String before = Files.readString(file.toPath());
        dragA();
        click(screen, "Cancel");
        assertEquals(before, Files.readString(file.toPath()));
        assertTrue(e.isFinishing());
    }

    @Test public void smallerAndBiggerStepWithinBounds() {
        touch(MotionEvent.ACTION_DOWN, TouchLayout.DEF[0][0], TouchLayout.DEF[0][1]);
        touch(MotionEvent.ACTION_UP, TouchLayout.DEF[0][0], TouchLayout.DEF[0][1]);
        // Sizes step by 0.1 from 1: one Bigger gives 1.1, twenty more would reach 3.1 but stop at
        // 2.5, and thirty Smaller stop at 0.5 rather than going to -0.5.
        click(screen, "Bigger");
        assertEquals(1.1f, e.layout.size[0], 0f);
        for (int i = 0; i < 20; i++) click(screen, "Bigger");
        assertEquals(2.5f, e.layout.size[0], 0f);
        for (int i = 0; i < 30; i++) click(screen, "Smaller");
        assertEquals(0.5f, e.layout.size[0], 0f);
        assertEquals("A: size 50%", e.info.getText().toString());
        click(screen, "Put back");
        assertEquals(1f, e.layout.size[0], 0f);
    }

    @Test public void loadClampsAndKeepsDefaultsForBadEntries() throws Exception {
        Files.writeString(file.toPath(), "pos_A=1.7 -2 9\npos_B=0.3\npos_UP=x 0.25 y\n");
        TouchLayout l = new TouchLayout();
        l.load(new Ini(file));
        // 1.7 and -2 clamp to 1 and 0, and size 9 clamps to 2.5.
        assertArrayEquals(new float[]{1f, 0f, 2.5f}, new float[]{l.x[0], l.y[0], l.size[0]}, 0f);
        // pos_B, which holds one value, is ignored as a whole, so both defaults remain.
        assertArrayEquals(new float[]{0.84f, 0.82f}, new float[]{l.x[1], l.y[1]}, 0f);
        // In pos_UP only the 0.25 parses; x and size keep their defaults of 0.11 and 1.
        assertArrayEquals(new float[]{0.11f, 0.25f, 1f}, new float[]{l.x[2], l.y[2], l.size[2]}, 0f);
    }
}
