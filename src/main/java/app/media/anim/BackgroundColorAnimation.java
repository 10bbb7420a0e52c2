/*
 * Android view animation that blends a view's background color from one ARGB value to another,
 * channel by channel, and tells native code when it ends. Each frame recomputes the color from the
 * stored endpoints and pushes it to the IView. The end callback fires once per assigned handle.
 */
package app.media.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class BackgroundColorAnimation extends Animation  implements NativeAnimation {
	public int fromColor, toColor;
	public IView view;
	public int currentColor;
	public long nativeHandle;

	public BackgroundColorAnimation (int fromColor, int toColor, IView view) {
		super();
		this.currentColor = this.fromColor = fromColor;
		this.toColor = toColor;
		this.view = view;
		setFillBefore(false);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		final int sbg = fromColor;
		final int ebg = toColor;

		// Alpha uses an unsigned shift so it stays within 0–255 without masking. The other
		// channels are masked to their low byte.
		final int sa = (sbg >>> 24);
		final int sr = (sbg >> 16) & 0xFF;
		final int sg = (sbg >>  8) & 0xFF;
		final int sb =  sbg        & 0xFF;

		final int ea = (ebg >>> 24);
		final int er = (ebg >> 16) & 0xFF;
		final int eg = (ebg >>  8) & 0xFF;
		final int eb =  ebg        & 0xFF;

		// Each channel is interpolated and truncated toward zero. For example, red going from 0 to
		// 255 gives 127 at time 0.5.
		currentColor = Color.argb(
				(int) (sa + (ea - sa)*interpolatedTime),
				(int) (sr + (er - sr)*interpolatedTime),
				(int) (sg + (eg - sg)*interpolatedTime),
				(int) (sb + (eb - sb)*interpolatedTime));
		view.setBackgroundColor(currentColor);
	}

	@Override
	public boolean willChangeBounds() {
		// Reports bounds changes unless UIView.sManualLayout is set.
		return !UIView.sManualLayout;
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
		// Zeroing the handle after the callback turns repeated end notifications into no-ops.
		if (nativeHandle != 0) {
			animationSet.onBackgroundColorAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 2;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

}
