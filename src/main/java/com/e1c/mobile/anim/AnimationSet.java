package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import app.media.anim.AlphaAnimation;
import app.media.anim.BackgroundColorAnimation;
import app.media.anim.BorderColorAnimation;
import app.media.anim.BoundsAnimation;
import app.media.anim.NativeAnimation;
import app.media.anim.PositionAnimation;
import app.media.anim.RotationAnimation;
import app.media.anim.ScaleAnimation;

import com.e1c.mobile.IView;

import java.util.ArrayList;

/**
 * The animation of one engine view. It runs at most one child (an app.media.anim class) per
 * animation type and composes their transformations.
 *
 * The static setters change a property of a view. While the engine has an animation block open
 * (beginAnimation), they start a transition from the current value that reports its end with the
 * block's handle. Otherwise the value is applied at once; alpha, rotation and scale exist only as
 * a transformation, so a fixed child holds them.
 */
public class AnimationSet extends Animation {
	// Linear: fixed children need no easing, and FrameAnimation maps time to frames directly.
	public static Interpolator interpolator = new LinearInterpolator();
	// The open block: the handle its ends are reported with (0 when none is open) and its duration
	public static long blockHandle;
	public static long blockDuration;

	public final ArrayList<Animation> animations = new ArrayList<Animation>();
	public final Transformation childTransformation = new Transformation();
	// The child whose end is being reported, for the on...AnimationEnd hooks
	public Animation ending;
	// Set while take ends a child for a new value: a move then stays where it is
	public boolean retargeting;

	public AnimationSet() {
		super();
		// Kept on the view after the transitions end, for the fixed children.
		setFillAfter(true);
	}

	@Keep
	public static void beginAnimation(long handle, int duration) {
		blockHandle = handle;
		blockDuration = duration;
	}

	@Keep
	public static void commitAnimation() {
		blockHandle = 0;
		blockDuration = 0;
	}

	/**
	 * The view's set, or null when it has none and create is false.
	 */
	public static AnimationSet of(IView view, boolean create) {
		Animation animation = ((View) view).getAnimation();
		if (animation instanceof AnimationSet) {
			return (AnimationSet) animation;
		}
		if (!create) {
			return null;
		}
		AnimationSet set = new AnimationSet();
		((View) view).setAnimation(set);
		return set;
	}

	/**
	 * Ends the view's child of the given type, reported as cut short, and drops what holds that
	 * type. Returns the child, whose current value a new transition starts from.
	 */
	public static Animation take(IView view, int type) {
		AnimationSet set = of(view, false);
		Animation found = set != null ? set.find(type) : null;
		if (found != null) {
			set.retargeting = true;
			set.finish(found, false);
			set.retargeting = false;
			// The end hook may have put a fixed child in its place.
			Animation hold = set.find(type);
			if (hold != null) {
				set.animations.remove(hold);
			}
		}
		return found;
	}

	/**
	 * Adds a child. A transition takes the open block's duration and handle.
	 */
	public static void add(IView view, Animation child, boolean transition) {
		if (transition) {
			child.setDuration(blockDuration);
			child.setInterpolator(interpolator);
			((NativeAnimation) child).setNativeHandle(blockHandle);
			child.start();
		}
		of(view, true).animations.add(child);
		View v = (View) view;
		v.invalidate();
		ViewParent parent = v.getParent();
		if (parent instanceof View) {
			((View) parent).invalidate();
		}
	}

	@Keep
	public static void setBackgroundColor(IView view, int color) {
		BackgroundColorAnimation running = (BackgroundColorAnimation) take(view, 2);
		if (blockHandle != 0) {
			add(view, new BackgroundColorAnimation(running != null ? running.currentColor : view.getBackgroundColor(), color, view), true);
		} else {
			view.setBackgroundColor(color);
		}
	}

	@Keep
	public static void setBorderColor(IView view, int color) {
		BorderColorAnimation running = (BorderColorAnimation) take(view, 4);
		if (blockHandle != 0) {
			add(view, new BorderColorAnimation(running != null ? running.currentColor : view.getBorderColor(), color, view), true);
		} else {
			view.setBorderColor(color);
		}
	}

	// Left and top, then width and height, as IView.setBounds takes them
	@Keep
	public static void setBounds(IView view, float left, float top, float width, float height) {
		BoundsAnimation running = (BoundsAnimation) take(view, 8);
		if (blockHandle != 0) {
			RectF from = new RectF();
			if (running != null) {
				from.set(running.currentLeft, running.currentTop, running.currentWidth, running.currentHeight);
			} else {
				view.getBounds(from);
			}
			add(view, new BoundsAnimation(from.left, from.top, from.right, from.bottom, left, top, width, height, view), true);
		} else {
			view.setBounds(left, top, width, height);
		}
	}

