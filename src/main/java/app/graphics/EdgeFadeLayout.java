/*
 * Fades the left and right edges of its children to transparent. setFading stores the fade
 * fractions, and updateGradients turns them into pixel widths and new paints, marking each side
 * dirty. dispatchDraw rebuilds a dirty side's rectangle and gradient, draws the children into an
 * offscreen layer, and masks that layer with the gradient rectangles. Size and padding changes
 * mark the affected sides dirty again, so the next draw recomputes them.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.FrameLayout;

public class EdgeFadeLayout extends FrameLayout
{
	public static final int GRADIENT_COLORS[] = { 0, 0xFF000000 };

	public boolean enabled = false;
	public int leftFadeSize = 0;
	public int rightFadeSize = 0;
	public Paint leftPaint = null;
	public Paint rightPaint = null;
	public Rect leftRect = null;
	public Rect rightRect = null;
	/**
	 * Bit 0x01 marks the left rectangle and gradient for rebuilding and bit 0x02 the right;
	 * dispatchDraw clears each bit as it rebuilds that side.
	 */
	public int dirtyFlags = 0;
	public float fadeStart = 0;
	public float fadeEnd = 0;

	public EdgeFadeLayout(Context context) {
		super(context);
	}

	public void setFading(boolean enabled, float start_, float top_, float end_, float bottom_) {
		// Unchanged settings return early, because updateGradients would otherwise replace the
		// paints and rectangles for nothing.
		if (this.enabled == enabled && fadeStart == start_ && fadeEnd == end_)
			return;
		this.enabled = enabled;
		fadeStart = start_;
		fadeEnd = end_;
		updateGradients();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		final int W = getWidth();
		final int H = getHeight();
		final boolean render = enabled && W != 0 && H != 0 && getVisibility() != GONE;
		if (!render)
		{
			super.dispatchDraw(canvas);
			return;
		}

		// проверяем флаги
		if ((dirtyFlags & 0x01) == 0x01) {
			dirtyFlags &= (~0x01);
			final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			// The fade never extends past the content width, so a 40 px fade in 30 px of content
			// draws 30 px.
			final int fadeSize = Math.min(leftFadeSize, contentWidth);
			final int startX = getPaddingLeft();
			final int startY = getPaddingTop();
			final int endX = getPaddingLeft() + fadeSize;
			final int endY = getHeight() - getPaddingBottom();
			leftRect.set(startX, startY, endX, endY);
			// Runs from colour 0 (transparent) at the padded left edge to opaque black fadeSize
			// pixels in; under DST_IN, children keep full alpha where the mask is opaque and
			// vanish at the edge.
			final LinearGradient gr = new LinearGradient(startX, startY, endX, startY,
					GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
			leftPaint.setShader(gr);
		}

		if ((dirtyFlags & 0x02) == 0x02) {
			dirtyFlags &= (~0x02);
			final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			final int fadeSize = Math.min(rightFadeSize, contentWidth);
			final int startX = getWidth() - getPaddingRight();
			final int startY = getPaddingTop();
			// Mirrors the left side: the gradient starts transparent at the inner edge of the
			// right padding and runs leftward by fadeSize.
			final int endX = startX - fadeSize;
			final int endY = getHeight() - getPaddingBottom();
			rightRect.set(endX, startY, startX, endY);
			final LinearGradient gr = new LinearGradient(startX, startY, endX, startY,
					GRADIENT_COLORS, null, Shader.TileMode.REPEAT);
			rightPaint.setShader(gr);
		}

		// The offscreen layer limits DST_IN to the children's pixels, so the mask does not erase
		// what lies under this view.
		final int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
				Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		if (enabled && leftFadeSize > 0)
		{
			canvas.drawRect(leftRect, leftPaint);
		}
		if (enabled && rightFadeSize > 0)
		{
			canvas.drawRect(rightRect, rightPaint);
		}
		canvas.restoreToCount(sc);
	}

	public void updateGradients() {
		if (enabled)
		{
			// The fade sizes are fractions of the current width: width 400 with start 0.1 and end
			// 0.9 gives 40 px on each side. A zero width yields zero until onSizeChanged calls
			// this again.
			leftFadeSize = Math.round( getWidth() * fadeStart );
			rightFadeSize = Math.round( getWidth() * (1f - fadeEnd) );
			if (leftFadeSize > 0) { dirtyFlags |= 0x01; }
			if (rightFadeSize > 0) { dirtyFlags |= 0x02; }

			final PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			leftPaint.setXfermode(mode);
			rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rightPaint.setXfermode(mode);
			leftRect = new Rect();
			rightRect = new Rect();
		}
		else
		{
			leftFadeSize = 0;
			rightFadeSize = 0;
			leftPaint = null;
			rightPaint = null;
			leftRect = null;
			rightRect = null;
			dirtyFlags = 0;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw != w || oldh != h) {
			// The fade sizes are fractions of the width; the fades span the height
			updateGradients();
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (getPaddingLeft() != left) { dirtyFlags |= 0x01; }
		if (getPaddingRight() != right) { dirtyFlags |= 0x02; }
		super.setPadding(left, top, right, bottom);
	}
}
