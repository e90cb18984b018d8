/*
 * Computes the top-left point for a window of a given size, positioned relative to a component, a
 * screen point, or an anchor with a side preference. The point is clamped into the screen bounds
 * that ScreenUtils reports for that location. The centering helpers return a point centered on the
 * reference and then limited so the window stays within the screen bounds where it fits.
 * placeAtAnchor first adjusts its gaps for anchors near an edge. It then falls through the other
 * sides in a fixed cycle until the preferred side fits.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Helper class for placing newly shown dialogs.  The goal is simply to
 * place dialogs so they are mostly onscreen.
 */
public class DialogPositioner {

    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;
    public static final int POSITION_LEFT = 2;
    public static final int POSITION_RIGHT = 3;

    /**
     * Restricts the result to screen bounds by default.
     */
    public static Point centerOnComponent(Component centerComp,
            Dimension prefSize) {
        return centerOnComponent(centerComp, prefSize, true);
    }

    public static Point centerOnComponent(Component centerComp,
            Dimension prefSize, boolean restrictToScreen) {

        // A missing or hidden component has no screen location, so centering falls back to the
        // screen.
        if (!restrictToScreen || centerComp == null
                || !centerComp.isShowing()) {
            // can't restrict to screen bounds, can't use component
            // as reference - just return the position centered on screen
            return centerOnScreen(prefSize);
        }

        Rectangle sBounds = ScreenUtils.getBoundsForComponent(centerComp,
                true);
        Rectangle cBounds =
                new Rectangle(centerComp.getLocationOnScreen(),
                centerComp.getSize());
        Point p = cBounds.getLocation();
        // Centers on the component. A 400 by 300 component at (100, 100) with a 200 by 100 window
        // gives (200, 200).
        p.x += (cBounds.width - prefSize.width) / 2;
        p.y += (cBounds.height - prefSize.height) / 2;

        // The window's right edge is pulled back inside the screen, then the left edge is pushed
        // back, so a window wider than the screen ends up aligned with the screen's left side.
        p.x = Math.max(
                Math.min(p.x, sBounds.x + sBounds.width - prefSize.width),
                sBounds.x);
        p.y = Math.max(
                Math.min(p.y, sBounds.y + sBounds.height - prefSize.height),
                sBounds.y);

        return p;
    }

    public static Point centerOnScreen(Dimension prefSize) {
        return placeAtPoint((Point) null, prefSize, false);
    }

    public static Point placeAtPoint(Point atPoint, Dimension prefSize) {
        return placeAtPoint(atPoint, prefSize, true);
    }

    public static Point placeAtPoint(Point refPoint, Dimension prefSize,
            boolean restrictToScreen) {

        Rectangle sBounds = ScreenUtils.getBoundsForPoint(refPoint,
                true);
        Point p = new Point(sBounds.x, sBounds.y);

        // Without restriction or a reference point, the window is centered in the screen bounds. A
        // null prefSize returns the screen's top-left corner.
        if (!restrictToScreen || refPoint == null) {
            // center it on screen if we can't restrict to screen
            // bounds, or can't use the reference point
            if (prefSize != null) {
                p.setLocation(sBounds.x + (sBounds.width - prefSize.width) / 2,
                        sBounds.y + (sBounds.height - prefSize.height) / 2);
            }
            // An oversized window would center to a negative offset, so the result is kept at or
            // below and right of the screen origin.
            p.x = Math.max(p.x, sBounds.x);
            p.y = Math.max(p.y, sBounds.y);
            return p;
        }

        p.setLocation(refPoint);
        // Centers the window on the point. Point (100, 100) with a 200 by 100 window gives (0, 50)
        // before clamping.
        p.x -= (prefSize.width / 2);
        p.y -= (prefSize.height / 2);

        p.x = Math.max(
                Math.min(p.x, sBounds.x + sBounds.width - prefSize.width),
                sBounds.x);
        p.y = Math.max(
                Math.min(p.y, sBounds.y + sBounds.height - prefSize.height),
                sBounds.y);

        return p;
    }

    public static Point placeAtAnchor(Dimension prefSize, int cx,
            int cy, int position, int gap) {
        return placeAtAnchor(prefSize, cx, cy, position, gap, gap);
    }

