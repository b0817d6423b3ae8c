package o2s.emul.hp41c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedWriter;
import java.io.StringWriter;

/** Instruction words run through Nut.evalopcode from 0x2000, read back through saveStateBuff. */
@RunWith(RobolectricTestRunner.class)
public class NutTest {
  static final int ORG = 0x2000;
  static final int LDI = misc (4, 12), C0 = arith (2, 3), A_C = arith (8, 3), DEC = misc (10, 8), RTN = misc (15, 8);
  static final byte[] P_SET = {3, 4, 5, 10, 8, 6, 11, 15, 2, 9, 7, 13, 1, 12, 0, 15};

  static int misc (int b, int sub) {
    return b << 6 | sub << 2;
  }

  static int arith (int op, int field) {
    return (op << 3 | field) << 2 | 2;
  }

  static int gotoShort (int offset, int onCarry) {
    return ((offset & 0x7f) << 1 | onCarry) << 2 | 3;
  }

  static int setP (int n) {
    for (int b = 0; ; b++)
      if (P_SET[b] == n)
        return misc (b, 7);
  }

  static int loadC (int n) {
    return misc (n, 4);
  }

  /** A long branch of kind 0 (call on no carry) to 3 (jump on carry), as its two words. */
  static int[] branch (int addr, int kind) {
    return new int[] {(addr & 0xff) << 2 | 1, (addr >> 8) << 2 | kind};
  }

  /** Runs words placed at ORG from a cold CPU until the pc leaves them; gives saveStateBuff's lines. */
  static String[] run (int... words) throws Exception {
    Nut.kill ();
    ReflectionHelpers.callStaticMethod (Nut.class, "cpu_init");
    short[] rom = ReflectionHelpers.getStaticField (Nut.class, "romData");
    for (int i = 0; i < words.length; i++)
      rom[ORG + i] = (short) words[i];
    Nut.__pc = ORG;
    for (int n = 0; (n < 100) && (Nut.__pc >= ORG) && (Nut.__pc < ORG + words.length); n++)
      Nut.evalopcode ();
    StringWriter out = new StringWriter ();
    BufferedWriter w = new BufferedWriter (out);
    Nut.saveStateBuff (w);
    w.flush ();
    return out.toString ().split ("\n");
  }

  /** A register line, most significant nibble first. */
  static String reg (String line) {
    return new StringBuilder (line).reverse ().toString ();
  }

  static int[] concat (int[]... parts) {
    int n = 0;
    for (int[] p : parts)
      n += p.length;
    int[] all = new int[n];
    n = 0;
    for (int[] p : parts) {
      System.arraycopy (p, 0, all, n, p.length);
      n += p.length;
    }
    return all;
  }

  /** C[2..0] = d2, d1, d0 through the pointer loads. */
  static int[] load (int d2, int d1, int d0) {
    return new int[] {setP (2), loadC (d2), loadC (d1), loadC (d0)};
  }

  @Test
  public void addAndSubtractCarryAndBorrowInBothBases () throws Exception {
    int hex = misc (9, 8);
    String[] s = run (concat (load (9, 9, 5), new int[] {A_C}, load (0, 0, 7), new int[] {DEC, arith (10, 1)})); // a=a+c
    assertEquals ("00000000000002 1", reg (s[0]) + " " + s[13]);
    s = run (concat (load (9, 9, 5), new int[] {A_C}, load (0, 0, 7), new int[] {hex, arith (10, 1)}));
    assertEquals ("0000000000099C 0", reg (s[0]) + " " + s[13]);
    s = run (concat (load (0, 0, 7), new int[] {A_C}, load (9, 9, 5), new int[] {DEC, arith (18, 1)})); // c=a-c
    assertEquals ("00000000000012 1", reg (s[2]) + " " + s[13]);
    s = run (concat (load (0, 0, 7), new int[] {A_C}, load (9, 9, 5), new int[] {hex, arith (18, 1)}));
    assertEquals ("00000000000672 1", reg (s[2]) + " " + s[13]);
  }

