/*
 * Prints, and does not assert, a walk through the launcher: the title and subtitle, every tab's
 * texts, each change of converter progress during a setup from StandInGame's bytes, and then the
 * Game tab once conversion is over. Setup.finish runs the callback after every 250 ms of looper
 * time.
 */
package com.welrabex.roulette;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInGame;

/**
 * The host's part: launches the launcher, prints what each tab shows, in order, then sets the
 * game up from the stand-in game file and prints the Game tab again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println(a.title() + "\n" + a.subtitle());
        for (int i = 0; i < a.tabs().length; i++) {
            a.show(i);
            System.out.println("== " + a.tabs()[i] + " ==");
            print(a.content);
        }
        // the player picks the stand-in game file in the system picker
        Setup.pick(a, StandInGame.bytes());
        String[] last = {""};
        Setup.finish(() -> {
            Converter c = Converter.current;
            // The fraction becomes a whole percent, so 0.456 prints as 46%, and last[0] holds the
            // previous line so that only changes print.
            String now = c.phase + ": " + c.detail + " (" + Math.round(c.fraction * 100) + "%)";
            if (!now.equals(last[0])) System.out.println("  " + (last[0] = now));
        });
        System.out.println("== Game ==");
        print(a.content);
    }

    static void print(View v) {
        // Buttons are TextViews as well, so their labels print; empty texts are skipped and groups
        // are walked depth-first in child order.
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s.length() > 0) System.out.println("  " + s);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
