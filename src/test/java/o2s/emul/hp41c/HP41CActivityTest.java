/*
 * Drives the real HP41CActivity under Robolectric from start to finish. Each test resets Nut's
 * static core state through start(), builds the activity, then polls the Nut and Lcd static flags
 * that the core and scanner threads set. Helpers read the display back through Lcd.saveStateBuff,
 * find keys by scanner code through Launch.find, and inject touch events, so the checks see what
 * the firmware wrote. The save tests rebuild auto.41c from the Nut, Lcd and Scanner state writers,
 * so the file order version, notch height, Nut, Lcd, Scanner is part of what they check.
 */
package o2s.emul.hp41c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.InsetsController;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The calculator, through the real activity, its Nut and Scanner threads and the stand-in firmware. */
@RunWith(RobolectricTestRunner.class)
public class HP41CActivityTest {
  /**
   * Controller of the activity most recently built by start(); tests pause through it, which
   * writes auto.41c and clears Nut.__nut.
   */
  private ActivityController<HP41CActivity> ctl;

  /** Starts the activity as a new process would: no core, no restored state, no key yet. */
  private HP41CActivity start () {
    // Static core state outlives a test in the same JVM, so the thread is killed and the validity
    // flag, core reference, latched key and prevCarry are cleared first; otherwise a test would
    // start on the previous test's core.
    Nut.kill ();
    Nut.__valid = false;
    Nut.__nut = null;
    Nut.__keys = 0;
    ReflectionHelpers.setStaticField (Nut.class, "prevCarry", (byte) 0);
    // setup() runs the whole create, start and resume lifecycle, after which
    // powerUpRunsTheFirmwareToShow00 expects a live core thread.
    ctl = Robolectric.buildActivity (HP41CActivity.class).setup ();
    return ctl.get ();
  }

  /**
   * Kills the core thread after each test so it cannot keep changing static state during the next
   * test.
   */
  @After
  public void stop () {
    Nut.kill ();
  }

