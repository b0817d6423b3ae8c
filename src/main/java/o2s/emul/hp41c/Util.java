/*
 * Holds the skin bitmaps and the vertical layout bands the views crop from them. The up skin uses
 * a fixed 480 by 854 reference layout; the down skin scales band heights from the real screen
 * height. initSkin sets every band and loads the bitmaps, so it must run before any Lcd is
 * constructed.
 */
package o2s.emul.hp41c;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class Util {
    static Bitmap __skinUp;
    static Bitmap __skinDn;

    // Up Skin
    static final int __widthRef = 480;
    static final int __heightRef = 854;

    static int __width;
    static int __height;

    static int __notchHeight;

    static int __h_top;
    static int __h_lcd;
    static int __h_ann;
    static int __h_rock;
    static int __h_ftop;
    static int __h_fbot;
    static int __h_key;

    static int __y_top;
    static int __y_lcd; // top of lcd
    static int __y_ann; // bottom of lcd
    static int __y_rock;
    static int __y_ftop;
    static int __y_fbot;
    static int __y_key; // top of the keyboard
    static int __y_ovl;

    // Down skin
    static int __hd_top;
    static int __hd_lcd;
    static int __hd_ann;
    static int __hd_rock;
    static int __hd_ftop;
    static int __hd_fbot;
    static int __hd_key;


    /**
     * Decodes both skins; initSkin calls this, so a separate call only reloads them.
     */
    public static void loadSkin(Resources res) {
        __skinUp = BitmapFactory.decodeResource(res, R.drawable.hp41rskinup);
        __skinDn = BitmapFactory.decodeResource(res, R.drawable.hp41rskindn);
    }

    public static void initSkin(Resources res, int width, int height) {
        __width = width;
        __height = height;

        __h_top = 35;
        __h_lcd = 61;
        __h_ann = 29;
        __h_rock = 56;
        __h_ftop = 6;
        __h_fbot = 7;
        // The keyboard takes what is left of the 854 reference rows: 854 - 35 - 159 = 660, giving
        // y offsets lcd 35, ann 96, rock 125, ftop 181, key 187 and fbot 847.
        __h_key = __heightRef - __h_top - (__h_lcd + __h_ann + __h_rock + __h_ftop + __h_fbot);

        __y_top = 0;
        __y_lcd = __y_top + __h_top; // top of lcd
        __y_ann = __y_lcd + __h_lcd; // bottom of lcd
        __y_rock = __y_ann + __h_ann;
        __y_ftop = __y_rock + __h_rock;
        __y_key = __y_ftop + __h_ftop;
        __y_fbot = __y_key + __h_key;
        // Integer divisions: 660 / 8 / 4 = 20.
        __y_ovl = __h_key / 8 / 4;

        // Down-skin heights are truncated fractions of the screen height, and the keyboard takes
        // the remainder. At height 1920 the bands are 80, 137, 66, 128, 14 and 16, leaving 1479.
        __hd_top = (height / 24);

        __hd_lcd = (height / 14);
        __hd_ann = (height / 29);
        __hd_rock = (height / 15);
        __hd_ftop = (height / 130);
        __hd_fbot = (height / 120);
        __hd_key = (height - (__hd_top + __hd_lcd + __hd_ann + __hd_rock + __hd_ftop + __hd_fbot));

        loadSkin(res);
    }
}
