/*
 * Implements a floating ActionMode whose menu is drawn by a FloatingToolbar placed beside a
 * content rectangle that the App.ContentRectCallback reports. refreshPosition tracks where the
 * anchor view sits on screen, and updateContentRect clips the content rectangle to the visible
 * area before passing it to the toolbar. Showing and hiding go through the nested Visibility
 * object. It keeps the toolbar hidden while a layout update is pending, a timed hide is running,
 * the rectangle is off screen or the window has lost focus. attachMenuPresenter must run before
 * any update, hide or focus call, since those use visibility and menuPresenter.
 */
package app.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import android.support.v7.view.menu.MenuBuilder;

import com.e1c.mobile.App;
import com.e1c.mobile.R;

import java.lang.reflect.Method;
import java.util.Arrays;

public class FloatingActionMode extends ActionMode
{
    public final Context context;
    public final App.ContentRectCallback callback;
    public final View anchorView;
    /**
     * Raw rectangle filled by callback.onGetContentRect, before it is offset and clipped.
     */
    public final Rect contentRect;
    /**
     * contentRect moved to screen coordinates and clipped to the visible area; it is emptied when
     * off screen.
     */
    public final Rect visibleRect;
    /**
     * Value left by the previous updateContentRect, used to detect a change.
     */
    public final Rect lastVisibleRect;
    public final int[] screenLocation;
    public final int[] lastScreenLocation;
    public final int[] rootLocation;
    /**
     * Anchor's rectangle from getGlobalVisibleRect, shifted by rootLocation in refreshPosition.
     */
    public final Rect globalRect;
    public final Rect lastGlobalRect;
    public final Rect screenRect;
    /**
     * TYPE_FLOATING is newer than some supported API levels, so the lint check is suppressed.
     */
    @SuppressLint("InlinedApi")
    public int type = TYPE_FLOATING;
    /**
     * Runs 50 ms after the latest content-rect change and clears the pending-update flag, so the
     * toolbar reappears only after movement pauses.
     */
    public final Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            visibility.setUpdateScheduled(false);
            visibility.applyState();
        }
    };
    /**
     * Ends a timed hide started by hide(long).
     */
    public final Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            visibility.setHideRequested(false);
            visibility.applyState();
        }
    };
    public final MenuBuilder menu;
    public Visibility visibility;
    public FloatingToolbar menuPresenter;
    /**
     * Pixels by which visibleRect may extend below the bottom of globalRect.
     */
    public final int overstepHeight;

    /**
     * applyState shows the toolbar only while active and while none of hideRequested,
     * updateScheduled, suppressed or lost focus applies. Example: with only focus lost, it hides
     * the toolbar, and restoring focus shows it again.
     */
    public static final class Visibility
    {
        public final FloatingToolbar presenter;
        public boolean suppressed;
        public boolean updateScheduled;
        public boolean hideRequested;
        public boolean active;
        public boolean windowFocused = true;

        public Visibility(FloatingToolbar presenter)
        {
            this.presenter = presenter;
        }

        /**
         * Clears every hide reason and marks the object active; called once the presenter is
         * attached.
         */
        public void reset()
        {
            hideRequested = false;
            updateScheduled = false;
            suppressed = false;
            windowFocused = true;
            active = true;
        }

        /**
         * Once stopped, applyState does nothing, so a runnable that fires late cannot show the
         * dismissed toolbar again.
         */
        public void stop()
        {
            active = false;
            presenter.dismiss();
        }

        public void setHideRequested(boolean hideRequested)
        {
            this.hideRequested = hideRequested;
        }

        public void setUpdateScheduled(boolean updateScheduled)
        {
            this.updateScheduled = updateScheduled;
        }

        public void setSuppressed(boolean suppressed)
        {
            this.suppressed = suppressed;
        }

        public void setWindowFocused(boolean focused)
        {
            this.windowFocused = focused;
        }

        public void applyState()
        {
            if (active)
            {
                if (hideRequested || updateScheduled || suppressed || !windowFocused)
                {
                    presenter.hide();
                }
                else
                {
                    presenter.show();
                }
            }
        }
    }

    public FloatingActionMode(Context context, App.ContentRectCallback callback, View anchorView)
    {
        this.context = context;
        this.callback = callback;

        // Items default to SHOW_AS_ACTION_IF_ROOM, and a selection is forwarded to
        // callback.onActionItemClicked.
        MenuBuilder menu = new MenuBuilder(context);
        menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menu;
        menu.setCallback(new MenuBuilder.Callback()
        {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
            {
                return FloatingActionMode.this.callback.onActionItemClicked(FloatingActionMode.this, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu)
            {
            }
        });
        this.contentRect = new Rect();
        this.visibleRect = new Rect();
        this.lastVisibleRect = new Rect();
        this.screenLocation = new int[2];
        this.lastScreenLocation = new int[2];
        this.rootLocation = new int[2];
        this.globalRect = new Rect();
        this.lastGlobalRect = new Rect();
        this.screenRect = new Rect();
        this.anchorView = anchorView;
        anchorView.getLocationOnScreen(this.screenLocation);
        overstepHeight = context.getResources().getDimensionPixelSize(R.dimen.st_bottom_overstepping);
    }

    /**
     * Toolbar clicks go through menu.performItemAction, which dispatches to the MenuBuilder
     * callback set in the constructor.
     */
    public void attachMenuPresenter(FloatingToolbar menuPresenter)
    {
        menuPresenter.setMenu(menu);
        menuPresenter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return FloatingActionMode.this.menu.performItemAction(item, 0);
            }
        });
        this.menuPresenter = menuPresenter;
        this.visibility = new Visibility(menuPresenter);
        visibility.reset();
    }

    public final boolean isVisibleOnScreen()
    {
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        screenRect.set(0, 0, metrics.widthPixels, metrics.heightPixels);

        // Screen bounds come from the application's display metrics. The rectangle must touch both
        // the screen and the anchor's global visible area.
        return intersects(visibleRect, screenRect) && intersects(visibleRect, globalRect);
    }

    /**
     * Bounds are inclusive, unlike Rect.intersects, which needs strict overlap. Example:
     * (0,0,10,10) and (10,0,20,10) share only an edge and still return true.
     */
    public static boolean intersects(Rect a, Rect b)
    {
        return ((a.left <= b.right) && (b.left <= a.right) && (a.top <= b.bottom) && (b.top <= a.bottom));
    }

    public final void updateContentRect()
    {
        visibleRect.set(contentRect);
        ViewParent anchorParent = anchorView.getParent();
        // From API level N, the parent's getChildVisibleRect clips the rectangle and returns it
        // relative to the root view, hence the rootLocation offset. On older levels, or if
        // reflection fails, the unclipped rectangle is shifted by the anchor's screen location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && anchorParent instanceof ViewGroup)
        {
            // getChildVisibleRect is not public API, so it is called by reflection
            try
            {
                final Method method = anchorParent.getClass().getMethod("getChildVisibleRect",
                    new Class[]{ View.class, Rect.class, Point.class, Boolean.TYPE });
                method.invoke(anchorParent, anchorView, visibleRect, null, true);
                visibleRect.offset(rootLocation[0], rootLocation[1]);
            }
            catch (Throwable ignore)
            {
                visibleRect.offset(screenLocation[0], screenLocation[1]);
            }
        }
        else
        {
            visibleRect.offset(screenLocation[0], screenLocation[1]);
        }

        if (isVisibleOnScreen())
        {
            visibility.setSuppressed(false);
            // Clamps to globalRect but lets the bottom extend by overstepHeight. Example: a
            // visible bottom of 900, a global bottom of 800 and an overstep of 40 give 840.
            visibleRect.set(Math.max(visibleRect.left, globalRect.left),
                Math.max(visibleRect.top, globalRect.top),
                Math.min(visibleRect.right, globalRect.right),
                Math.min(visibleRect.bottom, globalRect.bottom + overstepHeight));
            // A change hides the toolbar through updateScheduled and restarts the 50 ms timer, so
            // repeated changes keep it hidden until they stop. The presenter still gets the new
            // rectangle and lays out at once.
            if (!visibleRect.equals(lastVisibleRect))
            {
                anchorView.removeCallbacks(updateRunnable);
                visibility.setUpdateScheduled(true);
                anchorView.postDelayed(updateRunnable, 50);
                menuPresenter.setContentRect(visibleRect);
                menuPresenter.updateLayout();
            }
        }
        else
        {
            visibility.setSuppressed(true);
            visibleRect.setEmpty();
        }
        visibility.applyState();
        // The empty rectangle is also stored, so coming back on screen counts as a change.
        lastVisibleRect.set(visibleRect);
    }

    public final void stopUpdates()
    {
        visibility.stop();
        anchorView.removeCallbacks(updateRunnable);
        anchorView.removeCallbacks(hideRunnable);
    }

    @Override
    public void finish()
    {
        stopUpdates();
        callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView()
    {
        return null;
    }

    @Override
    public Menu getMenu()
    {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return new MenuInflater(context);
    }

    @Override
    public CharSequence getSubtitle()
    {
        return null;
    }

    @Override
    public CharSequence getTitle()
    {
        return null;
    }

    @Override
    public int getType()
    {
        return type;
    }

    /**
     * DEFAULT_HIDE_DURATION becomes 2000 ms and every duration is capped at 3000 ms, with each
     * call cancelling the previous timer. Zero or a negative value ends any pending hide at once.
     * Example: hide(5000) hides the toolbar for 3000 ms.
     */
    @Override
    public void hide(long duration)
    {
        if (duration == DEFAULT_HIDE_DURATION)
        {
            duration = 2000;
        }
        duration = Math.min(3000, duration);
        anchorView.removeCallbacks(hideRunnable);
        if (duration <= 0)
        {
            hideRunnable.run();
        }
        else
        {
            visibility.setHideRequested(true);
            visibility.applyState();
            anchorView.postDelayed(hideRunnable, duration);
        }
    }

    @Override
    public void invalidate()
    {
        callback.onPrepareActionMode(this, menu);
        invalidateContentRect();
    }

    @Override
    public void invalidateContentRect()
    {
        // The callback fills contentRect first, and placement is then recomputed from it.
        callback.onGetContentRect(this, anchorView, contentRect);
        updateContentRect();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        visibility.setWindowFocused(hasWindowFocus);
        visibility.applyState();
    }

    @Override
    public void setCustomView(View view)
    {
    }

    @Override
    public void setSubtitle(int resId)
    {
    }

    @Override
    public void setSubtitle(CharSequence subtitle)
    {
    }

    @Override
    public void setTitle(int resId)
    {
    }

    @Override
    public void setTitle(CharSequence title)
    {
    }

    @Override
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Recomputes placement only when the screen location or the global rectangle moved since the
     * last call. It also refreshes rootLocation, which updateContentRect reads.
     */
    public void refreshPosition()
    {
        anchorView.getLocationOnScreen(screenLocation);
        anchorView.getRootView().getLocationOnScreen(rootLocation);
        anchorView.getGlobalVisibleRect(globalRect);
        globalRect.offset(rootLocation[0], rootLocation[1]);
        if (!(Arrays.equals(screenLocation, lastScreenLocation) &&
            globalRect.equals(lastGlobalRect)))
        {
            updateContentRect();
            lastScreenLocation[0] = screenLocation[0];
            lastScreenLocation[1] = screenLocation[1];
            lastGlobalRect.set(globalRect);
        }
    }
}
