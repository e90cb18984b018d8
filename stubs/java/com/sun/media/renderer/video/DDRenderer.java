package com.sun.media.renderer.video;

/**
 * Stand-in for JMF's DDRenderer, the Windows DirectDraw video renderer of JMF's Windows performance
 * pack (native, not in the cross-platform jar): JMF's pure-Java AWTRenderer.
 */
public class DDRenderer extends AWTRenderer {

    public DDRenderer() {
        super("DirectDraw Renderer");
    }
}
