/*
 * Runs the activity, replays the scanner codes in the keys system property as press-and-release
 * touches with 300 ms pauses, then pauses it and prints the auto.41c that the pause writes. find
 * is also used by HP41CActivityTest to locate keys.
 */
package o2s.emul.hp41c;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

/**
 * The host's part under Robolectric: starts HP41CActivity, taps the keys whose scanner codes
 * -Dkeys gives (e.g. -Dkeys=52,116), pauses it so it writes auto.41c, and prints that file.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run () throws Exception {
    ActivityController<HP41CActivity> ctl = Robolectric.buildActivity (HP41CActivity.class).create ().start ().resume ();
    // Half a second lets the core finish power-up before the first key arrives.
    Thread.sleep (500);
    for (String code : System.getProperty ("keys", "").split (",")) {
      // Skips empty entries, including the single empty one that an unset keys property splits
      // into.
      if (code.isEmpty ())
        continue;
      Key key = find (HP41CActivity.__frame, Short.parseShort (code.trim ()));
      key.dispatchTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
      // As in HP41CActivityTest, the ON key (24) also gets a long click between press and release.
      if (key._code == 24)
        key.performLongClick ();
      Thread.sleep (300);
      key.dispatchTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
      Thread.sleep (300);
    }
    ctl.pause ();
    System.out.print (new String (Files.readAllBytes (ctl.get ().getFileStreamPath ("auto.41c").toPath ())));
  }

  /**
   * Depth-first search that returns the first Key with that code in child order, or null if there
   * is none.
   */
  static Key find (View v, short code) {
    if ((v instanceof Key) && (((Key) v)._code == code))
      return (Key) v;
    for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount ()); i++) {
      Key k = find (((ViewGroup) v).getChildAt (i), code);
      if (k != null)
        return k;
    }
    return null;
  }
}