  @Test
  public void fieldsFollowThePointersAndPAboveQRunsToTheTop () throws Exception {
    // A = all F (a=a-1 from 0), then a=0 on the pointer field with P = 5, then on P..Q with P = 10
    // above Q = 3.
    String[] s = run (arith (13, 3), setP (5), arith (0, 0), misc (3, 8), setP (3), misc (2, 8), setP (10), arith (0, 4));
    assertEquals ("0000FFFF0FFFFF", reg (s[0]));
  }

  @Test
  public void shiftsMoveNibblesWithinTheField () throws Exception {
    String[] s = run (LDI, 0x2A5, A_C, arith (30, 3), arith (31, 1)); // c=sr c on all, a=sl a on 0..2
    assertEquals ("0000000000002A", reg (s[2]));
    assertEquals ("00000000000A50", reg (s[0]));
  }

  @Test
  public void shortGotoTakesItsSignedOffsetOnItsCarryCondition () throws Exception {
    // c=0 clears carry: goc +10 falls through, gonc +3 jumps to ORG + 5, where a=a-1 borrows
    // and goc -32 leaves the program.
    String[] s = run (C0, gotoShort (10, 1), gotoShort (3, 0), 0, 0, arith (13, 3), gotoShort (-32, 1));
    assertEquals (String.valueOf (ORG + 6 - 32), s[17]);
  }

  @Test
  public void longCallsKeepFourReturnsAndJumpsFollowCarry () throws Exception {
    // Five chained calls push ORG + 2 to ORG + 18; the stack keeps the last four. Then the jump
    // on carry is not taken and the one on no carry is, to a return that unwinds the four calls
    // and pops the 0 that refilled the stack. Reaching ORG + 2 or ORG + 24 leaves elsewhere.
    String[] s = run (concat (branch (ORG + 4, 0), new int[] {gotoShort (-40, 0), 0},
        branch (ORG + 8, 0), new int[] {RTN, 0}, branch (ORG + 12, 0), new int[] {RTN, 0},
        branch (ORG + 16, 0), new int[] {RTN, 0}, branch (ORG + 20, 0), new int[] {RTN, 0},
        branch (0x2F00, 3), branch (ORG + 28, 2), branch (0x2E00, 2), new int[] {0, 0, RTN}));
    assertEquals ("0", s[17]);
    assertArrayEquals (new String[] {"0", "0", "0", "0"}, new String[] {s[19], s[20], s[21], s[22]});
  }

  @Test
  public void keyReadsTheCodeAndKeysJumpsToIt () throws Exception {
    Nut.__keys = 0x87;
    String[] s = run (C0, misc (8, 8), misc (8, 12));
    assertEquals ("00000000087000", reg (s[2]));
    assertEquals (String.valueOf (ORG + 0x87), s[17]);
  }

  @Test
  public void romPast12KReadsZero () throws Exception {
    short[] rom = ReflectionHelpers.getStaticField (Nut.class, "romData");
    rom[0x2FFF] = 0x2A5;
    String[] s = run (C0, setP (6), loadC (2), loadC (15), loadC (15), loadC (15), misc (12, 12));
    assertEquals ("00000002FFF2A5", reg (s[2]));
    s = run (C0, setP (6), loadC (3), misc (12, 12));
    assertEquals ("00000003000000", reg (s[2]));
  }

  @Test
  public void ramWritesLandOnlyInTheWritableBlocks () throws Exception {
    int select = misc (15, 12), dadd = misc (9, 12), dcom = misc (11, 12);
    run (LDI, 0x005, select, dadd, dcom, LDI, 0x020, dadd, dcom, LDI, 0x0C1, dadd, dcom, LDI, 0x3FF, dadd, dcom);
    assertEquals (5, Nut.__ram[0x05][0]);
    assertArrayEquals (new byte[14], Nut.__ram[0x20]);
    assertEquals (0xC, Nut.__ram[0xC1][1]);
  }
}
