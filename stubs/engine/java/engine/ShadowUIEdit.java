// Stand-in for the native engine's text field callbacks: it records them, refuses the characters a
// test puts in `refused`, and answers the context menu a test puts in `menuTexts`/`menuIds`.
package engine;

import com.e1c.mobile.UIEdit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(UIEdit.class)
public class ShadowUIEdit extends ShadowTextView {
    /** Characters the engine's filter refuses. */
    public static String refused = "";
    /** Whether the engine lets the text be copied (Ctrl+C, Ctrl+X). */
    public static boolean canCopy = true;
    /** The engine's context menu: texts and ids at the same index, or null for none. */
    public static String[] menuTexts;
    public static int[] menuIds;

    public static void reset() {
        refused = "";
        canCopy = true;
        menuTexts = null;
        menuIds = null;
    }

    @Implementation
    protected static boolean NativeOnFilter(long handle, String text, int start, int end) {
        Engine.record("UIEdit.NativeOnFilter", handle, text, start, end);
        for (int i = 0; i < text.length(); i++) {
            if (refused.indexOf(text.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected static void NativeOnTextChanged(long handle, String text, int start, int removed) {
        if (handle != 0) {
            Engine.record("UIEdit.NativeOnTextChanged", handle, text, start, removed);
        }
    }

    @Implementation
    protected static void NativeOnFocusChanged(long handle, boolean focused) {
        if (handle != 0) {
            Engine.record("UIEdit.NativeOnFocusChanged", handle, focused);
        }
    }

    @Implementation
    protected static void NativePostChanges(long handle, int scrollX, int scrollY, int selStart, int selEnd, int width,
                                            int height, float left, float top, float right, float bottom,
                                            int startLineHeight, int endLineHeight) {
        if (handle != 0) {
            Engine.record("UIEdit.NativePostChanges", handle, scrollX, scrollY, selStart, selEnd, width, height,
                    left, top, right, bottom, startLineHeight, endLineHeight);
        }
    }

    @Implementation
    protected static boolean NativeOnKeyPressed(long handle, int action, int keyCode, int metaState) {
        Engine.record("UIEdit.NativeOnKeyPressed", handle, action, keyCode, metaState);
        return false;
    }

    @Implementation
    protected static boolean NativeCanCopy(long handle) {
        Engine.record("UIEdit.NativeCanCopy", handle);
        return canCopy;
    }

    @Implementation
    protected static String[] NativeGetContextMenuItemsText(long handle) {
        Engine.record("UIEdit.NativeGetContextMenuItemsText", handle);
        return menuTexts;
    }

    @Implementation
    protected static int[] NativeGetContextMenuItemsID(long handle) {
        Engine.record("UIEdit.NativeGetContextMenuItemsID", handle);
        return menuIds;
    }

    @Implementation
    protected static void NativeActionItemClicked(long handle, int id) {
        if (handle != 0) {
            Engine.record("UIEdit.NativeActionItemClicked", handle, id);
        }
    }
}
