package com.e1c.mobile;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * The engine's web page view.
 */
public class UIWeb extends WebView {

    public UIWeb(Context context) {
        super(context);
    }

    /**
     * From API 23 a page's text selection runs a floating action mode that the web view ends
     * itself when the selection goes, so App leaves that mode alone.
     */
    public boolean handlesActionMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
