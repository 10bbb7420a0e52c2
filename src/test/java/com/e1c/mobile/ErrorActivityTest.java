/*
 * Drives ErrorActivity under Robolectric with a stack trace passed as the "stack" extra. It checks
 * the three-button flow: a fixed message is shown first, the trace replaces it after More, Copy
 * puts the trace on the clipboard, and OK finishes the activity.
 */
package com.e1c.mobile;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    @Test
    public void theErrorShowsItsStackOnMoreCopiesItAndCloses() {
        String stack = "java.lang.IllegalStateException: boom\n\tat com.e1c.mobile.App.run(App.java:1)";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("stack", stack);
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        TextView text = error.findViewById(R.id.error_text);
        View more = error.findViewById(R.id.error_btn_more);
        View copy = error.findViewById(R.id.error_btn_copy);
        assertEquals(error.getString(R.string.error_text), text.getText().toString());
        // Copy stays hidden until More is pressed; the asserts after the click check that the two
        // buttons swap visibility.
        assertEquals(View.GONE, copy.getVisibility());

        more.performClick();
        assertEquals(stack, text.getText().toString());
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) error.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item must equal the whole trace, tab and newline included.
        assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        error.findViewById(R.id.error_btn_ok).performClick();
        assertTrue(error.isFinishing());
    }
}
