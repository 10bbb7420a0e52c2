/*
 * Shows the visible items of a menu as a row of buttons in a popup placed next to a content rect.
 * The caller sets the menu, the listener and the content rect, then calls show(). show() rebuilds
 * the row through updateLayout() and opens the popup at the computed x and y. updateLayout() on
 * its own moves a popup that is already showing. hide() takes the popup down until the next
 * show(), while dismiss() also sets a flag that blocks all later calls to show().
 */
package app.graphics;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

/**
 * App's floating bar: a popup over the root view with one button per visible menu item, above the
 * content rect, or below it when there is no room above, kept inside the window's visible frame.
 */
public class FloatingMenuPresenter implements FloatingToolbar
{
    public final App app;
    public final Window window;
    public final UIView rootView;
    public final LinearLayout bar;
    public final PopupWindow popup;
    public final Rect contentRect = new Rect();
    public final Rect visibleFrame = new Rect();
    public Menu menu;
    public MenuItem.OnMenuItemClickListener listener;
    /**
     * Once set, show() does nothing; nothing here clears it.
     */
    public boolean dismissed;
    /**
     * Popup position in window coordinates, computed by updateLayout() and read by show().
     */
    public int x;
    public int y;

    public FloatingMenuPresenter(App app, Window window, UIView rootView)
    {
        this.app = app;
        this.window = window;
        this.rootView = rootView;
        bar = new LinearLayout(app);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.WHITE);
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setMenu(Menu menu)
    {
        this.menu = menu;
    }

    @Override
    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setContentRect(Rect rect)
    {
        contentRect.set(rect);
    }

    @Override
    public void updateLayout()
    {
        bar.removeAllViews();
        // The null check sits in the loop condition, so an unset menu gives an empty bar instead
        // of failing.
        for (int i = 0; menu != null && i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible())
            {
                Button button = new Button(app);
                button.setText(item.getTitle());
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onMenuItemClick(item);
                        }
                    }
                });
                bar.addView(button);
            }
        }
        // Measuring without constraints gives the bar's natural width and height, which the
        // placement below needs before the popup is shown.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = bar.getMeasuredWidth();
        int height = bar.getMeasuredHeight();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // Centres the bar on the rect, then keeps its right edge inside the frame, and its left
        // edge wins last. Example: frame 0..1080, width 400, centre 1000 gives 800, clamped to
        // 680.
        x = Math.max(visibleFrame.left, Math.min(contentRect.centerX() - width / 2, visibleFrame.right - width));
        // Above the rect if it fits below the frame top, else under it. Example: rect top 100,
        // height 120, frame top 60 gives -20 < 60, so below.
        y = contentRect.top - height >= visibleFrame.top ? contentRect.top - height : contentRect.bottom;
        if (popup.isShowing())
        {
            popup.update(x, y, width, height);
        }
    }

    @Override
    public void show()
    {
        // Needs a window token, since showAtLocation cannot attach the popup before the root view
        // is in a window.
        if (!dismissed && !popup.isShowing() && rootView.getWindowToken() != null && menu.hasVisibleItems())
        {
            updateLayout();
            popup.showAtLocation(rootView, Gravity.NO_GRAVITY, x, y);
        }
    }

    @Override
    public void hide()
    {
        popup.dismiss();
    }

    @Override
    public void dismiss()
    {
        dismissed = true;
        popup.dismiss();
    }

    // The action mode is over: the bar goes and lets go of the menu
    public void release()
    {
        dismiss();
        // After this, updateLayout() builds an empty bar and clicks reach no listener.
        menu = null;
        listener = null;
    }
}
