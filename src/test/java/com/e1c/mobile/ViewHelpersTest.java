package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.graphics.EdgeFadeLayout;
import app.graphics.StretchableBitmap;
import app.graphics.VelocityTracker;
import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewHelpersTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first and last x of the blue pixels on row y. */
    static String blueRun(Bitmap bitmap, int y) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int c = bitmap.getPixel(x, y);
            if (Color.blue(c) > 150 && Color.red(c) < 100) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return first + ".." + last;
    }

    @Test
    public void theSplashDrawsItsContentImageCoveringTheViewCentred() throws Exception {
        App app = Start.launch(null);
        UIView splash = (UIView) app.contentView.getChildAt(0);
        Bitmap logo = splash.contentImage;
        Bitmap shown = draw(splash);

        // Scaled by the larger ratio, centred
        float scale = Math.max(splash.getWidth() / (float) logo.getWidth(), splash.getHeight() / (float) logo.getHeight());
        float left = (splash.getWidth() - logo.getWidth() * scale) / 2;
        float top = (splash.getHeight() - logo.getHeight() * scale) / 2;
        int row = splash.getHeight() / 2;
        String[] run = blueRun(logo, Math.round((row - top) / scale)).split("\\.\\.");
        String[] seen = blueRun(shown, row).split("\\.\\.");
        for (int i = 0; i < 2; i++) {
            assertEquals(left + Integer.parseInt(run[i]) * scale, Integer.parseInt(seen[i]), scale + 1);
        }
    }

    @Test
    public void anEdgeFadeLayoutFadesTheLeftAndRightEdgesOfItsChildren() {
        EdgeFadeLayout layout = new EdgeFadeLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new FrameLayout.LayoutParams(-1, -1));
        // Set before the layout has its size, as an engine view's properties are
        layout.setFading(true, 0.1f, 0, 0.85f, 1);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 100);

        Bitmap shown = draw(layout);
        // 40 px faded on the left, 60 on the right, opaque between
        int[] alphas = new int[6];
        int[] xs = {0, 20, 45, 335, 370, 399};
        for (int i = 0; i < xs.length; i++) {
            alphas[i] = Color.alpha(shown.getPixel(xs[i], 50));
        }
        assertTrue(java.util.Arrays.toString(alphas), alphas[0] < 20 && alphas[1] > 100 && alphas[1] < 160
                && alphas[2] == 255 && alphas[3] == 255 && alphas[4] > 100 && alphas[4] < 160 && alphas[5] < 20);

        // Made taller, it fades the new rows too
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 200);
        assertTrue(Color.alpha(draw(layout).getPixel(0, 150)) < 20);
    }

    @Test
    public void aStretchableBitmapDrawsInItsScaleModes() {
        // Red left half, blue right half
        Bitmap image = redThenBlue(100, 50, 50);
        StretchableBitmap stretchable = new StretchableBitmap();
        stretchable.setBitmap(image);

        assertEquals("0 R B 0", pixels(stretchable, 1, 10, 40, 10, 60, 190, 60, 190, 160));
        assertEquals("R B R B", pixels(stretchable, 12, 10, 10, 90, 40, 110, 60, 190, 190));

        // A nine-patch stretches its middle: here 10..90 of the width
        stretchable.setPatchInsets(10, 10, 90, 40);
        stretchable.setBitmap(image);
        assertEquals("R R B B", pixels(stretchable, 0, 5, 100, 95, 100, 105, 100, 195, 100));
        // A tint is for its own draw only: the next draw without one shows the image's colours
        stretchable.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)), 200, 200, 0,
                new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), 0);
        assertEquals("R R B B", pixels(stretchable, 0, 5, 100, 95, 100, 105, 100, 195, 100));
    }

    @Test
    public void aStretchableBitmapCropsAfreshWhenItsModeChanges() {
        // Red but for the right quarter, larger than the 200x200 area
        StretchableBitmap stretchable = new StretchableBitmap();
        stretchable.setBitmap(redThenBlue(400, 300, 300));

        assertEquals("R B", pixels(stretchable, 0, 10, 100, 190, 100));
        // Unscaled and centred, the area shows the image's middle, 100..300
        assertEquals("R R", pixels(stretchable, 3, 10, 100, 190, 100));
    }

    @Test
    public void aVelocityTrackerSeesNoSpeedWithoutMovement() {
        VelocityTracker tracker = new VelocityTracker(ViewConfiguration.get(RuntimeEnvironment.getApplication()));
        tracker.reset(100);
        tracker.addMovement(100, 0, 0);
        assertEquals(0, tracker.getXVelocity(), 0);
        tracker.addMovement(100, -30, 0);
        assertEquals(-tracker.maxFlingVelocity, tracker.getXVelocity(), 0);
    }

    /** A red image of the given size, blue from column blueFrom on. */
    static Bitmap redThenBlue(int width, int height, int blueFrom) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        canvas.clipRect(blueFrom, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return image;
    }

    /** The colours (R, B or 0 for none) at the given points after drawing into 200x200 in that mode. */
    static String pixels(StretchableBitmap stretchable, int mode, int... points) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        stretchable.draw(new Canvas(bitmap), 200, 200, mode, null, 0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < points.length; i += 2) {
            int c = bitmap.getPixel(points[i], points[i + 1]);
            s.append(i == 0 ? "" : " ").append(c == Color.RED ? "R" : c == Color.BLUE ? "B" : c == 0 ? "0" : Integer.toHexString(c));
        }
        return s.toString();
    }
}
