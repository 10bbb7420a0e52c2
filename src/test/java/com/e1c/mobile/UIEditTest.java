/*
 * Exercises the UIEdit text field under Robolectric with native graphics. field creates a field
 * with UIEdit.create, attaches it to the app's root view and sizes it with doSync; editSync then
 * sets its text, length limit, focus and password mode through doEditSync. Tests type through an
 * InputConnection and send keys and touches through the window, then compare the field's text and
 * scrolling with the engine journal of NativeOn callbacks. setUp resets the engine record and
 * ShadowUIEdit, whose refused string lets a test make the engine reject an insertion.
 */
package com.e1c.mobile;

import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import engine.Engine;
import engine.ShadowUIEdit;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIEditTest {
    @Before
    public void setUp() {
        Engine.reset();
        ShadowUIEdit.reset();
    }

    /** The engine's doSync: enabled, the size (none when w is 0), the centre, and the alpha unless NaN and the background unless 0. */
    static void sync(UIEdit e, float w, float h, float x, float y, float alpha, int background) {
        // Flags pair with the values that follow them: background != 0 turns the background on, w
        // > 0 the size, and an alpha that is not NaN the alpha. This helper passes true for the
        // centre on every call.
        e.doSync(true, true, false, false, false, 0, 0, false, 0, background != 0, background, w > 0, 0, 0, w, h,
                true, x, y, !Float.isNaN(alpha), alpha, false, 0, 0, false, 0, false, false, 0, 0, 0, 0, false, null,
                null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0, false, false);
    }

    /** The engine's doEditSync of a single-line field: the text (unless null), the max length (unless -1), focus and password. */
    static void editSync(UIEdit e, String text, int maxLength, boolean focus, boolean password) {
        // A maxLength of -1 passes false for the limit's flag, so no limit is set; a null text is
        // passed through as null.
        e.doEditSync(false, 0, text, null, 0, false, 0, false, 0, 0, maxLength != -1, maxLength, true, focus,
                true, false, true, password, null, false, false, false, false, -1, -1, 0, -1, -1);
    }

    /** A field the engine creates in its root view, 200x40 centred at 160,100. */
    static UIEdit field(App app) {
        // Engine.put supplies the handle that the field reports in its callbacks. The field is
        // attached to the root view before it is sized, and the looper is idled afterwards so
        // layout has run before tests measure it.
        UIEdit edit = (UIEdit) UIEdit.create(Engine.put("field"));
        ((UIView) app.contentView).doSyncChildren(new IView[]{edit});
        sync(edit, 200, 40, 160, 100, Float.NaN, 0);
        ShadowLooper.idleMainLooper();
        return edit;
    }

    static List<String> journal(String prefix) {
        List<String> found = new java.util.ArrayList<>();
        // Engine.journal holds each recorded native call as text; this keeps the lines that start
        // with prefix, in their recorded order.
        for (String line : Engine.journal) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    @Test
    public void typingFocusAndKeysReachTheEngine() throws Exception {
        App app = Start.launch(null);
        UIEdit edit = field(app);
        // h, the native view handle, is the first argument of every expected callback below.
        long h = edit.getNativeView();
        editSync(edit, null, 5, true, false);
        ShadowLooper.idleMainLooper();
        assertSame(edit, UIEdit.activeEdit);

        InputConnection input = edit.onCreateInputConnection(new EditorInfo());
        // Seven letters meet a limit of 5. The filter keeps "abcde", and both NativeOnFilter and
        // NativeOnTextChanged see the shortened text.
        input.commitText("abcdefg", 1);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // In the expected journal, the Done action shows up as a key press with code 66 and the
        // Tab as a key press with code 61.
        app.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        ShadowLooper.idleMainLooper();
        assertEquals("abcde", edit.getText().toString());
        assertEquals("[UIEdit.NativeOnFocusChanged(" + h + ", true), UIEdit.NativeOnFilter(" + h + ", \"abcde\", 0, 0), "
                        + "UIEdit.NativeOnTextChanged(" + h + ", \"abcde\", 0, 0), UIEdit.NativeOnKeyPressed(" + h + ", 1, 66, 0), "
                        + "UIEdit.NativeOnKeyPressed(" + h + ", 0, 61, 0)]",
                journal("UIEdit.NativeOn").toString());

        // The engine's own text is not echoed back; the field reports its selection
        Engine.reset();
        // Text set from the engine side produces no NativeOnTextChanged. Its selection 1..3
        // reaches the engine through NativePostChanges instead, as arguments 3 and 4.
        edit.setText("hello", 1, 3);
        editSync(edit, null, -1, false, false);
        ShadowLooper.idleMainLooper();
        assertEquals("hello", edit.getText().toString());
        assertEquals("[UIEdit.NativeOnFocusChanged(" + h + ", false)]", journal("UIEdit.NativeOn").toString());
        Object[] posted = Engine.calls("UIEdit.NativePostChanges").get(0);
        assertEquals("1..3", posted[3] + ".." + posted[4]);
        // Taking focus away also clears the static activeEdit.
        assertNull(UIEdit.activeEdit);
    }

    @Test
    public void theMaxLengthFilterAndTheEnginesVetoShapeTheTypedText() throws Exception {
        App app = Start.launch(null);
        UIEdit edit = field(app);
        // Text "abc" with a limit of 4 leaves room for one character. Password mode changes both
        // the input type and the transformation method.
        editSync(edit, "abc", 4, false, true);
        ShadowLooper.idleMainLooper();
        assertEquals(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);

        InputConnection input = edit.onCreateInputConnection(new EditorInfo());
        // One place left: half of a surrogate pair is not let in
        input.commitText("\uD83D\uDE00", 1);
        assertEquals("abc", edit.getText().toString());
        // The engine refuses "1": the whole insertion goes
        ShadowUIEdit.refused = "1";
        input.commitText("1", 1);
        assertEquals("abc", edit.getText().toString());
        // Replacing a selection frees its room
        edit.setSelection(0, 3);
        // Selecting all three characters frees their room, so four characters fit and "wxyz!"
        // becomes "wxyz". Only this commit changed the text, so there is exactly one
        // NativeOnTextChanged.
        input.commitText("wxyz!", 1);
        assertEquals("wxyz", edit.getText().toString());
        assertEquals(1, Engine.calls("UIEdit.NativeOnTextChanged").size());
    }

    @Test
    public void touchesGoToTheEngineUntilAFlingScrollsTheText() throws Exception {
        App app = Start.launch(null);
        UIEdit edit = field(app);
        editSync(edit, null, -1, true, false);
        edit.setText("the quick brown fox jumps over the lazy dog", 0, 0);
        ShadowLooper.idleMainLooper();
        View window = app.getWindow().getDecorView();
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        // The touch starts 150 px into the 200 px wide field, at half of its 40 px height.
        float x = at[0] + 150;
        float y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two 60 px moves to the left within 20 ms make a fast horizontal drag, which the text's
        // scrolling takes over.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 120, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 120, y, 0));

        // The down, on screen less the status bar, then the move that the text's scrolling took over, as a cancel
        List<String> touches = journal("UIView.NativeOnTouchEvent");
        String touch = "UIView.NativeOnTouchEvent(" + edit.getNativeView() + ", ";
        // Only the down and the cancel reach the engine; the second move and the up do not.
        assertEquals(2, touches.size());
        assertTrue(touches.get(0), touches.get(0).startsWith(touch + MotionEvent.ACTION_DOWN + ", ")
                && touches.get(0).contains("[" + x + ", ") && touches.get(0).contains("[" + (y - Utils.getStatusBarHeight()) + ", "));
        assertTrue(touches.get(1), touches.get(1).startsWith(touch + MotionEvent.ACTION_CANCEL + ", "));
        int before = edit.getScrollX();
        // Advancing 100 ms of looper time and then calling computeScroll moves the fling's
        // scroller forward, which raises scrollX.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        edit.computeScroll();
        assertTrue("scrollX " + edit.getScrollX(), edit.getScrollX() > before);
    }
}
