/*
 * Turns AWT key and mouse events into KeyRecord and MouseRecord entries appended to a caller's
 * Vector. Key codes for special and modifier keys map to X keysym values; other keys send the
 * typed character when at most Shift is held. Modifier tracking works on a mask the caller holds.
 * collectModifierChanges computes the current mask from an event, appends a press or release
 * record for each modifier that differs from the previous mask, and returns the new mask for the
 * next call. releaseModifiers appends a release for all five modifiers.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class KeyEventUtil {

    /**
     * e may be null, as it is for synthesized modifier records; in that case any unmapped key code
     * is returned unchanged.
     */
    public static int toKeySym(KeyEvent e, int keyCode) {
        int keySym = keyCode;

        switch (keyCode) {

        // translate some keycodes to X keysyms
        case KeyEvent.VK_ESCAPE: 
            keySym = 0xff1b; // XK_Escape
            break;
        case KeyEvent.VK_BACK_SPACE: 
            keySym = 0xff08; // XK_BackSpace
            break;
        case KeyEvent.VK_TAB: 
            keySym = 0xff09; // XK_Tab
            break;
        case KeyEvent.VK_ENTER: 
            keySym = 0xff0d; // XK_Return
            break;
        case KeyEvent.VK_END:
            keySym = 0xff57; // XK_End
            break;
        case KeyEvent.VK_HOME:
            keySym = 0xff50; // XK_Home
            break;
        case KeyEvent.VK_LEFT:
            keySym = 0xff51; // XK_Left
            break;
        case KeyEvent.VK_UP:
            keySym = 0xff52; // XK_Up
            break;
        case KeyEvent.VK_RIGHT:
            keySym = 0xff53; // XK_Right
            break;
        case KeyEvent.VK_DOWN:
            keySym = 0xff54; // XK_Down
            break;
        case KeyEvent.VK_PAGE_UP:
            keySym = 0xff55; // XK_Page_Up
            break;
        case KeyEvent.VK_PAGE_DOWN:
            keySym = 0xff56; // XK_Page_Down
            break;
        case KeyEvent.VK_INSERT:
            keySym = 0xff63; // XK_Insert
            break;
        case KeyEvent.VK_DELETE:
            keySym = 0xffff; // XK_Delete
            break;
        case KeyEvent.VK_F1:
            keySym = 0xffbe; // XK_F1
            break;
        case KeyEvent.VK_F2:     
            keySym = 0xffbf; // XK_F2
            break;
        case KeyEvent.VK_F3:     
            keySym = 0xffc0; // XK_F3
            break;
        case KeyEvent.VK_F4:
            keySym = 0xffc1; // XK_F4
            break;
        case KeyEvent.VK_F5:
            keySym = 0xffc2; // XK_F5
            break;
        case KeyEvent.VK_F6:
            keySym = 0xffc3; // XK_F6
            break;
        case KeyEvent.VK_F7:     
            keySym = 0xffc4; // XK_F7
            break;
        case KeyEvent.VK_F8:
            keySym = 0xffc5; // XK_F8
            break;
        case KeyEvent.VK_F9:
            keySym = 0xffc6; // XK_F9
            break;
        case KeyEvent.VK_F10:
            keySym = 0xffc7; // XK_F10
            break;
        case KeyEvent.VK_F11:
            keySym = 0xffc8; // XK_F11
            break;
        case KeyEvent.VK_F12:
            keySym = 0xffc9; // XK_F12
            break;
        case KeyEvent.VK_SHIFT:
            keySym = 0xffe1; // XK_Shift_L
            break;
        case KeyEvent.VK_CONTROL:
            keySym = 0xffe3; // XK_Control_L
            break;
        case KeyEvent.VK_ALT:
            keySym = 0xffe9; // XK_Alt_L
            break;
        case KeyEvent.VK_META:
            keySym = 0xffe7; // XK_Meta_L
            break;
        case KeyEvent.VK_ALT_GRAPH:
            keySym = 0xffea; // XK_Alt_R
            break;

        default:
            if (e != null) {
                // Only these five modifier bits count. For example, Ctrl+C keeps the key code VK_C
                // (67), while Shift+C sends the character 'C'.
                int modifiers = e.getModifiersEx() &
                                (KeyEvent.ALT_DOWN_MASK |
                                 KeyEvent.CTRL_DOWN_MASK |
                                 KeyEvent.META_DOWN_MASK |
                                 KeyEvent.SHIFT_DOWN_MASK |
                                 KeyEvent.ALT_GRAPH_MASK);
    
                // with no modifier other than shift, send the typed
                // character; otherwise keep the key code
                if (modifiers == 0
                    || (modifiers == KeyEvent.SHIFT_DOWN_MASK)) {
                    keySym = (int)e.getKeyChar();
                }
            }
            break;
        }

        return keySym;
    }

    public static void emitModifierChanges(int desired, int current,
                                           Vector events) {

        // Each modifier whose bit differs between the two masks gets one record, pressed if the
        // bit is set in desired and released otherwise. For example, going from Shift to Ctrl
        // gives a Shift release and then a Ctrl press, in the fixed order Shift, Ctrl, Meta, Alt,
        // AltGraph.
        if (desired == current) return;

        int changed = desired ^ current;

        if ((changed & KeyEvent.SHIFT_DOWN_MASK) != 0) {
            addKeyEvent(null, KeyEvent.VK_SHIFT, (desired &
                        KeyEvent.SHIFT_DOWN_MASK) != 0, events);
        }
        if ((changed & KeyEvent.CTRL_DOWN_MASK) != 0) {
            addKeyEvent(null, KeyEvent.VK_CONTROL, (desired &
                        KeyEvent.CTRL_DOWN_MASK) != 0, events);
        }
        if ((changed & KeyEvent.META_DOWN_MASK) != 0) {
            addKeyEvent(null, KeyEvent.VK_META, (desired &
                        KeyEvent.META_DOWN_MASK) != 0, events);
        }
        if ((changed & KeyEvent.ALT_DOWN_MASK) != 0) {
            addKeyEvent(null, KeyEvent.VK_ALT, (desired &
                        KeyEvent.ALT_DOWN_MASK) != 0, events);
        }
        if ((changed & KeyEvent.ALT_GRAPH_MASK) != 0) {
            addKeyEvent(null, KeyEvent.VK_ALT_GRAPH, (desired &
                        KeyEvent.ALT_GRAPH_MASK) != 0, events);
        }
    }

    public static int collectModifierChanges(InputEvent e, int previous,
                                             Vector events) {
        int desired = e.getModifiersEx() &
                          (KeyEvent.CTRL_DOWN_MASK |
                           KeyEvent.META_DOWN_MASK |
                           KeyEvent.ALT_DOWN_MASK |
                           KeyEvent.SHIFT_DOWN_MASK);
        // AltGraph is read from ALT_GRAPH_DOWN_MASK but stored as KeyEvent.ALT_GRAPH_MASK, which
        // is the bit emitModifierChanges tests.
        if ((e.getModifiersEx() & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) {
            desired |= KeyEvent.ALT_GRAPH_MASK;
        }

        // The returned mask must come back as previous on the next call; otherwise modifiers are
        // pressed or released twice.
        emitModifierChanges(desired, previous, events);

        return desired;
    }

    public static void releaseModifiers(Vector events) {
        int all = KeyEvent.CTRL_DOWN_MASK |
                  KeyEvent.META_DOWN_MASK |
                  KeyEvent.ALT_DOWN_MASK |
                  KeyEvent.ALT_GRAPH_MASK |
                  KeyEvent.SHIFT_DOWN_MASK;

        // Treating all five modifiers as down and none as desired yields a release for each one,
        // whether or not it was actually pressed.
        emitModifierChanges(0, all, events);
    }

    public static void addKeyEvent(KeyEvent e, int keyCode,
                                   boolean pressed, Vector events) {
        // The record keeps only the press state and the keysym, not the key code itself.
        KeyRecord k = new KeyRecord();

        k.pressed = pressed;
        k.keySym = toKeySym(e, keyCode);

        events.addElement(k);
    }

    public static void addMouseEvent(MouseEvent e, Point base,
                                     Vector events) {
        int modifiersEx = e.getModifiersEx();

        MouseRecord m = new MouseRecord();

        // Only one button is recorded, checked in the order 1, 2, 3, so with several held only the
        // lowest is set; bits 0 to 2 stand for buttons 1 to 3.
        if ((modifiersEx & e.BUTTON1_DOWN_MASK) != 0) {
            m.buttons |= (1<<0);
        } else if ((modifiersEx & e.BUTTON2_DOWN_MASK) != 0) {
            m.buttons |= (1<<1);
        } else if ((modifiersEx & e.BUTTON3_DOWN_MASK) != 0) {
            m.buttons |= (1<<2);
        }

        // Positions are relative to base: a click at (105, 40) with base (100, 30) gives dx 5 and
        // dy 10.
        m.dx = (e.getX() - base.x);
        m.dy = (e.getY() - base.y);

        events.addElement(m);
    }
}
