/*
 * Runs a background thread that sequences key events between the UI, which calls kbd_press_key and
 * kbd_release_key, and the Nut CPU state, which op_check_keyboard and op_reset_keyboard serve. All
 * state is static, and every transition runs in a method synchronized on the class, so the threads
 * share one state machine. A key moves from IDLE or WAIT to PRESSED, then to RELEASED on release,
 * to WAIT_CHECK after op_reset_keyboard, and to WAIT for a countdown before the scanner settles it
 * back to PRESSED or IDLE. While Nut.__sleep is set, the scanner instead wakes the CPU for a
 * pending key.
 */
package o2s.emul.hp41c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Scanner extends Thread {
    public static boolean __key_down;
    private static short __key_counter;
    public enum __K_STATE {
        WAIT, IDLE, PRESSED,RELEASED,WAIT_CHECK
    }

    private static __K_STATE __key_state= __K_STATE.WAIT;
    private static boolean __msc_on=false;

    private static Scanner __scanner=null;

    public static void run_scanner() {

        // Only the first call creates and starts the thread.
        if (__scanner != null) return;

        __scanner = new Scanner();
        __scanner.start();
    }

    /**
     * Interrupting cuts the scanner's sleep short so the new state is handled at once.
     */
    private static void wake_scanner() {
        if (__scanner != null) __scanner.interrupt();
    }

    /**
     * Called every 10 ms while the CPU is awake. In WAIT it counts __key_counter down, and at zero
     * it reports the key again if still held or goes idle; from a count of 32 that takes 33 ticks.
     */
    private static synchronized void kbd_scanner() {
        if (__key_state== __K_STATE.WAIT) {
            if (__key_counter == 0)
                if (__key_down)
                    __key_state = __K_STATE.PRESSED; //wait nut ack
                else
                    __key_state = __K_STATE.IDLE;
            else
                __key_counter--;
        }
    }

    private static synchronized void kbd_scanner_sleep() {
        if (__key_state == __K_STATE.RELEASED)
            __key_state = __K_STATE.IDLE;

        // A key pressed but not yet handled wakes the CPU, passing true only for key 24 while the
        // display is off.
        if (__key_state == __K_STATE.PRESSED && (!Nut.__wake))
        {
            if (Nut.__keys==24 && (!Lcd.__enable))
                // ON key while the display is off
                Nut.wake(true);
            else
                Nut.wake(false);
        }

        if (__key_state== __K_STATE.WAIT && (!Nut.__wake)) {
            if (__key_down) {
                __key_state = __K_STATE.PRESSED;

                // wake up CPU for treatment
                Nut.__wake = true;

                if (Nut.__keys==24 && (! Lcd.__enable))
                    // ON key while the display is off
                    Nut.__wake_cy = true;
                else Nut.__wake_cy = false;

                Nut.__nut.interrupt();
            } else
                __key_state= __K_STATE.IDLE;
        }
    }

    public static synchronized void kbd_press_key(short keycode) {
        // While the CPU sleeps with the display off, only key 24 is accepted; otherwise any key
        // is.
        if ((Nut.__sleep && (!Lcd.__enable) && keycode == 24) || (!Nut.__sleep) || Lcd.__enable) {
            Nut.__keys = keycode;
            __key_down=true;

            // Check if scanner is stalled
            if (__key_state== __K_STATE.IDLE)
                __key_state = __K_STATE.PRESSED; // force treatment

            // Wake thread
            wake_scanner();
        }
    }


    public static synchronized void kbd_release_key() {
        __key_down=false;

        // Nut already taking care of the key
        if (__key_state== __K_STATE.PRESSED) {
            // Only a key in PRESSED moves to RELEASED. Holding both ON and back at release instead
            // starts a four-step countdown that op_check_keyboard turns into a back-key press.
            __key_state = __K_STATE.RELEASED;

            // ON and back keys held together
            if (Key.__onKey._pressed && Key.__backKey._pressed) {
                __key_state = __K_STATE.WAIT;
                __msc_on=true;
                __key_counter=4;
            }
        }
    }


    public static synchronized boolean op_check_keyboard() {
        boolean cy;

        // Computed before the WAIT_CHECK step below, so a released key is still reported until
        // op_reset_keyboard runs, and WAIT_CHECK itself reports false.
        cy = (__key_state == __K_STATE.PRESSED || __key_state== __K_STATE.RELEASED);

        // switch back to working
        if (__key_state== __K_STATE.WAIT_CHECK) {
            __key_state = __K_STATE.WAIT;

            // The scanner waits 32 ticks before examining the key again.
            __key_counter=  4 * 8;
            wake_scanner();
        }


        if (__msc_on && (--__key_counter == 0)) {
            __msc_on=false;

            // Simulate a press of the back key
            __key_down = true;
            __key_state= __K_STATE.PRESSED;
            Nut.__keys = Key.__backKey._code;
        }

        return cy;
    }


    /**
     * Only a released key advances; a held key stays PRESSED.
     */
    public static synchronized void op_reset_keyboard() {
        if (__key_state== __K_STATE.RELEASED )
        {
            __key_state = __K_STATE.WAIT_CHECK;
        }
    }


    @Override
    public void run() {
        // The outer loop restarts after each interrupt, which is how wake_scanner ends the
        // hour-long idle sleep.
        while (true)
        try
        {
            while (true) {
                if (Nut.__sleep) {
                    kbd_scanner_sleep();

                    // Do nothing if idling, wait for interrupt
                    if (__key_state== __K_STATE.IDLE) sleep(60* 60 *1000);
                    else sleep(100);
                } else {
                    kbd_scanner(); // check keyboard press and update independantly of the processor

                    // Do nothing if idling, wait for interrupt
                    if (__key_state!= __K_STATE.WAIT) sleep(60* 60 *1000);
                    else sleep(10);
                }
            }

        }
        catch ( InterruptedException e ) {
        }

    }

    /**
     * The state is stored as its enum ordinal, so reordering __K_STATE changes what saved lines
     * mean.
     */
    public static void loadStateBuff(BufferedReader buff) throws IOException {
        __key_down = Boolean.parseBoolean(buff.readLine());
        __key_counter = Short.decode(buff.readLine());
        __key_state = __K_STATE.values() [Integer.decode(buff.readLine())];
    }

    public static void saveStateBuff(BufferedWriter buff) throws IOException {
        buff.write(String.valueOf(__key_down) + "\n");
        buff.write(String.valueOf(__key_counter) + "\n");
        buff.write(String.valueOf(__key_state.ordinal()) + "\n");
    }
}
