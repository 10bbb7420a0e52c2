/*
 * Android view animation that blends a view's border color between two ARGB values, pushing each
 * frame's color to the IView and notifying native code once at the end through its handle. The
 * per-channel arithmetic matches the background color animation; only the setter called and the
 * reported type differ.
 */
package app.media.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

public class BorderColorAnimation extends Animation  implements NativeAnimation {
	public int fromColor, toColor;
	public IView view;
	public int currentColor;
	public long nativeHandle;

	public BorderColorAnimation (int fromColor, int toColor, IView view) {
		super();
		this.currentColor = this.fromColor = fromColor;
		this.toColor = toColor;
		this.view = view;
		setFillBefore(false);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		final int sc = fromColor;
		final int ec = toColor;

		// The unsigned shift keeps alpha within 0–255 even when the top bit is set, so 0xFF000000
		// gives 255 rather than -1.
		final int sa = (sc >>> 24);
		final int sr = (sc >> 16) & 0xFF;
		final int sg = (sc >>  8) & 0xFF;
		final int sb =  sc        & 0xFF;

		final int ea = (ec >>> 24);
		final int er = (ec >> 16) & 0xFF;
		final int eg = (ec >>  8) & 0xFF;
		final int eb =  ec        & 0xFF;

		// Example: blue going from 0x40 (64) to 0xC0 (192) at time 0.25 gives 64 + 128*0.25 = 96.
		currentColor = Color.argb(
				(int) (sa + (ea - sa)*interpolatedTime),
				(int) (sr + (er - sr)*interpolatedTime),
				(int) (sg + (eg - sg)*interpolatedTime),
				(int) (sb + (eb - sb)*interpolatedTime));
		view.setBorderColor(currentColor);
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
		// The handle is cleared after the callback, so a later end call does nothing.
		if (nativeHandle != 0) {
			animationSet.onBorderColorAnimationEnd();
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			nativeHandle = 0;
		}
	}

	@Override
	public int getAnimationType() {
		return 4;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}
}
