package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import app.graphics.VelocityTracker;

import com.e1c.mobile.anim.AnimationSet;


@SuppressLint("AppCompatCustomView")
public class UIEdit extends EditText
  implements IView, InputFilter, Runnable, TextView.OnEditorActionListener
{
  public static final InputFilter[] NO_FILTERS = new InputFilter[0];
  public static LayoutInflater layoutInflater;
  public static Paint borderPaint;
  public static RectF strokeRect = new RectF();
  public static boolean clipPathSupported = true;
  public static Handler mainHandler = new Handler(Looper.getMainLooper());
  public static int[] pointerIds = new int[10];
  public static float[] pointerXs = new float[10];
  public static float[] pointerYs = new float[10];
  public static Path selectionPath = new Path();
  // The edit that has the focus, or null
  public static UIEdit activeEdit;
  public static Rect lineBounds = new Rect();
  public static RectF selectionBounds = new RectF();
  /**
   * Filters run in array order, each one receiving the previous one's output. The length limit
   * therefore runs first, and the native check in filter() only sees the part that fits.
   */
  public InputFilter[] filters = { maxLengthFilter = new MaxLengthFilter(0), this };
  public String pendingText;
  public int pendingSelEnd;
  public int pendingSelStart;
  public long nativeHandle;
  public int backgroundColor;
  public int borderColor;
  public int borderWidth;
  public boolean enabledFlag;
  public float cornerRadius;
  public float boundsLeft;
  public float boundsTop;
  public float boundsWidth;
  public float boundsHeight;
  public MaxLengthFilter maxLengthFilter;
  public int listenerDepth;
  public int pendingFocusDirection = 130;
  public Rect focusRect;
  public boolean multiline;
  public boolean scrollEnabled = true;
  public boolean noSuggestions;
  public int inputClass = 0;
  public int capitalizationMode = 0;
  public boolean passwordMode = false;
  public int autoCompleteMode = 2;
  public boolean newlineTrimmed;
  public boolean clipToBorder;
  public float posX;
  public float posY;
  public Scroller scroller;
  public int touchSlop;
  public float lastTouchX;
  public float lastTouchY;
  public int activePointerId = -1;
  public long touchDownTime;
  public boolean touchTracking;
  public boolean windowMoved;
  public int[] windowLocation = new int[2];
  public float scrollAccumX;
  public float scrollAccumY;
  public boolean dragStarted;
  public boolean dragging;
  public VelocityTracker velocityTracker;
  public Animation savedAnimation;
  public ActionMode actionMode;
  public TextWatcher textWatcher = new TextWatcher()
  {
    public void afterTextChanged(Editable paramEditable)
    {
      applyPendingText(paramEditable);
    }

    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
    {
    }

    public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
    {
      // Sends the inserted text plus its start and the removed length. Example: 2 chars at 5
      // replaced by "abc" gives ("abc", 5, 2).
      UIEdit.notifyTextChanged(UIEdit.this.nativeHandle, TextUtils.substring(paramCharSequence, paramInt1, paramInt1 + paramInt3), paramInt1, paramInt2);
    }
  };

  public UIEdit(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public UIEdit(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  public static native void NativeActionItemClicked(long paramLong, int paramInt);

  public static native boolean NativeCanCopy(long paramLong);

  public static native int[] NativeGetContextMenuItemsID(long paramLong);

  public static native String[] NativeGetContextMenuItemsText(long paramLong);

  public static native boolean NativeOnFilter(long paramLong, String paramString, int paramInt1, int paramInt2);

  public static native void NativeOnFocusChanged(long paramLong, boolean paramBoolean);

  public static native boolean NativeOnKeyPressed(long paramLong, int paramInt1, int paramInt2, int paramInt3);

  public static native void NativeOnTextChanged(long paramLong, String paramString, int paramInt1, int paramInt2);

  public static native void NativePostChanges(long paramLong, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, int paramInt7, int paramInt8);

  public static int horizontalScrollFor(UIEdit paramUIEdit, float paramFloat)
  {
    return paramUIEdit.clampHorizontalScroll(paramFloat);
  }

  @SuppressLint({"InflateParams"})
  @Keep
  public static IView create(long paramLong)
  {
    if (layoutInflater == null)
      layoutInflater = (LayoutInflater)App.sActivity.getSystemService("layout_inflater");
    // Inflated without a root, so the view gets no layout params from a parent.
    UIEdit localUIEdit = (UIEdit)layoutInflater.inflate(R.layout.uiedit, null);
    localUIEdit.init(paramLong);
    return localUIEdit;
  }

  public static void notifyActionItemClicked(long paramLong, int paramInt)
  {
    NativeActionItemClicked(paramLong, paramInt);
  }

  public static void notifyTextChanged(long paramLong, String paramString, int paramInt1, int paramInt2)
  {
    NativeOnTextChanged(paramLong, paramString, paramInt1, paramInt2);
  }

  public static boolean notifyKeyPressed(long paramLong, int paramInt1, int paramInt2, int paramInt3)
  {
    return NativeOnKeyPressed(paramLong, paramInt1, paramInt2, paramInt3);
  }

  public static String[] getContextMenuTexts(long paramLong)
  {
    return NativeGetContextMenuItemsText(paramLong);
  }

  public static int[] getContextMenuIds(long paramLong)
  {
    return NativeGetContextMenuItemsID(paramLong);
  }

  public final int clampHorizontalScroll(float paramFloat)
  {
    // Returns a scroll x that brings position f1 into view. Example: scrollX 0, visible width 200,
    // x 250.5 gives f1 250 and f2 250 ≥ 199, so 0 + 200 = 200. Offsets within 1 px of the left
    // edge leave the scroll unchanged.
    float f1 = Math.max(0.5F, paramFloat - 0.5F);
    int i = getScrollX();
    float f2 = f1 - i;
    int j = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    if (f2 >= j - 1.0F)
      i += 0 + j;
    else if ((!(Math.abs(f2) <= 1.0F)) && ((!TextUtils.isEmpty(getText())) || (!(1048576 - i <= j + 1.0F)) || (!(f1 <= 1.0F))))
      i = (int)f1;
    return i;
  }

  public void applyLayout()
  {
    int i = Math.round(this.boundsWidth);
    int j = Math.round(this.boundsHeight);
    measure(View.MeasureSpec.makeMeasureSpec(i, 1073741824), View.MeasureSpec.makeMeasureSpec(j, 1073741824));
    layout(0, 0, i, j);
    // Laid out at 0,0 with exact measure specs; translation then puts the centre at posX/posY.
    setTranslationX(this.posX - this.boundsWidth / 2.0F);
    setTranslationY(this.posY - this.boundsHeight / 2.0F);
    scheduleSync();
  }

  // Combines input class, class flags and variation into an InputType value
  public int buildInputType(boolean paramBoolean1, int paramInt1, int paramInt2, boolean paramBoolean2, int paramInt3)
  {
    // i is the variation for the text class (LONG_MESSAGE, or URI for class 2 and EMAIL_ADDRESS
    // for class 3). m is the InputType class; k collects flags; j is the variation finally used.
    // Example: text, sentence caps, multiline, autocorrect gives 1 | 0x4000 | 0x20000 | 0x8000 |
    // 80 = 180305.
    int i = 80;
    int j = 16;
    int k = 0;
    int m;
    if (paramInt1 == 2)
    {
      m = 1;
      i = 16;
    }
    else if (paramInt1 == 3)
    {
      i = 32;
      m = 1;
    }
    else if (paramInt1 == 4)
    {
      m = 3;
      i = 0;
    }
    else if (paramInt1 == 5)
    {
      k = 4096;
      m = 2;
    }
    else
    {
      m = 1;
    }
    // Capitalization and suggestion flags apply only to the text class.
    if (m == 1)
    {
      if (paramInt2 == 1)
        k |= 0x2000;
      else if (paramInt2 == 2)
        k |= 0x4000;
      else if (paramInt2 == 3)
        k |= 0x1000;
    }
    if (paramBoolean1)
      k |= 0x20000;
    if (paramBoolean2)
    {
      // A password in the number class keeps j = 16 (NUMBER_VARIATION_PASSWORD); the phone class
      // keeps no variation.
      if (m == 1)
        j = 128;
      else if (m != 2)
        j = i;
    }
    else
    {
      if (m == 1)
      {
        if ((this.noSuggestions) || (paramInt3 == 1))
          k |= 524288;
        else if (paramInt3 == 2)
          k |= 32768;
      }
      j = i;
    }
    return m | k | j;
  }

  public void computeScroll()
  {
    // A multiline field with scrolling disabled ignores scroll requests; single-line fields always
    // scroll.
    if ((this.scrollEnabled) || (!this.multiline))
    {
      super.computeScroll();
      if (this.scroller.computeScrollOffset())
      {
        super.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
        postInvalidate();
      }
    }
  }

  public final void hideKeyboard()
  {
    InputMethodManager localInputMethodManager = (InputMethodManager)getContext().getSystemService("input_method");
    if ((localInputMethodManager != null) && (localInputMethodManager.isActive(this)))
      localInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  public void detachNative()
  {
    // The handle is zeroed first, so onFocusChanged and queued KeyEventTasks triggered by the
    // removal skip the native calls.
    this.nativeHandle = 0L;
    removeFromParent();
  }

  public boolean dispatchTouchEvent(MotionEvent paramMotionEvent)
  {
    boolean bool = false;
    // enabledFlag is separate from setEnabled. Touches reach the view only when the flag is set
    // and the view is VISIBLE.
    if (this.enabledFlag)
    {
      int i = getVisibility();
      if (i == 0)
        bool = super.dispatchTouchEvent(paramMotionEvent);
    }
    return bool;
  }

  @Keep
  public void doEditSync(boolean paramBoolean1, int paramInt1, String paramString1, Typeface paramTypeface, float paramFloat, boolean paramBoolean2, int paramInt2, boolean paramBoolean3, int paramInt3, int paramInt4, boolean paramBoolean4, int paramInt5, boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7, boolean paramBoolean8, boolean paramBoolean9, boolean paramBoolean10, String paramString2, boolean paramBoolean11, boolean paramBoolean12, boolean paramBoolean13, boolean paramBoolean14, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10)
  {
    // Listeners are off for the whole update, so text set here is neither echoed to native code
    // nor checked by the filters.
    detachListeners();
    if (paramBoolean1)
      setTextColor(paramInt1);
    if (paramTypeface != null)
    {
      setTypeface(paramTypeface);
      setTextSize(0, paramFloat);
    }
    if (paramBoolean2)
      setGravityInternal(paramInt2);
    if (paramInt10 != -1)
      setReturnKeyAction(paramInt10);
    boolean bool = false;
    if (paramBoolean13)
    {
      this.noSuggestions = paramBoolean14;
      bool = true;
    }
    if (paramInt9 != -1)
    {
      this.inputClass = paramInt9;
      bool = true;
    }
    if (paramInt6 != -1)
    {
      this.capitalizationMode = paramInt6;
      bool = true;
    }
    if (paramBoolean9)
    {
      this.passwordMode = paramBoolean10;
      bool = true;
    }
    if (paramInt7 != -1)
    {
      this.autoCompleteMode = paramInt7;
      bool = true;
    }
    if (paramBoolean7)
    {
      this.multiline = paramBoolean8;
      boolean singleLine = !paramBoolean8;
      setHorizontalFadingEdgeEnabled(singleLine);
      setSelectAllOnFocus(singleLine);
      bool = true;
    }
    // The input type is recomputed only when a related field changed, and set only when it
    // differs.
    if (bool)
    {
      int i = getInputType();
      int j = buildInputType(this.multiline, this.inputClass, this.capitalizationMode, this.passwordMode, this.autoCompleteMode);
      if (j != i)
        setInputType(j);
    }
    // The scroll setting is taken only for multiline fields; single-line fields always scroll.
    if ((paramBoolean11) && (this.multiline))
      this.scrollEnabled = paramBoolean12;
    if ((paramBoolean7) || (paramBoolean11))
    {
      setVerticalScrollBarEnabled((this.scrollEnabled) && (this.multiline));
      setVerticalFadingEdgeEnabled((this.scrollEnabled) && (this.multiline));
    }
    if (paramBoolean4)
      setMaxLength(paramInt5);
    if (paramString1 != null)
      setText(paramString1);
    if (paramString2 != null)
    {
      if (paramString2.length() > 0)
      {
        setHint(paramString2);
        setHintTextColor(-3618616);
      }
      else
      {
        setHint(null);
      }
    }
    // The selection is applied after the text, so offsets refer to the new text. Out-of-range
    // offsets throw and are only logged.
    if (paramBoolean3)
      try
      {
        setSelection(paramInt3, paramInt4);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    if (paramBoolean5)
    {
      if (paramBoolean6)
        getFocus();
      else
        releaseFocus();
    }
    attachListeners();
  }

  public void doSync(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5, int paramInt1, int paramInt2, boolean paramBoolean6, float paramFloat1, boolean paramBoolean7, int paramInt3, boolean paramBoolean8, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, boolean paramBoolean9, float paramFloat6, float paramFloat7, boolean paramBoolean10, float paramFloat8, boolean paramBoolean11, float paramFloat9, float paramFloat10, boolean paramBoolean12, float paramFloat11, boolean paramBoolean13, boolean paramBoolean14, float paramFloat12, float paramFloat13, float paramFloat14, float paramFloat15, boolean paramBoolean15, Object paramObject, int[] paramArrayOfInt, boolean paramBoolean16, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean17, int paramInt9, int paramInt10, int paramInt11, int paramInt12, boolean paramBoolean18, int paramInt13, boolean paramBoolean19, boolean paramBoolean20, boolean paramBoolean21, float paramFloat16, int paramInt14, boolean paramBoolean22, boolean paramBoolean23)
  {
    if (paramBoolean1)
      this.enabledFlag = paramBoolean2;
    if (paramBoolean3)
      setEnabled(paramBoolean4);
    if (paramBoolean19)
    {
      this.clipToBorder = paramBoolean20;
      invalidate();
    }
    if (paramBoolean5)
    {
      this.borderWidth = paramInt2;
      AnimationSet.setBorderColor(this, paramInt1);
    }
    if (paramBoolean6)
      setCornerRadius(paramFloat1);
    if (paramBoolean7)
      AnimationSet.setBackgroundColor(this, paramInt3);
    if (paramBoolean8)
      AnimationSet.setBounds(this, paramFloat2, paramFloat3, paramFloat4, paramFloat5);
    if (paramBoolean9)
      AnimationSet.setPosition(this, paramFloat6, paramFloat7);
    if (paramBoolean10)
      AnimationSet.setAlpha(this, paramFloat8);
    if (paramBoolean11)
      AnimationSet.setScale(this, paramFloat9, paramFloat10);
    if (paramBoolean12)
      AnimationSet.setRotation(this, paramFloat11);
    // The cast assumes any attached animation is an AnimationSet. Unstarted animations are started
    // here and finished ones removed.
    Animation localAnimation = getAnimation();
    if (localAnimation != null)
      if (!localAnimation.hasStarted())
        startAnimation(localAnimation);
      else if (((AnimationSet)localAnimation).isFinished())
        clearAnimation();
  }

  public void doSyncChildren(IView[] paramArrayOfIView)
  {
  }

  public void draw(Canvas paramCanvas)
  {
    int i = 0;
    if (this.clipToBorder)
    {
      int j = getScrollX();
      int k = getScrollY();
      // The canvas is saved only when a border will be drawn. That matches the restore below, so
      // the stroke itself is not clipped.
      i = (this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0) ? paramCanvas.save() : 0;
      // Clipping is inset by half the border width and shifted by the scroll, because the canvas
      // is in scrolled content coordinates.
      float f = this.borderWidth / 2.0F;
      if (this.cornerRadius > 0.0F)
      {
        float f1 = f + j;
        float f2 = f + k;
        try
        {
          paramCanvas.clipPath(Utils.createRoundedRectPath(f1, f2, getWidth() - f + j, getHeight() - f + k, this.cornerRadius));
        }
        catch (UnsupportedOperationException localUnsupportedOperationException)
        {
          // Rounded clipping is turned off for every instance from now on. The radius is reset
          // before the flag flips, because setCornerRadius is a no-op once the flag is false.
          setCornerRadius(0.0F);
          clipPathSupported = false;
          paramCanvas.clipRect(f1, f2, getWidth() - f + j, getHeight() - f + k);
        }
      }
      else
      {
        paramCanvas.clipRect(f + j, f + k, getWidth() - f + j, getHeight() - f + k);
      }
    }
    super.draw(paramCanvas);
    if ((this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0))
    {
      if (this.clipToBorder)
        paramCanvas.restoreToCount(i);
      borderPaint.setStrokeWidth(this.borderWidth);
      borderPaint.setColor(this.borderColor);
      int j = getScrollX();
      int k = getScrollY();
      float f = this.borderWidth / 2.0F;
      // The stroke is centred on a rect inset by half its width, so it stays inside the view.
      // Example: a width of 4 gives an inset of 2.
      strokeRect.set(j + f, k + f, j + getWidth() - f, k + getHeight() - f);
      float f3 = this.cornerRadius;
      if (f3 > 0.0F)
        paramCanvas.drawRoundRect(strokeRect, f3, f3, borderPaint);
      else
        paramCanvas.drawRect(strokeRect, borderPaint);
    }
  }

  public void dragBy(float paramFloat1, float paramFloat2, long paramLong)
  {
    Layout localLayout = getLayout();
    if (localLayout != null)
    {
      int i = this.multiline ? localLayout.getWidth() : (int)localLayout.getLineWidth(0);
      int j = i - (getWidth() - getPaddingRight() - getPaddingLeft());
      scrollByDelta(paramFloat1, paramFloat2, j, localLayout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()), paramLong);
    }
  }

  public void fling(int paramInt1, int paramInt2, long paramLong)
  {
    if ((paramInt1 != 0) || (paramInt2 != 0))
    {
      Layout localLayout = getLayout();
      if (localLayout != null)
      {
        int k = (this.multiline ? localLayout.getWidth() : (int)localLayout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft());
        int j = localLayout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
        // scrollByDelta takes the finger's direction, the opposite of the content's velocity
        if (scrollByDelta(-paramInt1, -paramInt2, k, j, paramLong))
        {
          // Ranges are clamped at 0 so the scroller never receives a negative maximum.
          this.scroller.fling(getScrollX(), getScrollY(), paramInt1, paramInt2, 0, Math.max(0, k), 0, Math.max(0, j));
          invalidate();
        }
      }
    }
  }

  public CharSequence filter(CharSequence paramCharSequence, int paramInt1, int paramInt2, Spanned paramSpanned, int paramInt3, int paramInt4)
  {
    if (NativeOnFilter(this.nativeHandle, TextUtils.substring(paramCharSequence, paramInt1, paramInt2), paramInt3, paramInt4))
      return null;
    return "";
  }

  public int getBackgroundColor()
  {
    return this.backgroundColor;
  }

  public int getBorderColor()
  {
    return this.borderColor;
  }

  public void getBounds(RectF paramRectF)
  {
    paramRectF.left = this.boundsLeft;
    paramRectF.top = this.boundsTop;
    // right and bottom carry the width and height, not edge coordinates.
    paramRectF.right = this.boundsWidth;
    paramRectF.bottom = this.boundsHeight;
  }

  public boolean getFocus()
  {
    // Consumes the direction and rect stored by requestFocus, then resets them to FOCUS_DOWN and
    // null.
    boolean bool = super.requestFocus(this.pendingFocusDirection, this.focusRect);
    this.pendingFocusDirection = 130;
    this.focusRect = null;
    showKeyboard(bool);
    return bool;
  }

  public long getNativeView()
  {
    return this.nativeHandle;
  }

  public void getPivot(PointF paramPointF)
  {
    // In manual layout the pivot is the centre in local coordinates.
    if (UIView.sManualLayout)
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

  public void getPosition(PointF paramPointF)
  {
    paramPointF.x = this.posX;
    paramPointF.y = this.posY;
  }

  public void applyPendingText(Editable paramEditable)
  {
    if (this.pendingText != null)
    {
      detachListeners();
      try
      {
        InputFilter[] arrayOfInputFilter = paramEditable.getFilters();
        // The Editable's own filters are cleared as well, so neither the length limit nor the
        // native check can shorten or reject the queued text. They are restored straight after the
        // replace.
        paramEditable.setFilters(NO_FILTERS);
        paramEditable.clear();
        paramEditable.append(this.pendingText);
        paramEditable.setFilters(arrayOfInputFilter);
        this.pendingText = null;
        Selection.setSelection(paramEditable, this.pendingSelStart, this.pendingSelEnd);
        InputMethodManager localInputMethodManager = (InputMethodManager)getContext().getSystemService("input_method");
        if (localInputMethodManager != null)
        {
          localInputMethodManager.displayCompletions(this, null);
          localInputMethodManager.updateSelection(this, this.pendingSelStart, this.pendingSelEnd, -1, -1);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      attachListeners();
    }
  }

  public boolean isEnabledRecursive()
  {
    // Alpha below 0.1 counts as disabled unless in manual layout. A parent that is not an IView,
    // or no parent, yields false.
    if ((this.enabledFlag) && (getVisibility() == 0) && ((UIView.sManualLayout) || (getAlpha() >= 0.1F)))
    {
      ViewParent localViewParent = getParent();
      if ((localViewParent instanceof IView))
        return ((IView)localViewParent).isEnabledRecursive();
    }
    return false;
  }

  public void handlePointerUp(MotionEvent paramMotionEvent)
  {
    int i = (paramMotionEvent.getAction() & 0xFF00) >> 8;
    if (paramMotionEvent.getPointerId(i) == this.activePointerId)
    {
      // The tracked pointer went up: continue with the other one
      int j = i == 0 ? 1 : 0;
      // The index of the pointer that went up comes from the ACTION_POINTER_INDEX bits. Resetting
      // the tracker keeps the switch to the other pointer from reading as a jump.
      float f1 = paramMotionEvent.getRawX() - paramMotionEvent.getX();
      float f2 = paramMotionEvent.getRawY() - paramMotionEvent.getY() - Utils.getStatusBarHeight();
      this.lastTouchX = paramMotionEvent.getX(j) + f1;
      this.lastTouchY = paramMotionEvent.getY(j) + f2;
      this.activePointerId = paramMotionEvent.getPointerId(j);
      this.velocityTracker.reset(paramMotionEvent.getEventTime());
    }
  }

  public final void showKeyboard(boolean paramBoolean)
  {
    if (paramBoolean)
    {
      InputMethodManager localInputMethodManager = (InputMethodManager)getContext().getSystemService("input_method");
      if (localInputMethodManager != null)
      {
        try
        {
          InputMethodManager.class.getMethod("viewClicked", View.class).invoke(localInputMethodManager, this);
        }
        catch (Throwable localThrowable)
        {
          // viewClicked is not available on every platform version
        }
        localInputMethodManager.showSoftInput(this, 0);
      }
    }
  }

  // Returns true when the text itself can scroll in the drag direction
  public boolean scrollByDelta(float paramFloat1, float paramFloat2, int paramInt1, int paramInt2, long paramLong)
  {
    boolean bool;
    if ((this.multiline) && (paramInt2 > 0) && (paramFloat2 != 0.0F))
    {
      int i = getScrollY();
      // A finger moving down (delta > 0) can only scroll while scrollY is above 0; a finger moving
      // up can only scroll while scrollY is below the range. Example: range 300, scrollY 300,
      // delta −5 gives false.
      bool = !(paramFloat2 > 0.0F ? i <= 0 : paramInt2 - i <= 0);
    }
    else
    {
      // Horizontal scrolling applies only to single-line fields, so a multiline field never
      // scrolls sideways.
      bool = (!this.multiline) && (paramInt1 > 0) && (paramFloat1 != 0.0F) && (!(paramFloat1 > 0.0F ? getScrollX() <= 0 : paramInt1 - getScrollX() <= 0));
    }
    if ((bool) && (this.scrollEnabled))
    {
      // Stops parent containers from stealing the gesture while the text itself can still scroll.
      ViewParent localViewParent = getParent();
      if (localViewParent != null)
        localViewParent.requestDisallowInterceptTouchEvent(true);
      if (!this.dragging)
      {
        // A drag starts once the summed movement passes the touch slop, or once the tap timeout
        // has passed since the down.
        this.scrollAccumX += paramFloat1;
        this.scrollAccumY += paramFloat2;
        if ((Math.abs(this.scrollAccumX) > this.touchSlop) || (Math.abs(this.scrollAccumY) > this.touchSlop) || (paramLong - this.touchDownTime > ViewConfiguration.getTapTimeout()))
        {
          this.dragStarted = true;
          this.dragging = true;
        }
      }
      return true;
    }
    this.dragging = false;
    return false;
  }

  public final void scheduleSync()
  {
    // In automatic layout, nothing is posted while a layout pass is pending; applyLayout posts
    // once it has laid out. Removing before posting merges bursts of changes into one run().
    if ((UIView.sManualLayout) || (!isLayoutRequested()))
    {
      mainHandler.removeCallbacks(this);
      mainHandler.post(this);
    }
  }

  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    Animation localAnimation = this.savedAnimation;
    if (localAnimation != null)
      setAnimation(localAnimation);
  }

  public void onDetachedFromWindow()
  {
    Animation localAnimation = getAnimation();
    this.savedAnimation = localAnimation;
    if (localAnimation != null)
      localAnimation.cancel();
    ActionMode localActionMode = this.actionMode;
    if (localActionMode != null)
      localActionMode.finish();
    releaseFocus();
    super.onDetachedFromWindow();
  }

  public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
  {
    // Only NEXT, DONE, GO, SEARCH, SEND and UNSPECIFIED are reported. With no KeyEvent the press
    // is sent as ACTION_UP.
    if ((paramInt != 5) && (paramInt != 6) && (paramInt != 2) && (paramInt != 3) && (paramInt != 4) && (paramInt != 0) || (!isEnabled()) || (this.multiline))
      return false;
    // Report the editor action as an Enter key press
    mainHandler.post(new KeyEventTask(paramKeyEvent != null ? paramKeyEvent.getAction() : 1, 66, 0));
    return true;
  }

  public void onFocusChanged(boolean paramBoolean, int paramInt, Rect paramRect)
  {
    super.onFocusChanged(paramBoolean, paramInt, paramRect);
    if (paramBoolean)
      activeEdit = this;
    else if (activeEdit == this)
      activeEdit = null;
    if (!paramBoolean)
      hideKeyboard();
    if (this.nativeHandle != 0L)
    {
      setCursorVisible(paramBoolean);
      NativeOnFocusChanged(this.nativeHandle, paramBoolean);
    }
  }

  public boolean onKeyPreIme(int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = super.onKeyPreIme(paramInt, paramKeyEvent);
    // Back (4) and Escape (111) are consumed on key down. On key up they release focus, and count
    // as consumed when focus was actually cleared.
    if ((paramInt != 4) && (paramInt != 111))
    {
      // Tab and Enter in an enabled single-line field go to native code on both down and up,
      // posted so they run after the current input event.
      if ((isEnabled()) && (!this.multiline) && ((paramInt == 61) || (paramInt == 66)))
      {
        mainHandler.post(new KeyEventTask(paramKeyEvent.getAction(), paramInt, paramKeyEvent.getMetaState()));
        bool = true;
      }
    }
    else
    {
      bool |= (paramKeyEvent.getAction() == 0) || (releaseFocus());
    }
    return bool;
  }

  // Ctrl+C and Ctrl+X pass only when copying is allowed
  public boolean onKeyShortcut(int paramInt, KeyEvent paramKeyEvent)
  {
    // The mask 0x7000 is the Ctrl bits. Any other modifier lets the shortcut straight through to
    // TextView.
    return ((!KeyEvent.metaStateHasNoModifiers(paramKeyEvent.getMetaState() & ~0x7000)) || ((paramInt != 31) && (paramInt != 52)) || (NativeCanCopy(this.nativeHandle))) && (super.onKeyShortcut(paramInt, paramKeyEvent));
  }

  public boolean onPreDraw()
  {
    // In manual layout, pending layout requests are met by calling layout() directly here.
    if ((UIView.sManualLayout) && (isLayoutRequested()))
    {
      float f1 = this.posX;
      float f2 = this.boundsWidth;
      int i = (int)(f1 - f2 / 2.0F);
      int j = (int)(this.posY - this.boundsHeight / 2.0F);
      layout(i, j, Math.round(f2) + i, Math.round(this.boundsHeight) + j);
    }
    return super.onPreDraw();
  }

  public void onSelectionChanged(int paramInt1, int paramInt2)
  {
    super.onSelectionChanged(paramInt1, paramInt2);
    scheduleSync();
  }

  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    scheduleSync();
  }

  @SuppressLint({"ClickableViewAccessibility", "Recycle"})
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    int pointerCount = paramMotionEvent.getPointerCount();
    int actionMasked = paramMotionEvent.getActionMasked();
    int actionIndex = paramMotionEvent.getActionIndex();
    long eventTime = paramMotionEvent.getEventTime();
    // Offsets that turn view coordinates into screen coordinates minus the status bar height. All
    // stored and reported points use that frame.
    float f1 = paramMotionEvent.getRawX() - paramMotionEvent.getX();
    float f2 = paramMotionEvent.getRawY() - paramMotionEvent.getY() - Utils.getStatusBarHeight();
    if (actionMasked == 0)
    {
      this.lastTouchX = paramMotionEvent.getX() + f1;
      this.lastTouchY = paramMotionEvent.getY() + f2;
      this.activePointerId = paramMotionEvent.getPointerId(0);
      this.touchDownTime = eventTime;
      this.scrollAccumY = 0.0F;
      this.scrollAccumX = 0.0F;
      this.velocityTracker.reset(eventTime);
      if (!this.scroller.isFinished())
        this.scroller.abortAnimation();
      this.windowMoved = false;
      this.dragStarted = false;
      this.dragging = false;
      this.touchTracking = true;
      getLocationOnScreen(this.windowLocation);
    }
    else if (actionMasked == 1)
    {
      if (this.activePointerId != -1)
      {
        int i = paramMotionEvent.findPointerIndex(this.activePointerId);
        float f3 = paramMotionEvent.getX(i) + f1;
        float f4 = paramMotionEvent.getY(i) + f2;
        this.velocityTracker.addMovement(eventTime, f3 - this.lastTouchX, f4 - this.lastTouchY);
        // Velocities are negated because content scrolls opposite to the finger.
        fling(-(int)this.velocityTracker.getXVelocity(), -(int)this.velocityTracker.getYVelocity(), eventTime);
        this.lastTouchX = f3;
        this.lastTouchY = f4;
      }
      this.activePointerId = -1;
      this.velocityTracker.clear();
      this.dragging = false;
    }
    else if (actionMasked == 2)
    {
      if (this.activePointerId != -1)
      {
        int i = paramMotionEvent.findPointerIndex(this.activePointerId);
        float f3 = paramMotionEvent.getX(i) + f1;
        float f4 = paramMotionEvent.getY(i) + f2;
        dragBy(f3 - this.lastTouchX, f4 - this.lastTouchY, eventTime);
        this.velocityTracker.addMovement(eventTime, f3 - this.lastTouchX, f4 - this.lastTouchY);
        this.lastTouchX = f3;
        this.lastTouchY = f4;
      }
    }
    else if (actionMasked == 3)
    {
      this.activePointerId = -1;
      this.velocityTracker.clear();
      this.dragging = false;
    }
    else if (actionMasked == 6)
    {
      handlePointerUp(paramMotionEvent);
    }
    // Native code receives the gesture until text scrolling takes it over, or for the whole
    // gesture when scrolling is disabled. The dragStarted case lets exactly one more event
    // through, rewritten as a cancel, after which touchTracking stays false until the next down.
    if ((this.nativeHandle != 0L) && (this.touchTracking) && ((!this.dragging) || (!this.scrollEnabled) || (this.dragStarted)))
    {
      for (int i = 0; i < pointerCount; i++)
      {
        pointerIds[i] = paramMotionEvent.getPointerId(i);
        pointerXs[i] = paramMotionEvent.getX(i) + f1;
        pointerYs[i] = paramMotionEvent.getY(i) + f2;
      }
      // Text scrolling took over the gesture: report it as cancelled
      if (this.dragStarted)
      {
        this.dragStarted = false;
        this.touchTracking = false;
        actionMasked = 3;
      }
      UIView.NativeOnTouchEvent(this.nativeHandle, actionMasked, paramMotionEvent.getEventTime(), pointerIds[actionIndex], pointerCount, pointerIds, pointerXs, pointerYs, false);
    }
    // Once the view has moved on screen, the rest of the gesture bypasses the default handling
    // until the next down resets windowMoved. Exceptions from the default handling are swallowed
    // and the event is reported as unhandled.
    if (!this.windowMoved)
    {
      int[] arrayOfInt = new int[2];
      getLocationOnScreen(arrayOfInt);
      try
      {
        // The view moved on screen during the gesture: cancel the default handling
        if ((this.touchTracking) && ((this.windowLocation[0] != arrayOfInt[0]) || (this.windowLocation[1] != arrayOfInt[1])))
        {
          this.activePointerId = -1;
          this.velocityTracker.clear();
          this.dragging = false;
          this.windowMoved = true;
          // A synthetic ACTION_CANCEL lets TextView drop its own pending tap or selection state.
          MotionEvent localMotionEvent = MotionEvent.obtain(0L, 0L, 3, 0.0F, 0.0F, 0);
          super.onTouchEvent(localMotionEvent);
          localMotionEvent.recycle();
          return false;
        }
        return super.onTouchEvent(paramMotionEvent);
      }
      catch (Throwable localThrowable)
      {
        return false;
      }
    }
    return false;
  }

  public void init(long paramLong)
  {
    // The background must stay a GradientDrawable, since setBackgroundColor and setCornerRadius
    // cast it.
    GradientDrawable localGradientDrawable = new GradientDrawable();
    localGradientDrawable.setShape(0);
    localGradientDrawable.setColor(0);
    setBackgroundDrawable(localGradientDrawable);
    setPadding(0, 0, 0, 0);
    setLineSpacing(0.0F, 1.0F);

    Context localContext = getContext();
    ViewConfiguration localViewConfiguration = ViewConfiguration.get(localContext);
    this.touchSlop = localViewConfiguration.getScaledTouchSlop();
    this.scroller = new Scroller(localContext);
    this.velocityTracker = new VelocityTracker(localViewConfiguration);
    setVerticalScrollBarEnabled(false);
    setVerticalFadingEdgeEnabled(false);
    setHorizontalFadingEdgeEnabled(true);
    setOnEditorActionListener(this);
    this.nativeHandle = paramLong;
    // Listeners are attached only after the handle is set, so the first filter call has a handle.
    attachListeners();
  }

  public boolean releaseFocus()
  {
    hideKeyboard();
    return (hasFocus()) && (App.clearViewFocus(this));
  }

  public void removeFromParent()
  {
    mainHandler.removeCallbacks(this);
    releaseFocus();
    ViewParent localViewParent = getParent();
    if (localViewParent != null)
    {
      if (this.actionMode != null)
        this.actionMode.finish();
      ((ViewGroup)localViewParent).removeView(this);
    }
  }

  public boolean requestFocus(int paramInt, Rect paramRect)
  {
    if (isFocused())
    {
      boolean bool = super.requestFocus(paramInt, paramRect);
      showKeyboard(bool);
      return bool;
    }
    // An unfocused view never takes focus here; it only stores the request for getFocus.
    this.pendingFocusDirection = paramInt;
    this.focusRect = paramRect;
    return false;
  }

  // Reports scroll position and selection geometry to the native side
  public void run()
  {
    // Queued text is applied before the geometry is read, so the report describes the new text.
    applyPendingText(getEditableText());
    int i = getScrollX();
    int j = getScrollY();
    int k = getSelectionStart();
    int m = getSelectionEnd();
    int n;
    // Puts the lower offset in n and the higher in k. For example, a selection from 7 back to 3
    // gives n = 3, k = 7.
    if (k > m)
    {
      n = m;
    }
    else
    {
      n = k;
      k = m;
    }
    Layout localLayout = getLayout();
    // Before the first layout there is no Layout, and nothing is reported.
    if (localLayout != null)
    {
      int i1 = localLayout.getLineForOffset(n);
      // Height of a single line, taken as the top of the next line minus the top of this one.
      int i2 = localLayout.getLineTop(i1 + 1) - localLayout.getLineTop(i1);
      int i3 = localLayout.getLineForOffset(k);
      int i4 = localLayout.getLineTop(i3 + 1) - localLayout.getLineTop(i3);
      int i5 = localLayout.getWidth();
      int i6 = localLayout.getHeight();
      float f1;
      float f2;
      float f3;
      float f4;
      if (n == k)
      {
        // A collapsed selection reports the bounds of the caret's line; a real selection reports
        // the bounds of its highlight path.
        localLayout.getLineBounds(i1, lineBounds);
        f1 = lineBounds.left;
        f2 = lineBounds.top;
        f3 = lineBounds.right;
        f4 = lineBounds.bottom;
      }
      else
      {
        selectionPath.reset();
        localLayout.getSelectionPath(n, k, selectionPath);
        selectionPath.computeBounds(selectionBounds, true);
        f1 = selectionBounds.left;
        f2 = selectionBounds.top;
        f3 = selectionBounds.right;
        f4 = selectionBounds.bottom;
      }
      NativePostChanges(this.nativeHandle, i, j, n, k, i5, i6, f1, f2, f3, f4, i2, i4);
    }
  }

  // Nested with detachListeners; filters and watcher are active only at the outermost level
  public void attachListeners()
  {
    // The counter starts at 0 and init brings it to 1, so a depth of 1 means attached. Every
    // detachListeners must be matched by exactly one attachListeners. An extra detach keeps the
    // filters off after the matching attach; an extra attach means the next detach leaves them on.
    if (this.listenerDepth++ == 0)
    {
      setFilters(this.filters);
      addTextChangedListener(this.textWatcher);
    }
  }

  public void scrollTo(int paramInt1, int paramInt2)
  {
    if ((this.scrollEnabled) || (!this.multiline))
      super.scrollTo(paramInt1, paramInt2);
  }

  public void setBackgroundColor(int paramInt)
  {
    GradientDrawable localGradientDrawable = (GradientDrawable)getBackground();
    this.backgroundColor = paramInt;
    localGradientDrawable.setColor(paramInt);
  }

  public void setBorderColor(int paramInt)
  {
    if (this.borderColor != paramInt)
    {
      // A single anti-aliased stroke Paint shared by all instances; draw sets its width and colour
      // on every call.
      if (borderPaint == null)
      {
        borderPaint = new Paint(1);
        borderPaint.setStyle(Paint.Style.STROKE);
      }
      this.borderColor = paramInt;
      invalidate();
    }
  }

  public void setBounds(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
  {
    if ((this.boundsWidth != paramFloat3) || (this.boundsHeight != paramFloat4))
    {
      this.boundsWidth = paramFloat3;
      this.boundsHeight = paramFloat4;
      if (UIView.sManualLayout)
      {
        // The position is the centre. Example: posX 100 and width 50 give left 75 and right 125.
        int i = (int)(this.posX - paramFloat3 / 2.0F);
        int j = (int)(this.posY - paramFloat4 / 2.0F);
        layout(i, j, Math.round(paramFloat3) + i, Math.round(this.boundsHeight) + j);
      }
      else
      {
        requestLayout();
      }
    }
    this.boundsLeft = paramFloat1;
    int k = Math.round(paramFloat1);
    this.boundsTop = paramFloat2;
    // super.scrollTo bypasses the override, so bounds left/top set the scroll even for a multiline
    // field with scrolling disabled.
    super.scrollTo(k, Math.round(paramFloat2));
  }

  public void setCornerRadius(float paramFloat)
  {
    if ((clipPathSupported) && (this.cornerRadius != paramFloat))
    {
      GradientDrawable localGradientDrawable = (GradientDrawable)getBackground();
      this.cornerRadius = paramFloat;
      localGradientDrawable.setCornerRadius(paramFloat);
    }
  }

  public void setGravityInternal(int paramInt)
  {
    if (super.getGravity() != paramInt)
    {
      super.setGravity(paramInt);
      if (UIView.sManualLayout)
      {
        int i = (int)(this.posX - this.boundsWidth / 2.0F);
        int j = (int)(this.posY - this.boundsHeight / 2.0F);
        measure(View.MeasureSpec.makeMeasureSpec(getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(getHeight(), 1073741824));
        layout(i, j, Math.round(this.boundsWidth) + i, Math.round(this.boundsHeight) + j);
      }
      else
      {
        requestLayout();
      }
    }
  }

  public void setMaxLength(int paramInt)
  {
    this.maxLengthFilter.maxLength = paramInt <= 0 ? 0 : paramInt;
  }

  public void setPosition(float paramFloat1, float paramFloat2)
  {
    if ((this.posX != paramFloat1) || (this.posY != paramFloat2))
    {
      this.posX = paramFloat1;
      this.posY = paramFloat2;
      if (UIView.sManualLayout)
      {
        int i = (int)(paramFloat1 - this.boundsWidth / 2.0F);
        int j = (int)(paramFloat2 - this.boundsHeight / 2.0F);
        layout(i, j, Math.round(this.boundsWidth) + i, Math.round(this.boundsHeight) + j);
      }
      else
      {
        requestLayout();
      }
    }
  }

  public void setReturnKeyAction(int paramInt)
  {
    int i = getImeOptions();
    int j;
    switch (paramInt)
    {
    case 1:
      j = 2;
      break;
    case 3:
    case 7:
      j = 5;
      break;
    case 4:
      j = 3;
      break;
    case 5:
      j = 4;
      break;
    case 6:
      j = 6;
      break;
    default:
      j = 0;
    }
    // Replaces only the IME action bits (mask 0xFF) and keeps the other IME flags. Codes 1, 3/7,
    // 4, 5 and 6 map to GO, NEXT, SEARCH, SEND and DONE; anything else maps to UNSPECIFIED.
    setImeOptions(i & ~0xFF | j);
  }

  @Keep
  public void setText(String paramString, int paramInt1, int paramInt2)
  {
    // This only records the text; the posted run() replaces the content. Removing the earlier
    // callback first means several calls before the next loop pass end in one replacement with the
    // last values. If the user edits in between, afterTextChanged applies the queued text over
    // that edit.
    this.pendingText = paramString;
    this.pendingSelStart = paramInt1;
    this.pendingSelEnd = paramInt2;
    mainHandler.removeCallbacks(this);
    mainHandler.post(this);
  }

  public void setVisible(boolean paramBoolean)
  {
    // Hidden means INVISIBLE, so the view keeps its space.
    setVisibility(paramBoolean ? 0 : 4);
  }

  public ActionMode startActionMode(ActionMode.Callback paramCallback)
  {
    return super.startActionMode(new ActionModeCallbackWrapper(paramCallback));
  }

  public ActionMode startActionMode(ActionMode.Callback paramCallback, int paramInt)
  {
    return super.startActionMode(new ActionModeCallbackWrapper(paramCallback), paramInt);
  }

  public void detachListeners()
  {
    if (--this.listenerDepth == 0)
    {
      // Saves whichever filters are current at this moment. Filters installed through setFilters
      // while attached therefore survive the detach and come back on the next attach.
      this.filters = getFilters();
      setFilters(NO_FILTERS);
      removeTextChangedListener(this.textWatcher);
    }
  }

  public void traceViews(int paramInt)
  {
    String str = "";
    // One '|' per depth level. Example: depth 2 gives "||2: ...".
    for (int i = 0; i < paramInt; i++)
      str = str + "|";
    Utils.logQuietly(str + paramInt + ": " + this + ", NView=0x" + Long.toHexString(this.nativeHandle) + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
  }

  public class ActionModeCallbackWrapper
    implements App.ContentRectCallback, ActionMode.Callback
  {
    public final Path selectionPath = new Path();
    public final RectF selectionBounds = new RectF();
    public final ActionMode.Callback delegate;
    public final int contentPadding;

    public ActionModeCallbackWrapper(ActionMode.Callback paramCallback)
    {
      this.delegate = paramCallback;
      this.contentPadding = Utils.dpToPx(UIEdit.this.getContext(), 22);
    }

    public boolean onActionItemClicked(ActionMode paramActionMode, MenuItem paramMenuItem)
    {
      // Every click goes to native code and closes the mode; the delegate is never consulted.
      UIEdit.notifyActionItemClicked(UIEdit.this.nativeHandle, paramMenuItem.getItemId());
      paramActionMode.finish();
      return true;
    }

    public boolean onCreateActionMode(ActionMode paramActionMode, Menu paramMenu)
    {
      if (this.delegate != null)
        this.delegate.onCreateActionMode(paramActionMode, paramMenu);
      UIEdit.this.actionMode = paramActionMode;
      paramMenu.clear();
      // The native items replace whatever the delegate added. Ids are read at the same index as
      // texts, so both arrays must be at least as long as the texts.
      String[] arrayOfString = UIEdit.getContextMenuTexts(UIEdit.this.nativeHandle);
      if (arrayOfString != null)
      {
        int[] arrayOfInt = UIEdit.getContextMenuIds(UIEdit.this.nativeHandle);
        for (int i = 0; i < arrayOfString.length; i++)
          paramMenu.add(0, arrayOfInt[i], 0, arrayOfString[i].replaceAll("&", "")).setShowAsAction(5);
      }
      return true;
    }

    public void onDestroyActionMode(ActionMode paramActionMode)
    {
      if (this.delegate != null)
        this.delegate.onDestroyActionMode(paramActionMode);
      UIEdit.this.actionMode = null;
    }

    public void onGetContentRect(ActionMode paramActionMode, View paramView, Rect paramRect)
    {
      if (UIEdit.this.equals(paramView))
      {
        if (this.delegate != null)
        {
          try
          {
            this.delegate.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class).invoke(this.delegate, paramActionMode, paramView, paramRect);
            return;
          }
          catch (Throwable localThrowable)
          {
            // Fall back to computing the rectangle here
          }
        }
        Layout localLayout = UIEdit.this.getLayout();
        if (localLayout != null)
        {
          if (UIEdit.this.getSelectionStart() != UIEdit.this.getSelectionEnd())
          {
            this.selectionPath.reset();
            localLayout.getSelectionPath(UIEdit.this.getSelectionStart(), UIEdit.this.getSelectionEnd(), this.selectionPath);
            this.selectionPath.computeBounds(this.selectionBounds, true);
            // The rect is extended downward by 22 dp.
            this.selectionBounds.bottom += this.contentPadding;
          }
          else
          {
            int k = localLayout.getLineForOffset(UIEdit.this.getSelectionStart());
            float f = UIEdit.horizontalScrollFor(UIEdit.this, localLayout.getPrimaryHorizontal(UIEdit.this.getSelectionStart()));
            this.selectionBounds.set(f, localLayout.getLineTop(k), f, localLayout.getLineTop(k + 1) + this.contentPadding);
          }
          // Converts from layout coordinates to view coordinates; floor and ceil make the rect
          // cover fractional edges.
          int i = UIEdit.this.getCompoundPaddingLeft() - UIEdit.this.getScrollX();
          int j = UIEdit.this.getExtendedPaddingTop() - UIEdit.this.getScrollY();
          paramRect.set((int)Math.floor(this.selectionBounds.left + i), (int)Math.floor(this.selectionBounds.top + j), (int)Math.ceil(this.selectionBounds.right + i), (int)Math.ceil(this.selectionBounds.bottom + j));
          return;
        }
      }
      // For other views, or before layout, the whole view, or an empty rect for null.
      if (paramView != null)
        paramRect.set(0, 0, paramView.getWidth(), paramView.getHeight());
      else
        paramRect.set(0, 0, 0, 0);
    }

    public boolean onPrepareActionMode(ActionMode paramActionMode, Menu paramMenu)
    {
      return true;
    }
  }

  public class MaxLengthFilter
    implements InputFilter
  {
    public int maxLength;

    public MaxLengthFilter(int paramInt)
    {
      this.maxLength = paramInt;
    }

    public CharSequence filter(CharSequence paramCharSequence, int paramInt1, int paramInt2, Spanned paramSpanned, int paramInt3, int paramInt4)
    {
      // A limit of 0 means no limit; setMaxLength maps negative values to 0.
      int i = this.maxLength;
      if (i == 0)
        return null;
      // Room left once the replaced range is removed. Example: limit 10, 8 characters present, 2
      // replaced gives 10 − (8 − 2) = 4.
      int j = i - (paramSpanned.length() - (paramInt4 - paramInt3));
      // A trailing newline is dropped from text inserted into a single-line field
      UIEdit.this.newlineTrimmed = (!UIEdit.this.multiline) && (paramInt2 - paramInt1 > 1) && (paramCharSequence.charAt(paramInt2 - 1) == '\n');
      if (j <= 0)
        return "";
      if (j >= paramInt2 - paramInt1)
        return UIEdit.this.newlineTrimmed ? paramCharSequence.subSequence(paramInt1, paramInt2 - 1) : null;
      // k is the end of the kept part. The check below steps it back one char when the char before
      // it is a high surrogate.
      int k = j + paramInt1;
      // Do not split a surrogate pair
      if ((Character.isHighSurrogate(paramCharSequence.charAt(k - 1))) && (--k == paramInt1))
        return "";
      return paramCharSequence.subSequence(paramInt1, k);
    }
  }

  public class KeyEventTask
    implements Runnable
  {
    public int actionId;
    public int keyCode;
    public int metaState;

    public KeyEventTask(int paramInt1, int paramInt2, int paramInt3)
    {
      this.actionId = paramInt1;
      this.keyCode = paramInt2;
      this.metaState = paramInt3;
    }

    public void run()
    {
      // The handle is read at run time, because a posted task can outlive detachNative.
      long l = UIEdit.this.nativeHandle;
      if (l != 0L)
        UIEdit.notifyKeyPressed(l, this.actionId, this.keyCode, this.metaState);
    }
  }
}
