/*
 * Draws a fixed-size filled circle whose color is picked by index from a shared eight-color
 * palette, with a table of eight state names at the same indices. paint reads the current index
 * each time the dot is drawn.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class ColorDot extends JComponent {
	
	public static final int DIAMETER = 10;

	/**
	 * Indices match STATE_NAMES, so index 3 pairs yellow with
	 * STATE_WAITING_FOR_REPAIR_VIA_SENT_NACK.
	 */
	public static Color[] COLORS = new Color[8];
	public static String[] STATE_NAMES = new String[8];


	static {
		COLORS[0] = Color.red;
		COLORS[1] = Color.green;
		COLORS[2] = Color.blue;
		COLORS[3] = Color.yellow;
		COLORS[4] = Color.black;
		COLORS[5] = Color.white;
		COLORS[6] = Color.pink;
		COLORS[7] = Color.cyan;
		
		STATE_NAMES[0] = "STATE_WAITING_TO_SEND_NACK";
		STATE_NAMES[1] = "STATE_WAITING_TO_SEND_REPAIR";
		STATE_NAMES[2] = "STATE_WAITING_FOR_REPAIR_VIA_SUPPRES_OF_NACK";
		STATE_NAMES[3] = "STATE_WAITING_FOR_REPAIR_VIA_SENT_NACK";
		STATE_NAMES[4] = "STATE_TIMEOFF_AFTER_SENT_REPAIR";
		STATE_NAMES[5] = "STATE_TIMEOFF_AFTER_RECEIVED_REPAIR";
		STATE_NAMES[6] = "STATE_TIMEOFF_VIA_REQUEST";
		STATE_NAMES[7] = "Tired of nacking, giving up";
	}
	
	public int colorIndex;

	public ColorDot(int colorIndex, String tooltip) {
		this.colorIndex = colorIndex;
	}
	
	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
	
	public int getColorIndex() {
		return colorIndex;
	}
	
	public void update(Graphics g) {
		paint(g);
	}
	
    public void paint(Graphics g) {
    	// colorIndex must be 0 to 7, or this lookup throws ArrayIndexOutOfBoundsException.
    	g.setColor(COLORS[colorIndex]);
    	g.fillOval(0, 0, DIAMETER, DIAMETER);
    }
    
    public Dimension getPreferredSize() {
    	return new Dimension(DIAMETER, DIAMETER);
    }
    
    /**
     * Minimum and maximum both equal the preferred size, so layouts keep the dot at 10 by 10.
     */
    public Dimension getMinimumSize() {
    	return getPreferredSize();
    }
    
    public Dimension getMaximumSize() {
    	return getPreferredSize();
    }
}
