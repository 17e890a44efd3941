/*
 * Finds views by the text they show, in a depth-first walk, and clicks them, idling the main
 * looper after each click so that whatever the click posted has run before the test goes on.
 */
package com.welrabex.roulette;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views the way a user sees them: by their text. */
final class Ui {
    static View find(View v, Predicate<View> p) {
        // Pre-order: a matching group wins over its children, and the first match in child order
        // is returned.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), p);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The first TextView (or Button, Switch, ...) whose text starts with s, or null. */
    static TextView text(View root, String s) {
        // isShown leaves out views that are hidden or sit under a hidden ancestor; when nothing
        // matches, text returns null and click and box throw NullPointerException.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith(s));
    }

    /** The widget box a setting's label stands in. */
    static ViewGroup box(View root, String label) { return (ViewGroup) text(root, label).getParent(); }

    static void click(View root, String s) { text(root, s).performClick(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
