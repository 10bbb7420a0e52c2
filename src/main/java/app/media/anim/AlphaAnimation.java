/*
 * Android view animation that fades alpha linearly between two values and reports its end to
 * native code through a stored handle. The two-value constructor sets up a transition. The
 * one-value constructor starts at once with a constant alpha, keeps it after the end, and uses the
 * shared AnimationSet interpolator.
 */
package app.media.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class AlphaAnimation extends Animation implements NativeAnimation {
	public long nativeHandle;
	public float fromAlpha;
	public float currentAlpha;
	public float toAlpha;

	public AlphaAnimation(float fromAlpha, float toAlpha) {
		super();
		this.currentAlpha = this.fromAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		setFillBefore(false);
	}

	public AlphaAnimation(float atStartAlpha) {
		super();
		setFillAfter(true);
		setInterpolator(AnimationSet.interpolator);
		startAlpha(atStartAlpha);
	}

	@Override
	public void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		// The handle is zeroed after the native callback, so a second end notification does
		// nothing.
		if (nativeHandle != 0) {
			animationSet.onAlphaAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 1;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: fromAlpha 0.2 and toAlpha 1.0 at interpolatedTime 0.5 give 0.6.
		currentAlpha = fromAlpha + ((toAlpha - fromAlpha)* interpolatedTime);
		t.setAlpha(currentAlpha);
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	public void startAlpha(float alpha) {
		fromAlpha = toAlpha = currentAlpha = alpha;
		super.start();
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
