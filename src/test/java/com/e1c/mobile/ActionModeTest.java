/*
 * Checks the floating toolbar that a text selection in a UIEdit starts, run under Robolectric with
 * native graphics. select() starts a floating ActionMode whose items come from
 * ShadowUIEdit.menuTexts and menuIds, and the app's FloatingMenuPresenter shows them as buttons in
 * a popup. The tests move the main looper clock forward so the presenter can show, hide and
 * reposition that popup. They check its place against the selection's rect and the engine journal
 * after a click. Callback lifecycles are recorded in calls; setUp resets the engine and the shadow
 * so each test starts with an empty journal and the same two items.
 */
package com.e1c.mobile;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.graphics.FloatingMenuPresenter;
import engine.Engine;
import engine.ShadowUIEdit;
import engine.Start;

import static com.e1c.mobile.UIEditTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionModeTest {
    /**
     * Order of the callback's create and destroy calls; JUnit makes a new instance for each test,
     * so it starts empty every time.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Engine.reset();
        ShadowUIEdit.reset();
        // Texts and ids pair by index: "&Copy" appears as the button text "Copy" without the
        // ampersand, and clicking it reports id 7.
        ShadowUIEdit.menuTexts = new String[]{"&Copy", "Paste"};
        ShadowUIEdit.menuIds = new int[]{7, 8};
    }

    /** The field's text selection starts its floating toolbar, as the text editor does. */
    ActionMode select(UIEdit edit) {
        // On "the quick brown fox" the range 4 to 9 covers "quick", so the selection sits inside
        // the visible text.
        edit.setSelection(4, 9);
        // Only create and destroy are recorded, so calls shows one "create, destroy" pair for each
        // toolbar that starts and ends.
        return edit.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                calls.add("create");
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
                calls.add("destroy");
            }
        }, ActionMode.TYPE_FLOATING);
    }

    @Test
    public void theSelectionsToolbarShowsTheEnginesItemsFollowsTheFieldAndPassesAClick() throws Exception {
        App app = Start.launch(null);
        UIEdit edit = field(app);
        edit.setText("the quick brown fox", 0, 0);
        // Runs the main thread work queued by launch and setText before the selection starts.
        ShadowLooper.idleMainLooper();
        ActionMode mode = select(edit);
        FloatingMenuPresenter bar = app.menuPresenter;
        PopupWindow popup = bar.popup;
        // The popup is asserted only after 200 ms of looper time, not at once.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(popup.isShowing());
        Button copy = (Button) bar.bar.getChildAt(0);
        assertEquals("Copy", copy.getText().toString());
        assertEquals(2, bar.bar.getChildCount());
        // Above the selection
        int top = bar.contentRect.top;
        // The bar's y is the selection rect's top minus the bar's measured height, so its bottom
        // edge meets the selection's top.
        assertEquals(top - bar.bar.getMeasuredHeight(), bar.y);

        // The field moves: the bar hides while it moves, then shows by the selection again
        edit.setTranslationY(edit.getTranslationY() + 50);
        // An idle with no time passing: the move hides the bar at once, and 200 ms later it shows
        // again with the rect's top exactly 50 px lower.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(popup.isShowing());
        assertEquals(top + 50, bar.contentRect.top);

        // The text scrolls the selection out of its field, still on the screen (the text editor then
        // asks for the rect again): the bar goes, and comes back when the selection does
        edit.scrollTo(bar.contentRect.right - app.actionMode.globalRect.left + 5, 0);
        // The scroll equals the selection's right edge relative to the field's left plus 5, so the
        // whole selection ends 5 px past the field's left edge. It stays on the screen, but the
        // bar still goes once the rect is asked for again.
        mode.invalidateContentRect();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(popup.isShowing());
        edit.scrollTo(0, 0);
        mode.invalidateContentRect();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(popup.isShowing());

        // hide(500) hides the bar at once; 510 ms gives a 10 ms margin past the delay before it
        // must be back.
        mode.hide(500);
        assertFalse(popup.isShowing());
        ShadowLooper.idleMainLooper(510, TimeUnit.MILLISECONDS);
        assertTrue(popup.isShowing());

        // The click sends item id 7 with the field's native view to the engine, then ends the
        // mode: destroy is recorded, the popup closes and app.actionMode is cleared.
        copy.performClick();
        assertEquals("[UIEdit.NativeActionItemClicked(" + edit.getNativeView() + ", 7)]",
                UIEditTest.journal("UIEdit.NativeActionItemClicked").toString());
        assertEquals("[create, destroy]", calls.toString());
        assertFalse(popup.isShowing());
        assertNull(app.actionMode);
    }

    @Test
    public void theEngineEndsTheToolbarByHidingTheMenuOrRemovingTheField() throws Exception {
        App app = Start.launch(null);
        UIEdit edit = field(app);
        edit.setText("the quick brown fox", 0, 0);
        ShadowLooper.idleMainLooper();
        select(edit);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        PopupWindow popup = app.menuPresenter.popup;
        // Ending from the engine side clears both actionMode and menuPresenter, so the next select
        // builds a new presenter and its popup has to be read again.
        App.hideContextMenu();
        assertFalse(popup.isShowing());
        assertNull(app.actionMode);
        assertNull(app.menuPresenter);

        select(edit);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        popup = app.menuPresenter.popup;
        assertTrue(popup.isShowing());
        // Detaching the field ends the toolbar with no looper idle, as the assertions right after
        // it show.
        edit.detachNative();
        assertFalse(popup.isShowing());
        assertNull(app.actionMode);
        assertEquals("[create, destroy, create, destroy]", calls.toString());
    }

    @Test
    public void withNoItemsTheSelectionShowsNoBar() throws Exception {
        // With no item texts the presenter still exists after the selection, but its popup is
        // never shown.
        ShadowUIEdit.menuTexts = null;
        App app = Start.launch(null);
        UIEdit edit = field(app);
        edit.setText("the quick brown fox", 0, 0);
        ShadowLooper.idleMainLooper();
        select(edit);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(app.menuPresenter.popup.isShowing());
    }
}
