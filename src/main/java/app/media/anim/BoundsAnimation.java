/*
 * Android view animation that moves and resizes an IView by interpolating left, top, width and
 * height, and sets all four on the view every frame. It notifies native code once at the end
 * through its handle. Fill-after requests are ignored, and isPersistent reports false.
 */
package app.media.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class BoundsAnimation extends Animation  implements NativeAnimation {
	public float startLeft, startTop, startWidth, startHeight;
	public float endLeft, endTop, endWidth, endHeight;
	public float currentLeft, currentTop, currentWidth, currentHeight;
	public IView view;
	public long nativeHandle;

	/**
	 * The current values start out equal to the start values, so a dimension whose start and end
	 * match is applied unchanged every frame.
	 */
	public BoundsAnimation(float startLeft, float startTop, float startWidth, float startHeight,
			float endLeft, float endTop, float endWidth, float endHeight, IView view) {
		super();
		this.currentLeft = this.startLeft = startLeft;
		this.currentTop = this.startTop = startTop;
		this.currentWidth = this.startWidth = startWidth;
		this.currentHeight = this.startHeight = startHeight;
		this.endLeft = endLeft;
		this.endTop = endTop;
		this.endWidth = endWidth;
		this.endHeight = endHeight;
		this.view = view;
		setFillBefore(false);
	}

	// Fill-after is ignored for this animation
	@Override
	public void setFillAfter(boolean fillAfter) {
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Only values whose start and end differ are recomputed. The others keep the start value
		// set in the constructor.
		if (startLeft != endLeft) {
			// Example: startLeft 10 and endLeft 50 at time 0.25 give currentLeft 20.
			currentLeft = startLeft + (endLeft - startLeft)* interpolatedTime;
		}
		if (startTop != endTop) {
			currentTop = startTop + (endTop - startTop)* interpolatedTime;
		}
		if (startWidth != endWidth) {
			currentWidth = startWidth + (endWidth - startWidth)* interpolatedTime;
		}
		if (startHeight != endHeight) {
			currentHeight = startHeight + (endHeight - startHeight)* interpolatedTime;
		}
		// All four values are pushed every frame, including unchanged ones.
		view.setBounds(currentLeft, currentTop, currentWidth, currentHeight);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		// Zeroing the handle afterwards limits the native end callback to one call per handle.
		if (nativeHandle != 0) {
			animationSet.onBoundsAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 8;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
