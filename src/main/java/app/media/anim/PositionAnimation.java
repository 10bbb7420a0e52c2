/*
 * Android view animation that moves an IView linearly from a start point to an end point. It sets
 * the interpolated position on the view every frame and notifies native code once when it ends.
 * isPersistent reports false.
 */
package app.media.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class PositionAnimation extends Animation implements NativeAnimation {
	public float startX, startY;
	public float endX, endY;
	public float currentX, currentY;
	public IView view;
	public long nativeHandle;

	/**
	 * The parameters come in the order x start, x end, y start, y end, not as two points.
	 */
	public PositionAnimation(float startX, float endX, 
			float startY, float endY, IView view) {
		super();
		this.currentX = this.startX = startX;
		this.currentY = this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.view = view;
		setFillBefore(false);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: startX 0 and endX 100 at time 0.3 give currentX 30.
		currentX = startX + (endX - startX)* interpolatedTime;
		currentY = startY + (endY - startY)* interpolatedTime;
		view.setPosition(currentX, currentY);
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
		// Clearing the handle after the callback keeps later end calls from reaching native code.
		if (nativeHandle != 0) {
			animationSet.onPositionAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 16;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
