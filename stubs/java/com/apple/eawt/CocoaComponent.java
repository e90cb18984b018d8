package com.apple.eawt;

import java.awt.Canvas;

/**
 * Stand-in for Apple's CocoaComponent (Mac OS X Java only), an AWT component that hosts a native
 * Cocoa view. Here a plain AWT canvas; the client uses it on the Macintosh only.
 */
public abstract class CocoaComponent extends Canvas {
}
