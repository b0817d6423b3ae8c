/*
 * Emulates a processor whose program lives in a 12288-word ROM image, keeping all CPU state in
 * static fields so that the one running thread, the save/load methods and other classes share it.
 * Registers are arrays of 14 nibbles with index 0 least significant, and arithmetic runs nibble by
 * nibble in base 16 or 10 over a field chosen by the opcode. evalopcode fetches the word at __pc
 * and dispatches on its low two bits; two-word instructions set cpuState so their second word is
 * consumed in the same call. run executes batches of about 650 cycles every 95 ms, blocking while
 * __sleep is set until wake or kill interrupts it. __resources must be set before construction,
 * and saveStateBuff and loadStateBuff must keep the same line order.
 */
package o2s.emul.hp41c;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;

public class Nut extends Thread {
	/**
	 * When true at construction, cpu_init is skipped so state restored by loadStateBuff survives;
	 * it is itself saved and restored.
	 */
	public static boolean __valid;
	public static Lcd __lcd;
	public static Lcd __ann;
	public static Lcd __top;
	/**
	 * While true, run executes no opcodes and blocks in long sleeps; the reset opcode sets it and
	 * only a wake interrupt in run (or cpu_init/loadStateBuff) clears it.
	 */
	public static boolean __sleep;
	/**
	 * Carry value that run loads into carry and prevCarry when a wake interrupt ends sleep.
	 */
	public static boolean __wake_cy;
	/**
	 * Set by wake before interrupting the thread, so run's interrupt handler can tell a wake from
	 * a kill.
	 */
	public static boolean __wake;
	public static boolean __kill;
	/**
	 * The constructed instance; null after ROM loading fails or after run exits on a kill, which
	 * is what kill polls for.
	 */
	public static Nut __nut;
	public static Resources __resources;
	/**
	 * Cycles in the current batch: evalopcode adds one per word executed and the long-ROM read
	 * adds one more; run resets it to 0 and stops a batch at 650.
	 */
	private static int dcycles;

	/**
	 * Nibbles per register; WSIZE_1 is the index of the top nibble and WSIZE_2 the one below it.
	 */
	private static final byte WSIZE = 14;
	private static final byte WSIZE_1 = 13;
	private static final byte WSIZE_2 = 12;
	private static final byte EXP_SIZE = 3;
	/**
	 * Field 0..EXP_SIZE_1 is the three low nibbles used by arithmetic field 1.
	 */
	private static final byte EXP_SIZE_1 = 2;

	// Cpu states
	private static final byte CPU_NORM = 0;
	/**
	 * CPU_BRANCH and CPU_LDI mean the next ROM word is the operand of the previous instruction,
	 * not an opcode.
	 */
	private static final byte CPU_BRANCH = 1;
	private static final byte CPU_LDI = 2;

