/*
 * Contract for animations that carry a type code, a native handle, an end callback and a
 * persistence flag.
 */
package app.media.anim;

import com.e1c.mobile.anim.AnimationSet;

public interface NativeAnimation {
	public int getAnimationType();
	public void setNativeHandle(long handle);
	public void onAnimationEnd(AnimationSet animationSet, boolean finished);
	public boolean isPersistent();
}
