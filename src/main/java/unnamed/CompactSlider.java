/*
 * A JSlider that reports zero insets and, when horizontal, asks for a fixed preferred width of 50
 * pixels at the default height; vertical sliders keep the default preferred size.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JSlider;

public class CompactSlider extends JSlider 
{
	private boolean adjusting = false;

	public CompactSlider(int orientation, int min, int max, int value)
	{
		super(orientation , min, max, value);
	}

	@Override
	public Insets getInsets() 
	{
		return new Insets(0,0,0,0);
	}

	@Override
	public Dimension getPreferredSize() 
	{
		if (getOrientation() == HORIZONTAL)
		{
			Dimension d = super.getPreferredSize();
			return new Dimension(50 , d.height);
		}
		else
		{
			return super.getPreferredSize();
		}
	}
}
