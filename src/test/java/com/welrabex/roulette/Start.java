package com.welrabex.roulette;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: launches the launcher and prints what each tab shows, in order. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println(a.title() + "\n" + a.subtitle());
        for (int i = 0; i < a.tabs().length; i++) {
            a.show(i);
            System.out.println("== " + a.tabs()[i] + " ==");
            print(a.content);
        }
    }

    static void print(View v) {
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s.length() > 0) System.out.println("  " + s);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
