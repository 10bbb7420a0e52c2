package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A view that the engine owns. Implementations are Views (UIView, UIEdit). The position is the
 * centre of the view in its parent; bounds are left/top (the scroll origin of the content) and
 * width/height.
 */
public interface IView
{
  public long getNativeView();

  public void applyLayout();

  public void doSyncChildren(IView[] children);

  public boolean isEnabledRecursive();

  public int getBackgroundColor();

  public void setBackgroundColor(int color);

  public int getBorderColor();

  public void setBorderColor(int color);

  // right and bottom carry the width and height
  public void getBounds(RectF bounds);

  public void setBounds(float left, float top, float width, float height);

  public void getPosition(PointF position);

  public void setPosition(float x, float y);

  // The point that rotation and scale turn about, in the frame the animation matrix applies to
  public void getPivot(PointF pivot);
}
