package unnamed;

import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import prineto.util.OS;

/**
 * Document video bar.
 */
public class DocVideoBar implements ActionListener, DataSink {
  /** The <code>MODE_CONTINUOUS</code> constant. */
  public static final int MODE_CONTINUOUS = 0;
  /** The <code>MODE_SNAPSHOT</code> constant. */
  public static final int MODE_SNAPSHOT = 1;
    
  /** The <code>DEFAULT_QUALITY</code> value. */
  public static final int DEFAULT_QUALITY = 75;
  /** The <code>DEFAULT_MODE</code> value. */
  public static final int DEFAULT_MODE = MODE_SNAPSHOT;

  /** The <code>MAX_QUALITY</code> value. */
  public final static int MAX_QUALITY = 100;
  /** The <code>DEFAULT_INTERVAL</code> value. */
  public final static int DEFAULT_INTERVAL = 4000;
  /** The <code>SNAPSHOT_DELAY</code> value. */
  public final static int SNAPSHOT_DELAY = 500;
  /** The <code>MAX_INTERVAL</code> value. */
  public final static int MAX_INTERVAL = 10000;
  /** The <code>MIN_INTERVAL</code> value. */
  public final static int MIN_INTERVAL = 500;
  /** The <code>shareTooltip</code> */
  private static final String shareTooltip;
  /** The <code>toggleShareTooltip</code> */
  private static final String toggleShareTooltip;
  /** The <code>snapshotTooltip</code> */
  private static final String snapshotTooltip;
  /** The <code>noWindowMessage</code> constant. */
  private static final String noWindowMessage;
  /** The <code>noWindowHeader</code> constant. */
  private static final String noWindowHeader;
  /** The <code>untitledTitle</code> */
  private static final String untitledTitle;

  static { /* initialize tooltips */
    ResourceBundle bundle = Messages.getBundle();
    shareTooltip = bundle.getString("shareButtonTooltip");
    toggleShareTooltip = bundle.getString("toggleShareButtonTooltip");
    snapshotTooltip = bundle.getString("snapshotButtonTooltip2");

    noWindowMessage = bundle.getString("noWindowSelectedMessage");
    noWindowHeader = bundle.getString("noWindowSelectedHeader");
    untitledTitle = bundle.getString("untitledTitle");
  }
  
  /** Settings. */
  private PreferenceStore prefs = PreferenceStore.getInstance();
  
  /** The toolbar containing the docvideo buttons. */
  private JToolBar toolBar;
  
  /** Color for the titled border */
  private Color color;
  /** Capture button. */
  private ImageToggleButton shareButton;
  /** `Screen' button . */
  private ImageToggleButton videoButton;
  /** The data sink. */
  private DataSink listener;
  /** Capture strategy. */
  private ScreenCapture captureStrategy;
  /** Titled border. */
  private TitledBorder border;
  /** The title of the current window. */
  private String windowTitle;
  /** The capture mode. */
  private int mode;
  /** The quality. */
  private int quality;
  /** The interval. */
  private int interval;
  /** Whether to reset after single clicks. */
  private boolean autoReset = true;

  /**
   * Create docvideo bar.
   * @param listener data sink.
   */
  public DocVideoBar(DataSink listener) {
      /* initialize toolbar */
      toolBar = UiStyles.createToolBar();
      toolBar.setFloatable(false);      
      
    this.listener = listener;
    
    /* the image */
    String imageName = "prineto/img/doc_video.jbm";
    Image img = null;
    try {
	img = ImageLoader.getResourceImage(imageName);
    } catch (Exception e) {
      System.err.println("Error: '" + e + "'");
    }
    /* create the capture button */
    if(OS.isMacintosh())
		shareButton = new MacButton();
    else
		shareButton = new XpButton();
    shareButton.setIcon(img);
    shareButton.setActionCommand("Copy");
    shareButton.addActionListener(this);
    shareButton.setFocusable(false);
    // On platforms other than Mac, Ctrl+D anywhere in the focused window fires "Copy" like a
    // click.
    shareButton.resetKeyboardActions();
    if(!OS.isMacintosh())
  	shareButton.registerKeyboardAction(this, shareButton.getActionCommand(),  
 		KeyStroke.getKeyStroke(KeyEvent.VK_D, Event.CTRL_MASK), 
 		JComponent.WHEN_IN_FOCUSED_WINDOW);        
    /* reset state sets all variables to their default values */
    resetState();
    /* build */
    createCaptureStrategy();
    /* add the components to the toolbar */
    toolBar.add(videoButton);
    // On Mac the share button is hidden; capturing goes through videoButton.
    if(OS.isMacintosh())
    	shareButton.setVisible(false);    
    else
    	toolBar.add(shareButton);
    /* update tooltip information */
    updateTooltip();
  }