    public static Point placeAtAnchor(Dimension prefSize, int cx,
            int cy, int position, int inLgap, int inTgap) {
        Rectangle sBounds = ScreenUtils.getBoundsForPoint(
                new Point(cx, cy), true);
        if (sBounds == null) {
            // Without screen bounds, the origin is returned.
            return new Point(0, 0);
        }

        // A window larger than the screen in either dimension is placed at the screen's top-left.
        if (prefSize.width > sBounds.width
                || prefSize.height > sBounds.height) {
            // the popup is too big to fit on the screen
            return sBounds.getLocation();
        }

        int L = sBounds.x;
        int R = sBounds.x + sBounds.width;
        int T = sBounds.y;
        int B = sBounds.y + sBounds.height;
        int Lgap = inLgap;
        int Tgap = inTgap;
        int A1 = 0, A2 = 0;

        // adjust the gaps if moving the popup outside the bounds
        if (cx + Lgap < L && cx - Lgap - prefSize.width < L) {
            A1 = L - cx;
            A2 = cx - prefSize.width - L;
            Lgap = (Math.abs(Lgap - A1) < Math.abs(Lgap - A2)) ? A1 : A2;
        } else if (cx + Lgap + prefSize.width > R && cx - Lgap > R) {
            A1 = R - cx - prefSize.width;
            A2 = cx - R;
            Lgap = (Math.abs(Lgap - A1) < Math.abs(Lgap - A2)) ? A1 : A2;
        } else if (cx + Lgap < L && cx - Lgap > R) {
            A1 = L - cx;
            A2 = cx - R;
            Lgap = (Math.abs(Lgap - A1) < Math.abs(Lgap - A2)) ? A1 : A2;
        } else if (cx + Lgap + prefSize.width > R
                && cx - Lgap - prefSize.width < L) {
            A1 = R - cx - prefSize.width;
            A2 = cx - prefSize.width - L;
            Lgap = (Math.abs(Lgap - A1) < Math.abs(Lgap - A2)) ? A1 : A2;
        }

        // Same adjustment for the vertical gap, using the top and bottom edges.
        if (cy + Tgap < T && cy - Tgap - prefSize.height < T) {
            A1 = T - cy;
            A2 = cy - prefSize.height - T;
            Tgap = (Math.abs(Tgap - A1) < Math.abs(Tgap - A2)) ? A1 : A2;
        } else if (cy + Tgap + prefSize.height > B && cy - Tgap > B) {
            A1 = B - cy - prefSize.height;
            A2 = cy - B;
            Tgap = (Math.abs(Tgap - A1) < Math.abs(Tgap - A2)) ? A1 : A2;
        } else if (cy + Tgap < T && cy - Tgap > B) {
            A1 = T - cy;
            A2 = cy - B;
            Tgap = (Math.abs(Tgap - A1) < Math.abs(Tgap - A2)) ? A1 : A2;
        } else if (cy + Tgap + prefSize.height > B
                && cy - Tgap - prefSize.height < T) {
            A1 = B - cy - prefSize.height;
            A2 = cy - prefSize.height - T;
            Tgap = (Math.abs(Tgap - A1) < Math.abs(Tgap - A2)) ? A1 : A2;
        }

        // On overflow, the side preference is retried in the cycle ABOVE to RIGHT or BELOW, BELOW
        // to LEFT or ABOVE, LEFT to BELOW or RIGHT, and RIGHT to ABOVE or LEFT. The adjusted gaps
        // are passed on. An unknown position returns the screen's top-left.
        switch (position) {
        case POSITION_ABOVE:
            if (cx + prefSize.width + Lgap > R) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_RIGHT, Lgap, Tgap);
            }
            if (cy - prefSize.height - Tgap < T) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_BELOW, Lgap, Tgap);
            }
            break;
        case POSITION_BELOW:
            if (cx + prefSize.width + Lgap > R) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_LEFT, Lgap, Tgap);
            }
            if (cy + prefSize.height + Tgap > B) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_ABOVE, Lgap, Tgap);
            }
            break;
        case POSITION_LEFT:
            if (cx - prefSize.width - Lgap < L) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_BELOW, Lgap, Tgap);
            }
            if (cy + prefSize.height + Tgap > B) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_RIGHT, Lgap, Tgap);
            }
            break;
        case POSITION_RIGHT:
            if (cx - prefSize.width - Lgap < L) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_ABOVE, Lgap, Tgap);
            }
            if (cy - prefSize.height - Tgap < T) {
                // try other options...
                return placeAtAnchor(prefSize, cx, cy,
                        POSITION_LEFT, Lgap, Tgap);
            }
            break;
        default:
            return sBounds.getLocation();
        }

        Point p = null;

        switch (position) {
        case POSITION_ABOVE:
            // ABOVE puts the window's bottom edge Tgap above the anchor, offset Lgap to the right.
            p = new Point(cx + Lgap, cy - prefSize.height - Tgap);
            break;
        case POSITION_BELOW:
            p = new Point(cx + Lgap, cy + Tgap);
            break;
        case POSITION_LEFT:
            // LEFT ends the window Lgap left of the anchor and starts it Tgap below.
            p = new Point(cx - prefSize.width - Lgap, cy + Tgap);
            break;
        case POSITION_RIGHT:
            // RIGHT places the window up and to the left of the anchor, with both gaps applied.
            p = new Point(cx - prefSize.width - Lgap, cy - prefSize.height
                    - Tgap);
            break;
        }

        return p;
    }
}
