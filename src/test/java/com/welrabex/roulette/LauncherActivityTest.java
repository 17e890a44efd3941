package com.welrabex.roulette;

import static com.welrabex.roulette.Ui.box;
import static com.welrabex.roulette.Ui.click;
import static com.welrabex.roulette.Ui.idle;
import static com.welrabex.roulette.Ui.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    LauncherActivity a;

    @Before public void open() { a = Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

    Ini ini(String name) { return new Ini(new File(a.config, name)); }

    @Test public void launcherShowsTitleVersionAndTabs() {
        android.view.View screen = a.getWindow().getDecorView();
        assertNotNull(text(screen, a.title()));
        assertTrue(text(screen, a.subtitle()).getText().toString().endsWith("1.0"));
        for (String t : new String[]{"Game", "Graphics", "Controls", "About"}) {
            click(screen, t);
            assertNotNull(t, text(a.content, t.equals("Game") ? "Your game file" : t.equals("Graphics")
                    ? "Graphics preset" : t.equals("Controls") ? "Touch mode" : "Report a problem"));
        }
    }

    @Test public void gameTabAsksForTheGameFileAndKeepsMultiplayerSettings() {
        assertNotNull(text(a.content, "not set up yet"));
        assertFalse(text(a.content, "Set up the game first").isEnabled());
        click(a.content, "Pick ");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        ((EditText) Ui.find(a.content, v -> v instanceof EditText)).setText(" Ann=a;b ");
        assertEquals("Annab", ini("multiplayer.ini").get("nickname", null));
        click(a.content, "Voice chat");
        click(box(a.content, "Talking"), "Hold to talk");
        ((SeekBar) Ui.find(box(a.content, "Voice volume"), v -> v instanceof SeekBar)).setProgress(5);
        Ini mp = ini("multiplayer.ini");
        assertEquals("off", mp.get("voice", null));
        assertEquals("hold", mp.get("voice_mode", null));
        assertEquals("50", mp.get("voice_volume", null));
    }

    @Test public void presetWritesItsSixKeysAndShowsChosen() {
        a.show(1);
        click(a.content, "Medium");
        Ini g = ini("graphics.ini");
        for (int k = 0; k < LauncherActivity.PRESET_KEYS.length; k++)
            assertEquals(LauncherActivity.PRESETS[1][k], g.get(LauncherActivity.PRESET_KEYS[k], null));
        assertNotNull(text(a.content, "Medium: lighter shadows"));
        assertTrue(((Switch) text(a.content, "Cooler shadows")).isChecked());
        ((SeekBar) Ui.find(box(a.content, "3D resolution"), v -> v instanceof SeekBar)).setProgress(6);
        assertEquals("0.80", g.get("render_scale", null));
    }

    @Test public void coolerShadowsSetsBothShadowKeysAndAChoiceUndoesIt() {
        a.show(1);
        click(a.content, "Cooler shadows");
        Ini g = ini("graphics.ini");
        assertEquals("1", g.get("shadow_softness", null));
        assertEquals("2048", g.get("shadow_resolution", null));
        assertNotNull(text(a.content, "Custom"));
        click(box(a.content, "Shadow detail"), "Full");
        assertFalse(((Switch) text(a.content, "Cooler shadows")).isChecked());
        assertEquals("off", g.get("cool_shadows", null));
    }

    @Test public void heatGuardSliderGoesAwayWhenTheGuardIsOff() {
        a.show(1);
        assertNotNull(text(a.content, "Heat guard steps in at"));
        click(a.content, "Heat guard");
        assertNull(text(a.content, "Heat guard steps in at"));
        click(a.content, "Heat guard");
        assertNotNull(text(a.content, "Heat guard steps in at"));
    }

    @Test public void eachTouchModeShowsItsOwnSettingsAndButtonsOpenTheEditor() {
        a.show(2);
        assertNotNull(text(a.content, "Tap assist"));
        click(box(a.content, "Touch mode"), "Trackpad");
        assertNotNull(text(a.content, "Cursor speed"));
        assertNull(text(a.content, "Tap assist"));
        click(box(a.content, "Touch mode"), "Buttons");
        assertNotNull(text(a.content, "Opacity"));
        assertNull(text(a.content, "Cursor speed"));
        assertEquals("pad", ini("controls.ini").get("touch_mode", null));
        click(a.content, "Edit button layout");
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TouchLayoutEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(a.config, "controls.ini").getAbsolutePath(),
                edit.getStringExtra(TouchLayoutEditorActivity.EXTRA_FILE));
    }

    @Test public void storeButtonOpensTheStoreAddress() {
        a.show(3);
        click(a.content, "Buy ");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LauncherActivity.STEAM_URL, view.getDataString());
    }

    @Test public void exportLogsSavesAZipAndOpensTheShareSheet() throws Exception {
        ini("graphics.ini").set("fps_cap", "30");
        File tele = new File(a.root, "telemetry");
        tele.mkdirs();
        for (int i = 0; i < 7; i++) {
            File f = new File(tele, "t" + i + ".json");
            new FileOutputStream(f).close();
            f.setLastModified(1_000_000L * (i + 1));
        }
        for (File logs : new File[]{new File(a.getFilesDir(), "logs"), new File(a.root, "logs"),
                new File(a.root, "old/logs")}) {
            logs.mkdirs();
            new FileOutputStream(new File(logs, "godot.log")).close();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), zip);
        a.show(3);
        click(a.content, "Export logs");
        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 20000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        Set<String> names = new HashSet<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.containsAll(Set.of("info.txt", "logcat.txt", "config/graphics.ini",
                "telemetry/t6.json", "telemetry/t2.json")));
        assertFalse(names.contains("telemetry/t1.json"));
        assertEquals(3, names.stream().filter(n -> n.endsWith("/godot.log")).count());
    }

    @Test public void resetDeletesTheThreeIniFilesAndThePageShowsDefaults() {
        ini("graphics.ini").set("render_scale", "0.60");
        ini("controls.ini").set("touch_mode", "pad");
        ini("multiplayer.ini").set("nickname", "Ann");
        a.show(3);
        click(a.content, "Reset all settings");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String f : new String[]{"graphics.ini", "controls.ini", "multiplayer.ini"})
            assertFalse(f, new File(a.config, f).exists());
        a.show(1);
        assertNotNull(text(a.content, "High: the original PC look"));
    }
}
