package app.media.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

/**
 * Not persistent. Fill-after is disabled below, so the final bounds are not held by the animation
 * itself.
 */
public class BoundsAnimation extends Animation  implements NativeAnimation {
	public float startLeft, startTop, startRight, startBottom;
	public float endLeft, endTop, endRight, endBottom;
	public float currentLeft, currentTop, currentRight, currentBottom;
	public IView view;
	public long nativeHandle;

	public BoundsAnimation(float startLeft, float startTop, float startRight, float startBottom,
			float endLeft, float endTop, float endRight, float endBottom, IView view) {
		super();
		this.currentLeft = this.startLeft = startLeft;
		this.currentTop = this.startTop = startTop;
		this.currentRight = this.startRight = startRight;
		this.currentBottom = this.startBottom = startBottom;
		this.endLeft = endLeft;
		this.endTop = endTop;
		this.endRight = endRight;
		this.endBottom = endBottom;
		this.view = view;
		setFillBefore(false);
	}

	// Fill-after is ignored for this animation
	@Override
	public void setFillAfter(boolean b) {
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Only edges whose start and end differ are recomputed. The others keep the start value
		// set in the constructor.
		if (startLeft != endLeft) {
			// For example left 0 to 100 at 0.25 gives 25.
			currentLeft = startLeft + (endLeft - startLeft)* interpolatedTime;
		}
		if (startTop != endTop) {
			currentTop = startTop + (endTop - startTop)* interpolatedTime;
		}
		if (startRight != endRight) {
			currentRight = startRight + (endRight - startRight)* interpolatedTime;
		}
		if (startBottom != endBottom) {
			currentBottom = startBottom + (endBottom - startBottom)* interpolatedTime;
		}
		// All four edges are pushed every frame, including unchanged ones.
		view.setBounds(currentLeft, currentTop, currentRight, currentBottom);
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
		// The handle is cleared after the native callback so a second end report is skipped.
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
