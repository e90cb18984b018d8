/*
 * Swing scroll bar look that paints the track and thumb with grey gradients and gives the thumb a
 * bevelled edge and grip lines. The palette is set once in configureScrollBarColors, which
 * BasicScrollBarUI's default installation and both arrow-button factories call, so the arrow
 * buttons and the thumb share the same colors. BasicScrollBarUI calls the two paint methods with
 * the track or thumb bounds, and each reads the scrollbar's orientation to turn the gradient and
 * the grip.
 */
package unnamed;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.LookAndFeel;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class ColoredScrollBarUI extends BasicScrollBarUI{	
	/**
	 * Set after the first configuration, so later calls from installation or either button factory
	 * keep the palette instead of setting it again.
	 */
	private boolean colorsConfigured = false;
	
	public ColoredScrollBarUI()
	{
		super();
	}
	
	public void configureScrollBarColors()
	{
		if(!colorsConfigured) {
			// Background and foreground come from the look-and-feel defaults, while the thumb and
			// track colors below are fixed and do not depend on them.
			LookAndFeel.installColors(scrollbar, "ScrollBar.background", "ScrollBar.foreground");
			thumbHighlightColor = Color.white;
			thumbLightShadowColor = new Color(128, 128, 128);
			thumbDarkShadowColor = new Color(64, 64, 64);
			thumbColor = new Color(208,208,208);
			trackColor = Color.gray;
			trackHighlightColor = Color.gray;
			colorsConfigured = true;
		}
	}
  
    public JButton createDecreaseButton(int orientation)
	{
		// Colors are configured first so the arrow uses the thumb's face, shadow and highlight
		// colors, whatever order the calls come in.
		configureScrollBarColors();		
		return( new BasicArrowButton(orientation, thumbColor, thumbLightShadowColor, thumbDarkShadowColor, thumbHighlightColor) );
    }
  
    public JButton createIncreaseButton(int orientation)
	{
		configureScrollBarColors();
		return( new BasicArrowButton(orientation, thumbColor, thumbLightShadowColor, thumbDarkShadowColor, thumbHighlightColor) );
    }
    
  
    public void paintTrack(Graphics g, JComponent c, Rectangle r)
	{
    	Graphics2D g2 = (Graphics2D)g;
		Color darkGray = new Color(174,174,174);
		Color lightGray = new Color(235,235,235);
		GradientPaint p;
		if(scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// A vertical bar shades across its width, dark at the start, and a horizontal bar
			// shades down its height.
			p = new GradientPaint(r.x, r.y, darkGray, r.width, r.y, lightGray);
		} else {
			p = new GradientPaint(r.x, r.y, darkGray, r.x, r.height, lightGray);
		}
		g2.setPaint(p);
		g2.fillRect(r.x, r.y, r.width, r.height);
		// BasicScrollBarUI sets trackHighlight while the track is pressed, so the pressed side is
		// painted over the gradient.
		if (trackHighlight == DECREASE_HIGHLIGHT) {
			paintDecreaseHighlight(g);
		}
		else if (trackHighlight == INCREASE_HIGHLIGHT) {
			paintIncreaseHighlight(g);
		}
    }
  
    public void paintThumb(Graphics g, JComponent c, Rectangle r)
	{
		// An empty or disabled thumb is not drawn at all, so only the track shows.
		if(r.isEmpty() || !scrollbar.isEnabled()) {
			return;
		}
		Graphics2D g2 = (Graphics2D)g;
		Color darkGray = new Color(174,174,174);
		Color lightGray = new Color(235,235,235);
		GradientPaint p;
		int w = r.width;
		int h = r.height;
		if(scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			p = new GradientPaint(r.x, r.y, lightGray, r.width, r.y, darkGray);
		} else {
			p = new GradientPaint(r.x, r.y, lightGray, r.x, r.height, darkGray);
		}
		// Drawing below uses thumb-local coordinates. The translation is undone at the end so
		// later painting on the same Graphics is not shifted.
		g2.translate(r.x, r.y);
 		// Draw Edge
 		g2.setColor(thumbDarkShadowColor);
 		g2.drawRect(0, 0, w-1, h-1);
 		// Fill with the gradient
 		g2.setPaint(p);
 		// Together with the one-pixel dark border, the white top and left lines and the grey
 		// bottom and right lines form a raised bevel around the gradient face.
 		g2.fillRect(1, 1, w-2, h-2);
 		// Draw highlights
 		g2.setColor(thumbHighlightColor);
 		g2.drawLine(1, 1, 1, h-2);
 		g2.drawLine(2, 1, w-3, 1);
 		// Draw light shadows
 		g2.setColor(thumbLightShadowColor);
 		g2.drawLine(2, h-2, w-2, h-2);
 		g2.drawLine(w-2, 1, w-2, h-3);
		// Draw handles
  		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
  			int lineLength = w - 4;
  			int pos = 5;
  			int pos2 = h - 6;
  			int i = 0;
	  		// Grip pairs start 5 pixels in from each end and step 4 pixels toward the middle, at
	  		// most four per end, and each dark line has a white line one pixel after it. For h =
	  		// 30, half is 15, so pos takes 5, 9 and 13 while pos2 takes 24, 20 and 16.
	  		while ((pos < (h/2)) && (i < 4)) {
				g2.setColor(thumbDarkShadowColor);
				g2.drawLine(2, pos, lineLength, pos);
				g2.drawLine(2, pos2, lineLength, pos2);
				g2.setColor(thumbHighlightColor);
				g2.drawLine(2, pos+1, lineLength, pos+1);
				g2.drawLine(2, pos2+1, lineLength, pos2+1);
				pos += 4;
				pos2 -= 4;
				i++;
  			}
  		} else {
  			int pos = 5;
  			int pos2 = w - 6;
  			int lineLength = h - 4;
  			int i = 0;
	  		// Same grip as the vertical case turned on its side, stepping along the width instead
	  		// of the height.
	  		while ((pos < (w/2)) && (i < 4)) {
				g2.setColor(thumbDarkShadowColor);
				g2.drawLine(pos, 2, pos, lineLength);
				g2.drawLine(pos2, 2, pos2, lineLength);
				g2.setColor(thumbHighlightColor);
				g2.drawLine(pos+1, 2, pos+1, lineLength);
				g2.drawLine(pos2+1, 2, pos2+1, lineLength);
				pos += 4;
				pos2 -= 4;
				i++;
  			}
  		}
  		g2.translate(-r.x, -r.y);	
   }
}
