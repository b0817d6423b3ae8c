/*
 * Emulates the calculator's display controller as a custom Android view. Three static 12-entry
 * registers (__a, __b, __c) hold one character slot per entry, and __e holds 12 annunciator flag
 * bits. Up to three instances exist: the character line, the annunciator strip and a top strip,
 * each painting a band of Util.__skinUp as background, so Util.initSkin must run before
 * construction and setSize must supply geometry before drawing. Callers move data through
 * read_reg, write_reg and the annunciator methods, which copy whole registers or shift one slot at
 * a time while rotating them, and refresh then posts a redraw. The flags, __e and all three
 * registers persist through saveStateBuff and loadStateBuff.
 */
package o2s.emul.hp41c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Lcd extends View {
    /**
     * Annunciator bitmap, decoded by the first constructor only and shared by every instance.
     */
    private static Bitmap __b_annun = null;
    /**
     * Eight glyph strips indexed by a slot's combined code shifted right by four; strip 0 also
     * supplies the punctuation glyphs.
     */
    private static Bitmap[] __b_d = new Bitmap[8];
    /**
     * One entry per display slot, with slot 0 drawn rightmost. __a picks the glyph column (0–15),
     * the low two bits of __b and whether __c is non-zero pick the strip, and __b shifted right by
     * two picks a punctuation glyph, with 0 meaning none.
     */
    private static byte[] __a = new byte[12];
    private static byte[] __b = new byte[12];
    private static byte[] __c = new byte[12];
    // annunciators register
    private static short __e;
    /**
     * Band of the up skin behind this view; _h is its height in reference pixels and becomes the
     * source height in onDraw.
     */
    private Bitmap _background = null;
    private float _lastX = 0;
    private int _h = 0;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();

        // Only the character and annunciator views open the menu, on the first finger down;
        // returning true consumes every event for all three views.
        if ((action == MotionEvent.ACTION_DOWN) && ((this == __lcd) || (this == __annunciators))) {
            HP41CActivity.__menu.show();
        }

        return true;
    }

    public boolean lcdTouchedShort() {
        return (this == __lcd);
    }

    public Lcd(Context context, int option) {
        super(context);

        // The null check means decoding happens only on the first constructor call.
        if (__b_annun == null) {
            __b_annun = BitmapFactory.decodeResource(getResources(), R.drawable.hp41ann);
            __b_d[0] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d0t);
            __b_d[1] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d1t);
            __b_d[2] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d2t);
            __b_d[3] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d3t);
            __b_d[4] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d4t);
            __b_d[5] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d5t);
            __b_d[6] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d6t);
            __b_d[7] = BitmapFactory.decodeResource(getResources(), R.drawable.hp41d7t);
        }

        // Option 0 is the character line, 1 the annunciator strip, and any other value the top
        // strip. Each option stores this instance in a static field, replacing any earlier one,
        // and crops the matching band of Util.__skinUp at full reference width.
        if (option == 0) {
            // LCD
            __lcd = this;
            _background = Bitmap.createBitmap(Util.__skinUp, 0, Util.__y_lcd, Util.__widthRef, Util.__h_lcd);
            _h = Util.__h_lcd;
        } else if (option == 1) {
            // Annunciators
            __annunciators = this;
            _background = Bitmap.createBitmap(Util.__skinUp, 0, Util.__y_ann, Util.__widthRef, Util.__h_ann);
            _h = Util.__h_ann;
        } else {
            // TOP icones
            __top = this;
            _background = Bitmap.createBitmap(Util.__skinUp, 0, Util.__y_top, Util.__widthRef, Util.__h_top);
            _h = Util.__h_top;
        }

        setClickable(true);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private static Lcd __lcd;
    private static Lcd __annunciators;
    private static Lcd __top;

    // LCD position
    private static float __lcd_x1, __lcd_y1, __lcd_y2, __lcd_dx, __lcd_dx1, __lcd_dx2, __lcd_dx3;
    // annunciators position
    private static final int __annun_x_o[] = {400, 340, 320, 305, 290, 275, 260, 195, 143, 130, 70, 25};
    private static final int __annun_w_o[] = {48, 42, 8, 8, 8, 8, 8, 40, 28, 12, 36, 29};

    /**
     * Scaled annunciator x positions and widths. The initial values equal the reference ones
     * because setSize at width 480 gives a scale of exactly one.
     */
    private static float __annun_p[] = {400, 340, 320, 305, 290, 275, 260, 195, 143, 130, 70, 25};
    private static int __annun_w[] = {48, 42, 8, 8, 8, 8, 8, 40, 28, 12, 36, 29};
    private static float __annun_h = 12;
    private static int __width;

    /**
     * Derives all display geometry from the view width through one cell width, __lcd_dx. At width
     * 480: dx = 480/12*38/40 = 38, dx1 = 28, dx2 = 9, dx3 = 26, y1 = 10, y2 = 47, and x1 = 480 -
     * 38 - (480 - 456 - 8)/2 = 434, the left edge of the rightmost slot. Every annunciator length
     * is its reference value times dx/38.
     */
    public static void setSize(int width, int height) {
        __width = width;

        __lcd_dx = width / (float) 12 * 38 / 40;
        __lcd_dx1 = __lcd_dx * 28 / 38;
        __lcd_dx2 = __lcd_dx * 9 / 38;
        __lcd_dx3 = __lcd_dx * 26 / 38;
        __lcd_x1 = width - __lcd_dx - (width - 12 * __lcd_dx - 8 * __lcd_dx / 38) / 2;
        __lcd_y1 = __lcd_dx * 10 / 38;
        __lcd_y2 = __lcd_dx * 47 / 38;

        for (int i = 0; i < 12; i++) {
            __annun_p[i] = __annun_x_o[i] * __lcd_dx / 38;
            __annun_w[i] = (int) (__annun_w_o[i] * __lcd_dx / 38);
        }
        __annun_h = __lcd_dx * 13 / 38;


        // Optimize for the paint
        __41paint.setFilterBitmap(true);
        __41Apaint.setFilterBitmap(true);
    }

    private static Rect __41src = new Rect();
    private static RectF __41dst = new RectF();
    private static Rect __41Asrc = new Rect();
    private static RectF __41Adst = new RectF();
    private static Paint __41paint = new Paint();
    private static Paint __41Apaint = new Paint();

    /**
     * Draws the 12 slots right to left: slot 0 goes to the cell at __lcd_x1, and each following
     * slot goes one __lcd_dx further left. Source glyphs are 26×37 at a 35-pixel pitch.
     */
    private static void drawLcd41b(Canvas canvas) {
        __41src.set(0, 0, 26, 37);

        __41dst.set(__lcd_x1, __lcd_y1, __lcd_x1 + __lcd_dx3, __lcd_y2);

        for (int i = 0; i < 12; i++) {
            // Combines the three registers into a 7-bit code, assuming __a[i] fits in four bits.
            // Example: __a = 5, __b = 6, __c = 0 gives 5 | (2 << 4) = 37, so strip 2, column 5
            // (source x 175), and punctuation index 6 >> 2 = 1.
            int c = __a[i] | ((__b[i] & 3) << 4) | (__c[i] != 0 ? 0x40 : 0);
            int y = c >> 4;
            int x = c & 15;


            int xa = __b[i];

            __41src.left = x * 35; // 35
            __41src.right = __41src.left + 26;

            canvas.drawBitmap(__b_d[y], __41src, __41dst, __41paint);

            xa = xa >> 2;

            // A punctuation glyph is the 9 pixels after column xa's 26-pixel glyph in strip 0. It
            // is drawn into a narrow box from x + dx1 to x + dx3 + dx2 (462 to 469 at width 480),
            // and the box is then reset to the next slot to the left.
            if (xa > 0) {
                __41src.left = xa * 35 + 27;
                __41src.right = __41src.left + 9;
                __41dst.left += __lcd_dx1;
                __41dst.right += __lcd_dx2;

                canvas.drawBitmap(__b_d[0], __41src, __41dst, __41paint);

                __41dst.left -= __lcd_dx1 + __lcd_dx;
                __41dst.right = __41dst.left + __lcd_dx3;
            } else {
                // With no punctuation, the box just shifts left by one cell.
                __41dst.left -= __lcd_dx;
                __41dst.right -= __lcd_dx;

            }
        }

    }

    /**
     * Draws each set bit of __e from bit 0 upward, copying the reference x range of the
     * annunciator bitmap into the scaled range on screen. Bit 0 is the rightmost indicator at
     * reference x 400, and bit 11 is the leftmost at 25.
     */
    private static void drawAnn41(Canvas canvas) {
        // Integer division of the reference strip height: 29 / 5 = 5.
        float y0 = Util.__h_ann / 5;

        // Only the top and bottom matter here; left and right are replaced for each indicator.
        __41Asrc.set(0, 0, 9, 11);

        __41Adst.set(0, y0, 0, y0 + __annun_h);

        int bit = 1;

        for (int p = 0; p < 12; p++) {
            if ((__e & bit) != 0) {
                __41Asrc.left = __annun_x_o[p];
                __41Asrc.right = __annun_x_o[p] + __annun_w_o[p];
                __41Adst.left = __annun_p[p];
                __41Adst.right = __annun_p[p] + __annun_w[p];

                canvas.drawBitmap(__b_annun, __41Asrc, __41Adst, __41Apaint);
            }

            bit = bit << 1;
        }
    }

    private static Rect __41Dsrc = new Rect();
    private static RectF __41Ddst = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Stretches the reference-width background band to the measured view size, which is all
        // the top strip ever draws; glyphs appear only while __enable is set.
        __41Dsrc.set(0, 0, Util.__widthRef, _h);
        __41Ddst.set(0, 0, width, height);
        canvas.drawBitmap(_background, __41Dsrc, __41Ddst, null);

        if (__enable) {
            if (this == __lcd) {
                drawLcd41b(canvas);
            } else if (this == __annunciators) {
                drawAnn41(canvas);
            }
        }
    }


    public static boolean __enable = false; // LCD on/off
    public static boolean __select = false;// Display selected ?


    private static boolean __annun_too = false;
    public static int __wait = 0;

    /**
     * Requires the character view to exist. postInvalidate allows calls off the UI thread. The
     * annunciator view is redrawn only once, after a display on/off change has flagged it.
     */
    public static void refresh()  // digit have changed, send event to UI thread
    {
        __lcd.postInvalidate();
        if (__annun_too) {
            __annunciators.postInvalidate();
            __annun_too = false;
        }
    }

    /**
     * Only an enabled display with a constructed view schedules the annunciator redraw and sets
     * __wait to 5; the display ends disabled either way.
     */
    public static void display_off() {
        if ((__lcd != null) && (__enable)) {
            __annun_too = true;
            __wait = 5;
        }
        __enable = false;
    }

    /**
     * Unlike display_off, this flips the state on every call and sets __wait to 1 whenever the
     * view exists.
     */
    public static void display_togle() {
        __enable = !__enable;

        if (__lcd != null) {
            __annun_too = true;
            __wait = 1;
        }
    }

    /**
     * Splits the 12-bit annunciator register into three nibbles, low first, and zeros entries 3 to
     * 13, so rdata needs at least 14 entries. Example: __e = 0x5A3 gives 3, 10, 5.
     */
    private static void __read_annun(byte[] rdata) {
        short b1 = __e;

        rdata[0] = (byte) (b1 & 15);
        rdata[1] = (byte) ((b1 >> 4) & 15);
        rdata[2] = (byte) (b1 >> 8);

        rdata[13] = 0;
        rdata[12] = 0;
        rdata[11] = 0;
        rdata[10] = 0;
        rdata[9] = 0;
        rdata[8] = 0;
        rdata[7] = 0;
        rdata[6] = 0;
        rdata[5] = 0;
        rdata[4] = 0;
        rdata[3] = 0;
    }

    public static void write_annun(byte[] rdata) {


        // Inverse of __read_annun, assuming each of the three entries is below 16. Unlike refresh,
        // it redraws the annunciator view at once and needs that view constructed.
        int b1 = rdata[0] | (rdata[1] << 4);

        __e = (short) (b1 | (rdata[2] << 8));

        __annunciators.postInvalidate();
    }


    /**
     * Rotates a 12-entry register by one place. Reversed, every entry moves up one and entry 11
     * wraps to 0 ([0..11] becomes [11,0,..,10]); otherwise every entry moves down and entry 0
     * wraps to 11. Twelve rotations restore the original order.
     */
    private static void __lcd_rot(byte[] rdata, boolean dreverse) {
        if (dreverse) {
            byte firstX = rdata[11];

            for (int p = 11; p > 0; p--)
                rdata[p] = rdata[p - 1];

            rdata[0] = firstX;
        } else {
            byte firstX = rdata[0];

            for (int p = 0; p < 11; p++)
                rdata[p] = rdata[p + 1];

            rdata[11] = firstX;
        }
    }

    /**
     * Copies a whole register without changing it, reversed so that rdata[0] holds entry 11, and
     * zeros the last two of 14 entries.
     */
    private static void __lcd_rd_reg12(byte[] rdata, byte[] reg) {
        for (int i = 0, j = 11; i < 12; i++, j--)
            rdata[i] = reg[j];

        rdata[13] = 0;
        rdata[12] = 0;
    }

    /**
     * Takes one entry from each register selected by the mask (1 = __a, 2 = __b, 4 = __c), in that
     * order, from index 11 when reversed or 0 otherwise. It then rotates that register so the next
     * read returns the neighbouring entry. Example: mask 3 forward gives rdata = {__a[0], __b[0],
     * 0, ...} and leaves both registers rotated one place.
     */
    private static void __lcd_rd_reg1(byte[] rdata, int reg, boolean dreverse) {
        int p;

        int i = 0;

        if (dreverse) p = 11;
        else p = 0;

        if ((reg & 1) != 0) {
            rdata[i++] = __a[p];
            __lcd_rot(__a, dreverse);
        }

        if ((reg & 2) != 0) {
            rdata[i++] = __b[p];
            __lcd_rot(__b, dreverse);
        }

        if ((reg & 4) != 0) {
            rdata[i++] = __c[p];
            __lcd_rot(__c, dreverse);
        }

        for (; i < 14; i++) rdata[i] = 0;
    }

    /**
     * As __lcd_rd_reg1 repeated count times, so selected registers times count must not exceed 14.
     * M1 reads 2 × 6 entries and M2 3 × 4, leaving each register read rotated six or four places.
     */
    private static void __lcd_rd_reg(byte[] rdata, int reg, int count, boolean dreverse) {
        int p;

        int i = 0;

        if (dreverse) p = 11;
        else p = 0;

        // Entries interleave by round: M1 gives __a[11], __b[11], __a[10], __b[10] and so on down
        // to index 6.
        for (int x = 0; x < count; x++) {
            if ((reg & 1) != 0) {
                rdata[i++] = __a[p];
                __lcd_rot(__a, dreverse);
            }

            if ((reg & 2) != 0) {
                rdata[i++] = __b[p];
                __lcd_rot(__b, dreverse);
            }

            if ((reg & 4) != 0) {
                rdata[i++] = __c[p];
                __lcd_rot(__c, dreverse);
            }
        }

        for (; i < 14; i++) rdata[i] = 0;
    }

    /**
     * Dispatches a register number to a read; a number with no case leaves rdata untouched. Only 0
     * to 2 and 5 leave the registers in place, because every single-slot or M read rotates them.
     */
    public static void read_reg(int reg, byte[] rdata) {
        switch (reg) {
            case 0:
                __lcd_rd_reg12(rdata, __a);
                break; // AR
            case 1:
                __lcd_rd_reg12(rdata, __b);
                break; // BR
            case 2:
                __lcd_rd_reg12(rdata, __c);
                break; // CR

            case 3:
                __lcd_rd_reg(rdata, 3, 6, true);
                break; // Read M1

            case 4:
                __lcd_rd_reg(rdata, 7, 4, true);
                break; // Read M2

            case 5:
                __read_annun(rdata);
                break; // Read Annun

            case 6:
                __lcd_rd_reg1(rdata, 4, true);
                break; // var reg

            case 7:
                __lcd_rd_reg1(rdata, 1, false);
                break; // var reg
            case 8:
                __lcd_rd_reg1(rdata, 2, false);
                break; // var reg
            case 9:
                __lcd_rd_reg1(rdata, 4, false);
                break; // var reg
            case 10:
                __lcd_rd_reg1(rdata, 1, true);
                break; // var reg
            case 11:
                __lcd_rd_reg1(rdata, 2, true);
                break; // var reg
            case 12:
                __lcd_rd_reg1(rdata, 3, false);
                break; // var reg
            case 13:
                __lcd_rd_reg1(rdata, 3, true);
                break; // var reg
            case 14:
                __lcd_rd_reg1(rdata, 7, false);
                break; // var reg
            case 15:
                __lcd_rd_reg1(rdata, 7, true);
                break; // var reg
        }

        // Rotating reads, and any number above 15, set __wait to 50; whole-register and
        // annunciator reads leave it unchanged.
        if ((reg > 2) && (reg != 5))
            __wait = 50;

    }

    /**
     * Mirror of __lcd_rd_reg: each selected register is first rotated against the read direction,
     * dropping the entry at the far end, and the new value then goes in at index p. Example,
     * reversed: [x0..x11] becomes [x1..x11, w]. Only bit 0 of a __c value is kept.
     */
    private static void __lcd_wr_reg(byte[] wdata, int reg, int count, boolean dreverse) {
        int p;

        int i = 0;

        if (dreverse) p = 11;
        else p = 0;

        for (int x = 0; x < count; x++) {
            if ((reg & 1) != 0) {
                __lcd_rot(__a, !dreverse);
                __a[p] = wdata[i++];
            }

            if ((reg & 2) != 0) {
                __lcd_rot(__b, !dreverse);
                __b[p] = wdata[i++];
            }

            if ((reg & 4) != 0) {
                __lcd_rot(__c, !dreverse);
                __c[p] = (byte) (wdata[i++] & 1);
            }
        }

    }

    /**
     * Copies twelve entries in their own order, not reversed as __lcd_rd_reg12 reads them.
     */
    private static void __lcd_wr_reg12(byte[] wdata, byte[] reg) {
        for (int i = 0; i < 12; i++) reg[i] = wdata[i];

    }

    /**
     * Single-round form of __lcd_wr_reg.
     */
    private static void __lcd_wr_reg1(byte[] wdata, int reg, boolean dreverse) {
        int p;

        int i = 0;
        if (dreverse) p = 11;
        else p = 0;

        if ((reg & 1) != 0) {
            __lcd_rot(__a, !dreverse);
            __a[p] = wdata[i++];
        }

        if ((reg & 2) != 0) {
            __lcd_rot(__b, !dreverse);
            __b[p] = wdata[i++];
        }

        if ((reg & 4) != 0) {
            __lcd_rot(__c, !dreverse);
            __c[p] = (byte) (wdata[i++] & 1);
        }

    }

    /**
     * Numbers 3 and 5 write M1 reversed and forward, and 4 and 6 do the same for M2. Single-slot
     * writes run forward for 10 to 13 and 15, and reversed for 7, 8, 9 and 14. Every call,
     * including an unmatched number, sets __wait to 50.
     */
    public static void write_reg(int reg, byte[] wdata) {
        switch (reg) {
            case 0:
                __lcd_wr_reg12(wdata, __a);
                break; // AR
            case 1:
                __lcd_wr_reg12(wdata, __b);
                break; // BR
            case 2:
                __lcd_wr_reg12(wdata, __c);
                break; // CR

            case 3:
                __lcd_wr_reg(wdata, 3, 6, true);
                break; // write m1
            case 5:
                __lcd_wr_reg(wdata, 3, 6, false);
                break; // write m1

            case 4:
                __lcd_wr_reg(wdata, 7, 4, true);
                break; // write m2
            case 6:
                __lcd_wr_reg(wdata, 7, 4, false);
                break; // write m2
            case 10:
                __lcd_wr_reg1(wdata, 1, false);
                break;
            case 11:
                __lcd_wr_reg1(wdata, 2, false);
                break;
            case 12:
                __lcd_wr_reg1(wdata, 4, false);
                break;
            case 13:
                __lcd_wr_reg1(wdata, 3, false);
                break;
            case 15:
                __lcd_wr_reg1(wdata, 7, false);
                break;

            case 7:
                __lcd_wr_reg1(wdata, 1, true);
                break; // var reg
            case 8:
                __lcd_wr_reg1(wdata, 2, true);
                break; // var reg
            case 9:
                __lcd_wr_reg1(wdata, 4, true);
                break; // var reg
            case 14:
                __lcd_wr_reg1(wdata, 7, true);
                break;
        }

        __wait = 50;
    }

    public static void display_ci() {
    }

    /**
     * Reads 39 lines in the order saveStateBuff writes them: __enable, __select and __e, then the
     * registers interleaved per slot. At end of input, parseBoolean returns false but parseShort
     * and decode throw, leaving earlier fields already overwritten.
     */
    public static void loadStateBuff(BufferedReader buff) throws IOException {
        __enable = Boolean.parseBoolean(buff.readLine());
        __select = Boolean.parseBoolean(buff.readLine());
        __e = Short.parseShort(buff.readLine());

        for (int i = 0; i < 12; i++) {
            __a[i] = Byte.decode(buff.readLine());
            __b[i] = Byte.decode(buff.readLine());
            __c[i] = Byte.decode(buff.readLine());
        }
    }

    /**
     * Writes decimal text one value per line, so negative byte values round-trip through
     * Byte.decode.
     */
    public static void saveStateBuff(BufferedWriter buff) throws IOException {
        buff.write(String.valueOf(__enable) + "\n");
        buff.write(String.valueOf(__select) + "\n");
        buff.write(String.valueOf(__e) + "\n");

        for (int i = 0; i < 12; i++) {
            buff.write(String.valueOf(__a[i]) + "\n");
            buff.write(String.valueOf(__b[i]) + "\n");
            buff.write(String.valueOf(__c[i]) + "\n");
        }
    }
}
