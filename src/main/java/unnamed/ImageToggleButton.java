package unnamed;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.GrayFilter;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The <code>ImageToggleButton</code> is a custom button with an optional icon
 * and text label. A selectable button toggles between a selected and a
 * deselected state; the mouse button modifiers needed for pressing and
 * releasing can be set with {@link #setPressMode(int, int)} and
 * {@link #setReleaseMode(int, int)}.
 */
public class ImageToggleButton extends JComponent implements ItemSelectable, MouseListener
{
	private static final int DEFAULT_WIDTH = 18;
	private static final int DEFAULT_HEIGHT = 18;

	/** The state changes when the mouse button is released. */
	public static final int MODE_NONE = 0;

	/** The state changes when the mouse button is pressed. */
	public static final int MODE_TOGGLE = 1;

	public static final int MODE_TOGGLE_ALT = 1;
	public static final int MODE_SELECT = 2;

	public static final int BUTTON3_ALT_MASK = 1 << 2;
	public static final int BUTTON1_MASK = 1 << 3;
	public static final int BUTTON2_MASK = 1 << 4;
	public static final int BUTTON3_MASK = 1 << 5;

	private static final String SPACE_ACTION_COMMAND = "space_keyboard_action";

	/**
	 * Action listener that clicks the button when SPACE is pressed.
	 */
	private static final ActionListener SPACE_ACTION_LISTENER =
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				((ImageToggleButton)e.getSource()).doClick();
			}
		};

	/** The text label. */
	public String label;

	/** The margin to the text and to the image. */
	public Insets margin = new Insets(0, 0, 0, 0);

	/** The gap between the icon and the text. */
	public int iconTextGap = 3;

	/** If true, the button is pressed (mouse down). */
	public boolean pressed = false;

	/** If true, the button is selected. */
	public boolean selected = false;

	/** If true, the button is hovered (mouse over). */
	public boolean hovered = false;

	/** If true, the button has toggle behaviour. */
	public boolean selectable = true;

	public boolean borderPainted = true;

	public boolean filled = true;

	private ActionListener actionListener;
	private ItemListener itemListener;
	public String actionCommand;
	public Image icon, disabledIcon;
	public Image selectedIcon, rolloverIcon, rolloverSelectedIcon, disabledSelectedIcon;

	public int pressMode = MODE_NONE;
	public int releaseMode = MODE_NONE;
	public int pressModifiers = 0;
	public int pressModifiersIgnored = 0;
	public int releaseModifiers = 0;
	public int releaseModifiersIgnored = 0;

	/**
	 * Creates a selectable button with no set text or icon.
	 */
	public ImageToggleButton()
	{
		this(true, null, null);
	}

	/**
	 * Creates a button with no set text or icon.
	 * If parameter <code>selectable</code> is <code>true</code> the button
	 * is of the togglable/selectable type.
	 *
	 * @param selectable If <code>true</code> the button has
	 *	selected/deselected states, if <code>false</code>
	 *  it behaves like an ordinary <code>JButton</code>.
	 */
	public ImageToggleButton(boolean selectable)
	{
		this(selectable, null, null);
	}

	/**
	 * Creates a selectable button with the specified icon.
	 * @param icon  The icon for the button.
	 */
	public ImageToggleButton(Image icon)
	{
		this(true, icon, null);
	}

	/**
	 * Creates a button with the specified icon.
	 *
	 * @param selectable If <code>true</code> the button has
	 *	selected/deselected states, if <code>false</code>
	 *  it behaves like an ordinary <code>JButton</code>.
	 * @param icon  The icon for the button.
	 */
	public ImageToggleButton(boolean selectable, Image icon)
	{
		this(selectable, icon, null);
	}

	/**
	 * Creates a selectable button with the specified label.
	 *
	 * @param label The label for the button.
	 */
	public ImageToggleButton(String label)
	{
		this(true, null, label);
	}

	/**
	 * Creates a button with the specified label.
	 *
	 * @param selectable If <code>true</code> the button has
	 *	selected/deselected states, if <code>false</code>
	 *  it behaves like an ordinary <code>JButton</code>.
	 * @param label The label for the button.
	 */
	public ImageToggleButton(boolean selectable, String label)
	{
		this(selectable, null, label);
	}

	/**
	 * Creates a button with the specified icon and label.
	 *
	 * @param selectable If <code>true</code> the button is togglable.
	 * @param icon  The icon for the button.
	 * @param label The label for the button.
	 */
	public ImageToggleButton(boolean selectable, Image icon, String label)
	{
		this.selectable = selectable;
		setIcon(icon);

		// Set button label text.
		setLabel(label);

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
		registerKeyboardAction(SPACE_ACTION_LISTENER, SPACE_ACTION_COMMAND, ks,
			WHEN_FOCUSED);
		// Must enable mouse events.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void setPressMode(int mode)
	{
		pressMode = mode;
	}


	/**
	 * Sets the press mode together with the modifier keys that must be
	 * down or up for it to apply.
	 */
	public void setPressMode(int mode, int modifiers)
	{
		pressMode = mode;

		int modifiersOn = 0;
		int modifiersIgnored = 0;
		if ((modifiers&ImageToggleButton.BUTTON1_MASK) != 0)
		{
			modifiersOn |= MouseEvent.SHIFT_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.SHIFT_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.SHIFT_DOWN_MASK;
		}
		if ((modifiers&ImageToggleButton.BUTTON2_MASK) != 0)
		{
			modifiersOn |= MouseEvent.CTRL_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.CTRL_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.CTRL_DOWN_MASK;
		}
		if ((modifiers&ImageToggleButton.BUTTON3_MASK) != 0)
		{
			modifiersOn |= MouseEvent.ALT_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.META_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.ALT_DOWN_MASK;
		}
		pressModifiers = modifiersOn;
		pressModifiersIgnored = modifiersIgnored;
	}

	public void setReleaseMode(int mode)
	{
		releaseMode = mode;
	}

	/**
	 * Sets the release mode together with the modifier keys that must be
	 * down or up for it to apply.
	 */
	public void setReleaseMode(int mode, int modifiers)
	{
		releaseMode = mode;


		int modifiersOn = 0;
		int modifiersIgnored = 0;
		if ((modifiers&BUTTON1_MASK) != 0)
		{
			modifiersOn |= MouseEvent.SHIFT_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.SHIFT_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.SHIFT_DOWN_MASK;
		}
		if ((modifiers&BUTTON2_MASK) != 0)
		{
			modifiersOn |= MouseEvent.CTRL_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.CTRL_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.CTRL_DOWN_MASK;
		}
		if ((modifiers&BUTTON3_MASK) != 0)
		{
			modifiersOn |= MouseEvent.ALT_DOWN_MASK;
		}
		else if ((modifiers&MouseEvent.META_MASK) != 0)
		{
			modifiersIgnored |= MouseEvent.ALT_DOWN_MASK;
		}
		releaseModifiers = modifiersOn;
		releaseModifiersIgnored = modifiersIgnored;
	}

	public void setActionCommand(String actionCommand)
	{
		this.actionCommand = actionCommand;
	}

	public String getActionCommand()
	{
		return actionCommand;
	}

	public void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public void fireActionPerformed(ActionEvent e)
	{
		if (actionListener != null)
		{
			actionListener.actionPerformed(e);
		}
	}

	public void addItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.add(itemListener, l);
	}

	public void removeItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.remove(itemListener, l);
	}

	public void fireItemStateChanged(ItemEvent e)
	{
		if (itemListener != null)
		{
			itemListener.itemStateChanged(e);
		}
	}

	/**
	 * Process all mouse events if they are enabled.
	 */
	public void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);

		if (!e.isConsumed())
		{
			// Process only basic mouse events
			switch (e.getID())
			{
				case MouseEvent.MOUSE_CLICKED :

					mouseClicked(e);

					break;

				case MouseEvent.MOUSE_PRESSED :

					mousePressed(e);

					break;

				case MouseEvent.MOUSE_RELEASED :

					mouseReleased(e);

					break;

				case MouseEvent.MOUSE_ENTERED :

					mouseEntered(e);

					break;

				case MouseEvent.MOUSE_EXITED :

					mouseExited(e);
					break;
			}
		}
	}

	public void setFilled(boolean f)
	{
		filled = f;
	}

	/**
	 * Set the icon image for this button.
	 */
	public void setIcon(Image image)
	{
		if (disabledIcon != null)
		{
			disabledIcon.flush();
			disabledIcon = null;
		}
		icon = image;
		if (image != null)
		{
			if (disabledIcon == null)
			{
				disabledIcon = GrayFilter.createDisabledImage(image);
			}
		}
		else
		{
			disabledIcon = null;
		}
	}

	public void setDisabledIcon(Image disabledIcon)
	{
		this.disabledIcon = disabledIcon;
	}

	/**
	 * Set the selected icon image for this button.
	 */
	public void setSelectedIcon(Image image)
	{
		if (disabledSelectedIcon != null)
		{
			disabledSelectedIcon.flush();
		}
		selectedIcon = image;
		if (selectedIcon != null)
		{
			disabledSelectedIcon = GrayFilter.createDisabledImage(image);
		}
		else
		{
			disabledSelectedIcon = null;
		}
	}

	public void setRolloverIcon(Image icon)
	{
		rolloverIcon = icon;
	}

	public void setRolloverSelectedIcon(Image icon)
	{
		rolloverSelectedIcon = icon;
	}

	/**
	 * Set the button label text.
	 */
	public void setLabel(String string)
	{
		label = string;
	}

	/**
	 * Set the button label margin size.
	 */
	public void setMargin(Insets insets)
	{
		margin = insets;
	}

	public void setBorderPainted(boolean b)
	{
		borderPainted = b;
	}

	/**
	 * Has no effect.
	 */
	public void setFocusPainted(boolean focusTraversable)
	{
	}

	/**
	 * Paints nothing.
	 */
	public void paint(Graphics g)
	{
	}

	/**
	 * Simulates a click on the button.
	 */
	public void doClick()
	{
		if (isShowing())
		{
			Dimension size = getSize();
			boolean oldPressed = pressed;
			boolean oldHovered = hovered;
			pressed = true;
			hovered = true;
			paintImmediately(new Rectangle(0, 0, size.width, size.height));
			// Show the pressed state briefly.
			try
			{
				Thread.currentThread().sleep(68);
			}
			catch(InterruptedException ie)
			{
			}
			pressed = oldPressed;
			hovered = oldHovered;
		}
		if (selectable)
		{
			// Toggle state
			selected = !selected;
			repaint();
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null, selected? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		}
		repaint();

		fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
	}

	/**
	 * Set the button selected (only if it is selectable) or deselected.
	 */
	public void setSelected(boolean b)
	{
		selected = b && selectable;
		if (b == false)
		{
			pressed = false;
		}
		repaint();
	}

	/**
	 * Is the button selected (toggled).
	 */
	public boolean isSelected()
	{
		return selected;
	}

	public Object[] getSelectedObjects()
	{
		return null;
	}

	/**
	 * Hover effect, repaint button.
	 */
	public void mouseEntered(MouseEvent e)
	{
		hovered = true;
		if (isEnabled())
		{
			repaint();
		}
	}

	/**
	 * Hover effect, repaint button.
	 */
	public void mouseExited(MouseEvent e)
	{
		hovered = false;
		if (isEnabled())
		{
			repaint();
		}
	}

	/**
	 * Change button appearance as needed.
	 */
	public void mousePressed(MouseEvent e)
	{
		if (isEnabled() && e.getButton() == MouseEvent.BUTTON1)
		{
			pressed = true;
			ItemEvent ie = null;
			ActionEvent ae = null;
			if (selectable)
			{
				if ((selected == true) && releaseMode == MODE_TOGGLE &&
					(e.getModifiersEx()&(releaseModifiersIgnored | releaseModifiers)) == releaseModifiers)
				{
					selected = false;
					ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.DESELECTED);
					ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
				}
				else if (selected == false && pressMode == MODE_TOGGLE &&
						(e.getModifiersEx()&(pressModifiersIgnored| pressModifiers)) == pressModifiers)
				{
					selected = true;
					ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED);
					ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
				}
			}
			repaint();

			if (ie != null)
			{
				fireItemStateChanged(ie);
			}
			if (ae != null)
			{
				fireActionPerformed(ae);
			}
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
		if (isEnabled() && pressed == true && e.getButton() == MouseEvent.BUTTON1)
		{
			pressed = false;
			ItemEvent ie = null;
			ActionEvent ae = null;
			if (selectable)
			{
				if ((selected == true) && releaseMode == MODE_NONE &&
					(e.getModifiersEx()&(releaseModifiersIgnored
						| releaseModifiers)) == releaseModifiers)
				{
					if (hovered || pressMode == MODE_TOGGLE)
					{
						selected = false;
						ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.DESELECTED);
						ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
					}
				}
				else if (hovered && selected == false && pressMode == MODE_NONE &&
					(e.getModifiersEx()&(pressModifiersIgnored
						| pressModifiers)) == pressModifiers)
				{
					selected = true;
					ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED);
					ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
				}
			}
			else if (hovered)
			{
				ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			}
			repaint();
			if (ie != null)
			{
				fireItemStateChanged(ie);
			}
			if (ae != null)
			{
				fireActionPerformed(ae);
			}
		}
	}

	/**
	 * Returns the maximum size of this button.
	 * Returned is the same size as the preferred size.
	 */
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Returns the minimum size of this button.
	 * Returned is the same size as the preferred size.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Returns the preferred size of this button.
	 */
	public Dimension getPreferredSize()
	{
		int x = 0;
		int y = 0;

		if (icon == null && label == null)
		{
			x = DEFAULT_WIDTH;
			y = DEFAULT_HEIGHT;
		}
		else
		{	// Create/find the size of the resulting button.
			x += margin.left + margin.right;
			y += margin.top + margin.bottom;

			if (icon != null)
			{
				x += icon.getWidth(this);
				y += icon.getHeight(this);
			}
			if (label != null)
			{	// Get the width and heigth of the text.
				FontMetrics fm = getFontMetrics(getFont());
				x += fm.stringWidth(label);
				if (icon != null)
				{	// Max height of true content.
					if (icon.getHeight(this) < fm.getMaxAscent() + fm.getMaxDescent())
					{
						y += fm.getMaxAscent() + fm.getMaxDescent() - icon.getHeight(this);
					}
				}
				else
				{	// No icon, so use font height instead.
					y += fm.getMaxAscent() + fm.getMaxDescent();
				}
				if (icon != null)
				{
					x += iconTextGap;
				}
			}
		}
		return new Dimension(x, y);
	}

	public static void main(String[] args)
	{
		Image im = null;
		Image im2 = null;
		try
		{
			im = ImageLoader.getResourceImage("prineto/img/wb_markuppen_large.jbm");
			im2 = ImageLoader.getResourceImage("prineto/img/wb_markuppen.jbm");
		}
		catch (Exception e)
		{
			System.err.println("blaaa");
		}
		JPanel jp = new JPanel();
		JFrame mf = new JFrame();
		jp.setLayout(new FlowLayout(FlowLayout.LEFT));

		ImageToggleButton itb = new ImageToggleButton();
		itb.setIcon(im);
		ImageToggleButton itb2 = new ImageToggleButton();
		itb2.setIcon(im2);
		itb2.setEnabled(false);
		jp.add(itb);
		jp.add(itb2);
		mf.getContentPane().add(jp, BorderLayout.CENTER);
		mf.pack();
		mf.setVisible(true);
	}

}
