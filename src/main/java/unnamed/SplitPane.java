package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * <html><p>A SplitPane is a container which can contain two sub components, 
 * and a divider between them. Together with an Indicator on the divider the 
 * SplitPane is very similar to the Zipper. But the Zipper is always a
 * full window. This SplitPane you can use everywhere in your application.</p></html>
 */
public class SplitPane extends JComponent implements CollapseListener
	{
	/**
	 * The location of the divider is relative to the lefthandside component.
	 */
	public final static int LEFT=0;
	
	/**
	 * The location of the divider is relative to the righthandside component.
	 */
	public final static int RIGHT=1;
	
	/**
	 * The components are laid out side by side.
	 */
	public final static int HORIZONTAL=0;
	
	/**
	 * The components are laid out one above the other.
	 */
	public final static int VERTICAL=1;
	
	/** 
	 * Location of the divider from the top of the SplitPane.
	 */
	public final static int TOP=2;
	
	/**
	 * Location of the divider from the bottom of the SplitPane.
	 */
	public final static int BOTTOM=3;
	
	/**
	 * Anything other than VERTICAL is treated as HORIZONTAL by the layout and resize code.
	 */
	private int orientation;
	private Component firstComponent;
	private Component secondComponent;
	private Component collapsibleComponent;
	
	/**
	 * Size of the collapsible component just before it was hidden; an expand event adds it back to
	 * the window, so an expand must follow a collapse or this is still null.
	 */
	private Dimension savedSize;
	/**
	 * Horizontal panes use sides 4 and 8, vertical panes 1 and 2; any other value makes
	 * handleCollapse print an error and change nothing.
	 */
	private int collapseSide;
	
	private ZipperSplitPaneDivider divider;
	private GridBagLayout layout;
	private GridBagConstraints constraints;
	
	/**
	 * The same array the caller passed to setDividerLocations, sorted in place; it is null until
	 * that method is called.
	 */
	private int[] dividerLocations;
	/**
	 * Distance of the divider from the side named by the style, not always from the left or top.
	 */
	private int dividerLocation;
	private int dividerIndex;
	private int style;
	
	private Vector listeners;
        
	/**
	 * Constructs a SplitPane.
	 * @param orientation The SplitPane can be <tt>HORIZONTAL</tt> or <tt>VERTICAL</tt>.
	 * @param style A <tt>RIGHT</tt> style zipper split pane has a divider that's located from the right side:
	 * <p><tt>|Left component|Right component|</tt></p>
	 * A <tt>LEFT</tt> style zipper split pane:
	 * <p><tt>|Right component|Left component|</tt></p>
	 * <tt>TOP</tt> style zipper split pane:
	 * <p><tt>|Top component   |</tt></p>
         <p><tt>|Bottom component|</tt></p>
	 * <tt>BOTTOM</tt> style zipper split pane:
	 * <p><tt>|Bottom component|</tt></p>
	 * <p><tt>|Top component   |</tt></p>
	 * @param left The component that is located on the left or top side of the SplitPane.
	 * @param right The component that is located on the right or bottom side of the SplitPane.
	 */
	public SplitPane(int orientation, int style, Component left, Component right)
	throws IllegalArgumentException
	{
		// Only VERTICAL accepts TOP and BOTTOM, and only the other orientation accepts LEFT and
		// RIGHT.
		if (orientation==VERTICAL)
			{
			if (style==LEFT || style==RIGHT)
				throw new IllegalArgumentException("Base can not be combined with Horizontal style");
			}
		else 
			if (style==TOP || style==BOTTOM)
				throw new IllegalArgumentException("Base can not be combined with Vertical style");
		
		this.orientation=orientation;
		this.firstComponent=left;
		this.secondComponent=right;
		this.style=style;
		
		divider=new ZipperSplitPaneDivider(orientation);
		divider.addDividerListener(this);
		listeners=new Vector();
		
		// No layout manager: doLayout places the children itself from dividerLocation.
		this.setLayout(null);
		// Child order is first, divider, second; setFirstComponent and setSecondComponent insert
		// at indexes 0 and 2 and rely on it.
		add(left);
		add(divider);
		add(right);
	}
	/**
	 * The zipper split pane is set to stop splitting.
	 */
	public void unsplit()
		{
		remove(firstComponent);
		remove(secondComponent);
		remove(divider);
                
		// Restores visibility, because notifyListeners may have hidden a component at location 0.
		firstComponent.setVisible(true);
		secondComponent.setVisible(true);
		}
	/**
	 * All ready existing components can be set to a new
	 * component.
	 */
	public void setFirstComponent(Component comp)
		{
		remove(firstComponent);
		
		firstComponent=comp;
		add(firstComponent,0);
		}
	/**
	 * All ready existing components can be set to a new
	 * component.
	 */
	public void setSecondComponent(Component comp)
		{
		remove(secondComponent);
		
		secondComponent=comp;
		add(secondComponent,2);
		}
	/**
	 * Note. Indicator shown but unexpanded is also regarded as shown.
	 */
	public boolean isDividerShown()
		{
		return divider.isCollapsed();
		}
	/**
	 * Method to expand or collapse the SplitPane. But it only works on SplitPanes
	 * with a collapsable component. If the SplitPanes collapse component can be 
	 * collapsed or not is set with setCollapsibleComponent(). 
	 * @param flag <tt>true</tt> or <tt>false</tt>.
	 */
	public void setCollapsed(boolean flag)
		{
		// Does nothing until setCollapsibleComponent has been called.
		if (collapsibleComponent!=null)
			divider.setCollapsed(flag);
		}
	/**
	 * Sets the component that can be collapsed. The other component fills the 
	 * the space.
	 * @param side The divider's side flag of the collapsible component.
	 */
	public void setCollapsibleComponent(int side, Component comp)
		{
		divider.setCollapsibleStyle(side);
		collapsibleComponent=comp;
		collapseSide=side;
		// Enables the divider even when setDividerLocations disabled it for having a single
		// location.
		divider.setEnabled(true);
		}
	public int[] getDividerLocations()
		{
		return dividerLocations;
		}
	/**
	 * Disabling the divider, the divider will stay in the current position
	 * and can not be dragged anywhere, neither can the indicator click-events
	 * be triggered.
	 */
	@Override
	public void setEnabled(boolean flag)
		{
		divider.setEnabled(flag);
		}
	/**
	 * By using this method one can specify what locations the divider can have.
	 */
	public void setDividerLocations(int[] locations, int currentIndex)
		{
		// Sorts the caller's array in place. currentIndex must be a valid index into it, or
		// reading locations[dividerIndex] throws.
		Arrays.sort(locations);
		dividerIndex=currentIndex;
		
		// Sets initial indicator state.
		divider.setEnabled(locations.length>1);
		if (dividerIndex==0)
			{
			// This is the lowest valued possible location.
			if (orientation==HORIZONTAL)
				{
				// Flags 4 and 8 are the horizontal arrows and 1 and 2 the vertical ones, matching
				// the directions handleCollapse receives. At index 0 only the arrow toward a
				// higher location stays on.
				divider.setArrowFlag(4,style==RIGHT);
				divider.setArrowFlag(8,style==LEFT);
				}
			else 
				{
				divider.setArrowFlag(1,style==BOTTOM);
				divider.setArrowFlag(2,style==TOP);	
				}
			}
		else 
			if (dividerIndex==locations.length-1)
				{
				// This is the highest valued possible location.
				if (orientation==HORIZONTAL)
					{
					divider.setArrowFlag(8,style==RIGHT);
					divider.setArrowFlag(4,style==LEFT);
					}
				else 
					{
					divider.setArrowFlag(2,style==BOTTOM);
					divider.setArrowFlag(1,style==TOP);
					}
				}
			else
				{
				// In between.
				if (orientation==HORIZONTAL)
					{
					divider.setArrowFlag(8,true);
					divider.setArrowFlag(4,true);
					}
				else 
					{
					divider.setArrowFlag(2,true);
					divider.setArrowFlag(1,true);	
					}					
				}
			
		// dividerLocation still holds the old value here, so the difference is the distance moved.
		// Assigning it first would make every resize zero.
		if (isDividerShown())
			if (orientation==HORIZONTAL)
				if (style==LEFT)
					{
					int width=		dividerLocation-locations[dividerIndex];
					if (collapseSide==8)
						resizeWindow(0,0,-width,0);
					}
				else
					{
					// Shifting x by the same amount the width shrinks keeps the right edge fixed;
					// moving from 300 to 200 gives x+100 and width-100.
					int width=dividerLocation-locations[dividerIndex];
					if (collapseSide!=8)
						resizeWindow(width,0,-width,0);
					}
			else
				if (style==TOP)
					{
					int height=dividerLocation-locations[dividerIndex];
					if (collapseSide==2)
						resizeWindow(0,0,0,-height);
					}
				else
					{
					int height=dividerLocation-locations[dividerIndex];
					if (collapseSide!=2)
						resizeWindow(0,height,0,-height);
					}
		  	
		dividerLocations=locations;
		// Reads locations[dividerIndex] after the field has already been set, so an invalid index
		// leaves dividerIndex changed.
		dividerLocation=locations[dividerIndex];
		
		// Lays out again right away so the new location is visible before listeners run.
		invalidate();
		validate();
		notifyListeners(dividerLocation);
		}
	/**
	 * Lays out the two components and the divider at the current divider location.
	 */
	@Override
	public void doLayout()
		{
		// LEFT and TOP measure dividerLocation from the left or top edge, the other styles from
		// the right or bottom. With width 500, location 200, divider size 5 in RIGHT style: second
		// at x=300 width 200, divider at 295, first width 295.
		Rectangle displaySize=getBounds();
		if (orientation==VERTICAL)
			{
			if (style==TOP)
				{
				firstComponent.setBounds(0,0,displaySize.width,dividerLocation);
				secondComponent.setBounds(0,dividerLocation+divider.getDividerSize(),displaySize.width,displaySize.height-dividerLocation-divider.getDividerSize());
				divider.setBounds(0,dividerLocation,displaySize.width,divider.getDividerSize());
				}
			else
				{
				firstComponent.setBounds(0,0,displaySize.width,displaySize.height-dividerLocation-divider.getDividerSize());
				secondComponent.setBounds(0,displaySize.height-dividerLocation,displaySize.width,dividerLocation);
				divider.setBounds(0,displaySize.height-dividerLocation-divider.getDividerSize(),displaySize.width,divider.getDividerSize());
				}
			}
		else
			{
			if (style==LEFT)
				{
				firstComponent.setBounds(0,0,dividerLocation,displaySize.height);
				secondComponent.setBounds(dividerLocation+divider.getDividerSize(),0,displaySize.width-dividerLocation-divider.getDividerSize(),displaySize.height);
				divider.setBounds(dividerLocation,0,divider.getDividerSize(),displaySize.height);
				}
			else
				{
				firstComponent.setBounds(0,0,displaySize.width-dividerLocation-divider.getDividerSize(),displaySize.height);
				secondComponent.setBounds(displaySize.width-dividerLocation,0,dividerLocation,displaySize.height);
				divider.setBounds(displaySize.width-dividerLocation-divider.getDividerSize(),0,divider.getDividerSize(),displaySize.height);
				}
			}
		}
	/**
	 * Specify one of the values declared in <tt>setDividerLocations</tt> to be the new location.
	 * @throws IllegalArgumentException
	 */
	public void setDividerLocation(int location)
		{
		// Only exact values from dividerLocations are accepted. If setDividerLocations was never
		// called, the array is null and this throws.
		for (int i=0;i<dividerLocations.length;i++)
			if (location==dividerLocations[i])
				{
				setDividerLocations(dividerLocations,i);
				return;
				}
		
		throw new IllegalArgumentException("Invalid divider location: "+location);
		}
	public int getDividerLocation()
		{
		return dividerLocation;
		}
	public int getDividerIndex()
		{
		return dividerIndex;
		}
	public int getDividerSize()
		{
		return divider.getDividerSize();
		}
	/**
	 * Inform the SplitPane to notify listener when its divider position changes.
	 */
	public void addListener(SplitPaneListener listener)
		{
		// Duplicates (by equals) are ignored, so each listener is notified once per change.
		if (!listeners.contains(listener))
			listeners.add(listener);
		}
	public void removeListener(SplitPaneListener listener)
		{
		listeners.remove(listener);
		}
	/**
	 * Inform all listeners about the position of the divider.
	 * Also make sure that if the divider is hiding the components they don't 
	 * get validated.
	 * @param dividerLocation
	 */
	public void notifyListeners(int dividerLocation)
		{
		// At location 0 the component whose size the location sets has no room and is hidden. Any
		// other location shows both components again.
		if (dividerLocation==0)
			// May the splitpane be totally hidden?
			if (orientation==HORIZONTAL)
				{
				if (style==LEFT)
					firstComponent.setVisible(false);
				else
					secondComponent.setVisible(false);
				}
			else
				if (style==TOP)
					firstComponent.setVisible(false);
				else
					secondComponent.setVisible(false);
		else
			{
			firstComponent.setVisible(true);
			secondComponent.setVisible(true);
			}
			
		for (Enumeration enumeration=listeners.elements();enumeration.hasMoreElements();)
			((SplitPaneListener)enumeration.nextElement()).handleSplitPaneEvent(new DividerPositionEvent(this,dividerLocation));
		}
	/**
	 * Handles a DividerEvent: either the collapsible component is collapsed or
	 * expanded, or the divider steps to a neighbouring location.
	 */
	public void handleCollapse(DividerEvent e)
		{
		// Collapse events resize the window but do not relayout this pane. Both kinds of event
		// notify listeners with the current location.
		if (e.isCollapseEvent())
			{
			if (orientation==HORIZONTAL)
				if (collapseSide==4)
					if (e.isCollapsed())
						{
						// Saved before hiding, because a hidden component's size is what gets
						// added back on expand.
						savedSize=collapsibleComponent.getSize();
						collapsibleComponent.setVisible(false);
						// If the component never had a size, the window is left as is and the
						// preferred size is kept, so a later expand still has a size to restore.
						if (savedSize.width>0 && savedSize.height>0)
							resizeWindow(savedSize.width,0,-savedSize.width,0);
						else
							savedSize=collapsibleComponent.getPreferredSize();
						}
					else
						{
						collapsibleComponent.setVisible(true);
						resizeWindow(-savedSize.width,0,savedSize.width,0);
						}
				else if (collapseSide==8)
					if (e.isCollapsed())
						{
						savedSize=collapsibleComponent.getSize();
						collapsibleComponent.setVisible(false);
						if (savedSize.width>0 && savedSize.height>0)
							resizeWindow(0,0,-savedSize.width,0);
						else
							savedSize=collapsibleComponent.getPreferredSize();
						}
					else
						{
						collapsibleComponent.setVisible(true);
						resizeWindow(0,0,savedSize.width,0);
						}
				else
					System.err.println("ZetaSplitPane, bad combination of splitpane layout and collapsable component.");
			else
				if (collapseSide==1)
					if (e.isCollapsed())
						{
						savedSize=collapsibleComponent.getSize();
						collapsibleComponent.setVisible(false);
						if (savedSize.width>0 && savedSize.height>0)
							resizeWindow(0,savedSize.height,0,-savedSize.height);
						else
							savedSize=collapsibleComponent.getPreferredSize();
						}
					else
						{
						collapsibleComponent.setVisible(true);
						resizeWindow(0,-savedSize.height,0,savedSize.height);
						}
				else
					if (collapseSide==2)
						if (e.isCollapsed())
							{
							savedSize=collapsibleComponent.getSize();
							collapsibleComponent.setVisible(false);
							if (savedSize.width>0 && savedSize.height>0)
								resizeWindow(0,0,0,-savedSize.height);
							else
								savedSize=collapsibleComponent.getPreferredSize();
							}
						else
							{
							collapsibleComponent.setVisible(true);
							resizeWindow(0,0,0,savedSize.height);
							}
					else
						System.err.println("ZetaSplitPane, bad combination of splitpane layout and collapsable component.");
			}
		else
			/* Steps the divider to the neighbouring location. */
			{	
			if (orientation==HORIZONTAL)
				{
				// Direction 4 lowers the index for LEFT style and raises it for the other styles,
				// because location is measured from opposite edges. At either end of the list
				// nothing moves, but listeners are still notified.
				if (e.getDirection()==4)
					{
					if (style==LEFT)
						{
						if (dividerIndex>0)
							{
							dividerIndex--;
							dividerLocation=dividerLocations[dividerIndex];
						
							// After a step the way back is always open; the arrow in the stepping
							// direction turns off once the last location is reached.
							divider.setArrowFlag(8,true);
							if (dividerIndex==0)
								divider.setArrowFlag(4,false);
							if (isDividerShown())
								{
								// abs because the neighbour may be higher or lower depending on
								// the direction stepped.
								int width=Math.abs(dividerLocation-dividerLocations[dividerIndex+1]);
								if (collapseSide==8)
									resizeWindow(0,0,-width,0);
								else
									resizeWindow(-width,0,width,0);
								}
							}
						}
					else
						if (dividerIndex<dividerLocations.length-1)
							{
							dividerIndex++;
							dividerLocation=dividerLocations[dividerIndex];
						
							divider.setArrowFlag(8,true);
							if (dividerIndex==dividerLocations.length-1)
								divider.setArrowFlag(4,false);
							if (isDividerShown())
								{
								int width=Math.abs(dividerLocation-dividerLocations[dividerIndex-1]);
								if (collapseSide==8)
									resizeWindow(0,0,-width,0);
								else
									resizeWindow(-width,0,width,0);
								}
							}
					}
				else
					{
					if (style==LEFT)
						{
						if (dividerIndex<dividerLocations.length-1)
							{
							dividerIndex++;
							dividerLocation=dividerLocations[dividerIndex];
						
							divider.setArrowFlag(4,true);
							if (dividerIndex==dividerLocations.length-1)
								divider.setArrowFlag(8,false);
							if (isDividerShown())
								{
								int width=Math.abs(dividerLocation-dividerLocations[dividerIndex-1]);
								if (collapseSide==8)
									resizeWindow(0,0,width,0);
								else
									resizeWindow(width,0,-width,0);
								}
							}
						}
					else
						if (dividerIndex>0)
							{
							dividerIndex--;
							dividerLocation=dividerLocations[dividerIndex];
						
							divider.setArrowFlag(4,true);
							if (dividerIndex==0)
								divider.setArrowFlag(8,false);
							if (isDividerShown())
								{
								int width=Math.abs(dividerLocation-dividerLocations[dividerIndex+1]);
								if (collapseSide==8)
									resizeWindow(0,0,width,0);
								else
									resizeWindow(width,0,-width,0);
								}
							}
					}
				}
			else // VERTICAL
				{
				if (e.getDirection()==1)
					{
					if (style==TOP)
						{
						if (dividerIndex>0)
							{
							dividerIndex--;
							dividerLocation=dividerLocations[dividerIndex];
						
							divider.setArrowFlag(2,true);
							if (dividerIndex==0)
								divider.setArrowFlag(1,false);		
							if (isDividerShown())
								{
								int height=Math.abs(dividerLocation-dividerLocations[dividerIndex+1]);
								if (collapseSide==2)
									resizeWindow(0,0,0,-height);
								else
									resizeWindow(0,-height,0,height);
								}
							}
						}
					else
						if (dividerIndex<dividerLocations.length-1)
							{
							dividerIndex++;
							dividerLocation=dividerLocations[dividerIndex];
						
							divider.setArrowFlag(2,true);
							if (dividerIndex==dividerLocations.length-1)
								divider.setArrowFlag(1,false);
							if (isDividerShown())
								{
								int height=Math.abs(dividerLocation-dividerLocations[dividerIndex-1]);
								if (collapseSide==2)
									resizeWindow(0,0,0,-height);
								else
									resizeWindow(0,-height,0,height);
								}
							}
					}
				else
					{
					if (style==TOP)
						{
						if (dividerIndex<dividerLocations.length-1)
							{
							dividerIndex++;
							dividerLocation=dividerLocations[dividerIndex];
					
							divider.setArrowFlag(1,true);
							if (dividerIndex==dividerLocations.length-1)
								divider.setArrowFlag(2,false);
							if (isDividerShown())
								{
								int height=Math.abs(dividerLocation-dividerLocations[dividerIndex-1]);
								if (collapseSide==2)
									resizeWindow(0,0,0,height);
								else
									resizeWindow(0,height,0,-height);
								}
							}
						}
					else
						if (dividerIndex>0)
							{
							dividerIndex--;
							dividerLocation=dividerLocations[dividerIndex];
					
							divider.setArrowFlag(1,true);
							if (dividerIndex==0)
								divider.setArrowFlag(2,false);
							if (isDividerShown())
								{
								int height=Math.abs(dividerLocation-dividerLocations[dividerIndex+1]);
								if (collapseSide==2)
									resizeWindow(0,0,0,height);
								else
									resizeWindow(0,height,0,-height);
								}
							}
					}
				}
			// Layout runs only after a step; a collapse changes only visibility and window size.
			invalidate();
			validate();
			}
		notifyListeners(dividerLocation);
		}
	/**
	 * Enables or disables the arrows on the indicator.
	 */
	public void setDividerShown(boolean shown)
		{
		divider.setIndicatorActive(shown);
		}
	/**
	 * Calculates the preferred Size. All visible components preferred size is calculated.
	 * @see java.awt.Container#getPreferredSize() getPreferredSize in class Container
	 */
	@Override
	public Dimension getPreferredSize()
		{
		if (orientation==HORIZONTAL)
			{
			// The divider size always counts, even when both components are hidden. Widths 100 and
			// 200 with divider 5 give 305; height is the larger of the two.
			int width=getDividerSize();
			int height=0;
			if (firstComponent.isVisible())
				{
				Dimension subSize=firstComponent.getPreferredSize();
				width+=subSize.width;
				height=Math.max(height,subSize.height);
				}
			if (secondComponent.isVisible())
				{
				Dimension subSize=secondComponent.getPreferredSize();
				width+=subSize.width;
				height=Math.max(height,subSize.height);
				}
			return new Dimension(width,height);
			}
		else
			{
			int height=getDividerSize();
			int width=0;
			if (firstComponent.isVisible())
				{
				Dimension subSize=firstComponent.getPreferredSize();
				height+=subSize.height;
				width=Math.max(width,subSize.width);
				}
			if (secondComponent.isVisible())
				{
				Dimension subSize=secondComponent.getPreferredSize();
				height+=subSize.height;
				width=Math.max(width,subSize.width);
				}
			return new Dimension(width,height);
			}
		}
	
	/**
	 * All visible components minimum size is calculated.
	 * @see java.awt.Container#getMinimumSize() getMinimumSize in class Container
	 */
	@Override
	public Dimension getMinimumSize()
		{
		if (orientation==HORIZONTAL)
			{
			int width=getDividerSize();
			int height=0;
			if (firstComponent.isVisible())
				{
				Dimension subSize=firstComponent.getMinimumSize();
				width+=subSize.width;
				height=Math.max(height,subSize.height);
				}
			if (secondComponent.isVisible())
				{
				Dimension subSize=secondComponent.getMinimumSize();
				width+=subSize.width;
				height=Math.max(height,subSize.height);
				}
			return new Dimension(width,height);
			}
		else
			{
			int height=getDividerSize();
			int width=0;
			if (firstComponent.isVisible())
				{
				Dimension subSize=firstComponent.getMinimumSize();
				height+=subSize.height;
				width=Math.max(width,subSize.width);
				}
			if (secondComponent.isVisible())
				{
				Dimension subSize=secondComponent.getMinimumSize();
				height+=subSize.height;
				width=Math.max(width,subSize.width);
				}
			return new Dimension(width,height);
			}
		}
	/**
	 * Resize the parent window, always keeping within reachable bounds.
	 */
	private void resizeWindow(int x, int y, int w, int h)
		{
		Component frame=getParent();
		// Walks up to the enclosing Window; the pane must be inside one, or this loop reaches a
		// null parent and throws.
		while (!(frame instanceof Window))
			frame=frame.getParent();
			
		Rectangle oldRect=frame.getBounds();
		Rectangle newRect=new Rectangle(oldRect.x+x, oldRect.y+y, oldRect.width+w, oldRect.height+h);
		// Clipped to the bounds from ScreenUtils so growing the window cannot push it past them.
		Rectangle intersection=newRect.intersection(ScreenUtils.getBoundsForComponent(this,true));
		frame.setBounds(intersection.x,intersection.y,intersection.width,intersection.height);
		}
	
	/**
	 * SplitPane's testing function.
	 */
	public static void main(String[] args)		
		{
		JFrame frame=new JFrame("ZetaSplitPane testing");
		JPanel subLeftComp= new JPanel();
		JPanel subRightComp=new JPanel();
		JPanel rightComp= new JPanel();
		SplitPane pane1=null;
		SplitPane pane2=null;
		
		rightComp.setBackground(Color.blue);
		subLeftComp.setBackground(Color.green);
		subRightComp.setBackground(Color.yellow);
		JScrollPane scroll=new JScrollPane(rightComp,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		int[] dividerLocations1={100,200};
		int[] dividerLocations2={200,400};
		
		try
			{
			pane1=new SplitPane(VERTICAL,BOTTOM,subLeftComp,subRightComp);
			// pane1 is nested as the first component of pane2, showing that split panes can be
			// combined.
			pane2=new SplitPane(HORIZONTAL,LEFT,pane1,scroll);
			// Locations are set after both panes exist; pane1 starts at 100, pane2 at 400.
			pane1.setDividerLocations(dividerLocations1,0);
			pane2.setDividerLocations(dividerLocations2,1);
			}
		catch (IllegalArgumentException e)
			{System.out.println(""+e);}
			
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(pane2,BorderLayout.CENTER);
		frame.setSize(500,500);
		
		frame.setVisible(true);
		}
	}
