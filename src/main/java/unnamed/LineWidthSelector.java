package unnamed;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The list of line widths in the popup of a ThicknessButton: one row per width, showing a line of
 * that width. A click on a row selects its width and fires "LineWidthSelected".
 */
public class LineWidthSelector extends JComponent
{
	private static final int ROW_HEIGHT = 20;
	private static final int WIDTH = 80;

	private int[] widths;
	private int selected;
	private ActionListener listeners;

	public LineWidthSelector(int[] widths, int index)
	{
		this.widths = widths;
		selected = index;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public int getSelectedWidth()
	{
		return widths[selected];
	}

	/** Selects the row of the width; a width not in the list leaves the selection as it is. */
	public void setSelectedWidth(int width)
	{
		for(int i = 0; i < widths.length; i++) if(widths[i] == width) selected = i;
		repaint();
	}

	public void addActionListener(ActionListener l)
	{
		listeners = AWTEventMulticaster.add(listeners, l);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(WIDTH, widths.length * ROW_HEIGHT + 4);
	}

	protected void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		int row = (e.getY() - 2) / ROW_HEIGHT;
		if(e.getID() == MouseEvent.MOUSE_PRESSED && row >= 0 && row < widths.length)
		{
			selected = row;
			repaint();
			if(listeners != null) listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "LineWidthSelected"));
		}
	}

	public void paintComponent(Graphics g)
	{
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		for(int i = 0; i < widths.length; i++)
		{
			int y = 2 + i * ROW_HEIGHT;
			if(i == selected)
			{
				g.setColor(new Color(200, 200, 255));
				g.fillRect(2, y, getWidth() - 4, ROW_HEIGHT);
			}
			g.setColor(Color.black);
			g.drawString(Integer.toString(widths[i]), 6, y + ROW_HEIGHT - 5);
			int h = Math.max(widths[i], 1);
			g.fillRect(28, y + (ROW_HEIGHT - h) / 2, getWidth() - 36, Math.min(h, ROW_HEIGHT - 2));
		}
	}
}
