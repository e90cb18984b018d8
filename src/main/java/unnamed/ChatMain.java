/*
 * Wires a chat frame, its preference panel and a shared ChatManager together, and drives them
 * through the agent lifecycle. agentJoin opens or reconnects a DatagramSession and activates the
 * chat channel. agentStart starts the session and raises control-channel priority, agentLeave
 * flushes and deactivates, and agentReset clears state. setAgentMode and applyModerations both
 * decide whether the frame accepts input, and they share the mode and moderation fields so
 * whichever runs last sees the other's value. main parses group, port and TTL options and runs the
 * chat standalone, where closing the chat exits the process.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.KeyStroke;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;

/**
 * Main class for the chat. It can also be run standalone from the command
 * line, in which case it handles its own frame and the exit logic.
 */
public class ChatMain implements ChatConstants, AudioAgentControl {

	private static final String chatTitle = Messages.getBundle().getString("chatToolTitle");

	private static final String networkErrorHeader = Messages.getBundle().getString("networkConnectionErrorHeader");
	private static final String networkErrorMessage = Messages.getBundle().getString("networkConnectionErrorMessage");

	private static final String chatPrefTitle = Messages.getBundle().getString("chatPrefTitle");

	/**
	 * Passed to openSession right after the fixed argument 1, separately from the ttl argument the
	 * caller supplies.
	 */
	private static final int defaultTtl = 90;

	/**
	 * Token passed when setting the priority of the control channel.
	 */
	private static final Object lock = new Object();

	/**
	 * Timeout in milliseconds handed with lock to setPriority in agentStart.
	 */
	private static final int timeoutMillis = 10000;

	public ChatFrame frame;
	/**
	 * Static, so every ChatMain shares one controller and each constructor call replaces it;
	 * getController, addChatListener and removeChatListener all reach the instance created last.
	 */
	public static ChatManager controller;

	public boolean standalone;
	public DatagramSession connection;
	public String chatName2;
	public ChatPrefPanel prefPanel;
	public Properties properties = null;

	/**
	 * Last value given to setAgentMode; applyModerations returns early while it is 4.
	 */
	private int mode = 0;
	/** The level applyModerations was last given; -1 until then. Level 3 keeps the input disabled. */
	private int moderation = -1;

	/**
	 * Registers the pref panel at once and makes the frame and controller listen to each other,
	 * with the frame's chat list also feeding the controller; only a standalone frame is shown
	 * here.
	 */
	public ChatMain(boolean standalone) {
		this.standalone = standalone;
		prefPanel = new ChatPrefPanel();
		PrinetoMainFrame.addPrefPanel(chatPrefTitle, prefPanel);
		controller = new ChatManager();
		frame = new ChatFrame(controller);
		frame.addListener(controller);
		controller.addListener(frame);
		frame.chatList.addListener(controller);
		if (standalone) {
			frame.show();
		}
	}

	public void addChatListener(MessageListener listner) {
		controller.addListener(listner);
	}

	public void removeChatListener(MessageListener listner) {
		controller.removeListener(listner);
	}

	/**
	 * The date parts are fixed-position substrings of the keyword string, so that string must keep
	 * its exact layout.
	 */
	public static void printVersion() {
		String date = "$Date: 2006/11/01 18:22:50 $";
		System.out.println(ChatConstants.chatToolName2 + " Version " + ByteUtils.substringBetweenColonAndDollar("$Revision: 1.60 $") + " Example Corp "
				+ date.substring(9, 11) + date.substring(12, 14) + date.substring(15, 17) + ".\n");
	}

	public static void printUsage() {
		System.out.println("Usage: java prineto.agent.chat.Main [-h] [-g <group>] [-p <port>] [-t TTL]\n"
				+ "-h         Shows this help\n" + "-g <group> Sets the multicast group\n" + "-p <port>  Sets the port number\n"
				+ "-t <TTL>   Sets the TTL to use\n\n");
	}

	public boolean isChatShowing() {
		return frame.isShowing();
	}

	private void refreshPrefPanel() {
		prefPanel.reloadValues();
	}

	/**
	 * Does nothing until agentJoin has opened a session, because connection stays null before
	 * that.
	 */
	public void agentStop() {
		if (connection != null) {
			connection.stop();
		}
	}

	public void agentLeave() {
		if (connection != null) {
			connection.flush();
		}
		// The chat channel is deactivated even when there is no session, and the window state is
		// saved last.
		ChannelRegistry.deactivate(RtpConstants.MEDIA_CHAT);

		if (frame != null) {
			frame.saveWindowState();
		}
	}

	public void agentReset(boolean destroy) {
		if (connection != null) {
			connection.reset();
		}
		if (controller != null) {
			controller.reset();
		}
		// With destroy true the message list is kept; otherwise it is cleared after the session
		// and controller are reset.
		if (!destroy) {
			if (frame != null) {
				frame.clearMessages();
			}
		}
	}