	/**
	 * Returns the toolbar for the <code>DocVideoBar</code>.
	 * 
	 * @return the <code>JToolBar</code> containing the doc video buttons.
	 */
	public JToolBar getToolBar() {
		return toolBar;
	}

  /**
   * Set whether screen share is enabled.
   * @param enable <code>true</code> or <code>false</code>.
   */
  public void setShareEnabled(boolean enable) {
    videoButton.setEnabled(enable);    
  }
  
  /** Reset state to the defaults. */
  public void resetState() {
    shareButton.setEnabled(false);
    windowTitle = null;
    mode = DEFAULT_MODE;
    quality = DEFAULT_QUALITY;
    interval = DEFAULT_INTERVAL;
  }
  
  /**
   * Set mode.
   * @param mode The new mode.
   */
  public synchronized void setMode(int mode) {
    if (mode == MODE_CONTINUOUS || mode == MODE_SNAPSHOT) {
      // Switching from continuous to snapshot takes one snapshot at once. Values other than the
      // two modes throw.
      if (this.mode == MODE_CONTINUOUS && mode == MODE_SNAPSHOT) {
        startSnapshot();
      }
      this.mode = mode;
    } else {
      throw new IllegalArgumentException("Unknown mode: " + mode);
    }
  }
  
  /** Show settings dialog. */
  public void showSettings() {
    SharedWindowSettingsDialog wsd =
      new SharedWindowSettingsDialog((Frame)toolBar.getTopLevelAncestor());
    wsd.setContinuous(mode == MODE_CONTINUOUS);
    wsd.setQuality(quality);
    wsd.setInterval(interval);    
    Point pt = toolBar.getLocationOnScreen();
    wsd.setLocation(pt.x, pt.y);
    wsd.setVisible(true);

    // Repaints the window once the dialog has closed.
    toolBar.getTopLevelAncestor().repaint();

    // Settings and preferences change only when the dialog is confirmed.
    if (wsd.isConfirmed()) {
      if (wsd.isContinuous()) {
        setMode(MODE_CONTINUOUS);
      } else {
        setMode(MODE_SNAPSHOT);
      }
      quality = wsd.getQuality();
      interval = wsd.getInterval();
      /* store user preferences */
      prefs.setUserValue("prineto.wb.docvideo_continuous", 
			 String.valueOf(wsd.isContinuous()));
      prefs.setUserValue("prineto.wb.docvideo_quality", 
			 String.valueOf(quality));
      prefs.setUserValue("prineto.wb.docvideo_interval",
			 String.valueOf(interval));
      if (captureStrategy != null) {
	captureStrategy.setQuality(quality);
	// The interval applies only in continuous mode; snapshots use SNAPSHOT_DELAY.
	if (mode == MODE_CONTINUOUS)
	  captureStrategy.setDelay(interval);
      }
    }
  }
  
  /** Update tooltip. */
  public synchronized void updateTooltip() {
    if (windowTitle == null) {
      shareButton.setToolTipText(shareTooltip);
    } else if (mode == MODE_CONTINUOUS) {
      String tooltip = Messages.format(toggleShareTooltip, windowTitle);
      shareButton.setToolTipText(tooltip);
    } else if (mode == MODE_SNAPSHOT) {
      String tooltip = 
        Messages.format(snapshotTooltip, windowTitle);
      shareButton.setToolTipText(tooltip);
    }
  }
  
