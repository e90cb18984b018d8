package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * <p>Title: PageView</p>
 * <p>Description: A scrolling panel to show a Page object</p>
 */

// The view adjusts its position manually with setViewPosition,
//  so that the focused element always stays on-screen.

public class PageView extends JComponent
		implements Scrollable, WhiteboardConstants {

	/** Incremental scrolling units in pixels */
	private static final int SCROLL_UNIT = 20;

	private static final int FIT_NONE = 0;
	private static final int FIT_PAGE = 1;
	private static final int FIT_WIDTH = 2;

	/* -------------------------- instance variables -------------------------- */

	/**
	 * The Page being displayed by this PageView
	 */
	private Page document;

	/** Supplies the focused element to keep in view */
	private ShapeTree controller;

	private double zoom = 1.0;
	private int fitMode = FIT_NONE;
	private boolean autoFit;

	private ProgressOverlay overlay;

	/* --------------------------- instance methods --------------------------- */

	public PageView(ShapeTree controller) {
		this.controller = controller;
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		setBackground(Color.white);
	}

	/**
	 * Sets the progress overlay for this view
	 */
	public void setOverlay (ProgressOverlay overlay) {
		this.overlay = overlay;
	}

	/**
	 * Gets the progress overlay, or null if not set
	 */
	public ProgressOverlay getOverlay() {
		return overlay;
	}

	/**
	 * Sets the document to be displayed in this scrolling view
	 */
	public void setDocument(Page doc) {
		if (document == doc) return;

		JViewport vp = getViewport();

		if (document != null) {
			// Unscale the origin when saving it
			Point p = vp.getViewPosition();
			// Saved origins are in unzoomed page coordinates, so the page can be rescaled to
			// whatever zoom applies when it is shown again. For example, position 300 at zoom 1.5
			// is stored as 200.
			p.x = (int) (p.x / zoom);
			p.y = (int) (p.y / zoom);
			document.origin = p;
		}

		document = doc;

		if (document != null) {
			// The fit mode has to be applied before getMinimumSize, because that method multiplies
			// the content size by the current zoom.
			applyFitMode();
			Dimension size = getMinimumSize();
			setSize(size.width, size.height);

			// autoFit is armed only for pages whose mode is not 2. resizeToFit later acts on it
			// once.
			autoFit = (document.getMode() != 2);

			// Scale the origin of the displayed page
			Point p = document.origin;
			// A page shown for the first time starts at the top-left corner.
			if (p == null) {
				p = new Point(0, 0);
				document.origin = p;
			}
			p.x = (int) (p.x * zoom);
			p.y = (int) (p.y * zoom);

			// Correct the position if the page is too small
			Dimension ext = vp.getExtentSize();
			// If the view is no larger than the viewport along an axis, there is nothing to scroll
			// there, so that coordinate is forced to 0.
			if (size.width <= ext.width) p.x = 0;
			if (size.height <= ext.height) p.y = 0;
			vp.setViewPosition(p);

			revalidateView();
		} else {
			repaint(getViewport().getViewRect());
		}
	}

	/**
	 * Gets the document being displayed in this scrolling view
	 */
	public Page getDocument() {
		return document;
	}

	/**
	 * Gets the viewport displaying this scrollable panel
	 */
	public JViewport getViewport() {
		return (JViewport) getParent();
	}

	/** Call this when the document or viewport changes */
	public void revalidateView() {
		scrollToElement((GraphObject) null);
	}

	/** Call this when the focus object moves or changes size.
	 *  Gives the GO whose focus or moving properties are set precedence */
	public void scrollToElement(GraphObject go) {
		if (document == null) return;

		// Keep the page element in the view
		Point p = computeScrollOffset(go);

		if (p != null) {
			// Ensure we can display the offset visible point
			Rectangle rect = getViewport().getViewRect();
			Dimension d = rect.getSize();
			// The required size covers the current view rectangle shifted by the offset. This
			// leaves room for the setViewPosition call below.
			d.width += rect.x + p.x;
			d.height += rect.y + p.y;
			resizeToFit(d);

			// Now adjust so we can display the offset visible point
			Point pos = rect.getLocation();
			pos.translate(p.x, p.y);
			// A negative offset can push the position past the left or top edge, so it is clamped
			// to 0.
			pos.x = Math.max(pos.x, 0);
			pos.y = Math.max(pos.y, 0);
			getViewport().setViewPosition(pos);
		}

		boolean repaintMore = (go != null && !(go instanceof Page));
		Vector r = (repaintMore) ? go.getRegions() : null;
		if (r != null && !r.isEmpty()) {
			Rectangle re = new Rectangle();
			for (int i = 0; i < r.size(); i++) {
				// Note we always reset bounds
				re.setBounds((Rectangle) r.elementAt(i));
				// Regions are in page coordinates. Their position is always scaled, but their size
				// only for movable elements. When zoomed, the rectangle grows by 2 pixels per side
				// to cover rounding losses.
				if (zoom != 1.0) {
					re.x = (int) (re.x * zoom);
					re.y = (int) (re.y * zoom);
					if (go.isMovable()) {
						re.width = (int) (re.width * zoom);
						re.height = (int) (re.height * zoom);
					}
					re.grow(2, 2);
				}
				repaint(re);
			}
		} else {
			repaint(getViewport().getViewRect());
		}
	}

	/**
	 * Compute the highest priority focus or moving
	 * element and its required scroll offset, then
	 * return it, or return null if none.
	 */
	public Point computeScrollOffset(GraphObject go) {
		// Examine the controller's focus first if enabled
		GraphObject focus = controller.getFocus();
		// The controller's focus wins only while it is active, locked or has pending changes.
		// Otherwise the element passed in is used.
		if (focus == null || !focus.active && !focus.locked && !focus.hasPending())
			focus = go;

		if (focus != null && focus.isEnabled() &&
				(focus.getType() == 10 && focus.active ||
				focus.board.major != AppSettings.localCnameHash && focus.getType() == 12)) {

			if (focus.getType() == 12 && !((Element2) focus).isVisible()) return null;

			// Account for a 40-pixel margin on all scrollable sides
			Rectangle safe = getViewport().getViewRect();
			Point p = focus.getAnchor();
			p.x = (int) (p.x * zoom);
			p.y = (int) (p.y * zoom);
			// The safe area is the view rectangle inset 40 pixels per side, 80 per axis. A
			// negative anchor never causes scrolling.
			safe.x += 40;
			safe.y += 40;
			safe.width -= 80;
			safe.height -= 80;

			if (p != null && !safe.contains(p) && p.x >= 0 && p.y >= 0)
				return offsetToVisible(p);
		}
		return null;
	}

	/**
	 * Displacement required for p to be visible in the viewport
	 */
	public Point offsetToVisible(Point p) {
		Rectangle vr = new Rectangle(getViewport().getViewRect());
		int x = 0, y = 0;

		// Account for a 40-pixel margin on all scrollable sides
		vr.x += 40;
		vr.y += 40;
		vr.width -= 80;
		vr.height -= 80;

		// The offset is negative when p lies left of or above the inset area, positive when right
		// or below, and 0 inside. For example, view x 100 and width 400 give an inset range of
		// 140..440, and p.x 500 yields 60.
		if (p.x < vr.x)
			x = p.x - vr.x;
		else if (p.x > vr.x + vr.width)
			x = p.x - (vr.x + vr.width);

		if (p.y < vr.y)
			y = p.y - vr.y;
		else if (p.y > vr.y + vr.height)
			y = p.y - (vr.y + vr.height);

		return new Point(x, y);
	}

	/**
	 * Change the scaling factor of the document
	 */
	public void setZoom(double factor) {
		// Any explicit zoom clears the fit mode. fitPage and fitWidth set it again after this
		// call.
		fitMode = 0;

		// Get the original center offset
		JViewport vp = getViewport();
		Dimension ext = vp.getExtentSize();
		Point p = vp.getViewPosition();
		Point offset = (Point) p.clone();
		offset.translate(ext.width / 2, ext.height / 2);
		// The point at the viewport centre stays fixed while its coordinate scales by factor/zoom.
		// For example, a centre of 400 going from zoom 1 to 2 becomes 800, so the new position is
		// 800 minus half the extent.
		offset.x = (int) (offset.x * factor / zoom);
		offset.y = (int) (offset.y * factor / zoom);
		p.x = Math.max(0, offset.x - ext.width / 2);
		p.y = Math.max(0, offset.y - ext.height / 2);
		zoom = factor;

		// Re-center the display
		Dimension d = getMinimumSize();
		setSize(d);

		// Correct the position if the page is too small
		if (d.width <= ext.width) p.x = 0;
		if (d.height <= ext.height) p.y = 0;
		vp.setViewPosition(p);
		revalidateView();
	}

	public void applyFitMode() {
		if (fitMode != FIT_NONE) zoom = computeZoom(fitMode);
	}

	public double getZoom() {
		return zoom;
	}

	private double computeZoom(int mode) {
		// Find the best scaling factor
		Dimension d = document.computeSize();
		Dimension ext = getViewport().getExtentSize();
		double result = 1.0;

		// Empty content keeps zoom at 1.0 instead of dividing by zero.
		if (d.width == 0 || d.height == 0) return result;

		switch (mode) {
			case FIT_PAGE:
				result = Math.min((double) ext.width / (double) d.width,
						(double) ext.height / (double) d.height);
				break;
			case FIT_WIDTH:
				result = (double) ext.width / (double) d.width;
				break;
		}

		return result;
	}

	public void fitPage() {
		if (document == null) return;
		setZoom(computeZoom(FIT_PAGE));
		fitMode = FIT_PAGE;
	}

	public void fitWidth() {
		if (document == null) return;
		setZoom(computeZoom(FIT_WIDTH));
		fitMode = FIT_WIDTH;
	}

	/**
	 * Ensure this view is big enough to display its content
	 */
	private boolean resizeToFit(Dimension res) {
		// This is a one-shot step. When an autoFit page reaches mode 2, the fit mode is reapplied
		// once and autoFit is cleared.
		if (autoFit && document != null && document.getMode() == 2) {
			autoFit = false;
			applyFitMode();
			setSize(getMinimumSize());
			return true;
		}

		Dimension doc = getMinimumSize();
		Dimension ext = getViewport().getExtentSize();
		Dimension cur = getSize();
		Dimension d = new Dimension(ext);

		if (doc.equals(ext) && (cur.width < ext.width || cur.height < ext.height)) {
			setSize(ext);
			return true;
		}

		// Growing sides get 20% headroom so small steps do not resize every time. For example, a
		// need of 1000 against a current 800 becomes 1200. The compound assignment truncates to
		// int.
		if (doc.width > cur.width) doc.width *= 1.2;
		if (doc.height > cur.height) doc.height *= 1.2;
		d.width = Math.max(d.width, doc.width);
		d.height = Math.max(d.height, doc.height);

		if (res != null) {
			if (res.width > cur.width) res.width *= 1.2;
			if (res.height > cur.height) res.height *= 1.2;
			d.width = Math.max(d.width, res.width);
			d.height = Math.max(d.height, res.height);
		}

		// This never shrinks the view. It returns true only when the size changed.
		if (d.width > cur.width || d.height > cur.height) {
			d.width = Math.max(d.width, cur.width);
			d.height = Math.max(d.height, cur.height);
			setSize(d.width, d.height);
			return true;
		}

		return false;
	}

	/**
	 * Keeps the view at least as large as its content and the viewport.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// The view is never smaller than its content or the viewport, whoever calls setBounds.
		Dimension d = getMinimumSize();
		width = Math.max(width, d.width);
		height = Math.max(height, d.height);

		d = getViewport().getExtentSize();
		width = Math.max(width, d.width);
		height = Math.max(height, d.height);

		super.setBounds(x, y, width, height);
		repaint();
	}

	/**
	 * Paints directly, without clearing the background first
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		// The view is enlarged to its needs before anything is drawn.
		resizeToFit(null);
		Rectangle r;
		if (document == null) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getSize().width, getSize().height);
			if (overlay != null && overlay.isActive())
				if (g instanceof Graphics2D)
					overlay.paintOverlay((Graphics2D) g);
				else
					System.err.println("View.paint() called with non-Graphics2D! Ignored...");
			return;
		}

		r = g.getClipBounds();
		g.setColor(getBackground());
		// Only the clip area is cleared, since update skips the background fill.
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(getForeground());

		if (g instanceof Graphics2D) {
			Graphics2D g2d = (Graphics2D) g;
			// The page paints in its own coordinates under the zoom scale.
			g2d.scale(zoom, zoom);
			document.paint(g2d);

			// If document overlay is active, skip paint overlay
			if ((document.getOverlay() == null ||
					!document.getOverlay().isActive()) &&
					overlay != null && overlay.isActive() &&
					g instanceof Graphics2D) {
				Graphics2D g2 = (Graphics2D) g;
				// Undoing the zoom makes the overlay paint in view pixels. It is skipped when the
				// page's own overlay is active.
				g2.scale(1 / zoom, 1 / zoom);
				overlay.paintOverlay(g2);
			}
		} else
			System.err.println("View.paint() called with non-Graphics2D! Ignored...");
	}

	/**
	 * Gets the color at a point within the displayed document
	 */
	public Color pickColor(Point p) {
		if (document == null) return getBackground();

		// Only the single pixel at p is rendered into a 1x1 image. The background fill supplies
		// the colour where the page draws nothing. p is taken unscaled, in page coordinates.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		int rgb = 0;
		Graphics g = img.getGraphics();
		if (g instanceof Graphics2D) {
			g.setColor(getBackground());
			g.fillRect(0, 0, 1, 1);
			g.setColor(getForeground());
			g.translate(-p.x, -p.y);
			g.setClip(p.x, p.y, 1, 1);
			document.paint((Graphics2D) g);
		} else System.err.println("Warning! View.pickColor called with non-Graphics2D! Ignored...");

		g.dispose();
		rgb = img.getRGB(0, 0);
		return new Color(rgb);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension ext = getViewport().getExtentSize();
		// At least 1x1, even while the viewport has no size yet.
		ext.width = Math.max(1, ext.width);
		ext.height = Math.max(1, ext.height);

		if (document == null) return ext;

		Dimension doc = document.getSize();
		// Dimension fields are int, so scaling truncates.
		doc.width *= zoom;
		doc.height *= zoom;
		doc.width = Math.max(doc.width, ext.width);
		doc.height = Math.max(doc.height, ext.height);

		return doc;
	}

	@Override
	public Dimension getPreferredSize() {
		// The preferred size follows the size set by this class, so the scroll pane adopts the
		// view's own sizing.
		return getSize();
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * The view never stretches to the viewport, so scrollbars appear once the content is larger.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * We define block scrolling as stepping one screen length.
	 */
	public int getScrollableBlockIncrement(Rectangle r, int orient, int dir) {
		return (orient == SwingConstants.HORIZONTAL) ? r.width : r.height;
	}

	/**
	 * We define unit scrolling as stepping 20 pixels.
	 */
	public int getScrollableUnitIncrement(Rectangle r, int orient, int dir) {
		return SCROLL_UNIT;
	}

}
