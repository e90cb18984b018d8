package unnamed;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.PilotInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 *  A Pilot implementation for sessions. Hands session content to the
 *  listener, which launches the session.
 */
public class SessionPilot extends LPilot {

    /**
     * Both keys must exist in the bundle, otherwise loading this class fails.
     */
    private static final String launchingMessage,
                                launchingErrorMessage;

	static {
	    ResourceBundle rb = Messages.getBundle();
	    launchingMessage = rb.getString("launchingSessionMessage");
        launchingErrorMessage = rb.getString("launchingSessionErrorMessage");
	}

    /** The width of the Component this Pilot draws on. */
    private int width;

    /** The height of the Component this Pilot draws on. */
    private int height;

    /** The info object for this Pilot. Describes what content types
     *  this Pilot is designed to handle. */
    private PilotInfo info = new PilotInfo();

    /** The label showing the launch status. */
    private JLabel label;

    /** The listener to which session loading is delegated. */
    private ClientFrame listener;

    /**
     *  Creates a new SessionPilot.
     */
    public SessionPilot() {
        info.setAuthor("Examplesoft");
        info.setClassName(getClass().getName());
        info.setDescription("Examplesoft session pilot");
        info.setEnabled(true);
        info.setName("Session Pilot");
        info.setSupportedContentTypes(new String[] { "application/sdp",
                                                     "application/x-sdp",
                                              	     "application/x-sdx"
                                              	     });
        info.setVersion("0.1");
    }

    /**
     *  Handles parsing of the content. Launches the session for the content
     *  of <code>loader</code> in a separate thread.
     */
    public void parse(final ContentLoader loader) throws IOException {
		// The launch runs on its own thread so parse returns at once. IOExceptions from the launch
		// are printed and the error text is shown.
		Runnable r = new Runnable() { public void run() {
            try {
    		    launchSessionFor(SessionPilot.this, loader);
    		}
    		catch (IOException ioe) {
    		    System.out.println("SessionPilot: " + ioe);
    		    if (label != null) {
    		        label.setText(launchingErrorMessage);
    		        refreshViewport();
    		    }
    		}
    	}};
    	ThreadUtil.createThread(r, "mStar - SessionPilot").start();
    }

    /**
     * With no listener, only the error text is shown. The label is created first so that there is
     * something to show it on.
     */
    private void launchSession(ContentLoader loader) throws IOException {
        if (label == null) {
            createComponent();
        }
        if (listener == null) {
            label.setText(launchingErrorMessage);
            refreshViewport();
            return;
        }
        // Matching here ignores case and type parameters. "application/sdp", "application/x-sdp"
        // and untyped ".sdp" content are loaded, and every other type is joined.
        String ctype = loader.getContentType();
        if (ctype != null && ctype.indexOf(';') >= 0) {
            ctype = ctype.substring(0, ctype.indexOf(';'));
        }
        if (ctype != null) {
            ctype = ctype.trim();
        }
        if ("application/sdp".equalsIgnoreCase(ctype)
			|| "application/x-sdp".equalsIgnoreCase(ctype)
			|| ((ctype == null || ctype.length() == 0)
			    && String.valueOf(loader.getLocation()).toLowerCase().endsWith(".sdp"))) {
            label.setText(launchingMessage);
            refreshViewport();
            listener.loadFromStream(loader.getLocation(),
                                         loader.getInputStream());
        }
        else {
            label.setText(launchingMessage);
            refreshViewport();
            listener.joinFromStream(loader.getLocation(),
                                     loader.getInputStream());
	    }
    }

    public Component createComponent() {
        if (label == null) {
            label = new JLabel("");
            // The property must hold an integer, or parseInt throws.
            int fsize = Integer.parseInt(System.getProperty("ice.pilots.html4.baseFontSize"));
            // Scales the base size by 637/256 using integer arithmetic. Example: a base of 12
            // gives 7644 / 256 = 29.
            fsize *= 637;
            fsize /= 256;
            label.setFont(label.getFont().deriveFont(Font.BOLD, fsize));
			label.setBackground(Color.white);
			label.setOpaque(true);
			label.setHorizontalAlignment(SwingConstants.CENTER );
			label.setVerticalAlignment(SwingConstants.CENTER );
        }
        return label;
    }

    public void paint(Graphics g) {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     *  Called by the browser to notify this Pilot what size the
     *  area the Pilot is drawing on is.
     *
     *  @param width the width in pixels
     *  @param height the height in pixels
     */
    public void setSize(int width, int height) {
        // The size is only stored. The label is not resized here.
        this.width = width;
        this.height = height;
    }

    /**
     *  Sets the listener to which session loading is delegated.
     *
     *  @param listener the listener to set
     */
    public void setListener(ClientFrame listener) {
        this.listener = listener;
    }

    /**
     *  Returns an info object describing this Pilot and the kinds of
     *  content it can handle.
     *
     *  @return an info object describing this Pilot, see {@link PilotInfo}
     */
    public PilotInfo getInfo()
    {
    	return info;
    }

    /**
     * Runs on the thread started by parse, not on the caller's thread.
     */
    public static void launchSessionFor(SessionPilot sessionPilot, ContentLoader loader) throws IOException {
        sessionPilot.launchSession(loader);
	}
}
