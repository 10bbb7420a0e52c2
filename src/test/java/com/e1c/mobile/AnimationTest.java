/*
 * Checks AnimationSet blocks and FrameAnimation on UIView under Robolectric's native graphics,
 * with the main looper clock standing in for real time. Changes that sync() makes between
 * beginAnimation and commitAnimation run as animations for the given time in ms. Each end is
 * reported to the engine as UIView.NativeOnAnimationEnd with the block's id and whether it
 * finished. frame() samples the view's running animation as a draw would, so values are read only
 * after a frame.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.media.anim.FrameAnimation;
import engine.Engine;
import engine.ShadowUIEdit;
import engine.Start;

import static com.e1c.mobile.UIEditTest.field;
import static com.e1c.mobile.UIEditTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationTest {
    @Before
    public void setUp() {
        Engine.reset();
        ShadowUIEdit.reset();
    }

    /** A frame ms later: the view's animation is asked for its transformation, as the view's draw does. */
    static Transformation frame(View view, long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Transformation t = new Transformation();
        view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t, 1f);
        return t;
    }

    @Test
    public void aSyncInAnAnimationBlockAnimatesTheFieldAndReportsEachEnd() throws Exception {
        UIEdit edit = field(Start.launch(null));
        // Block id 77 runs 400 ms, so the frame at 200 ms shows the halfway values.
        AnimationSet.beginAnimation(77, 400);
        sync(edit, 100, 40, 100, 100, 0.2f, 0xFF0000FF);
        AnimationSet.commitAnimation();

        frame(edit, 0);
        Transformation half = frame(edit, 200);
        assertEquals(130f, edit.posX, 0.01f);
        assertEquals(150f, edit.boundsWidth, 0.01f);
        assertEquals(0x7F00007F, edit.getBackgroundColor());
        assertEquals(0.6f, half.getAlpha(), 0.01f);
        // 200 plus 200 ms reach the 400 ms end exactly; the extra 20 ms frame lies past it, and
        // only then are the end values and the four finished reports in place.
        frame(edit, 200);
        frame(edit, 20);
        assertEquals("[UIView.NativeOnAnimationEnd(77, true), UIView.NativeOnAnimationEnd(77, true), "
                        + "UIView.NativeOnAnimationEnd(77, true), UIView.NativeOnAnimationEnd(77, true)]",
                UIEditTest.journal("UIView.NativeOnAnimationEnd").toString());
        assertEquals(100f, edit.posX, 0.01f);
        assertEquals(100f, edit.boundsWidth, 0.01f);
        assertEquals(0xFF0000FF, edit.getBackgroundColor());
        // The alpha is held after its end
        assertEquals(0.2f, frame(edit, 20).getAlpha(), 0.01f);
    }

    @Test
    public void anAnimationCutShortEndsUnfinishedAndTheNextStartsWhereItWas() throws Exception {
        UIEdit edit = field(Start.launch(null));
        // A 1000 ms block sampled at 500 ms is cut short by the next block.
        AnimationSet.beginAnimation(1, 1000);
        sync(edit, 100, 40, 60, 100, 0.5f, 0);
        AnimationSet.commitAnimation();
        frame(edit, 0);
        frame(edit, 500);
        AnimationSet.beginAnimation(2, 1000);
        // A NaN alpha passes no alpha change, so the alpha stays at the 0.75 the cut animation had
        // reached instead of jumping to 0.5.
        sync(edit, 300, 40, 200, 100, Float.NaN, 0);
        AnimationSet.commitAnimation();
        // No jump to the old targets before the next frame
        assertEquals(110f, edit.posX, 0.01f);
        assertEquals(150f, edit.boundsWidth, 0.01f);
        // The cut block reports its two ends with false as soon as block 2 is committed, before
        // any further frame.
        assertEquals("[UIView.NativeOnAnimationEnd(1, false), UIView.NativeOnAnimationEnd(1, false)]",
                UIEditTest.journal("UIView.NativeOnAnimationEnd").toString());
        assertEquals(0.75f, frame(edit, 0).getAlpha(), 0.01f);
        assertEquals(110f, edit.posX, 0.01f);

        // Outside a block a value is set at once, and a running move ends unfinished
        sync(edit, 0, 0, 30, 100, Float.NaN, 0);
        // Outside a block posX takes 30 at once, and the still running block 2 reports its end
        // unfinished.
        assertEquals(30f, edit.posX, 0.01f);
        assertEquals("[UIView.NativeOnAnimationEnd(1, false), UIView.NativeOnAnimationEnd(1, false), "
                        + "UIView.NativeOnAnimationEnd(2, false)]",
                UIEditTest.journal("UIView.NativeOnAnimationEnd").toString());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFrameAnimationShowsItsFramesAsTheViewsContentImage() throws Exception {
        App app = Start.launch(null);
        // Engine.put gives the handle that UIView.create needs; syncing the view as the content
        // view's only child puts it on the screen.
        UIView view = (UIView) UIView.create(Engine.put("image"));
        ((UIView) app.contentView).doSyncChildren(new IView[]{view});
        Bitmap[] frames = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            frames[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        view.setContentImage(frames[0]);
        // Three frames of 100 ms each make a 300 ms cycle.
        view.startAnimation(new FrameAnimation(view, frames, new int[]{100, 100, 100}));

        frame(view, 0);
        frame(view, 150);
        // At 150 ms the time falls in the second 100 ms slot, so frame 1 shows; at 250 ms it is
        // frame 2.
        assertSame(frames[1], view.contentImage);
        frame(view, 100);
        assertSame(frames[2], view.contentImage);
        // It loops
        frame(view, 100);
        frame(view, 10);
        // At 360 ms the cycle has wrapped (360 minus 300 leaves 60), so frame 0 shows again.
        assertSame(frames[0], view.contentImage);
    }
}
