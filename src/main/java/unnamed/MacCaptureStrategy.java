package unnamed;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * Capture strategy for Mac OS X
 */

public class MacCaptureStrategy extends ScreenCapture implements ActionListener {
	
	public MacCaptureStrategy() {
		// The cast assumes the inherited captureComponent is a MacButton.
		super();
		((MacButton)captureComponent).addActionListener(this);		
	}
	
	/** The <code>MouseListener</code> interface. */
	public void mouseClicked(MouseEvent e) { /* ignored */ }
  	  
	/** The <code>MouseMotionListener</code> interface. */
  	public void mouseMoved(MouseEvent e) { /* ignored */ }

  	/** The <code>MouseListener</code> interface. */
	public void mouseEntered(MouseEvent e) { /* ignored */ }
	  
  	/** The <code>MouseListener</code> interface. */
  	public void mouseExited(MouseEvent e) { /* ignored */ }

  	/** The <code>MouseListener</code> interface. */
  	public void mousePressed(MouseEvent e) { /* ignored */	}
  	  
	/** The <code>MouseMotionListener</code> interface. */
  	public void mouseDragged(MouseEvent e) { /* ignored */	}
  
	/** The <code>MouseListener</code> interface. */
  	public void mouseReleased(MouseEvent e) { /* ignored */ }
	
	public void actionPerformed(ActionEvent evt) {
      	// Events from other sources, or arriving while the button is disabled, are ignored.
      	if ((evt.getSource() == captureComponent) && captureComponent.isEnabled()) { 
			// The own window is sent back before the screenshot so it does not cover the captured
			// window. writeHeader brings it to the front again.
			Container topLevel = captureComponent.getTopLevelAncestor();
			if (topLevel != null && topLevel instanceof Window) {
				((Window)topLevel).toBack();
			}
      		writeHeader();
      	} 	      	
    }
    
    public void writeHeader() {
    	try {
			// Each header starts at segment 0 and frame 0 under a fresh window id.
			int segmentNum = 0;
			int frameNum = 0;
			/* new window id */
			windowId = new Integer(ScreenCapture.nextId());	  	
			/* create the screenshot */
			byte[] jpeg = getWindowAsJpeg(segmentNum, jpegQuality);
			Container topLevel = captureComponent.getTopLevelAncestor();
			if (topLevel != null && topLevel instanceof Window) {
				((Window)topLevel).toFront();
			}			
			// No frame is sent when no image was produced.
			if (jpeg != null)
				notifyFrame(jpeg, frameNum);
		} catch (Throwable e) {
		  Container topLevel = captureComponent.getTopLevelAncestor();
		  if (topLevel != null && topLevel instanceof Window) {
			  ((Window)topLevel).toFront();
		  }
		  System.err.println("ScreenCapture error:");
		  e.printStackTrace();
		}  
    }
}
