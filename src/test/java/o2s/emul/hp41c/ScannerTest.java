/*
 * Tests Scanner's keyboard state machine by loading its three state lines through loadStateBuff
 * and reading the state back from the third line that saveStateBuff writes. Before each test an
 * activity is created, after which Key.__onKey and Key.__backKey are used; after each test the
 * core flags are cleared and the scanner is set back to idle.
 */
package o2s.emul.hp41c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

/** Scanner's key states, read and set through its own state lines: key down, counter, state. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  /**
   * Values of the state line as these tests use them.
   */
  static final int WAIT = 0, IDLE = 1, PRESSED = 2, RELEASED = 3, WAIT_CHECK = 4;

  /** Sets the state with no CPU running, and lets the scanner thread settle into its long sleep. */
  static void set (boolean down, int state) throws Exception {
    // The core is killed and __sleep cleared before loading so that no CPU advances the state; the
    // 30 ms pause gives the scanner thread time to settle before the assertions.
    Nut.kill ();
    Nut.__sleep = false;
    Scanner.loadStateBuff (new BufferedReader (new StringReader (down + "\n0\n" + state + "\n")));
    Thread.sleep (30);
  }

  static int state () throws Exception {
    StringWriter out = new StringWriter ();
    BufferedWriter w = new BufferedWriter (out);
    Scanner.saveStateBuff (w);
    w.flush ();
    // The third line is the state value.
    return Integer.parseInt (out.toString ().split ("\n")[2]);
  }

  @Before
  public void keys () {
    Robolectric.buildActivity (HP41CActivity.class).create ();
  }

  @After
  public void idle () throws Exception {
    // Clears the sleep and wake flags before going back to idle, so the next test does not start
    // with a sleeping core.
    Nut.__sleep = false;
    Nut.__wake = false;
    set (false, IDLE);
  }

  @Test
  public void deepSleepAcceptsOnlyOn () throws Exception {
    set (false, IDLE);
    Nut.__keys = 0;
    // With the core asleep and the display off, key 52 is dropped entirely, while 24 is latched
    // and marked down.
    Nut.__sleep = true;
    Lcd.__enable = false;
    Scanner.kbd_press_key ((short) 52);
    assertEquals (0, Nut.__keys);
    assertFalse (Scanner.__key_down);
    Scanner.kbd_press_key ((short) 24);
    assertEquals (24, Nut.__keys);
    assertTrue (Scanner.__key_down);
  }

  @Test
  public void releaseAdvancesOnlyAPressedKey () throws Exception {
    // A release in IDLE leaves the state unchanged; from PRESSED it moves to RELEASED and clears
    // key-down.
    set (true, IDLE);
    Scanner.kbd_release_key ();
    assertEquals (IDLE, state ());
    set (true, PRESSED);
    Scanner.kbd_release_key ();
    assertEquals (RELEASED, state ());
    assertFalse (Scanner.__key_down);
  }

  @Test
  public void resetThenCheckGoesToWait () throws Exception {
    set (true, PRESSED);
    // With the key still down, reset keeps PRESSED and check returns true; with it released, reset
    // goes to WAIT_CHECK, and check returns false and moves to WAIT.
    Scanner.op_reset_keyboard ();
    assertTrue (Scanner.op_check_keyboard ());
    assertEquals (PRESSED, state ());
    set (false, RELEASED);
    Scanner.op_reset_keyboard ();
    assertEquals (WAIT_CHECK, state ());
    assertFalse (Scanner.op_check_keyboard ());
    assertEquals (WAIT, state ());
  }

  @Test
  public void onAndBackReleasedTogetherEndInABackPress () throws Exception {
    set (true, PRESSED);
    // With both ON and back marked pressed, the release goes to WAIT; the first three checks stay
    // there, and the fourth presses code 195, the back-arrow code, and sets key-down.
    Key.__onKey._pressed = true;
    Key.__backKey._pressed = true;
    Scanner.kbd_release_key ();
    assertEquals (WAIT, state ());
    for (int i = 0; i < 3; i++)
      Scanner.op_check_keyboard ();
    assertEquals (WAIT, state ());
    Scanner.op_check_keyboard ();
    assertEquals (PRESSED, state ());
    assertEquals (195, Nut.__keys);
    assertTrue (Scanner.__key_down);
  }
}
