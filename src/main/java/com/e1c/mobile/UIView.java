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

  public UIView(Context paramContext, long paramLong)
  {
    super(paramContext);
    this.nativeHandle = paramLong;
    setWillNotDraw(false);
  }

  public static native void NativeOnAnimationEnd(long paramLong, boolean paramBoolean);

  public static native void NativeOnTouchEvent(long paramLong1, int paramInt1, long paramLong2, int paramInt2, int paramInt3, int[] paramArrayOfInt, float[] paramArrayOfFloat1, float[] paramArrayOfFloat2, boolean paramBoolean);

  @Keep
  public static IView create(long paramLong)
  {
    return new UIView(App.sActivity, paramLong);
  }

  // Chooses the layout mode once per process
  public static void initialize()
  {
    sManualLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  public void setContentImage(Bitmap paramBitmap)
  {
    this.contentImage = paramBitmap;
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
    int i = Math.round(this.boundsWidth);
    int j = Math.round(this.boundsHeight);
    measure(View.MeasureSpec.makeMeasureSpec(i, 1073741824), View.MeasureSpec.makeMeasureSpec(j, 1073741824));
    layout(0, 0, i, j);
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
      int i = (int)(this.posX - this.boundsWidth / 2.0F);
      int j = (int)(this.posY - this.boundsHeight / 2.0F);
      layout(i, j, Math.round(this.boundsWidth) + i, Math.round(this.boundsHeight) + j);
    }
    else
    {
      requestLayout();
    }
  }

  public void doSyncChildren(IView[] paramArrayOfIView)
  {
    // The children become exactly the given views, in the given order; others (the splash) leave.
    for (int i = getChildCount() - 1; i >= 0; i--)
    {
      View localView = getChildAt(i);
      boolean bool = false;
      for (IView localIView : paramArrayOfIView)
        bool |= localIView == localView;
      if (!bool)
        removeViewAt(i);
    }
    for (int i = 0; i < paramArrayOfIView.length; i++)
    {
      View localView = (View)paramArrayOfIView[i];
      if (getChildAt(i) != localView)
      {
        ViewParent localViewParent = localView.getParent();
        if (localViewParent != null)
          ((ViewGroup)localViewParent).removeView(localView);
        addView(localView, i);
      }
    }
  }

  public boolean isEnabledRecursive()
  {
    // As UIEdit's, except that a parent that is not an IView ends the chain as enabled: the root.
    if ((!isEnabled()) || (getVisibility() != 0) || ((!sManualLayout) && (getAlpha() < 0.1F)))
      return false;
    ViewParent localViewParent = getParent();
    return (!(localViewParent instanceof IView)) || (((IView)localViewParent).isEnabledRecursive());
  }

  public int getBackgroundColor()
  {
    return this.backgroundColor;
  }

  public void setBackgroundColor(int paramInt)
  {
    this.backgroundColor = paramInt;
    super.setBackgroundColor(paramInt);
  }

  public int getBorderColor()
  {
    return this.borderColor;
  }

  public void setBorderColor(int paramInt)
  {
    if (this.borderColor != paramInt)
    {
      this.borderColor = paramInt;
      invalidate();
    }
  }

  public void getBounds(RectF paramRectF)
  {
    paramRectF.left = this.boundsLeft;
    paramRectF.top = this.boundsTop;
    paramRectF.right = this.boundsWidth;
    paramRectF.bottom = this.boundsHeight;
  }

  public void setBounds(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
  {
    if ((this.boundsWidth != paramFloat3) || (this.boundsHeight != paramFloat4))
    {
      this.boundsWidth = paramFloat3;
      this.boundsHeight = paramFloat4;
      relayout();
    }
    // Left and top are the scroll origin of the children.
    this.boundsLeft = paramFloat1;
    this.boundsTop = paramFloat2;
    scrollTo(Math.round(paramFloat1), Math.round(paramFloat2));
  }

  public void getPosition(PointF paramPointF)
  {
    paramPointF.x = this.posX;
    paramPointF.y = this.posY;
  }

  public void setPosition(float paramFloat1, float paramFloat2)
  {
    if ((this.posX != paramFloat1) || (this.posY != paramFloat2))
    {
      this.posX = paramFloat1;
      this.posY = paramFloat2;
      relayout();
    }
  }

  public void getPivot(PointF paramPointF)
  {
    if (sManualLayout)
    {
      paramPointF.x = (this.boundsWidth / 2.0F);
      paramPointF.y = (this.boundsHeight / 2.0F);
    }
    else
    {
      paramPointF.x = this.posX;
      paramPointF.y = this.posY;
    }
  }

  protected void onMeasure(int paramInt1, int paramInt2)
  {
    setMeasuredDimension(resolveSize(Math.round(this.boundsWidth), paramInt1), resolveSize(Math.round(this.boundsHeight), paramInt2));
  }

  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = paramInt3 - paramInt1;
    int j = paramInt4 - paramInt2;
    for (int k = 0; k < getChildCount(); k++)
    {
      View localView = getChildAt(k);
      if ((this.contentGravity & GRAVITY_FILL) != 0)
      {
        localView.measure(View.MeasureSpec.makeMeasureSpec(i, 1073741824), View.MeasureSpec.makeMeasureSpec(j, 1073741824));
        localView.layout(0, 0, i, j);
      }
      else if ((!sManualLayout) && (localView instanceof IView) && (((IView)localView).getNativeView() != 0L))
      {
        ((IView)localView).applyLayout();
      }
      else
      {
        // Views the engine does not place (the splash), and every view in manual layout, keep
        // their frame.
        localView.measure(View.MeasureSpec.makeMeasureSpec(localView.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(localView.getHeight(), 1073741824));
        localView.layout(localView.getLeft(), localView.getTop(), localView.getRight(), localView.getBottom());
      }
    }
  }

  protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    if (this.locked)
    {
      getLocationInWindow(this.windowLocation);
      App.NativeOnDesktopVisibleAreaChanged(paramInt1, paramInt2, this.windowLocation[1]);
    }
  }

  protected void onDraw(Canvas paramCanvas)
  {
    Bitmap localBitmap = this.contentImage;
    if (localBitmap != null)
    {
      int i = getWidth();
      int j = getHeight();
      int k = localBitmap.getWidth();
      int m = localBitmap.getHeight();
      if ((this.contentGravity & GRAVITY_FILL) != 0)
      {
        k = i;
        m = j;
      }
      else if ((this.contentGravity & GRAVITY_COVER) != 0)
      {
        // Example: a 720x1280 image on a 1080x1800 view is scaled by 1.5 to 1080x1920.
        float f = Math.max(i / (float)k, j / (float)m);
        k = Math.round(k * f);
        m = Math.round(m * f);
      }
      int n = (this.contentGravity & GRAVITY_CENTER_HORIZONTAL) != 0 ? (i - k) / 2 : 0;
      int i1 = (this.contentGravity & GRAVITY_CENTER_VERTICAL) != 0 ? (j - m) / 2 : 0;
      this.contentRect.set(n, i1, n + k, i1 + m);
      paramCanvas.drawBitmap(localBitmap, null, this.contentRect, contentPaint);
    }
  }

  public void draw(Canvas paramCanvas)
  {
    super.draw(paramCanvas);
    if ((this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0))
    {
      if (borderPaint == null)
      {
        borderPaint = new Paint(1);
        borderPaint.setStyle(Paint.Style.STROKE);
      }
      borderPaint.setStrokeWidth(this.borderWidth);
      borderPaint.setColor(this.borderColor);
      float f = this.borderWidth / 2.0F;
      int i = getScrollX();
      int j = getScrollY();
      paramCanvas.drawRect(i + f, j + f, i + getWidth() - f, j + getHeight() - f, borderPaint);
    }
  }

  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    if ((this.nativeHandle == 0L) || (!isEnabledRecursive()))
      return super.onTouchEvent(paramMotionEvent);
    // Points are reported as UIEdit reports them: on screen, less the status bar height.
    int i = paramMotionEvent.getPointerCount();
    float f1 = paramMotionEvent.getRawX() - paramMotionEvent.getX();
    float f2 = paramMotionEvent.getRawY() - paramMotionEvent.getY() - Utils.getStatusBarHeight();
    int[] arrayOfInt = new int[i];
    float[] arrayOfFloat1 = new float[i];
    float[] arrayOfFloat2 = new float[i];
    for (int j = 0; j < i; j++)
    {
      arrayOfInt[j] = paramMotionEvent.getPointerId(j);
      arrayOfFloat1[j] = paramMotionEvent.getX(j) + f1;
      arrayOfFloat2[j] = paramMotionEvent.getY(j) + f2;
    }
    NativeOnTouchEvent(this.nativeHandle, paramMotionEvent.getActionMasked(), paramMotionEvent.getEventTime(), arrayOfInt[paramMotionEvent.getActionIndex()], i, arrayOfInt, arrayOfFloat1, arrayOfFloat2, false);
    return true;
  }

  // Text selection and other action modes of the children are shown by App as a floating bar.
  public ActionMode startActionModeForChild(View paramView, ActionMode.Callback paramCallback)
  {
    App localApp = App.sActivity;
    return localApp != null ? localApp.startActionModeForView(paramView, paramCallback) : super.startActionModeForChild(paramView, paramCallback);
  }

  public ActionMode startActionModeForChild(View paramView, ActionMode.Callback paramCallback, int paramInt)
  {
    App localApp = App.sActivity;
    return localApp != null ? localApp.startActionModeForView(paramView, paramCallback) : super.startActionModeForChild(paramView, paramCallback, paramInt);
  }
}