  /** The <code>ActionListener</code> interface. */
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    boolean reset = false;

    if (command.equals("Copy")) {
      // Without a window title, an error is shown and the toggle is unselected.
      if (windowTitle == null) {
        JOptionPane.showOptionDialog((Frame)toolBar.getTopLevelAncestor(), 
				     noWindowMessage,
				     noWindowHeader,
				     JOptionPane.DEFAULT_OPTION,
				     JOptionPane.ERROR_MESSAGE,
				     null,
				     DialogButtons.OK_BUTTON_NAMES,
				     DialogButtons.OK_BUTTON_NAMES[0]);
        reset = true;
      } else if (mode == MODE_CONTINUOUS) {
        // In continuous mode the toggle state after the click decides whether capture starts or
        // stops.
        if (shareButton.isSelected()) {
          startContinuous();
         } else {
          endCapture();
        }
      } else if (mode == MODE_SNAPSHOT) {
        startSnapshot();
      }
    } else if (command.equals("Cancel")) {
      reset = true;
      endCapture();     
    }  
    if (reset) {
      shareButton.setSelected(false);
    }
  }
  
  /** Create video/snapshot buttons. */
  private void createCaptureStrategy() {
      if(OS.isMacintosh()) 
	  captureStrategy = new MacCaptureStrategy();
      else
	  captureStrategy = new ScreenCapture();      
    videoButton = captureStrategy.getComponent();
    videoButton.setFocusable(false);
    videoButton.resetKeyboardActions();
    // The external sink and this bar both receive capture callbacks. This bar uses them to update
    // title, tooltip and toggle state.
    captureStrategy.addListener(listener);
    captureStrategy.addListener(this);
  }
  
  /** Start continuous capture. */
  private void startContinuous() {
    if (captureStrategy != null) {
      captureStrategy.setDelay(interval);
      captureStrategy.setQuality(quality);
      captureStrategy.startCapture();
    }
  }
  
  /** Start snapshot capture. */
  private void startSnapshot() {
    if (captureStrategy != null) {
      /* short delay for a snapshot */
      captureStrategy.setDelay(SNAPSHOT_DELAY);
      captureStrategy.setQuality(quality);
      captureStrategy.startCapture();
      captureStrategy.stopCapture();
    }
  }
  
  /** End capture */
  private void endCapture() {
    if (captureStrategy != null) {
    	captureStrategy.stopCapture();
    }
  }

  /** The <code>DataSink</code> interface (recycled). */
  public void deliverObject(Object o) { 
    /* Repaint toolbar */
    toolBar.repaint();
  }

  /** The <code>DataSink</code> interface. */
  public void removeObject(Object o) { 
    // A removed capture unselects the toggle.
    shareButton.setSelected(false);
    /* Repaint toolbar */
    toolBar.repaint();
  }

  /** The <code>DataSink</code> interface. */
  public synchronized void sendNotification(String message, int code) {
    if(message == null) {
      // A null message means an untitled window.
      windowTitle = new String(untitledTitle);
    } else {
      windowTitle = message;
    }  
    updateTooltip();
    // The share button is enabled only off Mac.
    shareButton.setEnabled(!OS.isMacintosh());
    // autoReset is never cleared in this class, so every notification clicks the share button. In
    // snapshot mode that takes a capture.
    if(autoReset) 
	shareButton.doClick();
  }

  /** The <code>DataSink</code> interface. */
  public void sendBytes(Object o, byte[] data, int length) { /* ignored */ }

  /** Stop capture.  Can be called independently. */
  public void stopCapture() {
    if (captureStrategy != null) {
    	captureStrategy.stopCapture();
    }
  }

  public static void main(String[] args) {
    Window frame = new IconFrame("DocVideoBar test");
    frame.pack();
    frame.show();
  }
}
