package app.graphics;

import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The bar a FloatingActionMode shows: the items of its menu, next to the content rect (in screen
 * coordinates).
 */
public interface FloatingToolbar
{
    void setMenu(Menu menu);

    void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener);

    void setContentRect(Rect rect);

    // Rebuilds the items and places the bar for the current content rect
    void updateLayout();

    void show();

    // Hidden for a while (while the content moves); show() brings it back
    void hide();

    // Gone for good
    void dismiss();
}