	/**
	 * Constant all-zero register used as an operand for increment, decrement, negation and zero
	 * tests; nothing may write to it.
	 */
	private static final byte[] zero = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};
	/**
	 * Maps the 4-bit operand of flag and pointer opcodes to a flag or nibble number; op_misc
	 * handles operands 7 and 15 separately before indexing.
	 */
	private static final byte[] pSetMap = new byte[]{3, 4, 5, 10, 8, 6, 11, 15,
			2, 9, 7, 13, 1, 12, 0, 15};
	/**
	 * Scratch register: receives discarded differences of the compare opcodes and buffers the
	 * rotation in op_misc case 15.
	 */
	private static byte[] tmp = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Working registers of 14 nibbles each, index 0 least significant.
	 */
	private static byte[] regA = new byte[WSIZE];
	private static byte[] regB = new byte[WSIZE];
	private static byte[] regC = new byte[WSIZE];
	private static byte[] regM = new byte[WSIZE];
	private static byte[] regN = new byte[WSIZE];
	/**
	 * Two-nibble register exchanged with C at the active pointer by op_misc_6.
	 */
	private static byte[] regG = new byte[2];

	private static boolean[] savedFlags = new boolean[8];
	/**
	 * Tested by op_misc case 11; cpu_init clears them and loadStateBuff restores them.
	 */
	private static boolean[] inputFlags = new boolean[14];
	private static boolean[] flags = new boolean[14];

	/**
	 * Chooses which pointer, P or Q, is the active one for field selection, c[p]=N and pointer
	 * opcodes.
	 */
	private static boolean usePointerP = true;
	private static byte pointerP;
	private static byte pointerQ;
	/**
	 * Digit radix for reg_add and reg_sub, switched by the hex and dec opcodes.
	 */
	private static byte base = 16;
	/**
	 * carry is what the current instruction sets; evalopcode zeroes it before each word and copies
	 * it into prevCarry afterwards, so conditional jumps and returns test the previous
	 * instruction's result.
	 */
	private static byte carry, prevCarry;
	/**
	 * prevCarry captured at the first word of a long branch: that word leaves carry at 0, so by
	 * the second word prevCarry no longer holds the tested value.
	 */
	private static byte branchCarry;
	private static byte cpuState;
	public static int __pc;
	/**
	 * Operand of a long branch's first word, ORed in as the low bits of the target by
	 * op_branch_long2.
	 */
	private static int lowPc;
	/**
	 * Four-level return stack, index 0 on top; a push drops the oldest entry and a pop shifts in
	 * 0.
	 */
	private static int[] stack = new int[4];
	/**
	 * True from a taken long-branch call until the end of the next single-word instruction; the
	 * rtn in op_misc_0 pops only while it is set.
	 */
	private static boolean gsubOn;
	/**
	 * Selected data register, set from C by dadd and modified by op_misc cases 10 and 14.
	 */
	private static short address;

	public static byte[][] __ram = new byte[256][WSIZE]; // 0x000-0x0ff
	/**
	 * Per-register write enable checked by write_reg; cpu_init enables 0x00-0x0f and 0xc0-0xff.
	 */
	private static boolean[] ramWrite = new boolean[256];

	/**
	 * Filled as three 4096-word blocks at 0, 0x1000 and 0x2000 by the constructor.
	 */
	private static short[] romData = new short[12288]; // 12K
	/**
	 * True only when all three ROM blocks loaded; once true, later constructions skip loading.
	 */
	public static boolean __romOk;

	/**
	 * Last result of the keyboard check made by op_check_keyboard.
	 */
	public static boolean __kyf;
	public static short __keys;
	/**
	 * One-shot switch: Key.bzzzt fires on a key read only while true, then it is cleared.
	 */
	public static boolean __bzzzt = true;
	/**
	 * Nibble-to-character table for writeRegBuff; readRegBuff does the reverse mapping.
	 */
	private static final String [] HEX = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};


	// ///////////////////////////////////////////////////////////
	// regXXX functions
	// ///////////////////////////////////////////////////////////

	private static final void reg_zero(byte[] reg, byte from, byte to) {
		// The range is inclusive and from must not exceed to, since the loop stops only when p
		// equals to; the same holds for the other reg_ helpers.
		for (byte p = from;; p++) {
			reg[p] = 0;
			if (p == to)
				return;
		}
	}

	/**
	 * Copies nibbles from..to inclusive from src into dst.
	 */
	private static final void reg_copy(byte[] dst, byte[] src, byte from,
									   byte to) {
		for (byte p = from;; p++) {
			dst[p] = src[p];
			if (p == to)
				return;
		}
	}

	/**
	 * Swaps nibbles from..to inclusive between r1 and r2.
	 */
	private static final void reg_exch(byte[] r1, byte[] r2, byte from,
									   byte to) {
		byte x;
		for (byte p = from;; p++) {
			x = r1[p];
			r1[p] = r2[p];
			r2[p] = x;
			if (p == to)
				return;
		}
	}

	/**
	 * Adds digit by digit from low to high, passing carry in c and wrapping at base; e.g. in base
	 * 10, 7+5 gives 2 with carry 1. The mask keeps a nibble when digits exceed the base, as 15+15
	 * in base 10 gives 20 masked to 4. dst may be a source; the final carry is returned.
	 */
	private static final byte reg_add(byte[] dst, byte[] src1, byte[] src2,
									  byte from, byte to, byte c) {
		for (byte p = from;; p++) {
			dst[p] = (byte) (src1[p] + src2[p] + c);
			if (dst[p] >= base) {
				c = 1;
				dst[p] -= base;
				dst[p] &= 0xf;
			} else
				c = 0;

			if (p == to)
				return c;
		}
	}

	/**
	 * Subtracts with borrow in c, adding base back when a digit goes negative; e.g. in base 10,
	 * 3-5 gives 8 with borrow 1. The returned borrow is 1 exactly when src1 is below src2 over the
	 * field, which the compare opcodes use.
	 */
	private static final byte reg_sub(byte[] dst, byte[] src1, byte[] src2,
									  byte from, byte to, byte c) {
		for (byte p = from;; p++) {
			dst[p] = (byte) (src1[p] - src2[p] - c);
			if (dst[p] < 0) {
				dst[p] = (byte) (base + dst[p]);
				dst[p] &= 0xf;
				c = 1;
			} else
				c = 0;

			if (p == to)
				return c;
		}
	}

	/**
	 * Returns c with bit 0 set if any nibble in the range differs.
	 */
	private static final byte reg_test_nonequal(byte[] r1, byte[] r2,
												byte from, byte to, byte c) {
		for (byte p = from;; p++) {
			if (r1[p] != r2[p])
				c |= 1;
			if (p == to)
				return c;
		}
	}

	/**
	 * Moves each nibble one place toward index from with zero entering at to; ascending order
	 * reads reg[p+1] before it is overwritten. Field 0..2 holding 1,2,3 becomes 2,3,0.
	 */
	private static final void reg_shift_right(byte[] reg, byte from, byte to) {
		for (byte p = from;; p++) {
			reg[p] = (byte) ((p == to) ? 0 : reg[p + 1]);
			if (p == to)
				return;
		}
	}

	/**
	 * Walks downward so each nibble is read before being replaced, moving nibbles toward to with
	 * zero entering at from.
	 */
	private static final void reg_shift_left(byte[] reg, byte from, byte to) {
		for (byte p = to;; p--) {
			reg[p] = (byte) ((p == from) ? 0 : reg[p - 1]);
			if (p == from)
				return;
		}
	}

	/**
	 * Returns the top entry and shifts the rest up, filling the bottom with 0.
	 */
	private static final int pop_stack() {
		int pc = stack[0];
		stack[0] = stack[1];
		stack[1] = stack[2];
		stack[2] = stack[3];
		stack[3] = 0;
		return pc;
	}

	/**
	 * Pushes pc on top; the deepest entry is lost.
	 */
	private static final void push_stack(int pc) {
		stack[3] = stack[2];
		stack[2] = stack[1];
		stack[1] = stack[0];
		stack[0] = pc;
	}

	// ////////////////////////////////////////////////////////////
	// opcodes
	// ////////////////////////////////////////////////////////////

	private static final void op_goto_short(short i) {
		// relative jump: 6-bit offset, bit 7 is its sign,
		// bit 0 selects jump on carry or on no carry
		byte offset = (byte) (i >> 1 & 0x3f);
		// Sign-extends the 6-bit offset: with bit 7 set, operand 0x84 gives 2-64 = -62.
		if ((i & 0x80) != 0)
			offset -= 64;
		if ((i & 1) != 0) { // jump if carry
			if (prevCarry != 0) {
				// __pc was advanced past this word before dispatch, so offset - 1 counts from the
				// jump itself: offset 3 at 0x100 lands on 0x103.
				__pc += offset - 1;
			}
		} else { // jump if no carry
			if (prevCarry == 0) {
				__pc += offset - 1;
			}
		}
	}

	/**
	 * First word of a two-word branch: records its operand and carry and makes evalopcode treat
	 * the next word as the rest.
	 */
	private static final void op_branch_long(short i) {
		cpuState = CPU_BRANCH;
		lowPc = i;
		branchCarry = prevCarry;
	}

	/**
	 * Second word supplies the high address bits above lowPc, and its low two bits choose call if
	 * no carry, call if carry, jump if no carry, jump if carry. lowPc 0x35 with word 0x12 gives
	 * target 0x435 and case 2. A call pushes __pc, already past both words.
	 */
	private static final void op_branch_long2(short i) {
		int addr = (i >> 2 << 8 | lowPc);
		switch (i & 3) {
			case 0:
				if (branchCarry == 0) {
					gsubOn = true;
					push_stack(__pc);
					__pc = addr;
				}
				break;
			case 1:
				if (branchCarry != 0) {
					gsubOn = true;
					push_stack(__pc);
					__pc = addr;
				}
				break;
			case 2:
				if (branchCarry == 0) {
					__pc = addr;
				}
				break;
			case 3:
			default:
				if (branchCarry != 0) {
					__pc = addr;
				}
				break;
		}
	}

	/**
	 * Splits the operand word into C[2..0]; e.g. 0x2A5 gives C[2]=2, C[1]=0xA, C[0]=5.
	 */
	private static final void op_ldi2(short i) {
		regC[2] = (byte) (i >>> 8);
		regC[1] = (byte) (i >> 4 & 0xf);
		regC[0] = (byte) (i & 0xf);
	}

	/**
	 * Operand i is the opcode without its two class bits; e.g. 0x4B selects field 3 and operation
	 * 9, a=a+b over all 14 nibbles.
	 */
	private static final void op_arith(short i) {
		byte startnib, endnib;
		byte opgenre;
		// low 3 bits select the field, the upper bits select the operation
		opgenre = (byte) (i >> 3);
		switch (i & 7) {
			case 0: // Range: 00 -- nibble given by the pointer
				startnib = endnib = (usePointerP) ? pointerP : pointerQ;
				// An out-of-range pointer falls back to nibble 0 with a warning.
				if (endnib >= WSIZE) {
					InfoMessage("Warning! pt >= WSIZE");
					startnib = endnib = 0;
				}
				break;
			case 1: // Range: 01 -- field 0..2
				startnib = 0;
				endnib = EXP_SIZE_1;
				break;
			case 2: // Range: 02 -- field 0..pointer
				startnib = 0;
				endnib = (usePointerP) ? pointerP : pointerQ;
				if (endnib >= WSIZE) {
					InfoMessage("Warning! pt >= WSIZE");
					startnib = 0;
					endnib = WSIZE_1;
				}
				break;
			case 3: // Range: 03 -- A (field 0..13)
				startnib = 0;
				endnib = WSIZE_1;
				break;
			case 4: // Range: 04 -- P..Q
				startnib = pointerP;
				endnib = pointerQ;
				// When P is above Q, the field runs from P to the top nibble.
				if (startnib > endnib)
					endnib = WSIZE_1;
				if (startnib >= WSIZE) {
					InfoMessage("Warning! p >= WSIZE");
					startnib = 0;
				}
				if (endnib >= WSIZE) {
					InfoMessage("Warning! q >= WSIZE");
					endnib = 0;
				}
				break;
			case 5: // Range: 05 -- X (field 2..2)
				startnib = endnib = EXP_SIZE_1;
				break;
			case 6: // Range: 06 -- M (field 3..12)
				startnib = 3;
				endnib = WSIZE_2;
				break;
			case 7: // Range: 07 -- field 13..13
				startnib = endnib = WSIZE_1;
				break;
			default:
				// can't happen
				startnib = endnib = 0;
				break;
		}

		// let's do it
		switch (opgenre) {
			case 0: // a[] = 0
				reg_zero(regA, startnib, endnib);
				break;
			case 1: // b[] = 0
				reg_zero(regB, startnib, endnib);
				break;
			case 2: // c[] = 0
				reg_zero(regC, startnib, endnib);
				break;
			case 3: // a[],b[] exch
				reg_exch(regA, regB, startnib, endnib);
				break;
			case 4: // b:=a[]
				reg_copy(regB, regA, startnib, endnib);
				break;
			case 5: // a[],c[] exch
				reg_exch(regA, regC, startnib, endnib);
				break;
			case 6: // c:=b[]
				reg_copy(regC, regB, startnib, endnib);
				break;
			case 7: // b[],c[] exch
				reg_exch(regB, regC, startnib, endnib);
				break;
			case 8: // a:=c[]
				reg_copy(regA, regC, startnib, endnib);
				break;
			case 9: // a=a+b
				carry = reg_add(regA, regA, regB, startnib, endnib, (byte) 0);
				break;
			case 10: // a=a+c
				carry = reg_add(regA, regA, regC, startnib, endnib, (byte) 0);
				break;
			case 11: // a=a+1
				// Increment adds the zero register with carry in 1; decrement below subtracts it
				// with borrow in 1.
				carry = reg_add(regA, regA, zero, startnib, endnib, (byte) 1);
				break;
			case 12: // a=a-b
				carry = reg_sub(regA, regA, regB, startnib, endnib, (byte) 0);
				break;
			case 13: // a=a-1
				carry = reg_sub(regA, regA, zero, startnib, endnib, (byte) 1);
				break;
			case 14: // a=a-c
				carry = reg_sub(regA, regA, regC, startnib, endnib, (byte) 0);
				break;
			case 15: // c=c+c
				carry = reg_add(regC, regC, regC, startnib, endnib, (byte) 0);
				break;
			case 16: // c=a+c
				carry = reg_add(regC, regA, regC, startnib, endnib, (byte) 0);
				break;
			case 17: // c=c+1
				carry = reg_add(regC, regC, zero, startnib, endnib, (byte) 1);
				break;
			case 18: // c=a-c
				carry = reg_sub(regC, regA, regC, startnib, endnib, (byte) 0);
				break;
			case 19: // c=c-1
				carry = reg_sub(regC, regC, zero, startnib, endnib, (byte) 1);
				break;
			case 20: // c=0-c
				// Subtracting from the zero register negates C within the field; carry is 1 unless
				// the field was all zero.
				carry = reg_sub(regC, zero, regC, startnib, endnib, (byte) 0);
				break;
			case 21: // c=0-c-1
				carry = reg_sub(regC, zero, regC, startnib, endnib, (byte) 1);
				break;
			case 22: // ?b#0
				carry = reg_test_nonequal(regB, zero, startnib, endnib,
						(byte) 0);
				break;
			case 23: // ?c#0
				carry = reg_test_nonequal(regC, zero, startnib, endnib,
						(byte) 0);
				break;
			case 24: // ?a<c
				// Subtracts into tmp so A stays unchanged; only the borrow, 1 when A < C over the
				// field, is kept.
				carry = reg_sub(tmp, regA, regC, startnib, endnib, (byte) 0);
				break;
			case 25: // ?a<b
				carry = reg_sub(tmp, regA, regB, startnib, endnib, (byte) 0);
				break;
			case 26: // ?a#0
				carry = reg_test_nonequal(regA, zero, startnib, endnib,
						(byte) 0);
				break;
			case 27: // ?a#c
				carry = reg_test_nonequal(regA, regC, startnib, endnib,
						(byte) 0);
				break;
			case 28: // a=sr a
				reg_shift_right(regA, startnib, endnib);
				break;
			case 29: // b=sr b
				reg_shift_right(regB, startnib, endnib);
				break;
			case 30: // c=sr c
				reg_shift_right(regC, startnib, endnib);
				break;
			case 31: // a=sl a
				reg_shift_left(regA, startnib, endnib);
				break;
			default:
				// can't happen
				break;
		}
	}

	/**
	 * Low 4 bits pick the group and the upper bits give operand b; e.g. 0x38 reaches op_misc_8
	 * with b=3.
	 */
	private static final void op_misc(short i) {
		byte b;
		int j;
		b = (byte) (i >> 4);
		switch (i & 0xf) {
			case 0: // miscellaneous functions
				op_misc_0(b);
				break;
			case 1: // kill P (where 0<=P<=13)
				if (b == 0xf) {// clall
					// Clears flags 0..7 only; flags 8..13 keep their values.
					for (b = 0; b <= 7; b++)
						flags[b] = false;
				} else if (b == 0x7) // rsi
					;
				else // ckf
					flags[pSetMap[b]] = false;
				break;
			case 2: // set P (where 0<=P<=13)
				if (b == 0xf) // rsuia()
					op_reset_keyboard();
				else if (b == 0x7) // ssuia()
					;
				else
					// ssf
					flags[pSetMap[b]] = true;
				break;
			case 3: // test flag P (where 0<=P<=13)
				if (b == 0xf) // scuia()
					op_check_keyboard();
				else if (b == 0x7) // cuia()
					;
				else if (flags[pSetMap[b]]) // if yes, skip next opcode
					carry = 1;
				else
					carry = 0;
				break;
			case 5: // test P == N, here P means field pointer
				// p-- wraps from 0 to 13.
				if (b == 0xf) { // p--
					if (usePointerP) {
						if (pointerP > 0)
							--pointerP;
						else
							pointerP = WSIZE_1;
					} else {
						if (pointerQ > 0)
							--pointerQ;
						else
							pointerQ = WSIZE_1;
					}
				} else if (b == 0x7) // cpuis
					;
				else {
					// Carry is 1 when the active pointer equals the mapped operand.
					if ((usePointerP) ? pointerP == pSetMap[b] : pointerQ == pSetMap[b])
						carry = 1;
					else
						carry = 0;
				}
				break;
			case 7: // set P=N, here P means field pointer
				if (b == 0xf) { // p++
					if (usePointerP) {
						if (pointerP == WSIZE_1)
							pointerP = 0;
						else
							++pointerP;
					} else {
						if (pointerQ == WSIZE_1)
							pointerQ = 0;
						else
							++pointerQ;
					}
				} else if (b == 0x7) // n=c or n=p
					;
				else if (usePointerP)
					pointerP = pSetMap[b];
				else
					pointerQ = pSetMap[b];
				break;
			case 4: // c[p]=N, here P means field pointer
				if (usePointerP) {
					// Stores operand b at the active pointer, then moves it down with wrap, so
					// successive words fill C toward nibble 0; from pointer 2, three words fill
					// nibbles 2, 1, 0 and leave the pointer at 13.
					regC[pointerP] = b;
					if (pointerP == 0)
						pointerP = WSIZE_1;
					else
						--pointerP; // p--
				} else {
					regC[pointerQ] = b;
					if (pointerQ == 0)
						pointerQ = WSIZE_1;
					else
						--pointerQ; // p--
				}
				break;
			case 6: // misc functions
				op_misc_6(b);
				break;
			case 8: // more misc functions
				op_misc_8(b);
				break;
			case 10: // dadd
				// With Lcd selected, the write goes to Lcd; otherwise the low nibble of address is
				// replaced by b and C is stored there.
				if (Lcd.__select)
					Lcd.write_reg(b, regC);
				else {
					address &= 0xff0;
					address |= b;
					write_reg(address);
				}
				break;
			case 11: // test input flag P
				if (b == 0xf || b == 0x7) { // off or ebika
					break;
				} else {
					if (inputFlags[pSetMap[b]])
						carry = 1;
					else
						carry = 0;
				}
				break;
			case 12: // more misc functions
				op_misc_C(b);
				break;
			case 13: // more misc functions
				op_misc_D(b);
				break;
			case 14: // binc
				if (Lcd.__select)
					Lcd.read_reg(b, regC);
				else {
					// Operand 0 reads the current address unchanged; others replace its low nibble
					// first.
					if (b == 0) {
						read_reg(address);
					} else {
						address &= 0x3f0;
						address |= b;
						read_reg(address);
					}
				}
				break;
			case 15: // more misc functions
				if (b == 0x7) // reset
					;
				else if (b == 0xf) { // f3
					Lcd.display_ci();
				} else {
					// Rotates C so nibble j lands at index 0 via tmp, as tmp[k] = C[(j+k) mod 14];
					// with j=3, C[3] becomes C[0] and C[2] becomes C[13].
					j = pSetMap[b];
					for (int i2 = 0; i2 < WSIZE; i2++) {
						tmp[i2] = regC[j];
						if (j == WSIZE_1)
							j = 0;
						else
							j++;
					}
					for (int i3 = 0; i3 < WSIZE; i3++)
						regC[i3] = tmp[i3];
				}
				break;

		}
	}

	private static final void op_misc_0(byte b) { // 0
		switch (b & 0xf) {
			case 0: // rtn
				// Pops only right after a call; the other cases share the closing break.
				if (gsubOn)
					__pc = pop_stack();
			case 1: // push c
			case 2: // pop c
			case 3: // push addr
			case 4: // pop addr
			case 5: // wprph
			case 6: // wpm
			case 7: // wrom
			default:
				break;
		}
	}

	private static final void op_misc_C(byte b) { // C
		switch (b & 0xf) {
			case 0: // dsplytest
				break;
			case 1: // c->n
				reg_copy(regN, regC, (byte) 0, WSIZE_1);
				break;
			case 2: // n->c;
				reg_copy(regC, regN, (byte) 0, WSIZE_1);
				break;
			case 3: // exchange c and n
				reg_exch(regC, regN, (byte) 0, WSIZE_1);
				break;
			case 4: // long ldi N
				// Makes evalopcode run the next word through op_ldi2 immediately.
				cpuState = CPU_LDI;
				break;
			case 5: // push c
				// Packs C[6..3] into an address with C[6] highest: nibbles 0,1,2,3 give 0x0123.
				int i = regC[6] << 12 | regC[5] << 8 | regC[4] << 4 | regC[3];
				push_stack(i);
				break;
			case 6: // pop c
				i = pop_stack();
				regC[6] = (byte) (i >> 12);
				regC[5] = (byte) (i >> 8 & 15);
				regC[4] = (byte) (i >> 4 & 15);
				regC[3] = (byte) (i & 15);
				break;
			case 7:
				break;
			case 8: // keys
				// Computed jump inside the current 256-word page: __pc 0x1234 with key code 0x45
				// becomes 0x1245.
				__pc &= 0xff00;
				__pc |= __keys & 0xff;
				break;
			case 9: // dadd
				i = regC[2] << 8 | regC[1] << 4 | regC[0];
				// The address is the low 10 bits of C[2..0].
				address = (short) (i & 0x3ff);
				break;
			case 10: // binc
				break;
			case 11: // dcom
				if (Lcd.__select)
					Lcd.write_annun(regC);
				else
					write_reg(address);
				break;
			case 12: // long ROM N
				i = regC[6] << 12 | regC[5] << 8 | regC[4] << 4 | regC[3];
				// Reads the ROM word addressed by C[6..3] into C[2..0] and charges one extra
				// cycle.
				short instr = read_rom(i);
				regC[2] = (byte) (instr >>> 8);
				regC[1] = (byte) (instr >> 4 & 15);
				regC[0] = (byte) (instr & 15);
				dcycles++;
				break;
			case 13: // or c and a
				for (i = 0; i < WSIZE; i++)
					regC[i] = (byte) (regC[i] | regA[i]);
				break;
			case 14: // and c and a
				for (i = 0; i < WSIZE; i++)
					regC[i] = (byte) (regC[i] & regA[i]);
				break;
			case 15:
				// Lcd is selected only when C[1] is 0xF and C[0] is 0xD; the selection reroutes
				// the dadd, binc and dcom opcodes.
				if (regC[1] == 0xf && regC[0] == 0xd)
					Lcd.__select = true;
				else
					Lcd.__select = false;
				break;
		}
	}

	private static final void op_misc_D(byte b) { // D
		switch (b & 0xf) {
			case 0: // uc->pc
			case 1: // c->regn
			case 2: // regn->c
			case 3: // rtn c
			case 4: // ?n = c
			case 5: // regn->c
			case 6: // s0 -> n
			case 7: // popdn //s1
			case 8: // pushupn
			case 9: // pushupc
			case 10: // Clregn
			case 11: // c->stk
			case 12: // m->stk
			case 13: // stk->c
			case 14: // m->c
			case 15: // clrstk
			default:
				break;
		}
	}

	private static final void op_misc_6(byte b) { // 6
		switch (b & 0xf) {
			case 1: // c->g
				// G pairs with the active nibble and the one above it; at the top nibble there is
				// no upper nibble, so G[1] is zeroed or, for g->c, left out.
				byte addr = usePointerP ? pointerP : pointerQ;
				byte addrPlus = (byte) (addr + 1);
				regG[0] = regC[addr];
				if (addrPlus == WSIZE)
					regG[1] = 0;
				else
					regG[1] = regC[addrPlus];
				break;
			case 2: // g->c
				addr = usePointerP ? pointerP : pointerQ;
				addrPlus = (byte) (addr + 1);
				regC[addr] = regG[0];
				if (addrPlus != WSIZE)
					regC[addrPlus] = regG[1];
				break;
			case 3: // c<->g
				addr = usePointerP ? pointerP : pointerQ;
				addrPlus = (byte) (addr + 1);
				byte saved;
				saved = regG[0];
				regG[0] = regC[addr];
				regC[addr] = saved;
				if (addrPlus == WSIZE)
					regG[1] = 0;
				else {
					saved = regG[1];
					regG[1] = regC[addrPlus];
					regC[addrPlus] = saved;
				}
				break;
			case 4:
				break;
			case 5: // c->m
				reg_copy(regM, regC, (byte) 0, WSIZE_1);
				break;
			case 6: // m->c
				reg_copy(regC, regM, (byte) 0, WSIZE_1);
				break;
			case 7: // c<->m
				reg_exch(regC, regM, (byte) 0, WSIZE_1);
				break;
			case 8:
				break;
			case 9: // save flags
				for (byte i = 0; i <= 7; i++)
					savedFlags[i] = flags[i];
				break;
			case 10: // rest flags
				for (byte i = 0; i <= 7; i++)
					flags[i] = savedFlags[i];
				break;
			case 11: // c<->svflags
				for (byte i = 0; i <= 7; i++) {
					boolean tmp;
					tmp = flags[i];
					flags[i] = savedFlags[i];
					savedFlags[i] = tmp;
				}
				break;
			case 12:
				break;
			case 13: // touchc
				// Flags 0..3 come from bits 0..3 of C[0] and flags 4..7 from C[1].
				flags[0] = (regC[0] & 1) != 0;
				flags[1] = (regC[0] & 2) != 0;
				flags[2] = (regC[0] & 4) != 0;
				flags[3] = (regC[0] & 8) != 0;
				flags[4] = (regC[1] & 1) != 0;
				flags[5] = (regC[1] & 2) != 0;
				flags[6] = (regC[1] & 4) != 0;
				flags[7] = (regC[1] & 8) != 0;
				break;
			case 14: // c<-fl
				// Packs flags the same way: only flags 0 and 5 set gives C[0]=1 and C[1]=2.
				regC[0] = (byte) ((flags[0] ? 1 : 0) | (flags[1] ? 2 : 0)
						| (flags[2] ? 4 : 0) | (flags[3] ? 8 : 0));
				regC[1] = (byte) ((flags[4] ? 1 : 0) | (flags[5] ? 2 : 0)
						| (flags[6] ? 4 : 0) | (flags[7] ? 8 : 0));
				break;
			case 15: // swap c<-fl
				// Keeps the old nibbles so the flags take C's original values after C is
				// overwritten.
				byte x0 = regC[0];
				byte x1 = regC[1];
				regC[0] = (byte) ((flags[0] ? 1 : 0) | (flags[1] ? 2 : 0)
						| (flags[2] ? 4 : 0) | (flags[3] ? 8 : 0));
				regC[1] = (byte) ((flags[4] ? 1 : 0) | (flags[5] ? 2 : 0)
						| (flags[6] ? 4 : 0) | (flags[7] ? 8 : 0));
				flags[0] = (x0 & 1) != 0;
				flags[1] = (x0 & 2) != 0;
				flags[2] = (x0 & 4) != 0;
				flags[3] = (x0 & 8) != 0;
				flags[4] = (x1 & 1) != 0;
				flags[5] = (x1 & 2) != 0;
				flags[6] = (x1 & 4) != 0;
				flags[7] = (x1 & 8) != 0;
				break;
		}
	}

	private static final void op_misc_8(byte b) { // 8
		switch (b & 0xf) {
			case 0: // drop top of return stack
				pop_stack();
				break;
			case 1: // reset
				// Restarts at address 0 and sleeps; run executes nothing until a wake.
				__pc = 0;
				__sleep = true;
				break;
			case 2: // p=p
				usePointerP = true;
				break;
			case 3: // q=q
				usePointerP = false;
				break;
			case 4: // ?p=q
				carry = (byte) ((pointerP == pointerQ) ? 1 : 0);
				break;
			case 5: // go64
				carry = 0;
				break;
			case 6: // cl_bin_regs
				for (int i = 0; i < WSIZE; i++) {
					regC[i] = regB[i] = regA[i] = 0;
				}
				break;
			case 7: // gotodadd
				// Jumps to the address held in C[6..3].
				__pc = (regC[6] << 12 | regC[5] << 8 | regC[4] << 4 | regC[3]);
				break;
			case 8: // key
				// Key code high nibble goes to C[4], low to C[3]; the buzz fires once while a key
				// is down.
				regC[4] = (byte) (__keys >> 4);
				regC[3] = (byte) (__keys & 15);
				if (__keys != 0 && Scanner.__key_down && __bzzzt) {
					Key.bzzzt();
					__bzzzt = false;
				}
				break;
			case 9: // hex
				base = 16;
				break;
			case 10: // dec
				base = 10;
				break;
			case 11: // poff
				Lcd.display_off();
				break;
			case 12: // dtoggle
				Lcd.display_togle();
				break;
			case 13: // return if carry
				// Returns only when the previous instruction left carry 1.
				if (prevCarry == 1)
					__pc = pop_stack();
				break;
			case 14: // return if no carry
				if (prevCarry == 0)
					__pc = pop_stack();
				break;
			case 15: // return normal
				__pc = pop_stack();
				break;
		}
	}

	/**
	 * Masks to 10 bits; writes to addresses at or above 256 or to disabled registers are dropped.
	 */
	private static final void write_reg(short r) {
		r &= 0x3ff;
		if ((r < 256) && (ramWrite[r]))
			for (int i = 0; i < WSIZE; i++)
				__ram[r][i] = regC[i];
	}

	/**
	 * Addresses at or above 256 read as all zeros.
	 */
	private static void read_reg(short r) {
		r &= 0x3ff;
		if (r < 256)
			for (int i = 0; i < WSIZE; i++)
				regC[i] = __ram[r][i];
		else
			for (int i = 0; i < WSIZE; i++)
				regC[i] = 0;
	}

	private static final void cpu_init() {
		__pc = 0;
		carry = 0;
		__sleep = false;
		__kill = false;
		// nib mem
		reg_zero(regA, (byte) 0, WSIZE_1);
		reg_zero(regB, (byte) 0, WSIZE_1);
		reg_zero(regC, (byte) 0, WSIZE_1);
		reg_zero(regM, (byte) 0, WSIZE_1);
		reg_zero(regN, (byte) 0, WSIZE_1);
		reg_zero(regG, (byte) 0, (byte) 1);
		// bin mem
		base = 16;
		usePointerP = true;
		pointerP = 0;
		pointerQ = 0;
		// flags
		for (int i = 0; i < WSIZE; i++)
			inputFlags[i] = flags[i] = false;
		for (int i = 0; i < 8; i++)
			savedFlags[i] = false;
		// RAM
		for (int i = 0x00; i <= 0xff; i++) {
			ramWrite[i] = false;
			reg_zero(__ram[i], (byte) 0, WSIZE_1);
		}

		// These write-enabled ranges are also the RAM registers saveStateBuff and loadStateBuff
		// carry.
		for (int i = 0x00; i <= 0x0f; i++)
			ramWrite[i] = true;
		for (int i = 0xc0; i <= 0xff; i++)
			ramWrite[i] = true;

		Lcd.display_off();
	}

	// ////////////////////////////////////////////////////////////
	// Load
	// ////////////////////////////////////////////////////////////

	private static final short read_rom(int addr) {
		// Reads at or beyond 12288 words return 0.
		if (addr < 12288)
			return romData[addr];
		else
			return 0;
	}

	// ////////////////////////////////////////////////////////////
	// Eval
	// ////////////////////////////////////////////////////////////

	public static final void evalopcode() {
		short inst;
		short opcd;
		// Carry is zeroed before each word so only the executed instruction sets it, and __pc
		// advances before dispatch so branches and pushed returns see the next address.
		do {
			inst = read_rom(__pc);
			carry = 0;
			if (cpuState == CPU_BRANCH) {
				// Addition binds before the mask, so __pc + 1 wraps to 16 bits.
				__pc = 0xffff & __pc + 1;
				op_branch_long2(inst);
				cpuState = CPU_NORM;
			} else if (cpuState == CPU_LDI) {
				__pc = 0xffff & __pc + 1;
				op_ldi2(inst);
				cpuState = CPU_NORM;
			} else {
				// Bits above the low two form the operand; e.g. 0x12E has class 2 (arithmetic) and
				// operand 0x4B.
				opcd = (short) (inst >> 2);
				__pc = 0xffff & __pc + 1;
				switch (inst & 3) { // switch on the end of the opcode
					case 0:
						op_misc(opcd);
						break;
					case 1:
						op_branch_long(opcd);
						break;
					case 2:
						op_arith(opcd);
						break;
					case 3:
						op_goto_short(opcd);
						break;
				}
				// Cleared only after single-word instructions, so a call's second word leaves it
				// set for the following instruction.
				gsubOn = false;
			}
			dcycles++;
			prevCarry = carry;
		}
		// When ldi or long branch instructions are called, their second word is executed at once
		while (cpuState != CPU_NORM);
	}

	// ////////////////////////////////////////////////////////////
	// Keys scanner
	// ////////////////////////////////////////////////////////////

	private static final void op_check_keyboard() {
		// Stores Scanner's result both in __kyf and as carry.
		carry = (byte) ((__kyf = Scanner.op_check_keyboard()) ? 1 : 0);
	}

	private static final void op_reset_keyboard() {
		Scanner.op_reset_keyboard();
	}

	// ////////////////////////////////////////////////////////////
	// Load Rom
	// ////////////////////////////////////////////////////////////

	private static final boolean loadSystemRom(int romIndex,
											   InputStream resourceId) {
		int b, addr;
		boolean odd = false;
		addr = 0;
		try (resourceId) {
			// Bytes are paired high byte first into 16-bit words, and a trailing odd byte is
			// dropped. The stream is closed when the read ends, on success or on error.
			while ((b = resourceId.read()) != -1) {
				if (odd) {
					// Each pair forms one word high byte first: bytes 0x01, 0x2A store 0x012A at
					// romIndex, which then advances.
					addr = addr << 8 | b;
					romData[romIndex++] = (short) addr;
				} else
					addr = b;
				odd = !odd;
			}
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////
	// Full Constructor
	// ////////////////////////////////////////////////////////////
	public Nut() {
		// All three loads run even after one fails, since &= does not short-circuit, and __romOk
		// ends true only if all succeed.
		if (!__romOk) {
			__romOk = loadSystemRom(0, __resources.openRawResource(R.raw.nut0));
			__romOk &= loadSystemRom(0x1000, __resources.openRawResource(R.raw.nut1));
			__romOk &= loadSystemRom(0x2000, __resources.openRawResource(R.raw.nut2));
		}
		if (__romOk) {
			__nut = this;
			// Skipping init keeps state already restored by loadStateBuff.
			if (!__valid) {
				cpu_init();
			}
		} else { // error while rom read
			// A null __nut tells callers the ROM could not be read.
			__nut = null;
		}
	}

	// /////////////////////////////////////////////////////////////
	// State save/load methods
	// /////////////////////////////////////////////////////////////

	private static final void readRegBuff(BufferedReader in, byte[] reg, int from, int to) throws IOException {
		// One line per register, one character per nibble; letters give values above 9, as 'C'
		// minus '0' is 19, so it is recomputed as 'C' minus 'A' plus 10 = 12. A short line throws
		// StringIndexOutOfBoundsException and end of stream a NullPointerException.
		String buff = in.readLine();
		for (int i=from;i<=to;i++) {
			char c = buff.charAt(i);
			reg[i] = (byte) (c-'0');
			if (reg[i]>9) reg[i]=(byte) (c-'A'+0xa);
		}
	}

	private static final void readFlagBuff(BufferedReader in, boolean[] reg, int from, int to) throws IOException {
		String buff = in.readLine();
		for (int i=from;i<=to;i++) {
			// Only '1' reads as set; any other character clears the flag.
			char c = buff.charAt(i);
			reg[i] = c == '1';
		}
	}

	public static void loadStateBuff(BufferedReader in) throws IOException {
		// Reads lines in exactly saveStateBuff's order; malformed numbers throw
		// NumberFormatException and leave the state partly loaded.
		readRegBuff(in, regA, 0, WSIZE_1);
		readRegBuff(in, regB, 0, WSIZE_1);
		readRegBuff(in, regC, 0, WSIZE_1);
		readRegBuff(in, regM, 0, WSIZE_1);
		readRegBuff(in, regN, 0, WSIZE_1);
		readRegBuff(in, regG, 0, 1);

		readFlagBuff(in, savedFlags, 0, 7);
		readFlagBuff(in, inputFlags, 0, WSIZE_1);
		readFlagBuff(in, flags, 0, WSIZE_1);

		usePointerP = Boolean.parseBoolean(in.readLine());
		pointerP = Byte.decode(in.readLine());
		pointerQ = Byte.decode(in.readLine());
		base = Byte.decode(in.readLine());
		carry = Byte.decode(in.readLine());
		prevCarry = Byte.decode(in.readLine());
		branchCarry = Byte.decode(in.readLine());
		cpuState = Byte.decode(in.readLine());
		__pc = Integer.decode(in.readLine());
		lowPc = Integer.decode(in.readLine());
		stack[0] = Integer.decode(in.readLine());
		stack[1] = Integer.decode(in.readLine());
		stack[2] = Integer.decode(in.readLine());
		stack[3] = Integer.decode(in.readLine());
		gsubOn = Boolean.parseBoolean(in.readLine());
		address = Short.decode(in.readLine());

		// RAM
		for (int i = 0; i <= 0x0f; i++)
			readRegBuff(in, __ram[i], 0, WSIZE_1);
		for (int i = 0xc0; i <= 0xff; i++)
			readRegBuff(in, __ram[i], 0, WSIZE_1);
		// All 256 write-enable flags come from one 256-character line.
		readFlagBuff(in, ramWrite, 0, 255);

		__kyf = Boolean.parseBoolean(in.readLine());
		__keys = Short.decode(in.readLine());
		dcycles = Integer.decode(in.readLine());
		__sleep = Boolean.parseBoolean(in.readLine());
		__kill = Boolean.parseBoolean(in.readLine());
		__valid = Boolean.parseBoolean(in.readLine());
		__wake = Boolean.parseBoolean(in.readLine());
		__wake_cy = Boolean.parseBoolean(in.readLine());
	}

	private static final void writeRegBuff(BufferedWriter out, byte[] reg, int from, int to) throws IOException {
		for (int i=from;i<=to;i++) {
			// Each nibble must be 0..15 to index HEX.
			out.write(HEX[reg[i]]);
		}
		out.write("\n");
	}

	private static final void writeFlagBuff(BufferedWriter out, boolean[] reg, int from, int to) throws IOException {
		for (int i=from;i<=to;i++) {
			out.write(reg[i] ? "1" : "0");
		}
		out.write("\n");
	}

	public static void saveStateBuff(BufferedWriter out) throws IOException {
		// Output stays in the writer's buffer until the caller flushes or closes it.
		writeRegBuff(out, regA, 0, WSIZE_1);
		writeRegBuff(out, regB, 0, WSIZE_1);
		writeRegBuff(out, regC, 0, WSIZE_1);
		writeRegBuff(out, regM, 0, WSIZE_1);
		writeRegBuff(out, regN, 0, WSIZE_1);
		writeRegBuff(out, regG, 0, 1);

		writeFlagBuff(out, savedFlags, 0, 7);
		writeFlagBuff(out, inputFlags, 0, WSIZE_1);
		writeFlagBuff(out, flags, 0, WSIZE_1);

		// Numbers are written in decimal, which the decode calls in loadStateBuff read back.
		out.write(String.valueOf(usePointerP)+"\n");
		out.write(String.valueOf(pointerP)+"\n");
		out.write(String.valueOf(pointerQ)+"\n");
		out.write(String.valueOf(base)+"\n");
		out.write(String.valueOf(carry)+"\n");
		out.write(String.valueOf(prevCarry)+"\n");
		out.write(String.valueOf(branchCarry)+"\n");
		out.write(String.valueOf(cpuState)+"\n");
		out.write(String.valueOf(__pc)+"\n");
		out.write(String.valueOf(lowPc)+"\n");
		out.write(String.valueOf(stack[0])+"\n");
		out.write(String.valueOf(stack[1])+"\n");
		out.write(String.valueOf(stack[2])+"\n");
		out.write(String.valueOf(stack[3])+"\n");
		out.write(String.valueOf(gsubOn)+"\n");
		out.write(String.valueOf(address)+"\n");

		// RAM
		for (int i = 0; i <= 0x0f; i++)
			writeRegBuff(out,__ram[i], 0, WSIZE_1);
		for (int i = 0xc0; i <= 0xff; i++)
			writeRegBuff(out,__ram[i], 0, WSIZE_1);
		writeFlagBuff(out,ramWrite, 0, 255);

		out.write(String.valueOf(__kyf)+"\n");
		out.write(String.valueOf(__keys)+"\n");
		out.write(String.valueOf(dcycles)+"\n");
		out.write(String.valueOf(__sleep)+"\n");
		out.write(String.valueOf(__kill)+"\n");
		out.write(String.valueOf(__valid)+"\n");
		out.write(String.valueOf(__wake)+"\n");
		out.write(String.valueOf(__wake_cy)+"\n");
	}

	// ////////////////////////////////////////////////////////////
	// main thread methods
	// ////////////////////////////////////////////////////////////

	public static void wake(boolean state) {
		// Acts only while sleeping; the flags are set before the interrupt so run's handler sees
		// them.
		if (__sleep) {
			__wake = true;
			__wake_cy = state;
			Nut current = __nut;
			if (current != null) current.interrupt();
		}
	}

	public static boolean kill() {
		Nut current = __nut;
		if (current != null) {
			// Returns false when the thread is not running; otherwise it sets __kill and
			// interrupts every 200 ms until run clears __nut. Repeating covers a kill that lands
			// before run zeroes __kill at its start.
			if (!current.isAlive()) return false;
			Nut running;
			while ((running = __nut) != null) {
				__kill = true;
				running.interrupt();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		__kill = false;
		for (; ; ) {
			try {
				// The 95 ms pause paces batches; an interrupt ends it early, clears a pending wake
				// and exits on kill.
				Thread.sleep(95);
			} catch (InterruptedException e1) {
				if (__wake)
					__wake = false;
				if (__kill) {
					__nut = null;
					__kill = false;
					return;
				}
			}
			dcycles = 0;
			do {
				if (__kill) {
					__nut = null;
					__kill = false;
					return;
				}
				// --- Evalopcode -----------------------------------------------------------------------------------
				if (!__sleep) evalopcode(); // Execute one opcode;

				// --- Lcd Refresh ----------------------------------------------------------------------------------
				if (Lcd.__wait > 0) {
					Lcd.__wait--;
					if (Lcd.__wait == 0)
						Lcd.refresh();
					else if (__sleep) {
						Lcd.__wait = 0;
						Lcd.refresh();
					}
				}

				// --- Sleeping -------------------------------------------------------------------------------------
				while (__sleep) {
					try {
						// Hour-long sleeps repeat until an interrupt brings a wake or a kill; a
						// wake loads both carry and prevCarry from __wake_cy so the first
						// instruction afterwards can test it.
						Thread.sleep(3600000);
					} catch (InterruptedException e2) {
						if (__wake) {
							__sleep = false;
							prevCarry = carry = (byte) (__wake_cy ? 1 : 0);
							__wake = false;
						}
						if (__kill) {
							__nut = null;
							__kill = false;
							return;
						}
					}
				}
			} while (dcycles < 650);
		}
	}

	/**
	 * Receives op_arith's range warnings; its body is empty, so they are discarded.
	 */
	private static void InfoMessage(String buf) {
	}

}
