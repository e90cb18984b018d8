package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A thumbnail of a whole page, scaled to fit the component. Used for the mini view, the page
 * frames and the preview of the delete pages dialog.
 */
public class RadarView extends JComponent
{
	public Page document;

	public RadarView(Page document)
	{
		this.document = document;
	}

	/** The frame is told of presses on the thumbnail, to switch to its page. */
	public RadarView(Page document, WhiteboardFrame frame)
	{
		this(document);
		addMouseListener(frame);
	}

	public void setDocument(Page document)
	{
		this.document = document;
		repaint();
	}

	/** Draws the thumbnail again after the object changed; the whole page is small enough. */
	public void refreshRegion(GraphObject object)
	{
		repaint();
	}

	public void paintComponent(Graphics g)
	{
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(document == null) return;
		Dimension d = document.getSize();
		double scale = Math.min((double) getWidth() / Math.max(d.width, 1), (double) getHeight() / Math.max(d.height, 1));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(scale, scale);
		document.paint(g2);
		g2.dispose();
	}
}
