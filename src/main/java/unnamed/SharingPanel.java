/*
 * Shows a toggle button that starts and stops sharing through a VNCServer, and manages the
 * selector frame that goes with it. Pressing the button fires "VNCServer->initiated" to registered
 * listeners. openSelector, given a title and component, builds the frame, hides other main frames
 * and starts a background thread that opens the server window. Start and stop commands from the
 * frame drive connectServer and stopSharing, and dismiss tears everything down in order. The
 * selector thread and its lock are static, so every instance shares them.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import prineto.app.vnc.VNCServer;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

public class SharingPanel extends javax.swing.JPanel implements ActionListener, WindowListener
{
	/**
	 * Guards selectorThread. openSelectorFrame waits on this lock, and the worker notifies it once
	 * it has cleared the field.
	 */
	private static final Object threadLock = new Object();
	private static Thread selectorThread;
	private String imagePath = "prineto/img/screencap.jbm";
	private VNCServer server;
	private ImageToggleButton shareButton;
	private ActionListener actionListeners;
	private VncControlFrame selectorFrame;
	private Image icon;
	private String frameTitle;
	/**
	 * Holds the main frames hidden when the selector opened, which closeSelector makes visible
	 * again.
	 */
	private Vector hiddenFrames;

	private ResourceBundle resourceBundle = Messages.getBundle();

	public SharingPanel(VNCServer server)
	{
		frameTitle = resourceBundle.getString("applicationSharingName");
		String tooltip = resourceBundle.getString("applicationSharingTooltip");
		setOpaque(false);
		this.server = server;
		if (OS.isMacintosh()) {
			shareButton = new MacButton(true);
		}
		else {
			shareButton = new XpButton(true);
		}
		// If loading fails, the icon stays null and the button gets no icon.
		try {
			icon = ImageLoader.getResourceImage(imagePath);
		} catch (Exception ex) {
			System.out.println("Failed loading image: " + ex);
		}
		shareButton.setIcon(icon);
		shareButton.setMargin(new Insets(0, 0, 0, 0));
		shareButton.addActionListener(this);
		shareButton.setToolTipText(tooltip);
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(shareButton);
	}

	/**
	 * These three read from selectorFrame, so they work only while the selector is open and throw
	 * NullPointerException otherwise.
	 */
	public int getControllerId()
	{
		return selectorFrame.getControllerId();
	}

	public int getNoBodyId()
	{
		return selectorFrame.getNoBodyId();
	}

	public String getFrameName()
	{
		return selectorFrame.getTitleText();
	}

	public Rectangle getServerBounds()
	{
		return server.getWindowRect();
	}

	public VncControlFrame getSelectorFrame()
	{
		return selectorFrame;
	}

	/**
	 * Acts only on a connected server. It disconnects, pauses one second on the calling thread,
	 * then reconnects with the same retry dialog as connectServer.
	 */
	public void reconnect()
	{
		if (server.isConnected()) {
			stopSharing();
			try {
				Thread.sleep(1000);
			}
			catch (Exception ex) {
				System.out.println("Error sleeping: " + ex);
			}
			connectServer();
		}
	}

	/**
	 * A null title leaves the selector closed and turns the share button back off.
	 */
	public void openSelector(String s, JComponent component) {
		if (s != null) {
			openSelectorFrame(s, component);
		} else
			shareButton.setSelected(false);
	}

	/**
	 * Retries until connect succeeds or the dialog returns 1, the second button. Closing the
	 * dialog returns -1, so the loop shows it again.
	 */
	private void connectServer() {
		boolean looping = true;
		boolean started = false;
		while (looping) {
			try {
				server.connect();
				looping = false;
				started = true;
			} catch (Exception ex) {
				String header = resourceBundle.getString("serverConnectFailedHeader");
				String message = resourceBundle.getString("serverConnectFailed");
				int i = JOptionPane.showOptionDialog(selectorFrame, message, header, JOptionPane.DEFAULT_OPTION
						, JOptionPane.ERROR_MESSAGE, null, DialogButtons.RETRY_CANCEL_BUTTON_NAMES,
						DialogButtons.RETRY_CANCEL_BUTTON_NAMES[0]);
				if (i == 1) {
					looping = false;
				}
			}
		}

		// The started event reaches outside listeners only when the server has no message listener
		// yet. A failed or cancelled connect ends in stopSharing, which resets the frame's status
		// and stop button.
		if (started) {
			if (!server.hasMessageListener()) {
				fireActionEvent(new ActionEvent(this, 0, "VNCServer->started"));
			}
			server.getMessageListener().onStart();
			selectorFrame.setStatusEnabled(true);
		} else {
			stopSharing();
		}
	}

	/**
	 * Needs an open selector, since it updates selectorFrame after disconnecting.
	 */
	public void stopSharing()
	{
		server.disconnect();
		selectorFrame.setStatusEnabled(false);
		selectorFrame.resetStopButton();
	}

	public void closeServerConnection()
	{
		// Clears the listener first, so the server holds none once it is closed.
		server.setMessageListener( (StreamListener) null);
		server.closeServer();
	}

	public void setStatus(boolean b)
	{
		if (selectorFrame != null) {
			selectorFrame.setStatusEnabled(b);
		}
	}

	public void setEnabled(boolean b)
	{
		shareButton.setEnabled(b);
		server.getPrefs().setControlsEnabled(b);
	}

	/**
	 * AWTEventMulticaster chains the listeners into one object, and fireActionEvent calls each
	 * listener in the chain.
	 */
	public void addActionListener(ActionListener l) {
		actionListeners = AWTEventMulticaster.add(actionListeners, l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners = AWTEventMulticaster.remove(actionListeners, l);
	}

	public void fireActionEvent(ActionEvent actionevent) {
		if (actionListeners != null) {
			actionListeners.actionPerformed(actionevent);
		}
	}
	/**
	 * Serves both the share button and the selector frame, which registers this panel in
	 * openSelectorFrame. Deselecting the button dismisses everything, while the frame's started
	 * and stopped commands connect or disconnect.
	 */
	public void actionPerformed(ActionEvent actionevent) {
		if (actionevent.getSource() == shareButton) {
			if (shareButton.isSelected()) {
				fireActionEvent(new ActionEvent(shareButton
						, 0, "VNCServer->initiated"));
			} else {
				dismiss();
			}
		} else if ("VNCServer->started".equals(actionevent.getActionCommand())) {
			connectServer();
		} else if ("VNCServer->stopped".equals(actionevent.getActionCommand())) {
			stopSharing();
		}
	}

	public void showConnectionLost()
	{
		String header = resourceBundle.getString("serverConnectionLostHeader");
		String message = resourceBundle.getString("serverConnectionLost");
		JOptionPane.showOptionDialog(getSelectorFrame(), message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE
				, null, DialogButtons.OK_BUTTON_NAMES,  DialogButtons.OK_BUTTON_NAMES[0]);
		// After the message, the whole session is torn down, not only the connection.
		dismiss();
	}

	public boolean isSelectorOpen()
	{
		return selectorFrame != null;
	}

	/**
	 * Holds this panel's monitor while it waits on threadLock. wait releases only threadLock,
	 * which lets the worker enter its synchronized block and clear selectorThread. A worker still
	 * running after 5 seconds is interrupted and given 2 more. If it still has not cleared the
	 * field, the new frame is dismissed and no worker starts.
	 */
	private synchronized void openSelectorFrame(String s, JComponent component) {
		server.getPrefs().setControlsEnabled(false);
		selectorFrame = new VncControlFrame();
		selectorFrame.setCloseHandler(this);
		selectorFrame.showComponent(s, component);
		selectorFrame.addWindowListener(this);
		selectorFrame.addActionListener((ActionListener) this);
		PrinetoMainFrame.addFrame(selectorFrame, null, frameTitle, null, ' ', false);
		selectorFrame.repositionWindow();
		if (TimeBomb.verbose) {
			PrinetoMainFrame.showVNCPanel(selectorFrame.getContentPane(), true);
		} else {
			hiddenFrames = PrinetoMainFrame.hideAllExceptMe(selectorFrame);
			selectorFrame.setVisible(true);
		}
		synchronized (threadLock) {
			// wait for a previous selector thread to finish, interrupting it if it takes too long
			if (selectorThread != null) {
				try {
					threadLock.wait(5000);
				} catch (Exception ex) {}

				if (selectorThread != null) {
					selectorThread.interrupt();
					try {
						threadLock.wait(2000);
					} catch (Exception ex) {}

					if (selectorThread != null) {
						System.err.println("Failed to initialize VNC server.");
						dismiss();
						return;
					}
				}
			}
			selectorThread = new Thread(new Runnable() {

				public void run() {
					Rectangle rectangle = new Rectangle(SharingPanel.getServer(SharingPanel.this).getPrefs().getLastX()
																, SharingPanel.getServer(SharingPanel.this).getPrefs().getLastY()
																, SharingPanel.getServer(SharingPanel.this).getPrefs().getLastWidth()
																, SharingPanel.getServer(SharingPanel.this).getPrefs().getLastHeight()
																);
					// saved area is off screen: fall back to half the first screen
					if (!rectangle.intersects(ScreenUtils.getVirtualBounds())) {
						// Example: on a first screen of 1920 by 1080, the fallback area is 960 by
						// 540 at (-1, -1).
						rectangle.x = -1;
						rectangle.y = -1;
						rectangle.width = ScreenUtils.getScreenBounds()[0].width / 2;
						rectangle.height = ScreenUtils.getScreenBounds()[0].height / 2;
					}
					SharingPanel.getServer(SharingPanel.this).initServerWindow(rectangle.x, rectangle.y, rectangle.width
							, rectangle.height, SharingPanel.getBundle(SharingPanel.this).getString("selectorTitle"));
					synchronized (SharingPanel.getLock()) {
						// The field is cleared and waiters woken only while it still names this
						// thread.
						if (SharingPanel.getSelectorThread() == Thread.currentThread()) {
							setSelectorThread((Thread) null);
							SharingPanel.getLock().notifyAll();
						}
					}
				}
			}
							, "mStar - VNCWindowSelector");
			selectorThread.start();
		}
	}

	/**
	 * Turns server controls back on even when no frame is open. The frame is removed from the main
	 * frame's list by its title before it is disposed.
	 */
	private synchronized void closeSelector() {
		server.getPrefs().setControlsEnabled(true);
		if (selectorFrame != null) {
			selectorFrame.setVisible(false);
			PrinetoMainFrame.removeFrame(frameTitle);
			selectorFrame.dispose();
			selectorFrame = null;
			// Frames are restored only when not verbose, matching how openSelectorFrame hid them.
			if (!TimeBomb.verbose) {
				if (hiddenFrames != null) {
					Enumeration enumeration = hiddenFrames.elements();
					while (enumeration.hasMoreElements()) {
						((PrinetoMainFrame)enumeration.nextElement()).setVisible(true);
					}
				}
			}
		}
	}

	/**
	 * Order matters here: stopSharing and the verbose panel call both use selectorFrame, which
	 * closeSelector sets to null. Because of the null check, a repeated call does nothing.
	 */
	public synchronized void dismiss() {
		if (selectorFrame != null) {
			stopSharing();
			closeServerConnection();
			if (TimeBomb.verbose)
				PrinetoMainFrame.showVNCPanel(selectorFrame.getContentPane(), false);
			closeSelector();
			shareButton.setSelected(false);
		}
	}

	public void windowClosing(WindowEvent windowevent)
	{
		dismiss();
	}

	public void windowOpened(WindowEvent windowevent) {
	}

	public void windowClosed(WindowEvent windowevent) {
	}

	public void windowIconified(WindowEvent windowevent) {
	}

	public void windowDeiconified(WindowEvent windowevent) {
	}

	public void windowActivated(WindowEvent windowevent) {
	}

	public void windowDeactivated(WindowEvent windowevent) {
	}

	/**
	 * These static accessors let the anonymous runnable in openSelectorFrame reach this panel's fields
	 * and the shared lock.
	 */
	public static VNCServer getServer(SharingPanel sharingpanel)
	{
		return sharingpanel.server;
	}

	public static ResourceBundle getBundle(SharingPanel sharingpanel)
	{
		return sharingpanel.resourceBundle;
	}

	public static Object getLock()
	{
		return threadLock;
	}

	public static Thread getSelectorThread()
	{
		return selectorThread;
	}

	public static Thread setSelectorThread(Thread thread)
	{
		return selectorThread = thread;
	}

}