	@Keep
	public static void setPosition(IView view, float x, float y) {
		PositionAnimation running = (PositionAnimation) take(view, 16);
		if (blockHandle != 0) {
			PointF from = new PointF();
			if (running != null) {
				from.set(running.currentX, running.currentY);
			} else {
				view.getPosition(from);
			}
			add(view, new PositionAnimation(from.x, x, from.y, y, view), true);
		} else {
			view.setPosition(x, y);
		}
	}

	@Keep
	public static void setAlpha(IView view, float alpha) {
		AlphaAnimation running = (AlphaAnimation) take(view, 1);
		float from = running != null ? running.currentAlpha : 1.0f;
		if (blockHandle != 0) {
			add(view, new AlphaAnimation(from, alpha), true);
		} else if (alpha != 1.0f) {
			add(view, new AlphaAnimation(alpha), false);
		}
	}

	@Keep
	public static void setScale(IView view, float scaleX, float scaleY) {
		ScaleAnimation running = (ScaleAnimation) take(view, 64);
		float fromX = running != null ? running.currentX : 1.0f;
		float fromY = running != null ? running.currentY : 1.0f;
		if (blockHandle != 0) {
			add(view, new ScaleAnimation(view, fromX, scaleX, fromY, scaleY), true);
		} else if (scaleX != 1.0f || scaleY != 1.0f) {
			add(view, new ScaleAnimation(view, scaleX, scaleY), false);
		}
	}

	@Keep
	public static void setRotation(IView view, float angle) {
		RotationAnimation running = (RotationAnimation) take(view, 32);
		float from = running != null ? running.currentAngle : 0.0f;
		if (blockHandle != 0) {
			add(view, new RotationAnimation(view, from, angle), true);
		} else if (angle != 0.0f) {
			add(view, new RotationAnimation(view, angle), false);
		}
	}

	public Animation find(int type) {
		for (Animation animation : animations) {
			if (((NativeAnimation) animation).getAnimationType() == type) {
				return animation;
			}
		}
		return null;
	}

	/**
	 * Removes a child and reports its end; the child calls the hook of its type once, when it has
	 * a handle.
	 */
	public void finish(Animation animation, boolean finished) {
		animations.remove(animation);
		ending = animation;
		((NativeAnimation) animation).onAnimationEnd(this, finished);
		ending = null;
	}

	/**
	 * Nothing runs and nothing is held: the view can drop the set.
	 */
	public boolean isFinished() {
		return animations.isEmpty();
	}

	// The hooks leave the final value in place before the engine hears of the end, also when the
	// transition was cut short; a move cut short for a new value stays where it is, for the new
	// transition starts from there.

	public void onAlphaAnimationEnd() {
		animations.add(new AlphaAnimation(((AlphaAnimation) ending).toAlpha));
	}

	public void onBackgroundColorAnimationEnd() {
		BackgroundColorAnimation animation = (BackgroundColorAnimation) ending;
		animation.view.setBackgroundColor(animation.toColor);
	}

	public void onBorderColorAnimationEnd() {
		BorderColorAnimation animation = (BorderColorAnimation) ending;
		animation.view.setBorderColor(animation.toColor);
	}

	public void onBoundsAnimationEnd() {
		BoundsAnimation animation = (BoundsAnimation) ending;
		if (!retargeting) {
			animation.view.setBounds(animation.endLeft, animation.endTop, animation.endWidth, animation.endHeight);
		}
	}

	public void onPositionAnimationEnd() {
		PositionAnimation animation = (PositionAnimation) ending;
		if (!retargeting) {
			animation.view.setPosition(animation.endX, animation.endY);
		}
	}

	public void onRotationAnimationEnd() {
		RotationAnimation animation = (RotationAnimation) ending;
		animations.add(new RotationAnimation(animation.view, animation.endAngle));
	}

	public void onScaleAnimationEnd() {
		ScaleAnimation animation = (ScaleAnimation) ending;
		animations.add(new ScaleAnimation(animation.view, animation.endX, animation.endY));
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// The set's own timing only keeps hasStarted() true for UIEdit.doSync.
		super.getTransformation(currentTime, outTransformation, scale);
		outTransformation.clear();
		boolean more = false;
		for (Animation animation : animations.toArray(new Animation[0])) {
			childTransformation.clear();
			boolean running = animation.getTransformation(currentTime, childTransformation, scale);
			outTransformation.compose(childTransformation);
			if (running) {
				more = true;
			} else if (!animation.getFillAfter()) {
				// A transition ended; a fixed child (fill-after) stays
				finish(animation, true);
			}
		}
		return more;
	}

	/**
	 * The view is leaving: transitions that are not persistent end at once, reported as cut short.
	 */
	@Override
	public void cancel() {
		for (Animation animation : animations.toArray(new Animation[0])) {
			if (!animation.getFillAfter() && !((NativeAnimation) animation).isPersistent()) {
				finish(animation, false);
			}
		}
		super.cancel();
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		for (Animation animation : animations) {
			if (animation.willChangeTransformationMatrix()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		for (Animation animation : animations) {
			if (animation.willChangeBounds()) {
				return true;
			}
		}
		return false;
	}
}