	/**
	 * The first call opens the session and later calls reuse it through connect. A failure of
	 * connect is logged and passed on to the caller.
	 */
	public void agentJoin(String mcastAddr, int mcastPort, int port, int ttl, URL iHost, CipherParameters cipher, String uName, String cKey,
			String mAddr) throws IOException {
		try {
			if (connection == null) {
				try {
					// A non-positive local port falls back to the group port, so port 0 with
					// mcastPort 8050 opens on 8050.
					if (port <= 0) {
						port = mcastPort;
					}
					// connection is assigned only when openSession returns, so a failure leaves it
					// null and the next call retries the open instead of calling connect.
					connection = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), mcastAddr, mcastPort, port, ttl, iHost, 1, defaultTtl, cKey, true, false, true, null, cipher, null);
					// The value joins the literal equal to ChatConstants.controlName with
					// TimeBomb.VERSION.
					connection.config.updateField(6, "mControl" + TimeBomb.VERSION, null);
					controller.setSession(connection);
				} catch (Exception e) {
					String[] args = {mcastAddr, String.valueOf(port)};
					String msg = Messages.format(networkErrorMessage, args);

					ErrorMessage.showErrorMessage(null, networkErrorHeader, msg, "");
					e.printStackTrace();
					return;
				}
			} else {
				connection.connect(mcastAddr, mcastPort, port, ttl, connection.getPayloadType(), cKey, cipher, iHost);
			}
		} catch (RispException re) {
			throw re;
		} catch (Exception e) {
			System.err.println("Chat got an error rejoining. <" + e + ">");
			e.printStackTrace();
			throw new IOException(e.toString(), e);
		}

		// Reached only after a successful open or connect; the title is formatted from the tool
		// name and the user name.
		ChannelRegistry.activate(RtpConstants.MEDIA_CHAT);

		String[] args = {ChatConstants.chatToolName2, uName};
		String text = Messages.format(chatTitle, args);

		frame.setTitle(text);
	}

	/**
	 * Never opens a session: with no connection it only logs, yet it still activates the chat
	 * channel and sets the title.
	 */
	public void agentRejoin(String mcastAddr, int mcastPort, int port, int ttl, URL iHost, CipherParameters cipher, String uName, String cKey,
			String mAddr) throws IOException {
		try {
			if (connection == null) {
				System.out.println("Rejoining Chat but no connection found!");
			} else {
				// Reconnects with the session's current payload type, matching the connect call in
				// agentJoin.
				connection.reconnect(mcastAddr, mcastPort, port, ttl, connection.getPayloadType(), cKey, cipher, iHost);
			}
		} catch (RispException re) {
			throw re;
		} catch (Exception e) {
			System.err.println("Chat got an error rejoining. <" + e + ">");
			e.printStackTrace();
			throw new IOException(e.toString(), e);
		}

		ChannelRegistry.activate(RtpConstants.MEDIA_CHAT);

		String[] args = {ChatConstants.chatToolName2, uName};
		String text = Messages.format(chatTitle, args);

		frame.setTitle(text);
	}

	public void setAgentMode(int newMode) {
		// Reloading first resets the checkboxes from the store, which drops any unapplied edits.
		refreshPrefPanel();
		mode = newMode;
		// Modes 0, 2 and 3 enable input unless the last moderation level was 3, and only mode 2
		// skips fixGeometry. Mode 1 always disables input. A value outside 0 to 4 is stored but
		// changes nothing else. moderation starts at -1, so input is enabled before any
		// moderation.
		switch (mode) {
			case 0:
				PrinetoMainFrame.addPrefPanel(chatPrefTitle, prefPanel);
				frame.setEnabled(moderation != 3);
				frame.setToolsEnabled(true);
				frame.fixGeometry();
				break;
			case 1:
				PrinetoMainFrame.addPrefPanel(chatPrefTitle, prefPanel);
				frame.setEnabled(false);
				frame.setToolsEnabled(true);
				frame.fixGeometry();
				break;
			case 2:
				PrinetoMainFrame.addPrefPanel(chatPrefTitle, prefPanel);
				frame.setEnabled(moderation != 3);
				frame.setToolsEnabled(true);
				break;
			case 3:
				PrinetoMainFrame.addPrefPanel(chatPrefTitle, prefPanel);
				frame.setEnabled(moderation != 3);
				frame.setToolsEnabled(true);
				frame.fixGeometry();
				break;
			case 4:
				// hides the chat and its preference panel
				PrinetoMainFrame.removePrefPanel(chatPrefTitle);
				frame.setEnabled(false);
				frame.setVisible(false);
				frame.setToolsEnabled(false);
				break;
		}
	}

	public void agentStart() {
		if (connection != null) {
			connection.start();
		}

		// The session starts first; then the control-channel bandwidth manager, when one is
		// returned, gets priority with the lock token for timeoutMillis.
		MediaBandwidthManager manager = BandwidthManager2.getInstance().getOrCreateManager(RtpConstants.MEDIA_MSTAR_CONTROL);
		if (manager != null) {
			manager.setPriority(lock, timeoutMillis);
		}
	}

	public void setAgentRestrictions(Properties p) {
		properties = p;
	}

	public void applyModerations(int modLevel) {
		moderation = modLevel;
		// The level is stored before this check, so it still applies later: applyModerations(3) in
		// mode 4 followed by setAgentMode(0) leaves input disabled.
		if (mode == 4) {
			return;
		}

		// Levels 0 to 2 enable input and 3 disables it; any other value is recorded but leaves the
		// frame as it is.
		switch (modLevel) {
			case 0:
			case 1:
			case 2:
				frame.setEnabled(true);
				break;
			case 3:
				frame.setEnabled(false);
				break;
		}
	}

	/**
	 * Both device getters return the same shared controller.
	 */
	public ValueProvider getInputDevice() {
		return controller;
	}

	public ExtendedValueProvider getOutputDevice() {
		return controller;
	}

	/**
	 * A standalone run disposes the frame and controller and ends the process with status 0; an
	 * embedded run only hides the frame, which setFrameVisible can show again.
	 */
	public void hideOrExit() {
		if (standalone) {
			frame.dispose();
			controller.dispose();
			System.exit(0);
		} else {
			frame.setVisible(false);
		}
	}

	public PrinetoMainFrame getFrame() {
		return frame;
	}

	public void disposeFrame() {
		frame.dispose();
		controller.dispose();
	}

	public boolean isFrameVisible() {
		return frame.isVisible();
	}

	public void setFrameVisible(boolean b) {
		frame.setVisible(b);
	}

	public void addMouseHandler(MouseListener l) {
		UiStyles.addMouseListenerRecursively(l, frame); // add listener to all components recursively
	}

	public void removeMouseHandler(MouseListener l) {
		UiStyles.removeMouseListenerRecursively(l, frame); // remove listener from all components recursively
	}

	public static ChatManager getController() {
		return controller;
	}

	public static void main(String[] args) {
		char c;
		// Defaults, replaced by the -g, -p and -t options.
		String mcastAddr = "227.61.206.212";
		int mcastPort = 8050;
		int ttl = 5;

		ChatMain.printVersion();

		OptionParser op = new OptionParser(args, "g:p:t:h");

		while (true) {
			try {
				// nextOption returns 0 once the arguments are used up, which ends the loop.
				c = op.nextOption();
			} catch (OptionException e) {
				String s = e.toString();
				// Skips past the first colon and the character after it, so a message of the form
				// "Name: detail" prints just "detail".
				s = s.substring(s.indexOf(':') + 2, s.length());
				System.out.println(s + "\n");
				ChatMain.printUsage();
				System.exit(1);
				break; // unnecessary
			}

			if (c == 0) {
				break;
			}

			// Option characters with no case here are ignored and parsing continues.
			switch (c) {
				case 'g':
					mcastAddr = op.getOptionArgument();
					break;

				case 'p':
					// A non-numeric value prints the usage and exits with status 1.
					try {
						mcastPort = (new Integer(op.getOptionArgument())).intValue();
					} catch (NumberFormatException e) {
						ChatMain.printUsage();
						System.exit(1);
					}
					break;

				case 't':
					try {
						// As with -p, a non-numeric TTL prints the usage and exits with status 1.
						ttl = (new Integer(op.getOptionArgument())).intValue();
					} catch (NumberFormatException e) {
						ChatMain.printUsage();
						System.exit(1);
					}
					break;

				case 'h':
					ChatMain.printUsage();
					System.exit(0);
					break;
			}
		} // while(true)

		// The preference tab is added before the constructor registers the chat panel under the
		// same title.
		PrinetoMainFrame.addPrefTab(chatPrefTitle);
		ChatMain chatter = new ChatMain(true);
		// Registers the frame with the main frame under Ctrl+5 and the mnemonic c.
		PrinetoMainFrame.addFrame(chatter.getFrame(), ChatFrame.chatToolImage, "Chat", KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_MASK), 'c');

		try {
			// The -p value serves as both the group port and the local port; the URL, cipher and
			// audio group are null and the user name is Standalone.
			chatter.agentJoin(mcastAddr, mcastPort, mcastPort, ttl, null /* url */, null /* pw */, "Standalone", RtpConstants.MEDIA_MSTAR_CONTROL, null /* audiogroup */);
		} catch (Exception e) {
			System.err.println("Chat: Group instantiation failed!");
			System.err.println("'" + e + "'");
			System.exit(1);
		}

		System.out.println("Group/Port/TTL = " + mcastAddr + "/" + mcastPort + "/" + ttl);

	}

}
