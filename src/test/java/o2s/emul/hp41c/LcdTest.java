/*
 * Writes and reads the display registers directly through Lcd's static calls, checking the order
 * in which cells come back and the rotation that some register numbers apply. Before each test the
 * core is killed, an activity is created, register 0 is set to hold i in cell i for cells 0 to 11,
 * and register 1 to hold 20 to 31.
 */
package o2s.emul.hp41c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The display registers as the CPU's display instructions reach them. */
@RunWith(RobolectricTestRunner.class)
public class LcdTest {
  static final byte[] COUNT = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0};

  static byte[] read (int reg) {
    byte[] r = new byte[14];
    Lcd.read_reg (reg, r);
    return r;
  }

  static byte[] bytes (int... v) {
    byte[] b = new byte[14];
    for (int i = 0; i < v.length; i++)
      b[i] = (byte) v[i];
    return b;
  }

  @Before
  public void views () {
    Nut.kill ();
    // The core is killed first so it cannot write the registers while the test is setting them.
    Robolectric.buildActivity (HP41CActivity.class).create ();
    Lcd.write_reg (0, COUNT);
    Lcd.write_reg (1, bytes (20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31));
  }

  @Test
  public void readsAndWritesRotateTheirWay () {
    // A read of register 0 returns cell 11 first, so COUNT comes back reversed.
    assertArrayEquals (bytes (11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0), read (0));
    assertArrayEquals (bytes (11), read (10)); // at [11], rotating up
    assertArrayEquals (bytes (10), read (10));
    Lcd.write_reg (0, COUNT);
    assertArrayEquals (bytes (0), read (7)); // at [0], rotating down
    assertArrayEquals (bytes (1), read (7));
    Lcd.write_reg (0, COUNT);
    Lcd.write_reg (7, bytes (12)); // rotate down, then write at [11]
    assertArrayEquals (bytes (12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), read (0));
    Lcd.write_reg (0, COUNT);
    Lcd.write_reg (10, bytes (12)); // rotate up, then write at [0]
    assertArrayEquals (bytes (10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 12), read (0));
    Lcd.write_reg (0, COUNT);
    Lcd.__wait = 0;
    // Register 3 interleaves the two registers from cell 11 down, six cells each, sets __wait to
    // 50 and rotates register 0 by six, so cell 11 then holds 5.
    assertArrayEquals (bytes (11, 31, 10, 30, 9, 29, 8, 28, 7, 27, 6, 26), read (3)); // M1: A and B, six each
    assertEquals (50, Lcd.__wait);
    assertArrayEquals (bytes (5, 4, 3, 2, 1, 0, 11, 10, 9, 8, 7, 6), read (0));
    Lcd.write_reg (9, bytes (3)); // C keeps bit 0 only
    // Register 2 reads back 1 after 3 was written through register 9.
    assertEquals (1, read (2)[0]);
  }

  @Test
  public void annunciatorsGoByNibbles () {
    Lcd.write_annun (bytes (5, 3, 1, 9));
    // Only the first three nibbles are kept: the fourth value, 9, does not come back from register
    // 5.
    assertArrayEquals (bytes (5, 3, 1), read (5));
  }

  @Test
  public void displayOffAndToggle () {
    // From the enabled state, the first display_off sets __wait to 5; a second call on a display
    // that is already off leaves it at 0, while each toggle flips the enable flag and sets __wait
    // to 1.
    Lcd.__enable = true;
    Lcd.display_off ();
    assertFalse (Lcd.__enable);
    assertEquals (5, Lcd.__wait);
    Lcd.__wait = 0;
    Lcd.display_off ();
    assertEquals (0, Lcd.__wait);
    Lcd.display_togle ();
    assertTrue (Lcd.__enable);
    assertEquals (1, Lcd.__wait);
    Lcd.display_togle ();
    assertFalse (Lcd.__enable);
  }
}
