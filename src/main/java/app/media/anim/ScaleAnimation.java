/*
 * Android view animation that scales through the transformation matrix around the view's pivot,
 * interpolating X and Y factors from start to end. The two-factor constructor starts at once with
 * constant factors that are kept after the end; the four-factor constructor sets up a transition.
 * getTransformation records its scale argument before delegating, so applyTransformation scales
 * the pivot by it. Native code is told once when the animation ends.
 */
package app.media.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class ScaleAnimation extends Animation implements NativeAnimation {
	public float startX, startY;
	public float endX, endY;
	public float currentX, currentY;
	public IView view;
	public long nativeHandle;
	public float scale = 1.0f;
	/**
	 * A single static PointF is reused by all instances to receive the pivot.
	 */
	public static PointF pivot = new PointF();

	// Starts at a fixed scale that is kept after the end
	public ScaleAnimation(IView view, float atStartScaleX, float atStartScaleY) {
		super();
		this.view = view;
		setFillAfter(true);
		setInterpolator(AnimationSet.interpolator);
		startScale(atStartScaleX, atStartScaleY);
	}

	/**
	 * The parameters come in the order X start, X end, Y start, Y end.
	 */
	public ScaleAnimation(IView view, float startScaleX, float endScaleX,
			float startScaleY, float endScaleY) {
		super();
		this.view = view;
		this.currentX = this.startX = startScaleX;
		this.endX = endScaleX;
		this.currentY = this.startY = startScaleY;
		this.endY = endScaleY;
		setFillBefore(false);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		// An axis whose start and end are both 1.0 stays exactly 1.0; otherwise it is
		// interpolated. For example, start 1.0 and end 2.0 give 1.5 at time 0.5.
		if(startX != 1.0f || endX != 1.0f) {
			scaleX = startX + (endX - startX)* interpolatedTime;
		}
		if(startY != 1.0f || endY != 1.0f) {
			scaleY = startY + (endY - startY)* interpolatedTime;
		}

		view.getPivot(pivot);
		if (pivot.x == 0 && pivot.y == 0) {
			t.getMatrix().setScale(scaleX, scaleY);
		} else {
			t.getMatrix().setScale(scaleX, scaleY, pivot.x * scale, pivot.y * scale);
		}
		currentX = scaleX;
		currentY = scaleY;
	}

	@Override
	public void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		if (nativeHandle != 0) {
			animationSet.onScaleAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 64;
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

	public void startScale(float scaleX, float scaleY) {
		this.currentX = this.startX = this.endX = scaleX;
		this.currentY = this.startY = this.endY = scaleY;
		super.start();
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
