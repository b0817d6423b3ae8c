package o2s.emul.hp41c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Each key is drawn from one rectangle of the up and down skins. Code 24 is ON: it presses only on
 * a long click, and while it is held a second finger can press other keys.
 */
class Key extends View {
  private OnTouchListener         __ontouch = new OnTouchListener() {
    @Override
    public boolean onTouch (View v, MotionEvent event) {
      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_POINTER_DOWN:
        // a second finger only counts while ON is held
        if (__on_touched == false)
          return false;
        // fall through
      case MotionEvent.ACTION_DOWN:
        // Other keys press immediately below. ON only records that it is held and returns false so
        // the long-click listener can fire.
        if (_code != 24)
          break;
        __on_touched = true;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
        // Releasing any key sets Nut.__bzzzt.
        Nut.__bzzzt = true;
        if (_code == 24)
          __on_touched = false;
        // A release is sent only if this view pressed a key, so an ON tap too short for a long
        // click sends none. ON's release goes on to the view, which cancels its pending long click.
        if (_pressed == true) {
          Scanner.kbd_release_key ();
          _pressed = false;
          invalidate();
        }
        return (_code != 24);
      default :
        return false;
      }
      if (_code != 24) {
        _pressed = true;
        Scanner.kbd_press_key (_code);
        invalidate ();
        return true;
      }
      return false;
    }
  };
  private OnLongClickListener     __onlongclick = new OnLongClickListener () {
    @Override
    public boolean onLongClick(View v) {
      // ON is pressed only after a long hold that began with a touch on it.
      if ((_code != 24) || (__on_touched == false))
        return false;
      _pressed = true;
      Scanner.kbd_press_key (_code);
      invalidate();
      return true;
    }
  };

  public Key (Context context, int color, String text, String textAlt, String textAlp, final int code, final int key) {
    super (context);
    // _code is the scanner key code; _i is the skin region and the index into __keys.
    _code = (short)code;
    _i    = key;
    _text = text;
    // Key.setSize must have run first, otherwise every rectangle is 0 wide and createBitmap
    // throws.
    _up   = Bitmap.createBitmap (Util.__skinUp, __xKey[_i], __yKey[_i], __wKey[_i], __hKey[_i]);
    _dn   = Bitmap.createBitmap (Util.__skinDn, __xKey[_i], __yKey[_i], __wKey[_i], __hKey[_i]);
    // A later key with the same index replaces this one in the table.
    __keys[_i] = this;
    setFocusable (false);
    setFocusableInTouchMode (false);
    // Colour 0 marks a filler or gap that gets no touch handling.
    if (color != 0) { // couleurs
      if (_code == 24) {
        __onKey = this;
        setLongClickable (true);
        setOnLongClickListener (__onlongclick);
      } else if (_code == 195)
        __backKey = this;
      setOnTouchListener (__ontouch);
    } else {
      setClickable (false);
      setLongClickable (false);
    }
  }

  /*
   * View management for the key class
   */

  public static void setSize (int width, int height) {
    // key rectangles in skin coordinates (480 pixels wide)
    for (int key = 0; key < __NBKEYS; key++) {
      // In the 480-wide skin, key 7 lands in row 0 at x 192 with width 96, and key 30 lands in row
      // 5 at x 240 with width 120.
      if (key < 5) {
        __xKey[key] = (Util.__widthRef * key) / 5;
        __yKey[key] = Util.__y_rock;
        __wKey[key] = (Util.__widthRef * 1) / 5;
        __hKey[key] = Util.__h_rock;
      } else if (key < 20) {
        int     y = ((key - 5) / 5);
        // key % 5 gives the column because this band starts at 5, a multiple of 5.
        int     x = (key % 5);
        __xKey[key] = (Util.__widthRef * x) / 5;
        __yKey[key] = Util.__y_key + ( (Util.__h_key * y) / 8);
        __wKey[key] = (Util.__widthRef  * 1) / 5;
        __hKey[key] = Util.__h_key / 8;
      } else if (key < 24) { // ENTER row
        // Region 20 is double width at x 0, and regions 21-23 follow at x 192, 288 and 384.
        __wKey[key] = (Util.__widthRef  * 1) / 5;
        __yKey[key] = Util.__y_key + ( (Util.__h_key * 3) / 8);
        __hKey[key] = Util.__h_key / 8;
        if ((key - 20) == 0) {
          __xKey[key] = 0;
          __wKey[key] *= 2;
        } else {
          __xKey[key] = (Util.__widthRef * (key - 19)) / 5;
        }
      } else if (key < 40) {
        int     y = ((key - 24) / 4) + 4;
        // key % 4 gives the column because this band starts at 24, a multiple of 4.
        int     x = (key % 4);
        __xKey[key] = (Util.__widthRef * x) / 4;
        __yKey[key] = Util.__y_key + ( (Util.__h_key * y) / 8);
        __wKey[key] = (Util.__widthRef  * 1) / 4;
        __hKey[key] = Util.__h_key / 8;
      } else if (key == 40) {
        __xKey[key] = 0;
        __yKey[key] = Util.__y_ftop;
        __wKey[key] = Util.__widthRef;
        __hKey[key] = Util.__h_ftop;
      } else {
        __xKey[key] = 0;
        __yKey[key] = Util.__y_fbot;
        __wKey[key] = Util.__widthRef;
        __hKey[key] = Util.__h_fbot;
      }
    }
    // Filtering smooths the skin crops when onDraw scales them to the view size.
    __paint.setFilterBitmap (true);
    // The word is white, readable on both the up and the pressed skin.
    __textPaint.setColor (0xffffffff);
    __textPaint.setTextAlign (Paint.Align.CENTER);
  }
  public static void pressBack () {
    // This needs __backKey, which is set by constructing the key with code 195. postInvalidate
    // lets it run off the UI thread. The release follows a tap's time later, once the core has
    // taken the press, as a finger's release would.
    __backKey._pressed = true;
    Scanner.kbd_press_key (__backKey._code);
    __backKey.postInvalidate();
    __backKey.postDelayed (new Runnable () {
      @Override
      public void run () {
        Scanner.kbd_release_key ();
        __backKey._pressed = false;
        __backKey.invalidate ();
      }
    }, ViewConfiguration.getTapTimeout ());
  }
  @Override
  protected void onDraw (Canvas canvas) {
    super.onDraw (canvas);
    int height = getMeasuredHeight ();
    int width  = getMeasuredWidth ();
    // The whole cropped region is scaled to the measured view size.
    _src.set (0, 0, __wKey[_i], __hKey[_i]);
    _dst.set (0, 0, width, height);
    if (_pressed == true)
      canvas.drawBitmap (_dn, _src, _dst, __paint);
    else
      canvas.drawBitmap (_up, _src, _dst, __paint);
    // The word is centred over the crop, its size a third of the key height.
    if ((_text != null) && (_text.length () > 0)) {
      __textPaint.setTextSize (height / 3);
      canvas.drawText (_text, width / 2, (height - __textPaint.ascent () - __textPaint.descent ()) / 2, __textPaint);
    }
  }
  public static void bzzzt () {
    // This does nothing until the ON key exists.
    if (__onKey != null)
      __onKey.performHapticFeedback (HapticFeedbackConstants.VIRTUAL_KEY);
  }
  
  public short                        _code;
  // key position
  private static final int            __NBKEYS = 42;
  /**
   * Indices 0-39 are keys, 40 is the top filler and 41 is the bottom filler.
   */
  private static Key                  __keys[] = new Key[__NBKEYS];
  static final int                    __xKey[] = new int[__NBKEYS];
  static final int                    __yKey[] = new int[__NBKEYS];
  static final int                    __wKey[] = new int[__NBKEYS];
  static final int                    __hKey[] = new int[__NBKEYS];
  static final int                    __oKey[] = new int[__NBKEYS];
  private static Paint                __paint = new Paint();
  private static Paint                __textPaint = new Paint (Paint.ANTI_ALIAS_FLAG);

  // key data
  private Bitmap                      _up = null;
  private Bitmap                      _dn = null;
  public boolean                      _pressed = false;
  private int                         _i = 0;
  private String                      _text;
  private Rect                        _src = new Rect();
  private RectF                       _dst = new RectF();
  public static Key                   __backKey;
  public static Key                   __onKey;
  private static boolean              __on_touched; // ON key currently held
}
