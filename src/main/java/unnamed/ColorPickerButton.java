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
import javax.swing.JPopupMenu;

/**
 * The toolbar's colour button: shows the current colour, and a click opens the palette (a
 * ColorTable) under it. Picking a colour fires "ColorSelected".
 */
public class ColorPickerButton extends JComponent implements ActionListener
{
	private ColorTable table;
	private JPopupMenu popup;
	private Color color;
	private ActionListener listeners;

	public ColorPickerButton(Color[] palette, int index)
	{
		table = new ColorTable(palette, 3, (palette.length + 2) / 3);
		table.addActionListener(this);
		table.setSelectedIndex(index);
		color = palette[index];
		popup = new JPopupMenu();
		popup.add(table);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
		table.setSelectedColor(color);
		repaint();
	}

	public void setPopupVisible(boolean visible)
	{
		if(visible && isShowing()) popup.show(this, 0, getHeight());
		else popup.setVisible(false);
	}

	public void addActionListener(ActionListener l)
	{
		listeners = AWTEventMulticaster.add(listeners, l);
	}

	/** A colour picked in the palette. */
	public void actionPerformed(ActionEvent e)
	{
		setColor(table.getSelectedColor());
		setPopupVisible(false);
		if(listeners != null) listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ColorSelected"));
	}

	protected void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		if(isEnabled() && e.getID() == MouseEvent.MOUSE_PRESSED) setPopupVisible(!popup.isVisible());
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(34, 24);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fill3DRect(0, 0, w, h, !popup.isVisible());
		g.setColor(isEnabled() ? color : Color.gray);
		g.fillRect(4, 4, w - 8, h - 8);
		g.setColor(Color.darkGray);
		g.drawRect(4, 4, w - 9, h - 9);
	}
}
