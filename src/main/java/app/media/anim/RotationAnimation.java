/*
 * Android view animation that rotates through the transformation matrix rather than a view setter,
 * interpolating from a start angle to an end angle around the view's pivot. The one-angle
 * constructor starts at once with a constant angle, keeps it after the end, and uses the shared
 * AnimationSet interpolator. getTransformation stores its scale argument first so that
 * applyTransformation can scale the pivot by it.
 */
package app.media.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class RotationAnimation extends Animation implements NativeAnimation {
	public float startAngle;
	public float endAngle;
	public float currentAngle;
	public IView view;
	public long nativeHandle;
	public float scale = 1.0f;
	/**
	 * One PointF is shared by every instance as a scratch buffer that getPivot fills each frame.
	 */
	public static PointF pivot = new PointF();

	public RotationAnimation(IView view, float fromAngle, float toAngle) {
		super();
		this.view = view;
		this.currentAngle = this.startAngle = fromAngle;
		this.endAngle = toAngle;
		setFillBefore(false);
	}

	public RotationAnimation(IView view, float atStartAngle) {
		super();
		this.view = view;
		setFillAfter(true);
		setInterpolator(AnimationSet.interpolator);
		startRotation(atStartAngle);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		float currentAngle = startAngle + (endAngle - startAngle)* interpolatedTime;
		view.getPivot(pivot);
		// A pivot of (0,0) rotates about the origin. Otherwise the pivot is multiplied by scale,
		// so pivot (20,10) at scale 2 rotates about (40,20).
		if (pivot.x == 0 && pivot.y == 0) {
			t.getMatrix().setRotate(currentAngle);
		} else {
			t.getMatrix().setRotate(currentAngle, pivot.x * scale, pivot.y * scale);
		}
		this.currentAngle = currentAngle;
	}

	@Override
	public void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		if (nativeHandle != 0) {
			animationSet.onRotationAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 32;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, 
			float scale) {
		this.scale = scale;
		return super.getTransformation(currentTime, outTransformation);
	}

	public void startRotation(float atAngle) {
		this.currentAngle = this.startAngle = this.endAngle = atAngle;
		super.start();
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
