/*
 * Mirrors a native-side text field as an Android EditText, with state passing both ways through
 * static native methods keyed by nativeHandle. The native side pushes view state through doSync
 * and edit state through doEditSync. The view reports text edits, filter decisions, key presses,
 * focus and touches back to it. Text queued by setText(String,int,int) is applied in run on the
 * main handler, and run then posts scroll and selection geometry with NativePostChanges;
 * scheduleSync queues that run after layout, selection or text changes. The nested
 * attachListeners/detachListeners pair installs and removes the filters and watcher, so
 * programmatic edits are not echoed back to native.
 */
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
import android.text.InputType;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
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
import android.view.inputmethod.EditorInfo;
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
  /**
   * Empty filter array, set while text is changed programmatically so that neither the length
   * limit nor the native veto applies.
   */
  public static final InputFilter[] NO_FILTERS = new InputFilter[0];
  public static LayoutInflater layoutInflater;
  /**
   * Shared by all instances and created on the first border color change in setBorderColor. draw
   * uses it only when the border color has nonzero alpha.
   */
  public static Paint borderPaint;
  public static RectF strokeRect = new RectF();
  /**
   * Cleared for every instance once canvas.clipPath throws; after that setCornerRadius ignores
   * every change.
   */
  public static boolean clipPathSupported = true;
  /**
   * Runs the sync pass (this instance as a Runnable) and KeyEventTask instances on the main
   * looper.
   */
  public static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Scratch arrays shared by all instances for passing pointer ids and coordinates to native.
   * onTouchEvent fills them up to pointerCount.
   */
  public static int[] pointerIds = new int[10];
  public static float[] pointerXs = new float[10];
  public static float[] pointerYs = new float[10];
  /**
   * Reused by run to avoid allocating per sync; it is safe only because every caller runs on the
   * main thread.
   */
  public static Path selectionPath = new Path();
  // The edit that has the focus, or null
  public static UIEdit activeEdit;
  public static Rect lineBounds = new Rect();
  public static RectF selectionBounds = new RectF();
  /**
   * The filters installed while listeners are attached: the length limit first, then this
   * instance's native veto, so native sees text already cut to length. detachListeners overwrites
   * this field with the filters current at that moment.
   */
  public InputFilter[] filters = { maxLengthFilter = new MaxLengthFilter(0), this };
  /**
   * Set by setText(String,int,int) and consumed by applyPendingText; null means nothing is queued.
   */
  public String pendingText;
  public int pendingSelEnd;
  public int pendingSelStart;
  /**
   * Zero after detachNative; focus, touch and KeyEventTask callbacks skip native calls when it is
   * zero.
   */
  public long nativeHandle;
  public int backgroundColor;
  public int borderColor;
  public int borderWidth;
  /**
   * Gates touch dispatch and isEnabledRecursive, separately from View.setEnabled.
   */
  public boolean enabledFlag;
  public float cornerRadius;
  /**
   * boundsLeft and boundsTop act as the scroll offset in setBounds; boundsWidth and boundsHeight
   * are the view size.
   */
  public float boundsLeft;
  public float boundsTop;
  public float boundsWidth;
  public float boundsHeight;
  public MaxLengthFilter maxLengthFilter;
  /**
   * Equals 1 while the filters and watcher are installed. Only the 1→0 step of detachListeners and
   * the 0→1 step of attachListeners change what is installed. Example: detach, detach, attach,
   * attach gives 0, -1, 0, 1; removal happens at the first call and reinstall at the last.
   */
  public int listenerDepth;
  /**
   * Direction and rect are saved by requestFocus while unfocused, then consumed and reset by
   * getFocus.
   */
  public int pendingFocusDirection = View.FOCUS_DOWN;
  public Rect focusRect;
  public boolean multiline;
  /**
   * Only changed while multiline; when false in a multiline field, scrollTo and computeScroll do
   * nothing.
   */
  public boolean scrollEnabled = true;
  public boolean noSuggestions;
  /**
   * Parts of the input type kept so that buildInputType can rebuild it whenever any one part
   * changes.
   */
  public int inputClass = 0;
  public int capitalizationMode = 0;
  public boolean passwordMode = false;
  public int autoCompleteMode = 2;
  /**
   * Recomputed on every MaxLengthFilter call.
   */
  public boolean newlineTrimmed;
  public boolean clipToBorder;
  /**
   * Center of the view; layout places its left edge at posX minus half of boundsWidth.
   */
  public float posX;
  public float posY;
  public Scroller scroller;
  public int touchSlop;
  public float lastTouchX;
  public float lastTouchY;
  /**
   * -1 means no pointer is tracked.
   */
  public int activePointerId = -1;
  public long touchDownTime;
  public boolean touchTracking;
  /**
   * Once set, onTouchEvent stops passing events to EditText until the next ACTION_DOWN resets it.
   */
  public boolean windowMoved;
  public int[] windowLocation = new int[2];
  /**
   * Finger movement summed before dragging begins, compared against touchSlop.
   */
  public float scrollAccumX;
  public float scrollAccumY;
  /**
   * Set once when a drag begins; onTouchEvent consumes it to send native a single cancel.
   */
  public boolean dragStarted;
  public boolean dragging;
  public VelocityTracker velocityTracker;
  /**
   * Holds the running animation across a detach so onAttachedToWindow can restore it.
   */
  public Animation savedAnimation;
  public ActionMode actionMode;
  /**
   * Reports each change to native as the inserted substring, its start and the removed count.
   * Example: replacing 2 chars at offset 2 with "xyz" sends "xyz", 2, 2. After every change it
   * applies any queued pending text, which then replaces the edit just reported.
   */
  public TextWatcher textWatcher = new TextWatcher()
  {
    public void afterTextChanged(Editable s)
    {
      applyPendingText(s);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      UIEdit.notifyTextChanged(UIEdit.this.nativeHandle, TextUtils.substring(s, start, start + count), start, before);
    }
  };

  /**
   * Used when create inflates the layout.
   */
  public UIEdit(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public UIEdit(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public static native void NativeActionItemClicked(long handle, int id);

  public static native boolean NativeCanCopy(long handle);

  public static native int[] NativeGetContextMenuItemsID(long handle);

  public static native String[] NativeGetContextMenuItemsText(long handle);

  public static native boolean NativeOnFilter(long handle, String text, int start, int end);

  public static native void NativeOnFocusChanged(long handle, boolean focused);

  public static native boolean NativeOnKeyPressed(long handle, int action, int keyCode, int metaState);

  public static native void NativeOnTextChanged(long handle, String text, int start, int removed);

  public static native void NativePostChanges(long handle, int scrollX, int scrollY, int selStart, int selEnd, int width, int height, float left, float top, float right, float bottom, int startLineHeight, int endLineHeight);

  /**
   * Static bridge used by ActionModeCallbackWrapper to reach the clamp.
   */
  public static int horizontalScrollFor(UIEdit edit, float x)
  {
    return edit.clampHorizontalScroll(x);
  }

  /**
   * Builds the view from R.layout.uiedit, whose root must be a UIEdit. The inflater is looked up
   * from App.sActivity on the first call and cached.
   */
  @SuppressLint({"InflateParams"})
  @Keep
  public static IView create(long nativeHandle)
  {
    if (layoutInflater == null)
      layoutInflater = (LayoutInflater)App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    UIEdit edit = (UIEdit)layoutInflater.inflate(R.layout.uiedit, null);
    edit.init(nativeHandle);
    return edit;
  }

  public static void notifyActionItemClicked(long handle, int id)
  {
    NativeActionItemClicked(handle, id);
  }

  public static void notifyTextChanged(long handle, String text, int start, int removed)
  {
    NativeOnTextChanged(handle, text, start, removed);
  }

  public static boolean notifyKeyPressed(long handle, int action, int keyCode, int metaState)
  {
    return NativeOnKeyPressed(handle, action, keyCode, metaState);
  }

  public static String[] getContextMenuTexts(long handle)
  {
    return NativeGetContextMenuItemsText(handle);
  }

  public static int[] getContextMenuIds(long handle)
  {
    return NativeGetContextMenuItemsID(handle);
  }

  public final int clampHorizontalScroll(float x)
  {
    // Returns a scroll x that brings the position into view. Example: scrollX 0, visible width
    // 200, x 250.5 gives position 250 and offset 250 ≥ 199, so 0 + 200 = 200. Offsets within 1 px
    // of the left edge leave the scroll unchanged.
    float position = Math.max(0.5F, x - 0.5F);
    // The floor of 0.5 means any x below 1 gives position 0.5.
    int scrollX = getScrollX();
    float offset = position - scrollX;
    int visibleWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    if (offset >= visibleWidth - 1.0F)
      scrollX += visibleWidth;
    else if ((!(Math.abs(offset) <= 1.0F)) && ((!TextUtils.isEmpty(getText())) || (!(1048576 - scrollX <= visibleWidth + 1.0F)) || (!(position <= 1.0F))))
      scrollX = (int)position;
    return scrollX;
  }

  /**
   * Measures and lays out at the origin with the exact bounds size, then moves the view with
   * translation so its center lands on posX, posY. Example: bounds 200x40 and position (150, 100)
   * give a translation of (50, 80). It then schedules a sync so native sees the new geometry.
   */
  public void applyLayout()
  {
    int width = Math.round(this.boundsWidth);
    int height = Math.round(this.boundsHeight);
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    layout(0, 0, width, height);
    setTranslationX(this.posX - this.boundsWidth / 2.0F);
    setTranslationY(this.posY - this.boundsHeight / 2.0F);
    scheduleSync();
  }

  // Combines input class, class flags and variation into an InputType value
  public int buildInputType(boolean multiline, int inputClass, int capitalizationMode, boolean password, int autoCompleteMode)
  {
    // textVariation is the variation for the text class (LONG_MESSAGE, or URI for class 2 and
    // EMAIL_ADDRESS for class 3); variation is the one finally used.
    // Example: text, sentence caps, multiline, autocorrect gives 1 | 0x4000 | 0x20000 | 0x8000 |
    // 80 = 180305.
    int textVariation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
    // Kept only for a password in the number class; every other path overwrites it.
    int variation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    int flags = 0;
    int typeClass;
    // Class 2 is a URI, 3 an email address, 4 a phone number and 5 a signed number; any other
    // value is plain text.
    if (inputClass == 2)
    {
      typeClass = InputType.TYPE_CLASS_TEXT;
      textVariation = InputType.TYPE_TEXT_VARIATION_URI;
    }
    else if (inputClass == 3)
    {
      textVariation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
      typeClass = InputType.TYPE_CLASS_TEXT;
    }
    else if (inputClass == 4)
    {
      typeClass = InputType.TYPE_CLASS_PHONE;
      textVariation = 0;
    }
    else if (inputClass == 5)
    {
      flags = InputType.TYPE_NUMBER_FLAG_SIGNED;
      typeClass = InputType.TYPE_CLASS_NUMBER;
    }
    else
    {
      typeClass = InputType.TYPE_CLASS_TEXT;
    }
    // Capitalization applies only to the text class; the multiline flag below applies to every
    // class.
    if (typeClass == InputType.TYPE_CLASS_TEXT)
    {
      if (capitalizationMode == 1)
        flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
      else if (capitalizationMode == 2)
        flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
      else if (capitalizationMode == 3)
        flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }
    if (multiline)
      flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    if (password)
    {
      // A password in the number class keeps NUMBER_VARIATION_PASSWORD; the phone class
      // keeps no variation.
      if (typeClass == InputType.TYPE_CLASS_TEXT)
        variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
      else if (typeClass != InputType.TYPE_CLASS_NUMBER)
        variation = textVariation;
    }
    else
    {
      if (typeClass == InputType.TYPE_CLASS_TEXT)
      {
        if ((this.noSuggestions) || (autoCompleteMode == 1))
          flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        else if (autoCompleteMode == 2)
          flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
      }
      variation = textVariation;
    }
    // Example: phone class with password gives 3 | 0 = 3; signed number with password gives 2 |
    // 0x1000 | 0x10 = 4114.
    return typeClass | flags | variation;
  }

  /**
   * In a multiline field with scrolling disabled, nothing runs, not even the base class. Otherwise
   * it advances the fling scroller, calling super.scrollTo directly to bypass the override.
   */
  public void computeScroll()
  {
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

  /**
   * Acts only when the input method is currently serving this view.
   */
  public final void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if ((imm != null) && (imm.isActive(this)))
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  /**
   * The handle is zeroed first, so the focus loss caused by removal does not reach native through
   * onFocusChanged.
   */
  public void detachNative()
  {
    this.nativeHandle = 0L;
    removeFromParent();
  }

  /**
   * Events are dropped unless enabledFlag is set and the view is visible; false is then returned
   * so the event is not consumed.
   */
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    boolean handled = false;
    if (this.enabledFlag)
    {
      if (getVisibility() == View.VISIBLE)
        handled = super.dispatchTouchEvent(event);
    }
    return handled;
  }

  /**
   * Applies the native side's edit state between detachListeners and attachListeners, so none of
   * these changes are reported back. Paired booleans mark which values changed; for ints, -1 means
   * unchanged; a null text or hint means unchanged. Because the filters are removed meanwhile,
   * text set here is not cut by the length limit or vetoed by native.
   */
  @Keep
  public void doEditSync(boolean textColorChanged, int textColor, String text, Typeface typeface, float textSize, boolean gravityChanged, int gravity, boolean selectionChanged, int selStart, int selEnd, boolean maxLengthChanged, int maxLength, boolean focusChanged, boolean focused, boolean multilineChanged, boolean multiline, boolean passwordChanged, boolean password, String hint, boolean scrollChanged, boolean scrollEnabled, boolean suggestionsChanged, boolean noSuggestions, int capitalizationMode, int autoCompleteMode, int paramInt8, int inputClass, int returnKeyAction)
  {
    detachListeners();
    if (textColorChanged)
      setTextColor(textColor);
    // Typeface and size are applied together and only when a typeface is given.
    if (typeface != null)
    {
      setTypeface(typeface);
      setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    if (gravityChanged)
      setGravityInternal(gravity);
    if (returnKeyAction != -1)
      setReturnKeyAction(returnKeyAction);
    boolean inputTypeChanged = false;
    if (suggestionsChanged)
    {
      this.noSuggestions = noSuggestions;
      inputTypeChanged = true;
    }
    if (inputClass != -1)
    {
      this.inputClass = inputClass;
      inputTypeChanged = true;
    }
    if (capitalizationMode != -1)
    {
      this.capitalizationMode = capitalizationMode;
      inputTypeChanged = true;
    }
    if (passwordChanged)
    {
      this.passwordMode = password;
      inputTypeChanged = true;
    }
    if (autoCompleteMode != -1)
    {
      this.autoCompleteMode = autoCompleteMode;
      inputTypeChanged = true;
    }
    if (multilineChanged)
    {
      this.multiline = multiline;
      boolean singleLine = !multiline;
      setHorizontalFadingEdgeEnabled(singleLine);
      setSelectAllOnFocus(singleLine);
      inputTypeChanged = true;
    }
    // The input type is rebuilt once from the stored fields and set only when it differs from the
    // current one.
    if (inputTypeChanged)
    {
      int oldInputType = getInputType();
      int inputType = buildInputType(this.multiline, this.inputClass, this.capitalizationMode, this.passwordMode, this.autoCompleteMode);
      if (inputType != oldInputType)
        setInputType(inputType);
    }
    // Uses the multiline value current at this point, possibly the one just set above.
    if ((scrollChanged) && (this.multiline))
      this.scrollEnabled = scrollEnabled;
    if ((multilineChanged) || (scrollChanged))
    {
      setVerticalScrollBarEnabled((this.scrollEnabled) && (this.multiline));
      setVerticalFadingEdgeEnabled((this.scrollEnabled) && (this.multiline));
    }
    if (maxLengthChanged)
      setMaxLength(maxLength);
    if (text != null)
      setText(text);
    if (hint != null)
    {
      // An empty hint clears the hint.
      if (hint.length() > 0)
      {
        setHint(hint);
        setHintTextColor(-3618616);
      }
      else
      {
        setHint(null);
      }
    }
    // Out-of-range offsets throw; the exception is logged and the rest of the sync still runs.
    if (selectionChanged)
      try
      {
        setSelection(selStart, selEnd);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    if (focusChanged)
    {
      if (focused)
        getFocus();
      else
        releaseFocus();
    }
    attachListeners();
  }

  /**
   * Applies view state from native, passing most of it through AnimationSet setters. The final
   * step treats any view animation as an AnimationSet: it starts an animation not yet started and
   * clears one that is finished.
   */
  public void doSync(boolean enabledFlagChanged, boolean enabledFlag, boolean enabledChanged, boolean enabled, boolean borderChanged, int borderColor, int borderWidth, boolean cornerRadiusChanged, float cornerRadius, boolean backgroundChanged, int backgroundColor, boolean boundsChanged, float left, float top, float width, float height, boolean positionChanged, float x, float y, boolean alphaChanged, float alpha, boolean scaleChanged, float scaleX, float scaleY, boolean rotationChanged, float rotation, boolean paramBoolean13, boolean paramBoolean14, float paramFloat12, float paramFloat13, float paramFloat14, float paramFloat15, boolean paramBoolean15, Object paramObject, int[] paramArrayOfInt, boolean paramBoolean16, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean17, int paramInt9, int paramInt10, int paramInt11, int paramInt12, boolean paramBoolean18, int paramInt13, boolean clipChanged, boolean clipToBorder, boolean paramBoolean21, float paramFloat16, int paramInt14, boolean paramBoolean22, boolean paramBoolean23)
  {
    if (enabledFlagChanged)
      this.enabledFlag = enabledFlag;
    if (enabledChanged)
      setEnabled(enabled);
    if (clipChanged)
    {
      this.clipToBorder = clipToBorder;
      invalidate();
    }
    if (borderChanged)
    {
      this.borderWidth = borderWidth;
      AnimationSet.setBorderColor(this, borderColor);
    }
    if (cornerRadiusChanged)
      setCornerRadius(cornerRadius);
    if (backgroundChanged)
      AnimationSet.setBackgroundColor(this, backgroundColor);
    if (boundsChanged)
      AnimationSet.setBounds(this, left, top, width, height);
    if (positionChanged)
      AnimationSet.setPosition(this, x, y);
    if (alphaChanged)
      AnimationSet.setAlpha(this, alpha);
    if (scaleChanged)
      AnimationSet.setScale(this, scaleX, scaleY);
    if (rotationChanged)
      AnimationSet.setRotation(this, rotation);
    Animation animation = getAnimation();
    if (animation != null)
      if (!animation.hasStarted())
        startAnimation(animation);
      else if (((AnimationSet)animation).isFinished())
        clearAnimation();
  }

  /**
   * An edit has no child views, so there is nothing to sync.
   */
  public void doSyncChildren(IView[] children)
  {
  }

  /**
   * When clipToBorder is set, clips drawing to the inside of the border, offset by scroll because
   * the canvas is in scrolled content coordinates. The canvas is saved only when a border will be
   * drawn, so the clip can be lifted before the stroke.
   */
  public void draw(Canvas canvas)
  {
    int saveCount = 0;
    if (this.clipToBorder)
    {
      int scrollX = getScrollX();
      int scrollY = getScrollY();
      saveCount = (this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0) ? canvas.save() : 0;
      // Half the border width; for example, width 3 gives 1.5, putting the clip at the middle of
      // the stroke.
      float inset = this.borderWidth / 2.0F;
      if (this.cornerRadius > 0.0F)
      {
        float left = inset + scrollX;
        float top = inset + scrollY;
        try
        {
          canvas.clipPath(Utils.createRoundedRectPath(left, top, getWidth() - inset + scrollX, getHeight() - inset + scrollY, this.cornerRadius));
        }
        catch (UnsupportedOperationException e)
        {
          // The radius is reset while clipPathSupported is still true, because setCornerRadius
          // ignores changes once it is false.
          setCornerRadius(0.0F);
          clipPathSupported = false;
          canvas.clipRect(left, top, getWidth() - inset + scrollX, getHeight() - inset + scrollY);
        }
      }
      else
      {
        canvas.clipRect(inset + scrollX, inset + scrollY, getWidth() - inset + scrollX, getHeight() - inset + scrollY);
      }
    }
    super.draw(canvas);
    if ((this.borderWidth > 0) && (Color.alpha(this.borderColor) != 0))
    {
      if (this.clipToBorder)
        canvas.restoreToCount(saveCount);
      borderPaint.setStrokeWidth(this.borderWidth);
      borderPaint.setColor(this.borderColor);
      int scrollX = getScrollX();
      int scrollY = getScrollY();
      float inset = this.borderWidth / 2.0F;
      // Offset by scroll so the border stays on the view edges while text scrolls. The rect is
      // inset by half the stroke so the whole stroke stays inside the view.
      strokeRect.set(scrollX + inset, scrollY + inset, scrollX + getWidth() - inset, scrollY + getHeight() - inset);
      float radius = this.cornerRadius;
      if (radius > 0.0F)
        canvas.drawRoundRect(strokeRect, radius, radius, borderPaint);
      else
        canvas.drawRect(strokeRect, borderPaint);
    }
  }

  public void dragBy(float dx, float dy, long eventTime)
  {
    Layout layout = getLayout();
    if (layout != null)
    {
      int contentWidth = this.multiline ? layout.getWidth() : (int)layout.getLineWidth(0);
      scrollByDelta(dx, dy, contentWidth - (getWidth() - getPaddingRight() - getPaddingLeft()), layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()), eventTime);
    }
  }

  /**
   * The scroller is clamped to 0..range on each axis and starts only when scrollByDelta finds the
   * text can scroll with scrolling enabled.
   */
  public void fling(int velocityX, int velocityY, long eventTime)
  {
    if ((velocityX != 0) || (velocityY != 0))
    {
      Layout layout = getLayout();
      if (layout != null)
      {
        int rangeX = (this.multiline ? layout.getWidth() : (int)layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft());
        int rangeY = layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
        // scrollByDelta takes the finger's direction, the opposite of the content's velocity
        if (scrollByDelta(-velocityX, -velocityY, rangeX, rangeY, eventTime))
        {
          this.scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, Math.max(0, rangeX), 0, Math.max(0, rangeY));
          invalidate();
        }
      }
    }
  }

  /**
   * Native decides: null keeps the source text as is, and "" rejects it. dstart and dend give the
   * replaced range in the current text.
   */
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    if (NativeOnFilter(this.nativeHandle, TextUtils.substring(source, start, end), dstart, dend))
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

  /**
   * right and bottom receive width and height, not edges.
   */
  public void getBounds(RectF bounds)
  {
    bounds.left = this.boundsLeft;
    bounds.top = this.boundsTop;
    bounds.right = this.boundsWidth;
    bounds.bottom = this.boundsHeight;
  }

  /**
   * Takes focus with the direction and rect saved by requestFocus. It calls super.requestFocus
   * because the override would only store them while unfocused.
   */
  public boolean getFocus()
  {
    boolean focused = super.requestFocus(this.pendingFocusDirection, this.focusRect);
    this.pendingFocusDirection = View.FOCUS_DOWN;
    this.focusRect = null;
    showKeyboard(focused);
    return focused;
  }

  public long getNativeView()
  {
    return this.nativeHandle;
  }

  /**
   * With manual layout, the pivot is the view center in view coordinates; otherwise it is the
   * stored position.
   */
  public void getPivot(PointF pivot)
  {
    if (UIView.sManualLayout)
    {
      pivot.x = (this.boundsWidth / 2.0F);
      pivot.y = (this.boundsHeight / 2.0F);
    }
    else
    {
      pivot.x = this.posX;
      pivot.y = this.posY;
    }
  }

  public void getPosition(PointF position)
  {
    position.x = this.posX;
    position.y = this.posY;
  }

  /**
   * Replaces the whole text with the queued text, and does nothing when none is queued. Listeners
   * are detached so the clear and append are not reported. Filters are removed so the text is
   * neither cut nor vetoed. pendingText is cleared before setSelection, so a selection failure
   * does not make the text apply again. The input method is then given the new selection, with -1
   * meaning no composing region.
   */
  public void applyPendingText(Editable editable)
  {
    if (this.pendingText != null)
    {
      detachListeners();
      try
      {
        InputFilter[] savedFilters = editable.getFilters();
        editable.setFilters(NO_FILTERS);
        editable.clear();
        editable.append(this.pendingText);
        editable.setFilters(savedFilters);
        this.pendingText = null;
        Selection.setSelection(editable, this.pendingSelStart, this.pendingSelEnd);
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
          imm.displayCompletions(this, null);
          imm.updateSelection(this, this.pendingSelStart, this.pendingSelEnd, -1, -1);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      attachListeners();
    }
  }

  /**
   * Disabled when enabledFlag is off, the view is hidden, or alpha is below 0.1 outside manual
   * layout. A parent that is not an IView also gives false; otherwise the parent's answer is
   * returned.
   */
  public boolean isEnabledRecursive()
  {
    if ((this.enabledFlag) && (getVisibility() == View.VISIBLE) && ((UIView.sManualLayout) || (getAlpha() >= 0.1F)))
    {
      ViewParent parent = getParent();
      if ((parent instanceof IView))
        return ((IView)parent).isEnabledRecursive();
    }
    return false;
  }

  public void handlePointerUp(MotionEvent event)
  {
    // Decodes the index of the pointer that went up; coordinates below use the same
    // screen-minus-status-bar space as onTouchEvent.
    int upIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    if (event.getPointerId(upIndex) == this.activePointerId)
    {
      // The tracked pointer went up: continue with the other one
      int otherIndex = upIndex == 0 ? 1 : 0;
      float offsetX = event.getRawX() - event.getX();
      float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
      this.lastTouchX = event.getX(otherIndex) + offsetX;
      this.lastTouchY = event.getY(otherIndex) + offsetY;
      this.activePointerId = event.getPointerId(otherIndex);
      this.velocityTracker.reset(event.getEventTime());
    }
  }

  /**
   * Does nothing when show is false, so callers can pass the result of a focus request directly.
   */
  public final void showKeyboard(boolean show)
  {
    if (show)
    {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        try
        {
          InputMethodManager.class.getMethod("viewClicked", View.class).invoke(imm, this);
        }
        catch (Throwable e)
        {
          // viewClicked is not available on every platform version
        }
        imm.showSoftInput(this, 0);
      }
    }
  }

  // Returns true when the text itself can scroll in the drag direction
  public boolean scrollByDelta(float dx, float dy, int rangeX, int rangeY, long eventTime)
  {
    boolean canScroll;
    // Vertical scrolling is checked for multiline fields with rangeY > 0 and nonzero dy; otherwise
    // only horizontal scrolling of a single-line field counts. A downward finger (dy > 0) needs
    // scrollY > 0. Example: rangeY 120, scrollY 120, dy -5 gives 120 - 120 ≤ 0, so no scroll.
    if ((this.multiline) && (rangeY > 0) && (dy != 0.0F))
    {
      int scrollY = getScrollY();
      canScroll = !(dy > 0.0F ? scrollY <= 0 : rangeY - scrollY <= 0);
    }
    else
    {
      canScroll = (!this.multiline) && (rangeX > 0) && (dx != 0.0F) && (!(dx > 0.0F ? getScrollX() <= 0 : rangeX - getScrollX() <= 0));
    }
    if ((canScroll) && (this.scrollEnabled))
    {
      // Keeps the parent from taking over the gesture while the text can scroll.
      ViewParent parent = getParent();
      if (parent != null)
        parent.requestDisallowInterceptTouchEvent(true);
      if (!this.dragging)
      {
        this.scrollAccumX += dx;
        this.scrollAccumY += dy;
        // Dragging begins once movement passes the touch slop on either axis or the tap timeout
        // has elapsed since the down event. The method returns true even before that.
        if ((Math.abs(this.scrollAccumX) > this.touchSlop) || (Math.abs(this.scrollAccumY) > this.touchSlop) || (eventTime - this.touchDownTime > ViewConfiguration.getTapTimeout()))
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

  /**
   * Coalesces to one queued run by removing any pending post before posting. Outside manual
   * layout, it is skipped while a layout is still pending.
   */
  public final void scheduleSync()
  {
    if ((UIView.sManualLayout) || (!isLayoutRequested()))
    {
      mainHandler.removeCallbacks(this);
      mainHandler.post(this);
    }
  }

  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    Animation animation = this.savedAnimation;
    if (animation != null)
      setAnimation(animation);
  }

  /**
   * Keeps the animation for onAttachedToWindow and cancels it. It also closes any action mode and
   * drops focus before the base class detaches.
   */
  public void onDetachedFromWindow()
  {
    Animation animation = getAnimation();
    this.savedAnimation = animation;
    if (animation != null)
      animation.cancel();
    ActionMode mode = this.actionMode;
    if (mode != null)
      mode.finish();
    releaseFocus();
    super.onDetachedFromWindow();
  }

  public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    // Handles only single-line, enabled fields and the listed actions; anything else falls back to
    // default handling.
    if ((actionId != EditorInfo.IME_ACTION_NEXT) && (actionId != EditorInfo.IME_ACTION_DONE) && (actionId != EditorInfo.IME_ACTION_GO) && (actionId != EditorInfo.IME_ACTION_SEARCH) && (actionId != EditorInfo.IME_ACTION_SEND) && (actionId != EditorInfo.IME_ACTION_UNSPECIFIED) || (!isEnabled()) || (this.multiline))
      return false;
    // Report the editor action as an Enter key press
    mainHandler.post(new KeyEventTask(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    return true;
  }

  public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
  {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Keeps activeEdit pointing at the focused edit, and hides the keyboard when focus is lost.
    if (focused)
      activeEdit = this;
    else if (activeEdit == this)
      activeEdit = null;
    if (!focused)
      hideKeyboard();
    // Cursor visibility and the native notice apply only while bound to a native view.
    if (this.nativeHandle != 0L)
    {
      setCursorVisible(focused);
      NativeOnFocusChanged(this.nativeHandle, focused);
    }
  }

  public boolean onKeyPreIme(int keyCode, KeyEvent event)
  {
    boolean handled = super.onKeyPreIme(keyCode, event);
    if ((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_ESCAPE))
    {
      // Tab and Enter in an enabled single-line field are consumed and sent to native
      // asynchronously.
      if ((isEnabled()) && (!this.multiline) && ((keyCode == KeyEvent.KEYCODE_TAB) || (keyCode == KeyEvent.KEYCODE_ENTER)))
      {
        mainHandler.post(new KeyEventTask(event.getAction(), keyCode, event.getMetaState()));
        handled = true;
      }
    }
    else
    {
      // Back or Escape: a down event is consumed without releasing focus, because of
      // short-circuiting; an up event releases focus and counts as handled when focus was cleared.
      handled |= (event.getAction() == KeyEvent.ACTION_DOWN) || (releaseFocus());
    }
    return handled;
  }

  // Ctrl+C and Ctrl+X pass only when copying is allowed
  public boolean onKeyShortcut(int keyCode, KeyEvent event)
  {
    // Example: Ctrl+Shift+C has a modifier besides Ctrl, so it goes to the base class without
    // asking native.
    return ((!KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~KeyEvent.META_CTRL_MASK)) || ((keyCode != KeyEvent.KEYCODE_C) && (keyCode != KeyEvent.KEYCODE_X)) || (NativeCanCopy(this.nativeHandle))) && (super.onKeyShortcut(keyCode, event));
  }

  /**
   * Under manual layout, a pending layout request is met here by placing the view at its stored
   * center and size.
   */
  public boolean onPreDraw()
  {
    if ((UIView.sManualLayout) && (isLayoutRequested()))
    {
      int left = (int)(this.posX - this.boundsWidth / 2.0F);
      int top = (int)(this.posY - this.boundsHeight / 2.0F);
      layout(left, top, Math.round(this.boundsWidth) + left, Math.round(this.boundsHeight) + top);
    }
    return super.onPreDraw();
  }

  /**
   * Selection moves change the geometry that run reports, so a sync is queued.
   */
  public void onSelectionChanged(int selStart, int selEnd)
  {
    super.onSelectionChanged(selStart, selEnd);
    scheduleSync();
  }

  /**
   * Queues a sync only; the watcher reports the text itself to native.
   */
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
  {
    scheduleSync();
  }

  /**
   * Converts pointers to screen coordinates minus the status bar height, so tracked positions stay
   * stable while the view itself scrolls. The gesture goes to native while tracking, unless text
   * scrolling has taken it over. The first dragging event is reported as a cancel, and tracking
   * then stops until the next down event.
   */
  @SuppressLint({"ClickableViewAccessibility", "Recycle"})
  public boolean onTouchEvent(MotionEvent event)
  {
    int pointerCount = event.getPointerCount();
    int actionMasked = event.getActionMasked();
    int actionIndex = event.getActionIndex();
    long eventTime = event.getEventTime();
    float offsetX = event.getRawX() - event.getX();
    float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
    if (actionMasked == MotionEvent.ACTION_DOWN)
    {
      this.lastTouchX = event.getX() + offsetX;
      this.lastTouchY = event.getY() + offsetY;
      this.activePointerId = event.getPointerId(0);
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
    else if (actionMasked == MotionEvent.ACTION_UP)
    {
      if (this.activePointerId != -1)
      {
        int index = event.findPointerIndex(this.activePointerId);
        float x = event.getX(index) + offsetX;
        float y = event.getY(index) + offsetY;
        this.velocityTracker.addMovement(eventTime, x - this.lastTouchX, y - this.lastTouchY);
        // The tracker records finger movement; negating it gives the content velocity that fling
        // expects.
        fling(-(int)this.velocityTracker.getXVelocity(), -(int)this.velocityTracker.getYVelocity(), eventTime);
        this.lastTouchX = x;
        this.lastTouchY = y;
      }
      this.activePointerId = -1;
      this.velocityTracker.clear();
      this.dragging = false;
    }
    else if (actionMasked == MotionEvent.ACTION_MOVE)
    {
      if (this.activePointerId != -1)
      {
        int index = event.findPointerIndex(this.activePointerId);
        float x = event.getX(index) + offsetX;
        float y = event.getY(index) + offsetY;
        dragBy(x - this.lastTouchX, y - this.lastTouchY, eventTime);
        this.velocityTracker.addMovement(eventTime, x - this.lastTouchX, y - this.lastTouchY);
        this.lastTouchX = x;
        this.lastTouchY = y;
      }
    }
    else if (actionMasked == MotionEvent.ACTION_CANCEL)
    {
      this.activePointerId = -1;
      this.velocityTracker.clear();
      this.dragging = false;
    }
    else if (actionMasked == MotionEvent.ACTION_POINTER_UP)
    {
      handlePointerUp(event);
    }
    if ((this.nativeHandle != 0L) && (this.touchTracking) && ((!this.dragging) || (!this.scrollEnabled) || (this.dragStarted)))
    {
      for (int index = 0; index < pointerCount; index++)
      {
        pointerIds[index] = event.getPointerId(index);
        pointerXs[index] = event.getX(index) + offsetX;
        pointerYs[index] = event.getY(index) + offsetY;
      }
      // Text scrolling took over the gesture: report it as cancelled
      if (this.dragStarted)
      {
        this.dragStarted = false;
        this.touchTracking = false;
        actionMasked = MotionEvent.ACTION_CANCEL;
      }
      // pointerIds[actionIndex] is the id of the pointer this action refers to.
      UIView.NativeOnTouchEvent(this.nativeHandle, actionMasked, event.getEventTime(), pointerIds[actionIndex], pointerCount, pointerIds, pointerXs, pointerYs, false);
    }
    // Compares the screen location with the one captured at the down event, allocating a fresh
    // array for each event.
    if (!this.windowMoved)
    {
      int[] location = new int[2];
      getLocationOnScreen(location);
      try
      {
        // The view moved on screen during the gesture: cancel the default handling
        if ((this.touchTracking) && ((this.windowLocation[0] != location[0]) || (this.windowLocation[1] != location[1])))
        {
          this.activePointerId = -1;
          this.velocityTracker.clear();
          this.dragging = false;
          this.windowMoved = true;
          // A synthetic cancel ends the EditText's own gesture handling.
          MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
          super.onTouchEvent(cancel);
          cancel.recycle();
          return false;
        }
        return super.onTouchEvent(event);
      }
      catch (Throwable e)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Called once by create after inflation. The GradientDrawable background is needed because
   * setBackgroundColor and setCornerRadius cast getBackground to that type. attachListeners runs
   * last, moving listenerDepth from 0 to 1 after nativeHandle is set.
   */
  public void init(long nativeHandle)
  {
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    background.setColor(Color.TRANSPARENT);
    setBackgroundDrawable(background);
    setPadding(0, 0, 0, 0);
    setLineSpacing(0.0F, 1.0F);

    Context context = getContext();
    ViewConfiguration configuration = ViewConfiguration.get(context);
    this.touchSlop = configuration.getScaledTouchSlop();
    this.scroller = new Scroller(context);
    this.velocityTracker = new VelocityTracker(configuration);
    setVerticalScrollBarEnabled(false);
    setVerticalFadingEdgeEnabled(false);
    setHorizontalFadingEdgeEnabled(true);
    setOnEditorActionListener(this);
    this.nativeHandle = nativeHandle;
    attachListeners();
  }

  /**
   * Always hides the keyboard; returns true only when the view had focus and App.clearViewFocus
   * reports success.
   */
  public boolean releaseFocus()
  {
    hideKeyboard();
    return (hasFocus()) && (App.clearViewFocus(this));
  }

  /**
   * Cancels any queued sync and drops focus before removal. The action mode is closed only when
   * there is a parent, which must be a ViewGroup.
   */
  public void removeFromParent()
  {
    mainHandler.removeCallbacks(this);
    releaseFocus();
    ViewParent parent = getParent();
    if (parent != null)
    {
      if (this.actionMode != null)
        this.actionMode.finish();
      ((ViewGroup)parent).removeView(this);
    }
  }

  /**
   * A request while unfocused does not move focus here; it stores the direction and rect for the
   * next getFocus and returns false.
   */
  public boolean requestFocus(int direction, Rect previouslyFocusedRect)
  {
    if (isFocused())
    {
      boolean focused = super.requestFocus(direction, previouslyFocusedRect);
      showKeyboard(focused);
      return focused;
    }
    this.pendingFocusDirection = direction;
    this.focusRect = previouslyFocusedRect;
    return false;
  }

  // Reports scroll position and selection geometry to the native side
  public void run()
  {
    // Pending text is applied first, so the reported geometry matches it.
    applyPendingText(getEditableText());
    int scrollX = getScrollX();
    int scrollY = getScrollY();
    int high = getSelectionStart();
    int selEnd = getSelectionEnd();
    int low;
    // Puts the lower offset in low and the higher in high. For example, a selection from 7 back
    // to 3 gives low = 3, high = 7.
    if (high > selEnd)
    {
      low = selEnd;
    }
    else
    {
      low = high;
      high = selEnd;
    }
    Layout layout = getLayout();
    if (layout != null)
    {
      int startLine = layout.getLineForOffset(low);
      // Line height is the top of the next line minus the top of this one; for example, tops 0 and
      // 24 give 24.
      int startLineHeight = layout.getLineTop(startLine + 1) - layout.getLineTop(startLine);
      int endLine = layout.getLineForOffset(high);
      int endLineHeight = layout.getLineTop(endLine + 1) - layout.getLineTop(endLine);
      int width = layout.getWidth();
      int height = layout.getHeight();
      float left;
      float top;
      float right;
      float bottom;
      // A caret reports the bounds of its whole line; a range reports the bounds of its selection
      // path.
      if (low == high)
      {
        layout.getLineBounds(startLine, lineBounds);
        left = lineBounds.left;
        top = lineBounds.top;
        right = lineBounds.right;
        bottom = lineBounds.bottom;
      }
      else
      {
        selectionPath.reset();
        layout.getSelectionPath(low, high, selectionPath);
        selectionPath.computeBounds(selectionBounds, true);
        left = selectionBounds.left;
        top = selectionBounds.top;
        right = selectionBounds.right;
        bottom = selectionBounds.bottom;
      }
      NativePostChanges(this.nativeHandle, scrollX, scrollY, low, high, width, height, left, top, right, bottom, startLineHeight, endLineHeight);
    }
  }

  // Nested with detachListeners; filters and watcher are active only at the outermost level
  public void attachListeners()
  {
    if (this.listenerDepth++ == 0)
    {
      setFilters(this.filters);
      addTextChangedListener(this.textWatcher);
    }
  }

  /**
   * Blocks every scroll, including EditText's own caret scrolling, in a multiline field with
   * scrolling disabled.
   */
  public void scrollTo(int x, int y)
  {
    if ((this.scrollEnabled) || (!this.multiline))
      super.scrollTo(x, y);
  }

  /**
   * Relies on the GradientDrawable background set in init.
   */
  public void setBackgroundColor(int color)
  {
    GradientDrawable background = (GradientDrawable)getBackground();
    this.backgroundColor = color;
    background.setColor(color);
  }

  /**
   * Redraws only when the color actually changes.
   */
  public void setBorderColor(int color)
  {
    if (this.borderColor != color)
    {
      if (borderPaint == null)
      {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
      }
      this.borderColor = color;
      invalidate();
    }
  }

  /**
   * A size change lays out again around the stored center, or requests layout outside manual
   * layout. left and top are always applied, rounded, as the scroll offset through super.scrollTo,
   * which bypasses the scroll-disabled check. Example: left 10.6 gives scrollX 11.
   */
  public void setBounds(float left, float top, float width, float height)
  {
    if ((this.boundsWidth != width) || (this.boundsHeight != height))
    {
      this.boundsWidth = width;
      this.boundsHeight = height;
      if (UIView.sManualLayout)
      {
        int viewLeft = (int)(this.posX - width / 2.0F);
        int viewTop = (int)(this.posY - height / 2.0F);
        // Uses this.boundsHeight, which was already assigned the new height above.
        layout(viewLeft, viewTop, Math.round(width) + viewLeft, Math.round(this.boundsHeight) + viewTop);
      }
      else
      {
        requestLayout();
      }
    }
    this.boundsLeft = left;
    int scrollX = Math.round(left);
    this.boundsTop = top;
    super.scrollTo(scrollX, Math.round(top));
  }

  /**
   * Does nothing once clipPath has failed, so the corners stay square from then on.
   */
  public void setCornerRadius(float radius)
  {
    if ((clipPathSupported) && (this.cornerRadius != radius))
    {
      GradientDrawable background = (GradientDrawable)getBackground();
      this.cornerRadius = radius;
      background.setCornerRadius(radius);
    }
  }

  public void setGravityInternal(int gravity)
  {
    if (super.getGravity() != gravity)
    {
      super.setGravity(gravity);
      if (UIView.sManualLayout)
      {
        int left = (int)(this.posX - this.boundsWidth / 2.0F);
        int top = (int)(this.posY - this.boundsHeight / 2.0F);
        // Re-measures at the current size so the new gravity takes effect before layout.
        measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
        layout(left, top, Math.round(this.boundsWidth) + left, Math.round(this.boundsHeight) + top);
      }
      else
      {
        requestLayout();
      }
    }
  }

  public void setMaxLength(int maxLength)
  {
    // Zero or negative values become 0, which MaxLengthFilter treats as no limit.
    this.maxLengthFilter.maxLength = maxLength <= 0 ? 0 : maxLength;
  }

  /**
   * Moving the center lays the view out again under manual layout; otherwise it requests layout.
   */
  public void setPosition(float x, float y)
  {
    if ((this.posX != x) || (this.posY != y))
    {
      this.posX = x;
      this.posY = y;
      if (UIView.sManualLayout)
      {
        int left = (int)(x - this.boundsWidth / 2.0F);
        int top = (int)(y - this.boundsHeight / 2.0F);
        layout(left, top, Math.round(this.boundsWidth) + left, Math.round(this.boundsHeight) + top);
      }
      else
      {
        requestLayout();
      }
    }
  }

  public void setReturnKeyAction(int returnKeyAction)
  {
    int imeOptions = getImeOptions();
    int imeAction;
    // Code 1 maps to Go, 3 and 7 to Next, 4 to Search, 5 to Send and 6 to Done; any other code is
    // unspecified.
    switch (returnKeyAction)
    {
    case 1:
      imeAction = EditorInfo.IME_ACTION_GO;
      break;
    case 3:
    case 7:
      imeAction = EditorInfo.IME_ACTION_NEXT;
      break;
    case 4:
      imeAction = EditorInfo.IME_ACTION_SEARCH;
      break;
    case 5:
      imeAction = EditorInfo.IME_ACTION_SEND;
      break;
    case 6:
      imeAction = EditorInfo.IME_ACTION_DONE;
      break;
    default:
      imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
    }
    // Replaces only the action bits and keeps the other IME options.
    setImeOptions(imeOptions & ~EditorInfo.IME_MASK_ACTION | imeAction);
  }

  /**
   * Queues the native side's text and selection for the next run on the main thread. Repeated
   * calls before that run keep only the last values.
   */
  @Keep
  public void setText(String text, int selStart, int selEnd)
  {
    this.pendingText = text;
    this.pendingSelStart = selStart;
    this.pendingSelEnd = selEnd;
    mainHandler.removeCallbacks(this);
    mainHandler.post(this);
  }

  public void setVisible(boolean visible)
  {
    setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Both overloads wrap the callback so the menu comes from native.
   */
  public ActionMode startActionMode(ActionMode.Callback callback)
  {
    return super.startActionMode(new ActionModeCallbackWrapper(callback));
  }

  public ActionMode startActionMode(ActionMode.Callback callback, int type)
  {
    return super.startActionMode(new ActionModeCallbackWrapper(callback), type);
  }

  public void detachListeners()
  {
    if (--this.listenerDepth == 0)
    {
      // Saves the filters current at this moment, so attachListeners restores them.
      this.filters = getFilters();
      setFilters(NO_FILTERS);
      removeTextChangedListener(this.textWatcher);
    }
  }

  /**
   * Logs one line with one bar per depth level, the handle in hex, visibility and layout edges.
   */
  public void traceViews(int depth)
  {
    String indent = "";
    for (int i = 0; i < depth; i++)
      indent = indent + "|";
    Utils.logQuietly(indent + depth + ": " + this + ", NView=0x" + Long.toHexString(this.nativeHandle) + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
  }

  /**
   * Wraps one action mode's callback, replacing its menu with native items and supplying the
   * content rect where the floating toolbar is placed.
   */
  public class ActionModeCallbackWrapper
    implements App.ContentRectCallback, ActionMode.Callback
  {
    public final Path selectionPath = new Path();
    public final RectF selectionBounds = new RectF();
    public final ActionMode.Callback delegate;
    /**
     * Extra 22 dp added below the selection or caret in the content rect.
     */
    public final int contentPadding;

    public ActionModeCallbackWrapper(ActionMode.Callback delegate)
    {
      this.delegate = delegate;
      this.contentPadding = Utils.dpToPx(UIEdit.this.getContext(), 22);
    }

    /**
     * Every item goes to native by id and then the mode closes; the delegate is not consulted.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      UIEdit.notifyActionItemClicked(UIEdit.this.nativeHandle, item.getItemId());
      mode.finish();
      return true;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      // The delegate is created first, then its menu is cleared and refilled with native items
      // with ampersands removed. The id array is indexed by the text array's length.
      if (this.delegate != null)
        this.delegate.onCreateActionMode(mode, menu);
      UIEdit.this.actionMode = mode;
      menu.clear();
      String[] texts = UIEdit.getContextMenuTexts(UIEdit.this.nativeHandle);
      if (texts != null)
      {
        int[] ids = UIEdit.getContextMenuIds(UIEdit.this.nativeHandle);
        for (int i = 0; i < texts.length; i++)
          menu.add(0, ids[i], 0, texts[i].replaceAll("&", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }
      return true;
    }

    public void onDestroyActionMode(ActionMode mode)
    {
      if (this.delegate != null)
        this.delegate.onDestroyActionMode(mode);
      UIEdit.this.actionMode = null;
    }

    /**
     * For this view, it first tries the delegate's own onGetContentRect by reflection, and
     * otherwise computes the rect from the layout. Layout coordinates become view coordinates by
     * adding padding and subtracting scroll. Example: compound left padding 4 and scrollX 10 give
     * offsetX -6; floor and ceil make the rect enclose the bounds.
     */
    public void onGetContentRect(ActionMode mode, View view, Rect outRect)
    {
      if (UIEdit.this.equals(view))
      {
        if (this.delegate != null)
        {
          try
          {
            this.delegate.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class).invoke(this.delegate, mode, view, outRect);
            return;
          }
          catch (Throwable e)
          {
            // Fall back to computing the rectangle here
          }
        }
        Layout layout = UIEdit.this.getLayout();
        if (layout != null)
        {
          if (UIEdit.this.getSelectionStart() != UIEdit.this.getSelectionEnd())
          {
            this.selectionPath.reset();
            layout.getSelectionPath(UIEdit.this.getSelectionStart(), UIEdit.this.getSelectionEnd(), this.selectionPath);
            this.selectionPath.computeBounds(this.selectionBounds, true);
            this.selectionBounds.bottom += this.contentPadding;
          }
          else
          {
            int line = layout.getLineForOffset(UIEdit.this.getSelectionStart());
            float x = UIEdit.horizontalScrollFor(UIEdit.this, layout.getPrimaryHorizontal(UIEdit.this.getSelectionStart()));
            this.selectionBounds.set(x, layout.getLineTop(line), x, layout.getLineTop(line + 1) + this.contentPadding);
          }
          int offsetX = UIEdit.this.getCompoundPaddingLeft() - UIEdit.this.getScrollX();
          int offsetY = UIEdit.this.getExtendedPaddingTop() - UIEdit.this.getScrollY();
          outRect.set((int)Math.floor(this.selectionBounds.left + offsetX), (int)Math.floor(this.selectionBounds.top + offsetY), (int)Math.ceil(this.selectionBounds.right + offsetX), (int)Math.ceil(this.selectionBounds.bottom + offsetY));
          return;
        }
      }
      // For another view, or when there is no layout, the rect is the whole view, or empty when
      // view is null.
      if (view != null)
        outRect.set(0, 0, view.getWidth(), view.getHeight());
      else
        outRect.set(0, 0, 0, 0);
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      return true;
    }
  }

  /**
   * Limits total length; maxLength 0 means no limit. room is the limit minus the text that stays.
   * Example: limit 10, text of 8 with 2 chars replaced gives room 4, so a 6-char insertion keeps
   * 4.
   */
  public class MaxLengthFilter
    implements InputFilter
  {
    public int maxLength;

    public MaxLengthFilter(int maxLength)
    {
      this.maxLength = maxLength;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      int limit = this.maxLength;
      if (limit == 0)
        return null;
      int room = limit - (dest.length() - (dend - dstart));
      // A trailing newline is dropped from text inserted into a single-line field
      UIEdit.this.newlineTrimmed = (!UIEdit.this.multiline) && (end - start > 1) && (source.charAt(end - 1) == '\n');
      if (room <= 0)
        return "";
      // When everything fits, only the flagged trailing newline is removed.
      if (room >= end - start)
        return UIEdit.this.newlineTrimmed ? source.subSequence(start, end - 1) : null;
      // keepEnd is the end of the kept part. The check below steps it back one char when the char
      // before it is a high surrogate.
      int keepEnd = room + start;
      // Do not split a surrogate pair
      if ((Character.isHighSurrogate(source.charAt(keepEnd - 1))) && (--keepEnd == start))
        return "";
      return source.subSequence(start, keepEnd);
    }
  }

  /**
   * Delivers a key to native after the current event finishes, and skips it if the handle was
   * cleared in the meantime.
   */
  public class KeyEventTask
    implements Runnable
  {
    public int action;
    public int keyCode;
    public int metaState;

    public KeyEventTask(int action, int keyCode, int metaState)
    {
      this.action = action;
      this.keyCode = keyCode;
      this.metaState = metaState;
    }

    public void run()
    {
      long handle = UIEdit.this.nativeHandle;
      if (handle != 0L)
        UIEdit.notifyKeyPressed(handle, this.action, this.keyCode, this.metaState);
    }
  }
}
