package com.sun.media.util;

import java.awt.Component;

/**
 * Stand-in for JMF's WindowUtil of the native performance packs, which returns the native window
 * handle of an AWT component. Here the handle is the component's identity hash code, which
 * prineto.nativeinterface.ScreenCaptureNative (the stand-in) maps back to the window.
 */
public class WindowUtil {

    public static int getWindowHandle(Component c) {
        return c == null ? 0 : System.identityHashCode(c);
    }
}