  /**
   * Polls every 10 ms for at most 500 tries, about 5 s, then asserts once more so that a timeout
   * fails instead of letting the test go on.
   */
  static void waitFor (BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; (i < 500) && !cond.getAsBoolean (); i++)
      Thread.sleep (10);
    assertTrue (cond.getAsBoolean ());
  }

  static String[] lcdState () {
    StringWriter out = new StringWriter ();
    try (BufferedWriter w = new BufferedWriter (out)) {
      Lcd.saveStateBuff (w);
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
    return out.toString ().split ("\n");
  }

  /** The 12 cells as the firmware writes them: 0x30 + nibble as that hex digit, 0x20 blank. */
  static String shown () {
    String[] s = lcdState ();
    StringBuilder b = new StringBuilder ();
    // Cells are walked from 11 down to 0, so the leftmost character of the result is cell 11.
    for (int i = 11; i >= 0; i--) {
      int g = Integer.parseInt (s[3 + 3 * i]) | (Integer.parseInt (s[4 + 3 * i]) & 3) << 4 | (s[5 + 3 * i].equals ("0") ? 0 : 0x40);
      b.append (g == 0x20 ? ' ' : (g >> 4) == 3 ? Character.toUpperCase (Character.forDigit (g & 15, 16)) : '?');
    }
    return b.toString ();
  }

  static Key key (int code) {
    // Returns null when no key has that code, so a wrong code fails later as a
    // NullPointerException in touch().
    return Launch.find (HP41CActivity.__frame, (short) code);
  }

  static void touch (View v, int action) {
    v.dispatchTouchEvent (MotionEvent.obtain (0, 0, action, 1, 1, 0));
  }

  static String drawn (View v) {
    // The bitmap matches the view's size; Robolectric's shadow canvas records each draw call as
    // text, which the tests search for bitmap names and source rectangles.
    Canvas c = new Canvas (Bitmap.createBitmap (v.getWidth (), v.getHeight (), Bitmap.Config.ARGB_8888));
    v.draw (c);
    return shadowOf (c).getDescription ();
  }

  static ViewGroup column () {
    // The frame's first child is the column holding three Lcd views and then three key rows.
    return (ViewGroup) HP41CActivity.__frame.getChildAt (0);
  }

  static int keyCount (View v) {
    // Counts v itself when it is a Key, plus every Key below it.
    int n = (v instanceof Key) ? 1 : 0;
    for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount ()); i++)
      n += keyCount (((ViewGroup) v).getChildAt (i));
    return n;
  }

  private void tap (int code) throws Exception {
    Key k = key (code);
    touch (k, MotionEvent.ACTION_DOWN);
    // A press wakes the core and the release lets it sleep again; waiting for both means the tap
    // is fully handled before the test reads the display.
    waitFor (() -> !Nut.__sleep);
    touch (k, MotionEvent.ACTION_UP);
    waitFor (() -> Nut.__sleep);
  }

  @Test
  public void startOpensTheCalculatorFullScreen () {
    HP41CActivity a = start ();
    ViewGroup col = column ();
    for (int i = 0; i < 3; i++)
      assertTrue (col.getChildAt (i) instanceof Lcd);
    assertEquals (5, keyCount (col.getChildAt (3)));
    assertEquals (1, keyCount (col.getChildAt (4)));
    assertEquals (35, keyCount (col.getChildAt (5)));
    int height = a.getWindowManager ().getCurrentWindowMetrics ().getBounds ().height ();
    // The middle Lcd row must be one fourteenth of the window height, by integer division: a 2800
    // px window gives 200 px.
    assertEquals (height / 14, col.getChildAt (1).getHeight ());
    // The ENTER key (19) plus three keys as wide as 115 must span the frame, within 2 px of
    // rounding.
    assertEquals (HP41CActivity.__frame.getWidth (), key (19).getWidth () + key (115).getWidth () * 3, 2);
    WindowInsetsController bars = a.getWindow ().getDecorView ().getWindowInsetsController ();
    // Neither status nor navigation bars may be left in the requested visible types.
    assertEquals (0, ((InsetsController) bars).getRequestedVisibleTypes () & (WindowInsets.Type.statusBars () | WindowInsets.Type.navigationBars ()));
    assertEquals (WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior ());
  }

  @Test
  public void powerUpRunsTheFirmwareToShow00 () throws Exception {
    start ();
    assertTrue (Nut.__romOk);
    // Power-up is finished once the display is enabled and the core sleeps; reading earlier could
    // catch a half-written display.
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    assertEquals ("          00", shown ());
    assertTrue (Nut.__nut.isAlive ());
  }

  @Test
  public void keyPressShowsItsCodeAndSleepsAfterRelease () throws Exception {
    start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    Key seven = key (52);
    touch (seven, MotionEvent.ACTION_DOWN);
    // The pressed skin is drawn as soon as ACTION_DOWN is dispatched, before the core has handled
    // the key.
    assertTrue (drawn (seven).contains ("hp41rskindn"));
    waitFor (() -> lcdState ()[2].equals ("52"));
    assertEquals ("          34", shown ());
    // The haptic feedback is read from the shadow of Key.__onKey, not from the key that was
    // touched.
    assertEquals (HapticFeedbackConstants.VIRTUAL_KEY, shadowOf (Key.__onKey).lastHapticFeedbackPerformed ());
    touch (seven, MotionEvent.ACTION_UP);
    assertTrue (drawn (seven).contains ("hp41rskinup"));
    waitFor (() -> Nut.__sleep);
  }

  @Test
  public void keysDrawTheirWord () {
    start ();
    Canvas c = new Canvas (Bitmap.createBitmap (200, 100, Bitmap.Config.ARGB_8888));
    key (19).draw (c);
    key (18).draw (c);
    // Both keys draw on the same canvas, so text event 0 is the ENTER label and event 1 the SHIFT
    // label.
    assertEquals ("ENTER \u2191", shadowOf (c).getDrawnTextEvent (0).text);
    assertEquals ("SHIFT", shadowOf (c).getDrawnTextEvent (1).text);
  }

  @Test
  public void onTurnsTheDisplayOffAndOnAgain () throws Exception {
    start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    Key on = key (24);
    // The first pass turns the display off and the second turns it back on; each pass is a press,
    // a long click and a release of ON.
    for (int i = 0; i < 2; i++) {
      touch (on, MotionEvent.ACTION_DOWN);
      on.performLongClick ();
      final boolean enable = i == 1;
      waitFor (() -> Lcd.__enable == enable);
      touch (on, MotionEvent.ACTION_UP);
      waitFor (() -> Nut.__sleep);
      // While the display is off, key 52 must neither replace the latched 24 nor turn the display
      // on; the 300 ms pause gives the threads time to act if they would.
      if (i == 0) {
        touch (key (52), MotionEvent.ACTION_DOWN);
        touch (key (52), MotionEvent.ACTION_UP);
        Thread.sleep (300);
        assertEquals (24, Nut.__keys);
        assertFalse (Lcd.__enable);
      }
    }
    assertEquals ("          00", shown ());
  }

  @Test
  public void displayDrawsTheRegistersOnlyWhileOn () throws Exception {
    start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    // The tap makes the display show 34, so there are digit cells to draw.
    tap (52);
    View lcd = column ().getChildAt (1), ann = column ().getChildAt (2);
    String digits = drawn (lcd);
    // Splitting on the bitmap name yields one more piece than there are draws of it, so this
    // counts ten such draws.
    assertEquals (10, digits.split ("hp41d2t").length - 1);
    assertTrue (digits.contains ("taken from Rect(140, 0 - 166, 37)"));
    assertTrue (digits.contains ("taken from Rect(105, 0 - 131, 37)"));
    assertEquals (3, drawn (ann).split ("hp41ann").length - 1);
    // With the display off, each view's draw description drops to two lines, without the cell
    // draws counted above.
    Lcd.display_off ();
    assertEquals (2, drawn (lcd).split ("\n").length);
    assertEquals (2, drawn (ann).split ("\n").length);
  }

  @Test
  public void lcdTouchOpensTheMenuAndItsAboutDialog () {
    start ();
    // A touch on the middle Lcd row pops up the menu held in HP41CActivity.__menu.
    touch (column ().getChildAt (1), MotionEvent.ACTION_DOWN);
    assertTrue (shadowOf (HP41CActivity.__menu).isShowing ());
    HP41CActivity.__menu.getMenu ().performIdentifierAction (2, 0);
    AlertDialog about = ShadowAlertDialog.getLatestAlertDialog ();
    // The About title ends with " v1.0 " followed by Build.PRODUCT.
    assertTrue (shadowOf (about).getTitle ().toString ().endsWith (" v1.0 " + Build.PRODUCT));
    about.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
    // Idling the main looper runs the work queued by the button click before the dialog is
    // checked.
    shadowOf (Looper.getMainLooper ()).idle ();
    assertFalse (about.isShowing ());
  }

  @Test
  public void menuItem1TapsTheBackArrowKey () throws Exception {
    start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    // Item 1 presses the back-arrow key, whose code 195 = 0xC3 the firmware then shows.
    HP41CActivity.__menu.getMenu ().performIdentifierAction (1, 0);
    waitFor (() -> shown ().equals ("          C3"));
    // Moving the main looper's clock on by one second runs the queued release, after which the
    // back key must no longer be pressed and the display must keep C3.
    shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (1));
    waitFor (() -> Nut.__sleep);
    assertFalse (Key.__backKey._pressed);
    assertEquals ("          C3", shown ());
  }

  @Test
  public void pauseStopsTheCoreAndSavesItsState () throws Exception {
    HP41CActivity a = start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    // Pausing kills the core and writes auto.41c; the expected text is rebuilt as version 3, the
    // notch height, then Nut, Lcd and Scanner state, and the file must match it exactly.
    ctl.pause ();
    assertEquals (null, Nut.__nut);
    StringWriter out = new StringWriter ();
    BufferedWriter w = new BufferedWriter (out);
    w.write ("3\n" + Util.__notchHeight + "\n");
    Nut.saveStateBuff (w);
    Lcd.saveStateBuff (w);
    Scanner.saveStateBuff (w);
    w.flush ();
    assertEquals (out.toString (), new String (Files.readAllBytes (a.getFileStreamPath ("auto.41c").toPath ())));
  }

  @Test
  public void freshStartRestoresTheSavedStateAndRefusesANewerOne () throws Exception {
    start ();
    // There is no auto.41c on the first start, so loading fails with the generic error toast.
    assertEquals ("Error loading state", ShadowToast.getTextOfLatestToast ());
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    tap (52);
    ctl.pause ();
    // The display register is cleared after the save, so seeing 34 after the next start proves it
    // came from the file.
    Lcd.write_reg (0, new byte[14]);
    HP41CActivity a = start ();
    assertEquals (52, Nut.__keys);
    assertEquals ("          34", shown ());
    ctl.pause ();
    // A file whose version line is 4 is refused with its own version toast.
    try (FileOutputStream f = a.openFileOutput ("auto.41c", 0)) {
      f.write ("4\n".getBytes ());
    }
    start ();
    assertEquals ("Version error loading state", ShadowToast.getTextOfLatestToast ());
    ctl.pause ();
    // An empty file, and one that stops after the first register line of Nut's state, both give
    // the generic error, and the calculator still powers up and sleeps afterwards.
    for (String cut : new String[] {"", "3\n0\n81000000000000\n"}) {
      try (FileOutputStream f = a.openFileOutput ("auto.41c", 0)) {
        f.write (cut.getBytes ());
      }
      // Clears the toast record so that an earlier error toast cannot satisfy the next assertion.
      ShadowToast.reset ();
      start ();
      assertEquals ("Error loading state", ShadowToast.getTextOfLatestToast ());
      waitFor (() -> Lcd.__enable && Nut.__sleep);
      ctl.pause ();
    }
  }

  @Test
  public void saveThenLoadGivesTheSameStateBack () throws Exception {
    HP41CActivity a = start ();
    waitFor (() -> Lcd.__enable && Nut.__sleep);
    tap (52);
    // The core is killed before saving so its thread cannot change state during the write.
    Nut.kill ();
    a.saveCalc ();
    byte[] saved = Files.readAllBytes (a.getFileStreamPath ("auto.41c").toPath ());
    // The CPU registers, an LCD register and the scanner's latched key are all disturbed; loading
    // must undo all three for the second save to equal the first.
    ReflectionHelpers.callStaticMethod (Nut.class, "cpu_init");
    Lcd.write_reg (1, new byte[14]);
    Scanner.kbd_press_key ((short) 116);
    assertTrue (a.loadCalc ());
    a.saveCalc ();
    assertEquals (new String (saved), new String (Files.readAllBytes (a.getFileStreamPath ("auto.41c").toPath ())));
  }

  @Test
  public void readCalcTakesTheNotchHeightAndRefusesNewerVersions () throws Exception {
    // Only create() runs here, and readCalc is called directly on the activity.
    HP41CActivity a = Robolectric.buildActivity (HP41CActivity.class).create ().get ();
    // With no auto.41c present, readCalc returns false.
    assertFalse (a.readCalc ());
    try (FileOutputStream f = a.openFileOutput ("auto.41c", 0)) {
      f.write ("3\n42\n".getBytes ());
    }
    assertTrue (a.readCalc ());
    assertEquals (42, Util.__notchHeight);
    try (FileOutputStream f = a.openFileOutput ("auto.41c", 0)) {
      f.write ("4\n7\n".getBytes ());
    }
    // A newer version returns false and keeps the notch height from the last good read, 42.
    assertFalse (a.readCalc ());
    assertEquals (42, Util.__notchHeight);
    try (FileOutputStream f = a.openFileOutput ("auto.41c", 0)) {
      f.write ("3\n".getBytes ());
    }
    // A version line with no notch height after it also returns false.
    assertFalse (a.readCalc ());
  }
}
