package com.sun.media.renderer.video;

/**
 * Stand-in for JMF's GDIRenderer, the Windows GDI video renderer of JMF's Windows performance
 * pack (native, not in the cross-platform jar): JMF's pure-Java AWTRenderer.
 */
public class GDIRenderer extends AWTRenderer {

    public GDIRenderer() {
        super("GDI Renderer");
    }
}
