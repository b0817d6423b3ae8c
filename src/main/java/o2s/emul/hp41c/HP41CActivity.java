/*
 * Builds and runs the calculator's only Android screen. It measures the window, then stacks the
 * top, display and annunciator Lcd views above a rocker row, a filler row and the keyboard table,
 * and hides the system bars. Starting, restarting or resuming creates the Nut core if none exists,
 * loads saved state from "auto.41c" while Nut.__valid is false, starts the core and runs the
 * Scanner. Pausing saves state to the same file when Nut.kill reports true. The file holds a
 * version line, the notch height, then the Nut, Lcd and Scanner sections, which must be read back
 * in the order they were written.
 */
package o2s.emul.hp41c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class HP41CActivity extends Activity {
  /**
   * The menu is anchored on the annunciator view. Item 1 presses the back-arrow key through
   * Key.pressBack, and item 2 opens the about dialog. Every click and every dismiss calls full
   * again, so the screen goes back to hiding the system bars after the menu.
   */
  public void preparePopUpMenu (View v) {
    __menu = new PopupMenu (getApplicationContext (), __annView);
    __menu.getMenu ().add (0, __MENU_1, 1, R.string.Menu_1);
    __menu.getMenu ().add (0, 2, 2, R.string.Menu_6);
    __menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener () { // objet écouteur...
      @Override
      public boolean onMenuItemClick (MenuItem item) {
        full ();
        // Returning false for any other id leaves the click to default handling.
        switch (item.getItemId ()) {
        case __MENU_1:
          Key.pressBack ();
          return true;
        case 2:
          about ();
          return true;
        default:
          return false;
        }
      }
    });
    __menu.setOnDismissListener (new PopupMenu.OnDismissListener() {
      @Override
      public void onDismiss (PopupMenu menu) {
        menu.dismiss ();
        full ();
      }
    });
  }
  // affiche les informations
  private void about () {
    AlertDialog.Builder builder;
    // "???" stays in the title when the package lookup throws, because the exception is swallowed.
    String              vers_num = "???";
    builder = new AlertDialog.Builder (this);
    try {
      // From API 33 getPackageInfo takes a PackageInfoFlags object; older levels take the plain
      // int flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        vers_num = getPackageManager ().getPackageInfo (getApplicationInfo ().packageName, PackageManager.PackageInfoFlags.of (0)).versionName;
      else
        vers_num = getPackageManager ().getPackageInfo (getApplicationInfo ().packageName, 0).versionName;
    } catch (Exception ignored) {
    }
    builder.setTitle ("About Go41c v" + vers_num + " " + Build.PRODUCT);
    builder.setMessage ("(c) 2013-24 by Alex Morel\n- portions from Non-Pareil by Sam Porter.\n- font by Chris Lowe.");
    // The dialog can't be cancelled, so only Ok closes it, and that button also re-hides the bars.
    builder.setCancelable (false);
    builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        dialog.cancel ();
        full ();
      }
    });
    builder.create ().show ();
    full ();
  }

  /*
   * Create the screen look and feel.
   */

  private void createFillTop (TableLayout tab) {
    // Stretching and shrinking all columns, together with zero widths and weight 1.0, splits the
    // row evenly between its keys; in a five-key row each key gets a fifth.
    tab.setStretchAllColumns (true);
    tab.setShrinkAllColumns (true);
    TableRow.LayoutParams tp = new TableRow.LayoutParams (0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
    TableRow              tr = new TableRow (this);
    // Colour 0 means the Key gets no touch listener, so its code 24 is never sent. Index 40
    // selects the top filler rectangle that Key.setSize computes.
    tr.addView (new Key (this, 0, "", null, null,  24, 40), tp); /* empty */
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
  }
  private void createFillBottom (TableLayout tab) {
    tab.setStretchAllColumns (true);
    tab.setShrinkAllColumns (true);
    TableRow.LayoutParams tp = new TableRow.LayoutParams (0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
    TableRow              tr = new TableRow (this);
    tr.addView (new Key (this, 0, "", null, null,  24, 41), tp); /* empty */
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
  }
  private void createRockers (TableLayout tab) {
    tab.setStretchAllColumns (true);
    tab.setShrinkAllColumns (true);
    TableRow.LayoutParams tp = new TableRow.LayoutParams (0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
    TableRow              tr = new TableRow (this);
    // Skin indices 0 to 4 map to the five fifths of the rocker strip in Key.setSize. ON uses code
    // 24, which Key presses only on a long click while ON is held.
    tr.addView (new Key (this, 2, "ON" ,         null, null, 24,  0), tp);
    tr.addView (new Key (this, 2, "USER",        null, null, 198, 1), tp);
    // The middle slot is a blank, untouchable key with colour 0.
    tr.addView (new Key (this, 0, null ,         null, null,   0, 2), tp);
    tr.addView (new Key (this, 2, "PRGM" ,       null, null, 197, 3), tp);
    tr.addView (new Key (this, 2, "ALPHA" ,      null, null, 196, 4), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
  }
  private void createKeys (TableLayout tab) {
    tab.setStretchAllColumns (true);
    tab.setShrinkAllColumns (true);
    TableRow.LayoutParams tp = new TableRow.LayoutParams (0, TableRow.LayoutParams.MATCH_PARENT, 1.0f); // poids
    TableRow              tr = new TableRow (this);
    // Each Key takes a colour, a main, shifted and alpha label, the code passed to
    // Scanner.kbd_press_key, and a skin index. Indices 5 to 19 must follow the row-by-row,
    // five-per-row order that Key.setSize assumes.
    tr.addView (new Key (this, 1, "\u2211+",   "\u2211-",   "A", 16,  5), tp);
    tr.addView (new Key (this, 1, "1/x",       "y^x",       "B", 48,  6), tp);
    tr.addView (new Key (this, 1, "\u221Ax",   "x\u00b2",   "C", 112, 7), tp);
    tr.addView (new Key (this, 1, "LOG",       "10^x",      "D", 128, 8), tp);
    tr.addView (new Key (this, 1, "LN",        "e^x",       "E", 192, 9), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    tr.addView (new Key (this, 1, "x\u2194y",  "CL \u2211", "F", 17,  10), tp);
    tr.addView (new Key (this, 1, "R\u2193",   "%",         "G", 49,  11), tp);
    tr.addView (new Key (this, 1, "SIN",       "SIN\u02C9\u00B9", "H", 113, 12), tp);
    tr.addView (new Key (this, 1, "COS",       "COS\u02C9\u00B9", "I", 129, 13), tp);
    tr.addView (new Key (this, 1, "TAN",       "TAN\u02C9\u00B9", "J", 193, 14), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    // Colour 3 marks the shift key. It is still touchable because its colour is not 0.
    tr.addView (new Key (this, 3, "SHIFT",     null,        null, 18,  15), tp); // shift
    tr.addView (new Key (this, 1, "XEQ",       "ASN",       "K", 50,  16), tp);
    tr.addView (new Key (this, 1, "STO",       "LBL",       "L", 114, 17), tp);
    tr.addView (new Key (this, 1, "RCL",       "GTO",       "M", 130, 18), tp);
    tr.addView (new Key (this, 1, "SST",       "BST",       null, 194, 19), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    // Weight 2.0 against four keys of weight 1.0 gives ENTER two sixths of the row width.
    // Key.setSize crops a double-width rectangle for index 20 to match.
    tr.addView (new Key (this, 1, "ENTER \u2191", "CATALOG", "N", 19,  20), new TableRow.LayoutParams (0, TableRow.LayoutParams.MATCH_PARENT, 2.0f));
    tr.addView (new Key (this, 1, "CHS",       "ISG",       "O", 115, 21), tp);
    tr.addView (new Key (this, 1, "EEX",       "RTN",       "P", 131, 22), tp);
    // Code 195 makes this key Key.__backKey, the key pressed by the menu's first item.
    tr.addView (new Key (this, 1, "\u2190",    "CL x/A",      null, 195, 23), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    // From this row on there are four keys per row, matching the quarter-width rectangles
    // Key.setSize builds for indices 24 to 39.
    tr.addView (new Key (this, 1, "\u2013",    "x=y ?",     "Q", 20,  24), tp);
    tr.addView (new Key (this, 1, "7",         "SF",        "R", 52,  25), tp);
    tr.addView (new Key (this, 1, "8",         "CF",        "S", 116, 26), tp);
    tr.addView (new Key (this, 1, "9",         "FS?",       "T", 132, 27), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    tr.addView (new Key (this, 1, "+",         "x\u2264y ?",     "U", 21,  28), tp);
    tr.addView (new Key (this, 1, "4",         "BEEP",      "V", 53,  29), tp);
    tr.addView (new Key (this, 1, "5",         "P\u2192R",  "W", 117, 30), tp);
    tr.addView (new Key (this, 1, "6",         "R\u2192P",  "X", 133, 31), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    tr.addView (new Key (this, 1, "\u00D7",    "x>y ?",     "Y", 22,  32), tp);
    tr.addView (new Key (this, 1, "1",         "FIX",       "Z", 54,  33), tp);
    tr.addView (new Key (this, 1, "2",         "SCI",       "=", 118, 34), tp);
    tr.addView (new Key (this, 1, "3",         "ENG",       "?", 134, 35), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
    tr = new TableRow (this);
    tr.addView (new Key (this, 1, "\u00F7",    "x=0?",      ":", 23,  36), tp);
    tr.addView (new Key (this, 1, "0",         "\u03c0",    "SPACE", 55,  37), tp);
    tr.addView (new Key (this, 1, ".",         "LAST x",    ",", 119, 38), tp);
    tr.addView (new Key (this, 1, "R/S",       "VIEW",      null, 135, 39), tp);
    tab.addView (tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)); // poids
  }
  private void getMetrics () {
    // Before API 30 the size comes from the deprecated Display metrics; from API 30 it comes from
    // the current window bounds.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @SuppressWarnings ("deprecation")
      final Display   disp  = getWindowManager ().getDefaultDisplay ();
      DisplayMetrics  metrics = new DisplayMetrics ();
      disp.getMetrics (metrics);
      __width = metrics.widthPixels;
      __height = metrics.heightPixels;
    } else {
      final Rect  windowRect = getWindowManager ().getCurrentWindowMetrics ().getBounds ();
      __width = windowRect.width ();
      __height = windowRect.height ();
    }
    __hackHeight = 0;
    boolean                 hasMenuKey = ViewConfiguration.get (this).hasPermanentMenuKey ();
    boolean                 hasBackKey = KeyCharacterMap.deviceHasKey (KeyEvent.KEYCODE_BACK);
    // Height is reserved only if the device reports a permanent menu key or a back key, and only
    // for the two product prefixes below. For example, a 1920-pixel window on such a device leaves
    // 1920 - 96 = 1824 for the layout.
    if ((hasMenuKey == false) && (hasBackKey == false)) {
      __hackHeight = 0;
    }else {
      // reserver 48 + 48
      if (Build.PRODUCT.startsWith ("obakem") == true)
        __hackHeight = 96;
      if (Build.PRODUCT.startsWith ("obake-maxx") == true)
        __hackHeight = 96;
    }
    __height -= __hackHeight;
  }
  @SuppressWarnings ("deprecation")
  private void full () {
    // The system bars are hidden and come back only transiently on a swipe.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController ctrl = getWindow ().getDecorView ().getWindowInsetsController ();
      ctrl.hide (WindowInsets.Type.statusBars () | WindowInsets.Type.navigationBars ());
      ctrl.setSystemBarsBehavior (WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    } else
      getWindow ().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
  private void createLook () {
    // __linear is static and can still hold views from an earlier activity instance, so those
    // views are removed before a new layout is built.
    if (__linear != null) {
      while (__linear.getChildCount () > 0) {
        __linear.removeViewAt (0);
      }
    }
    // Util.initSkin must run before Key.setSize and Lcd.setSize, and setSize must run before any
    // Key is built, because the Key constructor crops its bitmaps from Util's skins using the
    // rectangles setSize fills.
    Util.initSkin (getResources (), __width, __height);
    Key.setSize (__width, __height);
    Lcd.setSize (__width, __height);
    __lcdView = new Lcd (this, 0);
    // Each Lcd view is passed to Nut through a static field.
    Nut.__lcd = __lcdView;
    __annView = new Lcd (this, 1);
    Nut.__ann = __annView;
    __topView = new Lcd (this, 2);
    Nut.__top = __topView;
    __linear = new LinearLayout (this);
    __linear.setOrientation (LinearLayout.VERTICAL);
    // The first four strips get fixed heights from Util with weight 0. The keys table is given
    // MATCH_PARENT so it takes the remaining height.
    __linear.addView (__topView, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, Util.__hd_top, 0));
    __linear.addView (__lcdView, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, Util.__hd_lcd, 0));
    __linear.addView (__annView, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, Util.__hd_ann, 0));
    __rockersTable = new TableLayout (this);
    createRockers (__rockersTable);
    __linear.addView (__rockersTable, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, Util.__hd_rock, 0));
    __fillTopTable = new TableLayout (this);
    createFillTop (__fillTopTable);
    __linear.addView (__fillTopTable, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, Util.__hd_ftop, 0));
    __keysTable = new TableLayout (this);
    createKeys (__keysTable);
    __linear.addView (__keysTable, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
    __frame = new FrameLayout (this);
    __frame.addView (__linear);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      __frame.setOnApplyWindowInsetsListener (new View.OnApplyWindowInsetsListener () {
        @Override
        public WindowInsets onApplyWindowInsets (View v, WindowInsets insets) {
          WindowInsets rootInsets = HP41CActivity.__frame.getRootWindowInsets ();
          if (rootInsets != null) {
            DisplayCutout cutout = rootInsets.getDisplayCutout ();
            if (cutout != null) {
              cutout.getSafeInsetTop ();
            }
          }
          return insets;
        }
      });
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ViewCompat.setOnApplyWindowInsetsListener (__frame, new OnApplyWindowInsetsListener () {
        @Override
        public WindowInsetsCompat onApplyWindowInsets (View v, WindowInsetsCompat insets) {
          WindowInsets realInsets = HP41CActivity.__frame.getRootWindowInsets ();
          if (realInsets != null) {
            realInsets.getSystemWindowInsetTop ();
          }
          return insets;
        }
      });
    }
    // full runs again after setContentView so the bars stay hidden once the frame is in the
    // window.
    setContentView (__frame);
    full ();
  }
  /*
   * Create the Emulator for Android
   */
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    Window w = getWindow ();
    w.setNavigationBarColor (0xff212325);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      w.setNavigationBarDividerColor (0xfff0b050);
    }
    // requestWindowFeature must come before setContentView, which createLook calls further down.
    requestWindowFeature (Window.FEATURE_NO_TITLE);
    Nut.__resources = getResources ();
    full ();
    // getMetrics must run before createLook, which sizes the skin and keys from __width and
    // __height.
    getMetrics ();
    createLook ();
    // The popup needs __annView, so it can only be built after createLook.
    preparePopUpMenu (__lcdView);
  }
  /*
   * start/resume the emulator
   */
 @Override
  protected void onRestart () {
    super.onRestart ();
    // The block runs only when Nut.__nut is null. Once a core exists, later calls from onStart and
    // onResume only run the scanner.
    if (Nut.__nut == null) { // verifie si on reprend
      // The Nut constructor is expected to set Nut.__nut itself; a null after it is treated as a
      // failed ROM load.
      new Nut ();
      if (Nut.__nut != null) {
        // Saved state is loaded only while Nut.__valid is false. __valid is set true whatever
        // loadCalc returns, so a failed load is not attempted again.
        if (Nut.__valid == false)
          loadCalc ();
        Nut.__valid = true;
        Nut.__nut.start ();
      } else {
        Toast.makeText (this, "Error loading rom", Toast.LENGTH_SHORT).show ();
      }
    }
    // The scanner is run even when creating the core failed.
    Scanner.run_scanner ();
  }
  @Override
  protected void onStart () {
    super.onStart ();
    // This is the same check as in onRestart; when onResume follows, it finds the core already
    // created.
    if (Nut.__nut == null) { // verifie si on reprend
      new Nut ();
      if (Nut.__nut != null) {
        if (Nut.__valid == false)
          loadCalc ();
        Nut.__valid = true;
        Nut.__nut.start ();
      } else {
        Toast.makeText (this, "Error loading rom", Toast.LENGTH_SHORT).show ();
      }
    }
    Scanner.run_scanner ();
  }
  @Override
  protected void onResume () {
    super.onResume ();
    if (Nut.__nut == null) { // verifie si on reprend
      new Nut ();
      if (Nut.__nut != null) {
        if (Nut.__valid == false)
          loadCalc ();
        Nut.__valid = true;
        Nut.__nut.start ();
      } else {
        Toast.makeText (this, "Error loading rom", Toast.LENGTH_SHORT).show ();
      }
    }
    Scanner.run_scanner ();
  }
  /*
   * pause/stop the emulator
   */
  @Override
  protected void onPause () {
    super.onPause ();
    // State is saved only when Nut.kill returns true.
    if (Nut.kill ())
      saveCalc ();
  }
  @Override
  protected void onStop () {
    super.onStop ();
  }
  @Override
  protected void onDestroy () {
    super.onDestroy ();
    finish ();
  }
  /*
   * calculator state save if the emulator is paused.
   */
  public boolean readCalc () {
    // readCalc reads only the header: the format version and, above version 2, the notch height
    // into Util.__notchHeight. It returns false on an I/O error, an unreadable header or a newer
    // format.
    InputStream       inpS = null;
    BufferedReader    rdr = null;
    try {
      inpS = openFileInput ("auto.41c");
      rdr = new BufferedReader (new InputStreamReader (inpS));
      // An empty file gives a null line, and Integer.decode then throws; the exception is caught
      // below as a RuntimeException.
      __version = Integer.decode (rdr.readLine ());
      if (__version > __VERSION) {
        Toast.makeText (this, "Version error loading state", Toast.LENGTH_SHORT).show ();
        rdr.close ();
        inpS.close ();
        return false;
      }
      // Files of version 2 or lower have no notch-height line.
      if (__version > 2) { // dans les versions precedents ceci n'existe pas
        Util.__notchHeight = Integer.decode (rdr.readLine ());
      }
      rdr.close ();
      inpS.close ();
    } catch (IOException | RuntimeException e) {
      closeStream (inpS);
      return false;
    } // catch
    return true;
  }
  /**
   * Reads the whole file: the header, then the Nut, Lcd and Scanner sections in the same order
   * saveCalc writes them. Each loader reads from the shared reader, so changing the order breaks
   * every later section.
   */
  public boolean loadCalc () {
    InputStream       inpS = null;
    BufferedReader    rdr = null;
    try {
      inpS = openFileInput ("auto.41c");
      rdr = new BufferedReader (new InputStreamReader (inpS));
      __version = Integer.decode (rdr.readLine ());
      // A file written by a newer format than __VERSION (3) is rejected before any state is
      // touched.
      if (__version > __VERSION) {
        Toast.makeText (this, "Version error loading state", Toast.LENGTH_SHORT).show ();
        rdr.close ();
        inpS.close ();
        return false;
      }
      if (__version > 2) { // dans les versions precedents ceci n'existe pas
        // The notch height is parsed only to move past its line; readCalc is the method that
        // stores it.
        Integer.decode (rdr.readLine ());
      }
      Nut.loadStateBuff (rdr);
      Lcd.loadStateBuff (rdr);
      Scanner.loadStateBuff (rdr);
      rdr.close ();
      inpS.close ();
    } catch (IOException | RuntimeException e) {
      // An empty, truncated or garbled file fails to parse like an unreadable one.
      Toast.makeText (this, "Error loading state", Toast.LENGTH_SHORT).show ();
      closeStream (inpS);
      return false;
    } // catch
    return true;
  }
  public boolean saveCalc () {
    FileOutputStream        fouts = null;
    BufferedWriter          strWr = null;
    try {
      // MODE_PRIVATE replaces any existing file, so each save rewrites the whole state.
      fouts = openFileOutput ("auto.41c", MODE_PRIVATE);
      strWr = new BufferedWriter (new OutputStreamWriter (fouts));
      // The version is always __VERSION, so every saved file includes the notch line that readers
      // expect above version 2.
      strWr.write (String.valueOf (__VERSION) + "\n");
      strWr.write (String.valueOf (Util.__notchHeight) + "\n");
      Nut.saveStateBuff (strWr);
      Lcd.saveStateBuff (strWr);
      Scanner.saveStateBuff (strWr);
      // Closing the writer flushes its buffer into the file before the stream itself is closed.
      strWr.close ();
      fouts.close ();
    } catch (IOException e) {
      Toast.makeText (this, "Error saving state", Toast.LENGTH_SHORT).show ();
      closeStream (fouts);
      return false;
    } // catch
    return true;
  }
  // The error paths close the file here; a second close does nothing.
  private static void closeStream (Closeable stream) {
    // A failure to close is ignored, because the caller already reports the error by returning
    // false.
    try {
      if (stream != null)
        stream.close ();
    } catch (IOException e) {
    }
  }
  // menu popup
  private static final int      __MENU_1 = 1;
  private static final int      __MENU_6 = 6;
  /**
   * This is the highest state-file format accepted; readCalc and loadCalc reject any file with a
   * larger version.
   */
  private static final int      __VERSION = 3;
  private static TableLayout    __fillTopTable;
  private static TableLayout    __rockersTable;
  private static TableLayout    __keysTable;
  private static LinearLayout   __linear;
  private static Lcd            __annView;
  private static Lcd            __lcdView;
  private static Lcd            __topView;
  /**
   * The field is public and static so the inset listeners can read root insets through it.
   */
  public static FrameLayout     __frame;
  public static PopupMenu       __menu;
  /**
   * Holds the pixels taken off the window height by getMetrics: 96 on matching devices, otherwise
   * 0.
   */
  public static int             __hackHeight;
  // dimension de l'ecran
  private static int            __width;
  private static int            __height;
  /**
   * Holds the format version of the last state file read, set even when that file is then
   * rejected.
   */
  public static int             __version;
}
