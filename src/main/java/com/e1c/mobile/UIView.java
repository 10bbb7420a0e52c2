package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;


/**
 * The engine's container view. Its children are the engine's views, placed by their position (the
 * centre) and bounds; it can show a content image, the splash is one.
 */
public class UIView extends ViewGroup
  implements IView
{
  // contentGravity bits. The splash's 13 covers the view with the image, centred (the image is
  // scaled keeping its aspect so that no edge of the view stays empty). The root's 4096 stretches
  // the content to the view's size: the image, and every child.
  public static final int GRAVITY_CENTER_HORIZONTAL = 1;
  public static final int GRAVITY_CENTER_VERTICAL = 4;
  public static final int GRAVITY_COVER = 8;
  public static final int GRAVITY_FILL = 4096;

  public static boolean softwareRendering;
  /**
   * Views are placed by calling layout() at once rather than through a layout pass, so they draw
   * without one (the animations read it as such). Needed where view properties such as the
   * translation that applyLayout uses are missing. Also read by UIEdit.
   */
  public static boolean sManualLayout;
  public static Paint contentPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  public static Paint borderPaint;
  public final long nativeHandle;
  public int contentGravity;
  /**
   * The view's frame comes from its parent (the window), not from the engine's geometry, and its
   * size is reported to the engine as the desktop's visible area. The root is locked.
   */
  public boolean locked;
  public Bitmap contentImage;
  public int backgroundColor;
  public int borderColor;
  public int borderWidth = 1;
  public float posX;
  public float posY;
  public float boundsLeft;
  public float boundsTop;
  public float boundsWidth;
  public float boundsHeight;
  public final Rect contentRect = new Rect();
  public final int[] windowLocation = new int[2];

  public UIView(Context context, long nativeHandle)
  {
    super(context);
    this.nativeHandle = nativeHandle;
    setWillNotDraw(false);
  }

  public static native void NativeOnAnimationEnd(long handle, boolean finished);

  public static native void NativeOnTouchEvent(long handle, int action, long time, int pointerId, int count, int[] ids, float[] xs, float[] ys, boolean last);

  @Keep
  public static IView create(long nativeHandle)
  {
    return new UIView(App.sActivity, nativeHandle);
  }

  // Chooses the layout mode once per process
  public static void initialize()
  {
    sManualLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  public void setContentImage(Bitmap image)
  {
    this.contentImage = image;
    invalidate();
  }

  public long getNativeView()
  {
    return this.nativeHandle;
  }

  public void applyLayout()
  {
    if (this.locked)
      return;
    int width = Math.round(this.boundsWidth);
    int height = Math.round(this.boundsHeight);
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    layout(0, 0, width, height);
    // As in UIEdit: laid out at 0,0, the translation puts the centre at posX/posY.
    setTranslationX(this.posX - this.boundsWidth / 2.0F);
    setTranslationY(this.posY - this.boundsHeight / 2.0F);
  }

  // A new position or size: in manual layout it is applied at once, otherwise by a layout pass
  public final void relayout()
  {
    if (this.locked)
      return;
    if (sManualLayout)
    {
      int left = (int)(this.posX - this.boundsWidth / 2.0F);
      int top = (int)(this.posY - this.boundsHeight / 2.0F);
      layout(left, top, Math.round(this.boundsWidth) + left, Math.round(this.boundsHeight) + top);
    }
    else
    {
      requestLayout();
    }
  }

  public void doSyncChildren(IView[] children)
  {
    // The children become exactly the given views, in the given order; others (the splash) leave.
    for (int i = getChildCount() - 1; i >= 0; i--)
    {
      View child = getChildAt(i);
      boolean found = false;
      for (IView view : children)
        found |= view == child;
      if (!found)
        removeViewAt(i);
    }
    for (int i = 0; i < children.length; i++)
    {
      View child = (View)children[i];
      if (getChildAt(i) != child)
      {
        ViewParent parent = child.getParent();
        if (parent != null)
          ((ViewGroup)parent).removeView(child);
        addView(child, i);
      }
    }
  }

  public boolean isEnabledRecursive()
  {
    // As UIEdit's, except that a parent that is not an IView ends the chain as enabled: the root.
    if ((!isEnabled()) || (getVisibility() != View.VISIBLE) || ((!sManualLayout) && (getAlpha() < 0.1F)))
      return false;
    ViewParent parent = getParent();
    return (!(parent instanceof IView)) || (((IView)parent).isEnabledRecursive());
  }

  public int getBackgroundColor()
  {
    return this.backgroundColor;
  }

  public void setBackgroundColor(int color)
  {
    this.backgroundColor = color;
    super.setBackgroundColor(color);
  }

  public int getBorderColor()
  {
    return this.borderColor;
  }

  public void setBorderColor(int color)
  {
    if (this.borderColor != color)
    {
      this.borderColor = color;
      invalidate();
    }
  }

  public void getBounds(RectF bounds)
  {
    bounds.left = this.boundsLeft;
    bounds.top = this.boundsTop;
    bounds.right = this.boundsWidth;
    bounds.bottom = this.boundsHeight;
  }

  public void setBounds(float left, float top, float width, float height)
  {
    if ((this.boundsWidth != width) || (this.boundsHeight != height))
    {
      this.boundsWidth = width;
      this.boundsHeight = height;
      relayout();
    }
    // Left and top are the scroll origin of the children.
    this.boundsLeft = left;
    this.boundsTop = top;
    scrollTo(Math.round(left), Math.round(top));
  }

  public void getPosition(PointF point)
  {
    point.x = this.posX;
    point.y = this.posY;
  }

  public void setPosition(float x, float y)
  {
    if ((this.posX != x) || (this.posY != y))
    {
      this.posX = x;
      this.posY = y;
      relayout();
    }
  }

  public void getPivot(PointF point)
  {
    if (sManualLayout)
    {
      point.x = (this.boundsWidth / 2.0F);
      point.y = (this.boundsHeight / 2.0F);
    }
    else
    {
      point.x = this.posX;
      point.y = this.posY;
    }
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    setMeasuredDimension(resolveSize(Math.round(this.boundsWidth), widthMeasureSpec), resolveSize(Math.round(this.boundsHeight), heightMeasureSpec));
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int width = right - left;
    int height = bottom - top;
    for (int index = 0; index < getChildCount(); index++)
    {
      View child = getChildAt(index);
      if ((this.contentGravity & GRAVITY_FILL) != 0)
      {
        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        child.layout(0, 0, width, height);
      }
      else if ((!sManualLayout) && (child instanceof IView) && (((IView)child).getNativeView() != 0L))
      {
        ((IView)child).applyLayout();
      }
      else
      {
        // Views the engine does not place (the splash), and every view in manual layout, keep
        // their frame.
        child.measure(View.MeasureSpec.makeMeasureSpec(child.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(child.getHeight(), View.MeasureSpec.EXACTLY));
        child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
      }
    }
  }

  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (this.locked)
    {
      getLocationInWindow(this.windowLocation);
      App.NativeOnDesktopVisibleAreaChanged(width, height, this.windowLocation[1]);
    }
  }

  protected void onDraw(Canvas canvas)
  {
    Bitmap image = this.contentImage;
    if (image != null)
    {
      int viewWidth = getWidth();
      int viewHeight = getHeight();
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      if ((this.contentGravity & GRAVITY_FILL) != 0)
      {
        imageWidth = viewWidth;
        imageHeight = viewHeight;
      }
      else if ((this.contentGravity & GRAVITY_COVER) != 0)
      {
        // Example: a 720x1280 image on a 1080x1800 view is scaled by 1.5 to 1080x1920.
        float scale = Math.max(viewWidth / (float)imageWidth, viewHeight / (float)imageHeight);
        imageWidth = Math.round(imageWidth * scale);
        imageHeight = Math.round(imageHeight * scale);
      }
      int left = (this.contentGravity & GRAVITY_CENTER_HORIZONTAL) != 0 ? (viewWidth - imageWidth) / 2 : 0;
      int top = (this.contentGravity & GRAVITY_CENTER_VERTICAL) != 0 ? (viewHeight - imageHeight) / 2 : 0;
      this.contentRect.set(left, top, left + imageWidth, top + imageHeight);
      canvas.drawBitmap(image, null, this.contentRect, contentPaint);
    }
  }

  public void draw(Canvas canvas)
  {
    super.draw(canvas);
    if ((this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0))
    {
      if (borderPaint == null)
      {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
      }
      borderPaint.setStrokeWidth(this.borderWidth);
      borderPaint.setColor(this.borderColor);
      float inset = this.borderWidth / 2.0F;
      int scrollX = getScrollX();
      int scrollY = getScrollY();
      canvas.drawRect(scrollX + inset, scrollY + inset, scrollX + getWidth() - inset, scrollY + getHeight() - inset, borderPaint);
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    if ((this.nativeHandle == 0L) || (!isEnabledRecursive()))
      return super.onTouchEvent(event);
    // Points are reported as UIEdit reports them: on screen, less the status bar height.
    int count = event.getPointerCount();
    float offsetX = event.getRawX() - event.getX();
    float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
    int[] ids = new int[count];
    float[] xs = new float[count];
    float[] ys = new float[count];
    for (int index = 0; index < count; index++)
    {
      ids[index] = event.getPointerId(index);
      xs[index] = event.getX(index) + offsetX;
      ys[index] = event.getY(index) + offsetY;
    }
    NativeOnTouchEvent(this.nativeHandle, event.getActionMasked(), event.getEventTime(), ids[event.getActionIndex()], count, ids, xs, ys, false);
    return true;
  }

  // Text selection and other action modes of the children are shown by App as a floating bar.
  public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback)
  {
    App app = App.sActivity;
    return app != null ? app.startActionModeForView(originalView, callback) : super.startActionModeForChild(originalView, callback);
  }

  public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type)
  {
    App app = App.sActivity;
    return app != null ? app.startActionModeForView(originalView, callback) : super.startActionModeForChild(originalView, callback, type);
  }
}
