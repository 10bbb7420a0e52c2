/*
 * Endlessly looping animation that swaps a UIView's content image through a sequence of bitmaps,
 * each shown for its own duration. It starts itself in the constructor and maps elapsed time back
 * to a frame index on every frame. It has no native handle and no end callback.
 */
package app.media.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class FrameAnimation extends Animation implements NativeAnimation {
	public Bitmap[] frames;
	public UIView view;
	public int[] frameDurations;
	public int currentFrame;

	public FrameAnimation(UIView view, Bitmap[] frames, int[] frameDurations) {
		super();
		this.view = view;
		this.frames = frames;
		this.frameDurations = frameDurations;
		setFillAfter(false);
		setStartOffset(0);
		setRepeatCount(Animation.INFINITE);
		setRepeatMode(Animation.RESTART);
		setInterpolator(AnimationSet.interpolator);

		// Turn the frame durations into cumulative end times
		int endTime = 0;
		for (int i = 0; i < frameDurations.length; ++i) {
			endTime += frameDurations[i];
			// The caller's array is rewritten in place. For example, durations 100, 50, 200 become
			// 100, 150, 350, and the total duration is 350.
			frameDurations[i] = endTime;
		}
		setDuration(endTime);

		start();
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		int time = (int)(getDuration()* interpolatedTime);

		int i = 0;
		// Picks the first frame whose end time is at least the elapsed time, so with ends 100,
		// 150, 350 a time of 120 selects index 1. The image is set only when the index changes.
		for (; i < frameDurations.length && frameDurations[i] < time; ++i);
		if (i != currentFrame) {
			currentFrame = i;
			view.setContentImage(frames[i]);
		}
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public void setNativeHandle(long handle) {
	}

	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
	}

	@Override
	public int getAnimationType() {
		return 128;
	}
	@Override
	public boolean isPersistent() {
		return true;
	}
}
