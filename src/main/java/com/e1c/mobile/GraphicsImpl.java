package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Keep;

/**
 * What the engine draws a page through (PDFDoc.createPage): the page's canvas and the paint that
 * every instance shares. The paint is made with the first instance and freed at exit.
 */
@Keep
public class GraphicsImpl {

    public static Paint paint;

    public final Canvas canvas;

    public GraphicsImpl(Canvas canvas) {
        this.canvas = canvas;
    }

    public static GraphicsImpl create(Canvas canvas) {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        return new GraphicsImpl(canvas);
    }

    public static void release() {
        paint = null;
    }
}
