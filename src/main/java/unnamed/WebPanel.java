/*
 * Builds the slides controls for a web session: a send-slides checkbox, a slides menu with receive
 * and transmit check items, and a transfer progress panel that callers place themselves. Session
 * work is delegated to the WebSessionManager singleton, which gets this panel as its listener. The
 * menu items stay disabled until startSession and are disabled again by endSession. A menu action
 * copies the clicked item's state to every item in its group. Ticking the send box switches the
 * session's transmit state and turns the border title red.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import prineto.util.OS;

public class WebPanel extends JPanel implements ActionListener, ItemListener {
    private static final boolean debug = false;
    private static final String slidesBorderTitle;
    private static final String waitingLabel;
    private static final String controlBrowserButtonText;
    private static final String sendButtonText;
    private static final String sendSlidesButtonText;
    private static final String slidesMenuText;
    private static final char   slidesMenuMnemonic;
    public static final String  receiveSlidesMenuItemText;
    private static final char   receiveSlidesMenuItemMnemonic;
    public static final String  transmitSlidesMenuItemText;
    private static final char   transmitSlidesMenuItemMnemonic;

    private static final String ENABLE_TRANSMIT_ACTION = "enabletransmitaction";
    private static final String RECEIVE_SLIDES_ACTION = "receiveslidesaction";

    public WebSessionManager session = null;

    private TransferProgressPanel progressPanel;
    private JCheckBox controlBrowserBox, sendSlidesBox;

    private JMenu webMenu;
    /**
     * Index 0 holds the item built in initMenu; addRelatedMenuItem appends further items that are
     * kept at the same selected state.
     */
    private JCheckBoxMenuItem[] receiveMenuItems;
    private JCheckBoxMenuItem[] transmitMenuItems;

    private TitledBorder slidesBorder;
    private Color defaultTitleColor;

    private String homeUrl = "http://www.webpanel.example/";

    static {
        // Runs once when the class loads. ResourceBundle.getString throws MissingResourceException
        // for an absent key, which makes class initialization fail. Each mnemonic uses only the
        // first character of its string.
        ResourceBundle labelBundle = Messages.getBundle();
        ResourceBundle menuBundle = Messages.getBundle();
        ResourceBundle mnemonicBundle = Messages.getBundle();
        slidesBorderTitle = labelBundle.getString("slidesBorderHeader");
        waitingLabel = labelBundle.getString("waitingLabel");
        controlBrowserButtonText = labelBundle.getString("controlBrowserButtonName");
        sendButtonText = labelBundle.getString("sendButtonName");
        sendSlidesButtonText = labelBundle.getString("sendSlidesButtonName");
        slidesMenuText = menuBundle.getString("slidesMenuName");
        slidesMenuMnemonic = mnemonicBundle.getString("slidesMenuMnemonic").charAt(0);
        receiveSlidesMenuItemText = menuBundle.getString("slidesMenuItemReceiveName");
        receiveSlidesMenuItemMnemonic = mnemonicBundle.getString("slidesMenuItemReceiveMnemonic").charAt(0);
        transmitSlidesMenuItemText = menuBundle.getString("slidesMenuItemTransmitName");
        transmitSlidesMenuItemMnemonic = mnemonicBundle.getString("slidesMenuItemTransmitMnemonic").charAt(0);
    }

    public WebPanel(boolean transmitEnabled) {
        super();
        slidesBorder = BorderFactory.createTitledBorder(new EtchedBorder(EtchedBorder.RAISED), slidesBorderTitle);
        // Saved so that the title colour can be restored when sending slides stops.
        defaultTitleColor = slidesBorder.getTitleColor();
        setBorder(slidesBorder);

        initComponents(transmitEnabled);
        // initMenu must run before any setReceiveMenuEnabled or setTransmitMenuEnabled call,
        // because those methods loop over the arrays it creates.
        initMenu(transmitEnabled);

        session = WebSessionManager.getInstance();
        session.setListener(this);
    }

    public void startInsecureSession(String address, int port, int timeout) {
        System.err.println("WARNING! Starting web session without considering encryption.");
        // The session is opened with path 0 and null cipher parameters.
        startSession(address, port, 0, timeout, null);
    }

    public void startSession(String address, int port, int timeout, CipherParameters cp) {
        // Same as the five-argument form with path 0 and, through that form, no auto-start URL.
        startSession(address, port, 0, timeout, cp);
    }

    public void startSession(String address, int port, int path, int timeout, CipherParameters cp) {
        startSession(address, port, path, timeout, cp, null);
    }

    public void startSession(String address, int port, int path, int timeout, CipherParameters cp, URL autoStartUrl) {
        session.openWebSession(address, port, path, timeout, cp, autoStartUrl);

        // The menus become usable only once the session has been opened.
        setReceiveMenuEnabled(true);
        setTransmitMenuEnabled(true);
    }

    public void shutdownServer(String message) {
        session.shutdownServer(message);
    }

    public void endSession() {
        session.resetSession();

        setReceiveMenuEnabled(false);
        setTransmitMenuEnabled(false);
    }

    public void setReceiveMenuEnabled(boolean state) {
        for (int i = 0; i < receiveMenuItems.length; i++) {
            receiveMenuItems[i].setEnabled(state);
        }
    }

    public void setTransmitMenuEnabled(boolean state) {
        for (int i = 0; i < transmitMenuItems.length; i++) {
            transmitMenuItems[i].setEnabled(state);
        }
    }

    public void setSendSlides(boolean state) {
        // Turning sending on while the box is disabled first enables the box and ticks every
        // transmit menu item, the same state the transmit menu action would produce.
        if (state && !sendSlidesBox.isEnabled()) {
            sendSlidesBox.setEnabled(true);
            setTransmitSelected(true);
        }
        // setSelected fires itemStateChanged only when the state actually changes, and that
        // forwards the change to session.setTransmit.
        sendSlidesBox.setSelected(state);
    }

    public void resetSlides() {
        // Unticking first lets itemStateChanged switch transmission off and restore the border
        // colour before the box is disabled.
        if (isSendingSlides()) {
            setSendSlides(false);
        }
        setTransmitMenuEnabled(false);
        setTransmitSelected(false);
        sendSlidesBox.setEnabled(false);
    }

    public boolean isSendingSlides() {
        return sendSlidesBox.isSelected();
    }

    public SessionControl getSession() {
        return session;
    }

    public void setControlBrowserSelected(boolean state) {
        controlBrowserBox.setSelected(state);
    }

    public void setReceiveSlidesSelected(boolean state) {
        // Listeners are detached while the state changes and reattached afterwards.
        for (int i = 0; i < receiveMenuItems.length; i++) {
            ActionListener[] listeners = receiveMenuItems[i].getActionListeners();
            for (int k = 0; k < listeners.length; k++) {
                receiveMenuItems[i].removeActionListener(listeners[k]);
            }
            // Every item in the group, including related ones, gets the same state.
            receiveMenuItems[i].setSelected(state);
            for (int k = 0; k < listeners.length; k++) {
                receiveMenuItems[i].addActionListener(listeners[k]);
            }
        }
    }

    public boolean isReceiveSlidesSelected() {
        // Reads only index 0 and relies on the group being kept in step.
        return receiveMenuItems[0].isSelected();
    }

    public void setTransmitSelected(boolean state) {
        // Listeners are detached while the state changes and reattached afterwards.
        for (int i = 0; i < transmitMenuItems.length; i++) {
            ActionListener[] listeners = transmitMenuItems[i].getActionListeners();
            for (int k = 0; k < listeners.length; k++) {
                transmitMenuItems[i].removeActionListener(listeners[k]);
            }
            transmitMenuItems[i].setSelected(state);
            for (int k = 0; k < listeners.length; k++) {
                transmitMenuItems[i].addActionListener(listeners[k]);
            }
        }
    }

    private void initComponents(boolean transmit) {
        setOpaque(false);
        setLayout(new GridBagLayout());
        GridBagHelper gbl = new GridBagHelper();

        progressPanel = new TransferProgressPanel();
        progressPanel.setSize(100, 20);

        controlBrowserBox = new JCheckBox(controlBrowserButtonText);
        controlBrowserBox.setFont(new Font("Helvetica", Font.PLAIN, 10));
        controlBrowserBox.setSelected(true);
        controlBrowserBox.addItemListener(this);
        controlBrowserBox.setOpaque(false);

        // The box is built one of two ways depending on the OS checks. The two differ in label
        // text and background handling, and both register this panel as the item listener.
        if (OS.isBrushedMetal()) {
            sendSlidesBox = new JCheckBox(sendSlidesButtonText);
            if (OS.isJaguar()) {
                // A fully transparent background colour (alpha 0).
                sendSlidesBox.setBackground(new Color(0, 0, 0, 0));
            }
            sendSlidesBox.addItemListener(this);
        } else {
            sendSlidesBox = new JCheckBox(sendButtonText);
            sendSlidesBox.addItemListener(this);
            sendSlidesBox.setOpaque(false);
        }
        // Starts disabled; the transmit menu action or setSendSlides enables it.
        sendSlidesBox.setEnabled(false);

        if (transmit) {
            // Placed in the panel only when transmit is on. Otherwise the box still exists, so
            // later calls on it work, but it is not shown.
            gbl.add(this, sendSlidesBox, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH);
        }
    }


    private void initMenu(final boolean transmit) {
        webMenu = UiStyles.createMenu(slidesMenuText);
        webMenu.setMnemonic(slidesMenuMnemonic);

        // Arrays of length one that addRelatedMenuItem can extend.
        receiveMenuItems = new JCheckBoxMenuItem[1];
        receiveMenuItems[0] = UiStyles.createCheckBoxMenuItem(receiveSlidesMenuItemText);
        receiveMenuItems[0].setSelected(true);
        receiveMenuItems[0].setMnemonic(receiveSlidesMenuItemMnemonic);
        receiveMenuItems[0].addActionListener(this);
        receiveMenuItems[0].setActionCommand(RECEIVE_SLIDES_ACTION);

        transmitMenuItems = new JCheckBoxMenuItem[1];
        transmitMenuItems[0] = UiStyles.createCheckBoxMenuItem(transmitSlidesMenuItemText);
        transmitMenuItems[0].setSelected(false);
        transmitMenuItems[0].setMnemonic(transmitSlidesMenuItemMnemonic);
        transmitMenuItems[0].addActionListener(this);
        transmitMenuItems[0].setActionCommand(ENABLE_TRANSMIT_ACTION);

        webMenu.add(receiveMenuItems[0]);
        // The transmit item is always created and kept in the array, so the transmit methods work
        // even when the item is not in the menu.
        if (transmit) {
            webMenu.add(transmitMenuItems[0]);
        }

        // Disabled until startSession enables them.
        setReceiveMenuEnabled(false);
        setTransmitMenuEnabled(false);
    }

    // Registers a further menu item that is kept in step with the given receive or transmit item.
    public void addRelatedMenuItem(JMenuItem item, JMenuItem relatedItem) {
        // Compared by identity with index 0; any other item is ignored. Example: one call for the
        // receive item grows receiveMenuItems from length 1 to 2.
        if (item == receiveMenuItems[0]) {
            relatedItem.addActionListener(this);

            JCheckBoxMenuItem[] tempArray = new JCheckBoxMenuItem[receiveMenuItems.length + 1];
            System.arraycopy(receiveMenuItems, 0, tempArray, 0, receiveMenuItems.length);
            // relatedItem must be a JCheckBoxMenuItem or this cast throws ClassCastException. Its
            // clicks reach actionPerformed, which acts only if its action command equals one of
            // the two command constants.
            tempArray[tempArray.length - 1] = (JCheckBoxMenuItem)relatedItem;
            receiveMenuItems = tempArray;

        } else if (item == transmitMenuItems[0]) {
            relatedItem.addActionListener(this);

            JCheckBoxMenuItem[] tempArray = new JCheckBoxMenuItem[transmitMenuItems.length + 1];
            System.arraycopy(transmitMenuItems, 0, tempArray, 0, transmitMenuItems.length);
            tempArray[tempArray.length - 1] = (JCheckBoxMenuItem)relatedItem;
            transmitMenuItems = tempArray;
        }
    }


    private int parseIntOrDefault(String string) {
        int result = -1;

        try {
            result = Integer.parseInt(string);
        } catch (Exception ex) {
            System.err.println("WebPanel parseInt " + ex);
        }

        return result;
    }

    public Component getProgressPanel() {
        return progressPanel;
    }

    public JMenu getWebMenu() {
        return webMenu;
    }

    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();

        if (RECEIVE_SLIDES_ACTION.equals(action)) {
            // Copies the clicked item's state to the whole receive group, so related items and the
            // menu item agree.
            setReceiveSlidesSelected(((JCheckBoxMenuItem)event.getSource()).isSelected());

        } else if (ENABLE_TRANSMIT_ACTION.equals(action)) {
            boolean state = ((JCheckBoxMenuItem)event.getSource()).isSelected();
            // Ticking transmit enables the send box and unticking disables it. Either way the box
            // is unticked, which stops sending through itemStateChanged if it was on.
            setTransmitSelected(state);
            sendSlidesBox.setEnabled(state);
            sendSlidesBox.setSelected(false);
        }

    }

    public void itemStateChanged(ItemEvent event) {

        if (event.getSource() == sendSlidesBox) {
            // Called for both ticking and unticking, so transmission follows the box.
            session.setTransmit(sendSlidesBox.isSelected());
            if (sendSlidesBox.isSelected()) {
                // A red title shows that slides are being sent; defaultTitleColor restores the
                // original colour.
                slidesBorder.setTitleColor(Color.red);
            } else {
                slidesBorder.setTitleColor(defaultTitleColor);
            }
            repaint();
        }

    }

    public void addFileTransfer(Transfer transfer) {
        progressPanel.addItem(transfer);
    }

    public int getPort() {
        return session.getPort();
    }

    public void startFileDistribution(String id) {
        session.startFileDistribution(id);
    }

    public DatagramSession getWebNet() {
        if (session != null) {
            return session.getWebNet();
        }

        return null;
    }

    public void stopSender() {
        if (session != null) {
            session.stopSender();
        }
    }


    public void setSessionStarted(boolean state) {
        // Clears sending and the transmit group before passing the state to the session.
        setSendSlides(false);
        setTransmitSelected(false);
        if (session != null) {
            session.endSession(state);
        }
    }


    public void startWebSender() {
        if (session != null) {
            session.startWebSender();
        }
    }

    private static void ignore(Object object) {}

    public static void main(String[] args) {
        JFrame frame = new JFrame("WebPanel Testprogram");
        // Built without transmit, so only the receive item appears and no checkbox is placed. The
        // items stay disabled because no session is started.
        WebPanel webPanel = new WebPanel(false);

        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);
        JMenu menu2 = new JMenu("Web");
        // Heavyweight popups, so the menu draws over heavyweight components.
        menu2.getPopupMenu().setLightWeightPopupEnabled(false);
        menuBar.add(menu2);

        // A Swing component has only one parent, so adding each component to menu2 moves it out of
        // webMenu.
        Component[] menues = webPanel.getWebMenu().getMenuComponents();
        for (int i = 0; i < menues.length; i++) {
            menu2.add(menues[i]);
        }

        frame.getContentPane().add("Center", webPanel);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                System.exit(1);
            }
        });
        frame.pack();
        frame.show();
    }
}
