/*
 * Builds a Swing panel that edits browser preferences held in the shared PreferenceStore and keeps
 * its widgets and that store in step. The constructor lays out the sections with GridBagLayouts
 * and ends by calling reloadValues. reloadValues detaches the listeners, pushes stored values into
 * the widgets without writing them back, sets the controls' enabled states from the store's
 * isUnset checks, and reattaches the listeners. After that, any user edit sets the dirty flag and
 * calls setApplyEnabled(true) on the registered PreferencesDialog. applyChanges validates the
 * proxy fields and returns false with errorMessage set when they are invalid; otherwise it writes
 * every widget value through the one-argument setters and asks the owning ClientFrame to refresh.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Settings panel for the embedded browser: fixed font size, cookie policy, secure-document
 * sending, home and start page, and HTTP/HTTPS proxies. Each preference has a getter, an isUnset
 * check that decides whether its control is enabled, and a chain of setter overloads that update
 * the widget and optionally the store. reloadValues fills the widgets from the store; applyChanges
 * validates them and writes them back.
 */
public class BrowserSettingsPanel extends JPanel implements AudioPreferences, PlayerControl, ActionListener, DocumentListener, ItemListener {

    // preference keys
    private static final String toggleLocationKey = "prineto.viewer.toggle_location";
    /**
     * Older key for the startup page. isStartPageHome reads it only when startupKey has no value,
     * and no setter here ever writes it.
     */
    private static final String startPageKey      = "prineto.viewer.startpage";

    /**
     * Holds homePageValue when the home page opens at startup and an empty string otherwise; see
     * setStartPageHome.
     */
    private static final String startupKey        = "prineto.viewer.startup";

    /**
     * Home page URL as typed in homePageField. getHomePage substitutes a fixed default when the
     * stored value is null or empty.
     */
    private static final String homePageKey       = "prineto.viewer.homepage";

    private static final String toggleButtonsKey  = "prineto.viewer.toggle_buttons";
    private static final String buttonImagesKey   = "prineto.viewer.buttonimages";
    /**
     * Stored as the decimal string of an int, such as "12", matching the entries of fontSizes so
     * the combo can select it.
     */
    private static final String fixedFontSizeKey  = "prineto.viewer.fixedfontsize";
    private static final String cookieActionKey   = "prineto.viewer.cookie_action";
    private static final String portalItemsKey    = "prineto.viewer.portal_items";
    private static final String proxyHostKey      = "prineto.web.proxy.host";
    private static final String proxySecureHostKey = "prineto.web.proxy.shost";
    private static final String proxyPortKey      = "prineto.web.proxy.port";
    private static final String proxySecurePortKey = "prineto.web.proxy.sport";
    private static final String proxyBypassLocalKey = "prineto.web.proxy.bypass_for_local_addresses";
    private static final String sendSecureDocsKey = "prineto.web.send_secure_docs";
    private static final String supportUrlKey     = "prineto.supporturl";
    private static final String updateUrlKey      = "prineto.updateurl";
    private static final String warnDistingSecurePagesKey = "prineto.web.warn_for_disting_secure_pages";

    // preference values
    private static final String homePageValue     = "home_page";

    // labels
    private static final String proxyButtonLabel;
    /**
     * Caption of noProxyButton. updateEnabledStates and setHttpProxy treat that button's selection
     * as the state in which proxy host and port fields are active.
     */
    private static final String proxylessButtonLabel;

    private static final String httpProxyHostCaption;
    private static final String httpProxyPortCaption;
    private static final String httpsProxyHostCaption;
    private static final String httpsProxyPortCaption;
    private static final String proxyBypassCaption;
    private static final String fontSizeCaption;
    private static final String proxyPanelTitle;

    private static final String textOnlyButtonLabel;
    private static final String imagesOnlyButtonLabel;
    private static final String buttonTypeLabel;

    private static final String cookieCaption;

    private static final String allowCookiesButtonLabel;
    private static final String askCookiesButtonLabel;
    private static final String disableCookiesButtonLabel;

    private static final String sendSecureDocsCaption;

    private static final String secureAlwaysButtonLabel;
    private static final String secureNeverButtonLabel;
    private static final String secureAskButtonLabel;

    private static final String invalidHttpProxyHostMessage;
    private static final String invalidHttpProxyPortMessage;
    private static final String invalidHttpsProxyHostMessage;
    private static final String invalidHttpsProxyPortMessage;

    private static final String homePageCaption;
    private static final String homePageCurrentLabel;

    private static final String startPageCaption;
    private static final String startPageHomeLabel;
    private static final String startPageDefaultLabel;


    // cookie values
    public static final String cookieRefuseValue = "refuse";
    /**
     * Also reused as the stored "ask" value for the send-secure-documents preference, so both
     * preferences share the same string for their prompting choice.
     */
    public static final String cookiePromptValue = "prompt";
    public static final String cookieAllowValue  = "allow";

    // ClientFrame reference
    private ClientFrame owner;

    // Preferences
    public PreferenceStore settings;

    // possible fix sizes for HTML pages
    public String fontSizes[] = {"6", "7", "8", "9", "10", "12", "14", "16", "18", "20", "24", "32", "48"};

    // components
    public  JComboBox fontSizeCombo;

    public  JPanel secureDocsPanel;
    public  JPanel fontSizePanel;
    public  JPanel cookiePanel;

    public  JPanel proxySettingsPanel;
    public  JPanel proxyGroupPanel;

    public  JLabel fontSizeLabel;

    public  JRadioButton cookieAllowButton;
    public  JRadioButton cookiePromptButton;
    public  JRadioButton cookieRefuseButton;
    public  JRadioButton useProxyButton;
    public  JRadioButton noProxyButton;
    public  JRadioButton secureNeverButton;
    public  JRadioButton secureAlwaysButton;
    public  JRadioButton secureAskButton;

    public  JLabel httpHostLabel;
    public  JTextField httpHostField;
    public  JLabel httpPortLabel;
    public  JTextField httpPortField;

    public  JLabel httpsHostLabel;
    public  JTextField httpsHostField;
    public  JLabel httpsPortLabel;
    public  JTextField httpsPortField;

    public  JCheckBox bypassLocalCheck;

    public  JLabel homePageLabel;
    public  JTextField homePageField;
    public  JButton homePageButton;

    public  JLabel startPageLabel;
    public  JRadioButton startPageHomeButton;
    public  JRadioButton startPageDefaultButton;

    public  ButtonGroup cookieGroup;
    public  ButtonGroup proxyGroup;
    public  ButtonGroup secureDocsGroup;

    // tracks changes
    public String lastStatus;
    /**
     * Dialog registered through handleEvent. It stays null until then, and markChanged skips the
     * notification while it is null.
     */
    private PreferencesDialog changeListener;
    /**
     * Set by any listener callback through markChanged and cleared by applyChanges and
     * reloadValues. applyChanges does nothing and reports success while it is false.
     */
    private boolean dirty;

    // validation error message
    public String errorMessage;

    static {
        // Runs once when the class is initialised. ResourceBundle.getString throws
        // MissingResourceException for an absent key, which would make initialisation of the whole
        // class fail.
        ResourceBundle rb = Messages.getBundle();
        proxyButtonLabel = rb.getString("proxyButtonName");
        proxylessButtonLabel = rb.getString("proxylessButtonName");
        httpProxyHostCaption  = rb.getString("httpProxyHostLabel");
        httpProxyPortCaption  = rb.getString("httpProxyPortLabel");
        httpsProxyHostCaption = rb.getString("httpsProxyHostLabel");
        httpsProxyPortCaption = rb.getString("httpsProxyPortLabel");
        proxyBypassCaption  = rb.getString("proxyBypassText");
        fontSizeCaption     = rb.getString("fontSizeLabel");
        proxyPanelTitle = rb.getString("proxyPanelTitle");

        textOnlyButtonLabel = rb.getString("textOnlyButtonName");
        imagesOnlyButtonLabel = rb.getString("imagesOnlyButtonName");
        buttonTypeLabel = rb.getString("buttonTypeName");

        cookieCaption = rb.getString("cookieLabel");

        allowCookiesButtonLabel = rb.getString("allowCookiesButtonName");
        askCookiesButtonLabel = rb.getString("askForPermissonCookieButtonName");
        disableCookiesButtonLabel = rb.getString("disableCookiesButtonName");

        sendSecureDocsCaption = rb.getString("sendSecureDocsLabel");

        secureAlwaysButtonLabel = rb.getString("secureAlwaysButtonName");
        secureNeverButtonLabel = rb.getString("secureNeverButtonName");
        secureAskButtonLabel = rb.getString("secureAskButtonName");

        invalidHttpProxyHostMessage = rb.getString("invalidHttpProxyHostMessage");
        invalidHttpProxyPortMessage = rb.getString("invalidHttpProdyPortMessage");
        invalidHttpsProxyHostMessage = rb.getString("invalidHttpsProxyHostMessage");
        invalidHttpsProxyPortMessage = rb.getString("invalidHttpsProdyPortMessage");

        homePageCaption = rb.getString("homePageLabel");
        homePageCurrentLabel = rb.getString("homePageCurrentLabel");

        startPageCaption = rb.getString("startPageLabel");
        startPageHomeLabel = rb.getString("startPageHomeLabel");
        startPageDefaultLabel = rb.getString("startPageDefaultLabel");
    }

    /**
     * owner may be null, as in main. Every use of owner below is guarded by a null check, so the
     * panel also works stand-alone.
     */
    public BrowserSettingsPanel(ClientFrame client) {
        super();

        owner = client;
        
        // Layout for the secure-documents row; the name does not match what it lays out.
        GridBagLayout textGroupLayout = new GridBagLayout();
        GridBagConstraints textGroupConstraints = new GridBagConstraints();


        GridBagLayout buttonGroupLayout = new GridBagLayout();
        GridBagConstraints buttonGroupConstraints = new GridBagConstraints();

        GridBagLayout proxyLayout = new GridBagLayout();
        GridBagConstraints proxyConstraints = new GridBagConstraints();

        GridBagLayout fontSizeLayout = new GridBagLayout();
        GridBagConstraints fontSizeConstraints = new GridBagConstraints();

        GridBagLayout mainLayout = new GridBagLayout();
        GridBagConstraints mainConstraints = new GridBagConstraints();

        GridBagLayout proxyGroupLayout = new GridBagLayout();
        GridBagConstraints proxyGroupConstraints = new GridBagConstraints();

        setLayout(mainLayout);

        // Fetched before any widget is populated, because reloadValues at the end of the
        // constructor reads every value through it.
        settings = PreferenceStore.getInstance();

        useProxyButton = new JRadioButton(proxyButtonLabel);
        noProxyButton = new JRadioButton(proxylessButtonLabel);
        proxyGroup  = new ButtonGroup();

        proxyGroup.add(useProxyButton);
        proxyGroup.add(noProxyButton);

        httpHostLabel = new JLabel(httpProxyHostCaption);
        httpHostField = UnixSafeTextField.createTextField(14);

        httpPortLabel = new JLabel(httpProxyPortCaption);
        httpPortField = UnixSafeTextField.createTextField(5);

        httpsHostLabel = new JLabel(httpsProxyHostCaption);
        httpsHostField = UnixSafeTextField.createTextField(14);

        httpsPortLabel = new JLabel(httpsProxyPortCaption);
        httpsPortField = UnixSafeTextField.createTextField(5);

        bypassLocalCheck = new JCheckBox(proxyBypassCaption);
        fontSizePanel = new JPanel();
        proxySettingsPanel = new JPanel();
        proxyGroupPanel = new JPanel();

        // fix size setting for FIXED size HTML fonts
        fontSizeCombo = new JComboBox(fontSizes);
        // fontSizeCombo is not editable, so it can only show one of the strings in fontSizes.
        fontSizeLabel = new JLabel(fontSizeCaption);

        // group element for Proxy settings
        proxyGroupPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), proxyPanelTitle));
        
        fontSizePanel.setLayout(fontSizeLayout);
        proxySettingsPanel.setLayout(proxyLayout);
        proxyGroupPanel.setLayout(proxyGroupLayout);


        //
        //   Proxy Settings panel
        //
        proxyConstraints.gridwidth = 1;
        proxyConstraints.gridheight = 1;

        proxyConstraints.insets = new Insets(0, 5, 0, 5);

        //
        //    Font Size panel
        //
        fontSizeConstraints.anchor = GridBagConstraints.WEST;
        // Label and combo sit in columns 0 and 1 of row 0. The combo's weightx of 1 absorbs the
        // extra width, keeping both pushed to the left.
        fontSizeConstraints.insets = new Insets(5, 0, 0, 5);
        fontSizeLayout.setConstraints(fontSizeLabel, fontSizeConstraints);
        fontSizePanel.add(fontSizeLabel);

        fontSizeConstraints.gridx = 1;
        fontSizeConstraints.weightx = 1;
        fontSizeConstraints.insets = new Insets(5, 0, 0, 0);
        fontSizeConstraints.anchor = GridBagConstraints.NORTHWEST;
        fontSizeLayout.setConstraints(fontSizeCombo, fontSizeConstraints);
        fontSizePanel.add(fontSizeCombo);

        //
        //   Proxy or no proxy radio buttons
        //
        proxyConstraints.gridwidth = 2;
        // The two radio buttons span two columns each, one per row in rows 0 and 1. The host and
        // port grid starts at row 2.
        proxyConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyConstraints.weightx = 1.0;
        proxyConstraints.anchor = GridBagConstraints.WEST;
        proxyLayout.setConstraints(useProxyButton, proxyConstraints);
        proxySettingsPanel.add(useProxyButton);
        // gridx stays at its default RELATIVE, so noProxyButton lands at the start of row 1 under
        // useProxyButton.
        proxyConstraints.gridy = 1;
        proxyLayout.setConstraints(noProxyButton, proxyConstraints);
        proxySettingsPanel.add(noProxyButton);

        //
        //   Proxy complicated settings
        //
        proxyConstraints.gridwidth = 1;
        // Rows 2 and 3 share one four-column pattern: host label, host field, port label, port
        // field. Only gridx and gridy change between the cells.
        proxyConstraints.gridy = 2;
        proxyConstraints.insets = new Insets(0, 5, 5, 5);
        proxyLayout.setConstraints(httpHostLabel, proxyConstraints);
        proxySettingsPanel.add(httpHostLabel);
        proxyConstraints.gridx = 1;
        proxyLayout.setConstraints(httpHostField, proxyConstraints);
        proxySettingsPanel.add(httpHostField);

        proxyConstraints.gridx = 2;
        proxyLayout.setConstraints(httpPortLabel, proxyConstraints);
        proxySettingsPanel.add(httpPortLabel);
        proxyConstraints.gridx = 3;
        proxyLayout.setConstraints(httpPortField, proxyConstraints);
        proxySettingsPanel.add(httpPortField);

        proxyConstraints.gridx = 0;
        proxyConstraints.gridy = 3;
        proxyLayout.setConstraints(httpsHostLabel, proxyConstraints);
        proxySettingsPanel.add(httpsHostLabel);
        proxyConstraints.gridx = 1;
        proxyLayout.setConstraints(httpsHostField, proxyConstraints);
        proxySettingsPanel.add(httpsHostField);

        proxyConstraints.gridx = 2;
        proxyLayout.setConstraints(httpsPortLabel, proxyConstraints);
        proxySettingsPanel.add(httpsPortLabel);
        proxyConstraints.gridx = 3;
        proxyLayout.setConstraints(httpsPortField, proxyConstraints);
        proxySettingsPanel.add(httpsPortField);

        // gridx is reset to 0 because it was left at 3 by the HTTPS port field.
        proxyConstraints.gridx = 0;
        proxyConstraints.gridy = 4;
        proxyConstraints.gridwidth = 2;
        proxyLayout.setConstraints(bypassLocalCheck, proxyConstraints);
        proxySettingsPanel.add(bypassLocalCheck);

        //
        // Home Page section
        //
        JPanel homePageSectionPanel = new JPanel();
        // Field width 20 is only the preferred column count. The HORIZONTAL fill and weightx of 1
        // below let the field stretch with the panel.
        homePageLabel = new JLabel(homePageCaption);
        homePageField = UnixSafeTextField.createTextField(20);
        homePageButton = new JButton(homePageCurrentLabel);
        GridBagLayout homePageLayout = new GridBagLayout();
        GridBagConstraints homePageConstraints = new GridBagConstraints();
        homePageSectionPanel.setLayout(homePageLayout);
        
        // first row
        
        homePageConstraints.anchor = GridBagConstraints.WEST;
        homePageConstraints.gridx = 0;
        homePageConstraints.gridy = 0;
        homePageConstraints.gridwidth = 1;
        homePageConstraints.weightx = 0;
        homePageConstraints.insets = new Insets(5, 0, 0, 5);
        homePageConstraints.fill = GridBagConstraints.NONE;
        homePageLayout.setConstraints(homePageLabel, homePageConstraints);
        homePageSectionPanel.add(homePageLabel);

        homePageConstraints.gridx = 1;
        homePageConstraints.weightx = 1;
        homePageConstraints.fill = GridBagConstraints.HORIZONTAL;
        homePageLayout.setConstraints(homePageField, homePageConstraints);   
        homePageSectionPanel.add(homePageField);

        homePageConstraints.gridx = 2;
        homePageConstraints.weightx = 0;
        homePageConstraints.fill = GridBagConstraints.NONE;
        homePageConstraints.insets = new Insets(5, 0, 0, 0);
        homePageLayout.setConstraints(homePageButton, homePageConstraints);
        homePageSectionPanel.add(homePageButton);

        // second row

        JPanel startPageSectionPanel = new JPanel();
        // The nested start-page panel spans all three columns of row 1, under the label, field and
        // button of row 0.
        homePageConstraints.gridx = 0;
        homePageConstraints.gridy = 1;
        
        homePageConstraints.gridwidth = 3;
        homePageConstraints.weightx = 1;
        homePageConstraints.fill = GridBagConstraints.HORIZONTAL;
        homePageLayout.setConstraints(startPageSectionPanel, homePageConstraints);   
        homePageSectionPanel.add(startPageSectionPanel);
        
        startPageLabel = new JLabel(startPageCaption);
        startPageHomeButton = new JRadioButton(startPageHomeLabel);
        startPageDefaultButton = new JRadioButton(startPageDefaultLabel);

        // Local group: the two start-page buttons are mutually exclusive, but the group itself is
        // not kept in a field.
        ButtonGroup startPageGroup = new ButtonGroup();

        startPageGroup.add(startPageHomeButton);
        startPageGroup.add(startPageDefaultButton);

        GridBagLayout startPageLayout = new GridBagLayout();
        GridBagConstraints startPageConstraints = new GridBagConstraints();
        startPageSectionPanel.setLayout(startPageLayout);
        
        // Label, home button and default button use gridx 0, 1 and 2. Only the last has weightx 1,
        // which keeps the three packed on the left.
        startPageConstraints.anchor = GridBagConstraints.WEST;
        startPageConstraints.gridx = 0;
        startPageConstraints.gridy = 0;
        
        startPageConstraints.gridwidth = 1;
        startPageConstraints.weightx = 0;
        startPageConstraints.insets = new Insets(0, 0, 0, 5);
        startPageConstraints.fill = GridBagConstraints.NONE;
        startPageLayout.setConstraints(startPageLabel, startPageConstraints);
        startPageSectionPanel.add(startPageLabel);

        startPageConstraints.gridx++;
        startPageLayout.setConstraints(startPageHomeButton, startPageConstraints);
        startPageSectionPanel.add(startPageHomeButton);

        startPageConstraints.gridx++;
        startPageConstraints.weightx = 1;
        startPageConstraints.insets = new Insets(0, 0, 0, 0);
        startPageLayout.setConstraints(startPageDefaultButton, startPageConstraints);
        startPageSectionPanel.add(startPageDefaultButton);
        
        //
        //    Cookie Settings panel
        //

        cookiePanel = new JPanel();
        // Shares the GridBagLayout instance already used by fontSizePanel. GridBagLayout keeps
        // constraints per component, and the components of the two panels differ, so each panel
        // keeps its own placement.
        cookiePanel.setLayout(fontSizeLayout);

        JLabel cookieLabel = new JLabel(cookieCaption);

        cookieAllowButton = new JRadioButton(allowCookiesButtonLabel);
        cookiePromptButton = new JRadioButton(askCookiesButtonLabel);
        cookieRefuseButton = new JRadioButton(disableCookiesButtonLabel);

        cookieGroup = new ButtonGroup();

        cookieGroup.add(cookieAllowButton);
        cookieGroup.add(cookiePromptButton);
        cookieGroup.add(cookieRefuseButton);

        // fontSizeConstraints is reused, so every field changed for the font row is reset here.
        // gridwidth was never changed and is still 1.
        fontSizeConstraints.gridx = 0;
        fontSizeConstraints.gridy = 0;
    	fontSizeConstraints.weightx = 0.0;
        fontSizeConstraints.insets = new Insets(5, 0, 0, 5);
        fontSizeConstraints.anchor = GridBagConstraints.WEST;
        fontSizeLayout.setConstraints(cookieLabel, fontSizeConstraints);
        cookiePanel.add(cookieLabel);

        fontSizeConstraints.insets = new Insets(5, 0, 0, 0);
        // With gridx RELATIVE, each following button is placed right after the previous component
        // in row 0.
        fontSizeConstraints.gridx = GridBagConstraints.RELATIVE;
        fontSizeLayout.setConstraints(cookieAllowButton, fontSizeConstraints);
        cookiePanel.add(cookieAllowButton);

        // RELATIVE gridwidth makes the prompt button the next-to-last cell. REMAINDER on the
        // refuse button ends the row, and its weightx of 1 takes up the leftover width.
        fontSizeConstraints.gridwidth = GridBagConstraints.RELATIVE;
        fontSizeLayout.setConstraints(cookiePromptButton, fontSizeConstraints);
        cookiePanel.add(cookiePromptButton);

    	fontSizeConstraints.gridwidth = GridBagConstraints.REMAINDER;
    	fontSizeConstraints.weightx = 1.0;
		fontSizeLayout.setConstraints(cookieRefuseButton, fontSizeConstraints);
		cookiePanel.add(cookieRefuseButton);

        //
        //    SendSecure Settings panel
        //

        secureDocsPanel = new JPanel();
        secureDocsPanel.setLayout(textGroupLayout);

        JLabel secureDocsLabel = new JLabel(sendSecureDocsCaption);
        ButtonGroup secureDocsGroup = new ButtonGroup();
        secureAlwaysButton = new JRadioButton(secureAlwaysButtonLabel);
        secureNeverButton = new JRadioButton(secureNeverButtonLabel);
        secureAskButton = new JRadioButton(secureAskButtonLabel);

        secureDocsGroup.add(secureAlwaysButton);
        secureDocsGroup.add(secureNeverButton);
        secureDocsGroup.add(secureAskButton);

        // The buttons are added in the order always, ask, never, which is also their left-to-right
        // order on screen.
        textGroupConstraints.anchor = GridBagConstraints.WEST;
        textGroupConstraints.gridx = 0;
        textGroupConstraints.gridy = 0;
        textGroupConstraints.insets = new Insets(5, 0, 0, 5);
        textGroupLayout.setConstraints(secureDocsLabel, textGroupConstraints);
        secureDocsPanel.add(secureDocsLabel);

        textGroupConstraints.gridx = GridBagConstraints.RELATIVE;
        textGroupConstraints.insets = new Insets(5, 0, 0, 0);
        textGroupLayout.setConstraints(secureAlwaysButton, textGroupConstraints);
        secureDocsPanel.add(secureAlwaysButton);

        textGroupConstraints.gridwidth = GridBagConstraints.RELATIVE;
        textGroupLayout.setConstraints(secureAskButton, textGroupConstraints);
        secureDocsPanel.add(secureAskButton);

        textGroupConstraints.weightx = 1.0;
        textGroupConstraints.gridwidth = GridBagConstraints.REMAINDER;

        textGroupLayout.setConstraints(secureNeverButton, textGroupConstraints);
        secureDocsPanel.add(secureNeverButton);

		
        //
        //    Proxy Group Panel
        //
        proxyGroupConstraints.anchor = GridBagConstraints.NORTHWEST;
        // proxyGroupPanel only wraps proxySettingsPanel so the titled border surrounds the proxy
        // controls. weightx and weighty of 1 let that panel fill the bordered area.
        proxyGroupConstraints.gridx = 0;
        proxyGroupConstraints.gridy = 0;
        proxyGroupConstraints.weightx = 1.0;
        proxyGroupConstraints.weighty = 1.0;
        proxyGroupConstraints.gridheight = GridBagConstraints.RELATIVE;
        proxyGroupLayout.setConstraints(proxySettingsPanel, proxyGroupConstraints);
        proxyGroupPanel.add(proxySettingsPanel);

        //
        //    Add all panels to the Main Panel
        //
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainConstraints.weightx = 1.0;
        mainConstraints.anchor = GridBagConstraints.NORTHWEST;
        mainConstraints.weighty = 0.0;

        mainLayout.setConstraints(fontSizePanel, mainConstraints);
        add(fontSizePanel);

        mainConstraints.gridy = 2;
        mainLayout.setConstraints(cookiePanel, mainConstraints);
        add(cookiePanel);

        mainConstraints.gridy = 3;
        mainLayout.setConstraints(secureDocsPanel, mainConstraints);
        add(secureDocsPanel);

        mainConstraints.gridy = 4;
		mainLayout.setConstraints(homePageSectionPanel, mainConstraints);
		add(homePageSectionPanel);

		mainConstraints.gridy = 5;
        // Only the proxy group has weighty 1, so all extra vertical space goes to it and the
        // sections above stay at their preferred heights.
        mainConstraints.weighty = 1.0;
        mainLayout.setConstraints(proxyGroupPanel, mainConstraints);
        add(proxyGroupPanel);

        // Must come last, because it writes into every widget created above and is also the only
        // place the listeners get attached during construction.
        reloadValues();
    }

    /**
     * Must stay the exact mirror of removeListeners. A listener added here but not removed there
     * would mark the panel dirty while values are loaded or applied.
     */
    private void addListeners() {
        useProxyButton.addActionListener(this);
        noProxyButton.addActionListener(this);
        secureAlwaysButton.addActionListener(this);
        secureNeverButton.addActionListener(this);
        secureAskButton.addActionListener(this);
        cookieAllowButton.addActionListener(this);
        cookiePromptButton.addActionListener(this);
        cookieRefuseButton.addActionListener(this);
        startPageHomeButton.addActionListener(this);
        startPageDefaultButton.addActionListener(this);
        homePageButton.addActionListener(this);
        homePageField.getDocument().addDocumentListener(this);
        fontSizeCombo.addItemListener(this);
        httpHostField.getDocument().addDocumentListener(this);
        httpPortField.getDocument().addDocumentListener(this);
        httpsHostField.getDocument().addDocumentListener(this);
        httpsPortField.getDocument().addDocumentListener(this);
        bypassLocalCheck.addItemListener(this);
    }

    /**
     * During construction nothing is attached yet, so the first call from reloadValues has nothing
     * to detach.
     */
    private void removeListeners() {
        useProxyButton.removeActionListener(this);
        noProxyButton.removeActionListener(this);
        secureAlwaysButton.removeActionListener(this);
        secureNeverButton.removeActionListener(this);
        secureAskButton.removeActionListener(this);
        cookieAllowButton.removeActionListener(this);
        cookiePromptButton.removeActionListener(this);
        cookieRefuseButton.removeActionListener(this);
        startPageHomeButton.removeActionListener(this);
        startPageDefaultButton.removeActionListener(this);
        homePageButton.removeActionListener(this);
        homePageField.getDocument().removeDocumentListener(this);
        fontSizeCombo.removeItemListener(this);
        httpHostField.getDocument().removeDocumentListener(this);
        httpPortField.getDocument().removeDocumentListener(this);
        httpsHostField.getDocument().removeDocumentListener(this);
        httpsPortField.getDocument().removeDocumentListener(this);
        bypassLocalCheck.removeItemListener(this);
    }

	/**
	 * Sets the local dirty flag that gates applyChanges, and tells the owning dialog (if one is set)
	 * that something changed.
	 */
	private void markChanged() {
        dirty = true;
        if (changeListener != null) {
            changeListener.setApplyEnabled(true);
        }
    }

    /**
     * Fires for every keystroke, paste or programmatic setText on the watched fields, so any text
     * change makes the panel dirty.
     */
    public void changedUpdate(DocumentEvent e) {
        markChanged();
    }
    public void insertUpdate(DocumentEvent e) {
        markChanged();
    }
    public void removeUpdate(DocumentEvent e) {
        markChanged();
    }

    /**
     * Registered on the font combo and the bypass checkbox. A combo change delivers both a
     * deselect and a select event, and both just mark the panel dirty.
     */
    public void itemStateChanged(ItemEvent e) {
        markChanged();
    }

    /**
     * The branches are independent ifs rather than else-ifs. Each source matches at most one of
     * them, so only one branch runs per event.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == useProxyButton) {
            // The proxy radio buttons also toggle which host and port fields are editable, so the
            // enabled states are refreshed before marking the panel dirty.
            updateEnabledStates();
            markChanged();
        }
        if (evt.getSource() == noProxyButton) {
            updateEnabledStates();
            markChanged();
        }
        if (evt.getSource() == secureAlwaysButton) {
            markChanged();
        }
        if (evt.getSource() == secureNeverButton) {
            markChanged();
        }
        if (evt.getSource() == secureAskButton) {
            markChanged();
        }
        if (evt.getSource() == homePageButton) {
            if (owner != null) {
                // Takes the URL from the owning ClientFrame, not from this panel's own
                // getUpdateUrl. Without an owner the field is left unchanged but the panel is
                // still marked dirty.
                String homePageDefaultValue = owner.getUpdateUrl();
                homePageField.setText(homePageDefaultValue);
            }
            markChanged();
        }
        if (evt.getSource() == startPageHomeButton
            || evt.getSource() == startPageDefaultButton
            || evt.getSource() == cookieAllowButton
            || evt.getSource() == cookiePromptButton
            || evt.getSource() == cookieRefuseButton) {
            markChanged();
        }
    }

    /**
     * A proxy control is enabled only when noProxyButton is selected and its own key reports unset
     * in the store. For example, with noProxyButton selected and proxyHostKey set, the HTTP host
     * label and field stay disabled while the others follow their keys.
     */
    private void updateEnabledStates() {
        boolean useProxy = noProxyButton.isSelected();

        httpPortLabel.setEnabled(useProxy && isHttpProxyPortUnset());
        httpPortField.setEnabled(useProxy && isHttpProxyPortUnset());
        httpHostLabel.setEnabled(useProxy && isHttpProxyHostUnset());
        httpHostField.setEnabled(useProxy && isHttpProxyHostUnset());
        httpsPortLabel.setEnabled(useProxy && isHttpsProxyPortUnset());
        httpsPortField.setEnabled(useProxy && isHttpsProxyPortUnset());
        httpsHostLabel.setEnabled(useProxy && isHttpsProxyHostUnset());
        httpsHostField.setEnabled(useProxy && isHttpsProxyHostUnset());
        bypassLocalCheck.setEnabled(useProxy && isProxyBypassUnset());
        repaint();
    }


    /**
     * Gives a fixed 10-pixel margin on every side; GridBagLayout places the sections inside these
     * insets.
     */
    @Override
    public Insets getInsets() {
        return new Insets(10, 10, 10, 10);
    }

    /**
     * Stores the dialog whose apply button markChanged enables; nothing else here uses it.
     */
    public void handleEvent(PreferencesDialog pdialog) {
        this.changeListener = pdialog;
    }

    public boolean applyChanges() { // apply

        // Without a change since the last load or apply, no validation runs and the store is not
        // written.
        if (!dirty) return true;

        // Validate the input and set properties

        String hostname = "";
        int port = -1;

        String securehost = "";
        int secureport = -1;

        // Proxy fields are validated only when useProxyButton is not selected. With useProxyButton
        // selected, hostname stays "" and the ports stay -1, so the proxy setters below store an
        // empty host and "-1" for both protocols.
        if (!useProxyButton.isSelected()) {
            // A field counts as filled only when it holds something other than whitespace, so "  "
            // is treated as empty.
            boolean haveHttpHost = httpHostField.getText().trim().length() != 0;
            boolean haveHttpPort = httpPortField.getText().trim().length() != 0;

            boolean haveHttpsHost = httpsHostField.getText().trim().length() != 0;
            boolean haveHttpsPort = httpsPortField.getText().trim().length() != 0;

            // With proxying chosen but all four fields empty, the radio selection is switched back
            // to useProxyButton. Validation below then finds nothing to check, and the empty host
            // and -1 ports are stored.
            if (!haveHttpHost && !haveHttpPort && !haveHttpsHost && !haveHttpsPort) {
                useProxyButton.setSelected(true);
                updateEnabledStates();
            }

            boolean success = true;

            // Typing either the host or the port forces both to be validated. An empty port then
            // fails the parse below and is reported as an invalid port.
            if (haveHttpHost || haveHttpPort) {
                String httpHost = httpHostField.getText().trim();
                String httpPort = httpPortField.getText().trim();

                try {
                    // The returned address is discarded; only the exception matters. The call may
                    // perform a name lookup and block the calling thread until it finishes.
                    InetAddress.getByName(httpHost);
                } catch (Exception e) {
                    errorMessage = invalidHttpProxyHostMessage;
                    httpHostField.requestFocus();
                    success = false;
                }

                if (success) {
                    int port_number = -1;

                    try {
                        // A parse failure leaves port_number at -1, so the range check reports it.
                        // For example, "abc" gives -1 and "0" gives 0, and both are rejected,
                        // while "8080" is accepted.
                        port_number = Integer.parseInt(httpPort);
                    } catch (Exception e) {}

                    if ((port_number < 1) || (port_number > 65535)) {
                        errorMessage = invalidHttpProxyPortMessage;
                        httpPortField.requestFocus();
                        success = false;
                    } else {
                        hostname = httpHost;
                        port = port_number;
                    }
                }
            }

            // HTTPS is checked only when HTTP passed, so errorMessage and keyboard focus always
            // point at the first invalid field.
            if (success && (haveHttpsHost || haveHttpsPort)) {
                String httpsHost = httpsHostField.getText().trim();
                String httpsPort = httpsPortField.getText().trim();

                try {
                    InetAddress.getByName(httpsHost);
                } catch (Exception e) {
                    errorMessage = invalidHttpsProxyHostMessage;
                    httpsHostField.requestFocus();
                    success = false;
                }

                if (success) {
                    int port_number = -1;

                    try {
                        port_number = Integer.parseInt(httpsPort);
                    } catch (Exception e) {}

                    if ((port_number < 1) || (port_number > 65535)) {
                        errorMessage = invalidHttpsProxyPortMessage;
                        httpsPortField.requestFocus();
                        success = false;
                    } else {
                        securehost = httpsHost;
                        secureport = port_number;
                    }
                }
            }

            // Returning false here leaves dirty set and the listeners attached, so the user can
            // correct the field and apply again. The caller can read the message through
            // getErrorMessage.
            if (!success) {
                return false;
            }
        }

        // Detaching first keeps the setters' widget updates below from firing the document and
        // item listeners and setting dirty again.
        removeListeners();
        dirty = false;

        // update local data
        setHttpProxy(hostname, port);
        setHttpsProxy(securehost, secureport);

        // Every fontSizes entry parses as an int, so -1 remains only if the combo has no
        // selection. In that case the stored font size is left untouched.
        int selectedFontSize = -1;

        try {
            String selectedFont = (String) fontSizeCombo.getSelectedItem();
            selectedFontSize =  Integer.parseInt(selectedFont);
        } catch (Exception e) {}

        if (selectedFontSize != -1) {
            setFixedFontSize(selectedFontSize);
        }

        String cookieAction;

        // If no cookie button is selected, the value written is cookieAllowValue, which matches
        // the default that getCookieAction returns.
        if (cookieGroup.isSelected(cookieRefuseButton.getModel())) {
            cookieAction = cookieRefuseValue;
        } else if (cookieGroup.isSelected(cookiePromptButton.getModel())) {
            cookieAction = cookiePromptValue;
        } else {
            cookieAction = cookieAllowValue;
        }

        setCookieAction(cookieAction);

        String sendSecureDocs;

        // The "ask" choice and no selection both become cookiePromptValue, the same value
        // setSendSecureDocs falls back to for unknown input.
        if (secureNeverButton.isSelected()) {
            sendSecureDocs = "never";
        } else if (secureAlwaysButton.isSelected()) {
            sendSecureDocs = "always";
        } else {
            sendSecureDocs = cookiePromptValue;
        }

        setSendSecureDocs(sendSecureDocs);

        // The text is stored exactly as typed, without trimming. An empty field is stored as empty
        // and getHomePage then returns its default.
        setHomePage(homePageField.getText());

        setStartPageHome(startPageHomeButton.isSelected());

        setProxyBypass(bypassLocalCheck.isSelected());

		if (owner != null) {
        	// The owner is refreshed only after every value has been stored, so it sees the
        	// complete new settings.
        	owner.refreshView();
        }

        addListeners();

        return true;
    }

    /**
     * Discards unapplied edits by reloading every widget from the store. It also marks the panel
     * clean, so a following applyChanges writes nothing.
     */
    public boolean reloadValues() { // cancel

        // As in applyChanges, listeners are detached while widgets are set programmatically so that
        // loading does not mark the panel dirty. They are reattached at the end.
        removeListeners();

        dirty = false;

        // update local data by values from settings
        setHttpProxy(getHttpProxyHost(), getHttpProxyPort(), false);
        setHttpsProxy(getHttpsProxyHost(), getHttpsProxyPort(), false);
        setProxyBypass(isProxyBypass(), false);

        // Called after both proxy setters: setHttpProxy's host-present branch changes the radio
        // selection without refreshing the field enabled states.
        updateEnabledStates();

        // The stored size, or 9 by default, is selected in the combo. A size not among fontSizes,
        // such as 11, leaves the previous selection in place because the combo is not editable.
        setFixedFontSize(getFixedFontSize(), false);
        fontSizeCombo.setEnabled(isFixedFontSizeUnset());

        setCookieAction(getCookieAction(), false);

        // All three cookie buttons are enabled or disabled together, based on the single
        // cookieActionKey.
        cookiePromptButton.setEnabled(isCookieActionUnset());
        cookieAllowButton.setEnabled(isCookieActionUnset());
        cookieRefuseButton.setEnabled(isCookieActionUnset());

        setSendSecureDocs(getSendSecureDocs(), false);

        secureAskButton.setEnabled(isSendSecureDocsUnset());
        secureNeverButton.setEnabled(isSendSecureDocsUnset());
        secureAlwaysButton.setEnabled(isSendSecureDocsUnset());

        // When the key holds nothing, the field shows the default from getHomePage. The store
        // itself keeps its empty value because nothing is written here.
        setHomePage(getHomePage(), false);

        homePageField.setEnabled(isHomePageUnset());

        setStartPageHome(isStartPageHome(), false);

        // Only the home button's enabled state follows isStartPageHomeUnset;
        // startPageDefaultButton is left as it is.
        startPageHomeButton.setEnabled(isStartPageHomeUnset());

        addListeners();
        return true;
    }

    public  void setToggleLocation(boolean value) {
        setToggleLocation(value, true);
    }

    public  void setToggleLocation(boolean value, boolean local) {
        setToggleLocation(value, local, false);
    }

    /**
     * saveToRegistry takes precedence over local: setAndSave when it is true, otherwise
     * setUserValue when local is true, and no store write when both are false. There is no widget
     * for this preference, so the widget-only case does nothing at all.
     */
    public  void setToggleLocation(boolean value, boolean local, boolean saveToRegistry) {
        if (saveToRegistry) {
            settings.setAndSave(toggleLocationKey, Boolean.toString(value));
        } else if (local) {
            settings.setUserValue(toggleLocationKey, Boolean.toString(value));
        }
    }

    /**
     * Reads true when the key has no stored value.
     */
    public boolean isToggleLocation() {
        return settings.getBoolean(toggleLocationKey, true);
    }

    public boolean isToggleLocationUnset() {
        return settings.isUnset(toggleLocationKey);
    }

    public  void setToggleButtons(boolean value) {
        setToggleButtons(value, true);
    }

    public  void setToggleButtons(boolean value, boolean local) {
        setToggleButtons(value, local, false);
    }

    /**
     * Same precedence as setToggleLocation: saveToRegistry first, then local. With no widget
     * involved, the call does nothing when both flags are false.
     */
    public  void setToggleButtons(boolean value, boolean local, boolean saveToRegistry) {
        if (saveToRegistry) {
            settings.setAndSave(toggleButtonsKey, Boolean.toString(value));
        } else if (local) {
            settings.setUserValue(toggleButtonsKey, Boolean.toString(value));
        }
    }

    public boolean isToggleButtons() {
        return settings.getBoolean(toggleButtonsKey, true);
    }

    public boolean isToggleButtonsUnset() {
        return settings.isUnset(toggleButtonsKey);
    }

    /**
     * Read-only here: no setter for buttonImagesKey exists in this class. It defaults to true.
     */
    public boolean isButtonImages() {
        return settings.getBoolean(buttonImagesKey, true);
    }

    public  void setStartPageHome(boolean value) {
        setStartPageHome(value, true);
    }

    public  void setStartPageHome(boolean value, boolean local) {
        setStartPageHome(value, local, false);
    }

    /**
     * true stores homePageValue, so the home page opens at startup. false stores an empty string,
     * which isStartPageHome reads as not the home page.
     */
    public  void setStartPageHome(boolean value, boolean local, boolean saveToRegistry) {
        // The radio button is updated even when neither flag is set, which is how reloadValues
        // uses this method.
        String startPage;

        if (value) {
            startPageHomeButton.setSelected(true);
            startPage = homePageValue;
        } else {
            startPageDefaultButton.setSelected(true);
            startPage = "";
        }

        if (saveToRegistry) {
            settings.setAndSave(startupKey, startPage);
        } else if (local) {
            settings.setUserValue(startupKey, startPage);
        }
    }

    public boolean isStartPageHome() {

        // Only a null value triggers the fallback. An empty string from setStartPageHome(false) is
        // used as is and yields false.
        String startup = settings.getValue(startupKey);

        // fall back to the older start page key
        if (startup == null) {
            startup = settings.getValue(startPageKey);
        }

        // Calling equals on the constant keeps this false rather than throwing when both keys are
        // null.
        if ( homePageValue.equals(startup) ) {
            return true;
        }

        return false;
    }

    /**
     * Checks only startupKey, so a value under the older startPageKey alone still counts as unset.
     */
    public boolean isStartPageHomeUnset() {
        return settings.isUnset(startupKey);
    }

    public  void setHomePage(String homePage) {
        setHomePage(homePage, true);
    }

    public  void setHomePage(String homePage, boolean local) {
        setHomePage(homePage, local, false);
    }

    public  void setHomePage(String homePage, boolean local, boolean saveToRegistry) {

        // The text is set while holding the AWT tree lock of the field.
        synchronized(homePageField.getTreeLock()) {
            homePageField.setText(homePage);
        }

        if (saveToRegistry) {
            settings.setAndSave(homePageKey, homePage);
        } else if (local) {
            settings.setUserValue(homePageKey, homePage);
        }
    }

    public String getHomePage() {
        String value = settings.getValue(homePageKey);

        // Null and "" both fall back to the built-in default, so callers never receive an empty
        // home page.
        if ((value != null) && !value.equals("")) {
            return value;
        } else {
            return "http://sessiondirectory/";
        }
    }

    public boolean isHomePageUnset() {
        return settings.isUnset(homePageKey);
    }

    public  void setFixedFontSize(int fontSize) {
        setFixedFontSize(fontSize, true);
    }

    public  void setFixedFontSize(int fontSize, boolean local) {
        setFixedFontSize(fontSize, local, false);
    }

    public  void setFixedFontSize(int fontSize, boolean local, boolean saveToRegistry) {
        // The widget and the store both receive the same decimal string, e.g. 14 becomes "14".
        String s = String.valueOf(fontSize);

        fontSizeCombo.setSelectedItem(s);

        if (saveToRegistry) {
            settings.setAndSave(fixedFontSizeKey, s);
        } else if (local) {
            settings.setUserValue(fixedFontSizeKey, s);
        }
    }

    public int getFixedFontSize() {
        // Falls back to 9 when the key is absent; the fontSizes list also contains "9".
        return settings.getInt(fixedFontSizeKey, 9);
    }

    public boolean isFixedFontSizeUnset() {
        return settings.isUnset(fixedFontSizeKey);
    }

    public  void setCookieAction(String cookieAction) {
        setCookieAction(cookieAction, true);
    }

    public  void setCookieAction(String cookieAction, boolean local) {
        setCookieAction(cookieAction, local, false);
    }

    /**
     * Unrecognized input is normalized to cookiePromptValue before storing. For example, "maybe"
     * selects the prompt button and stores "prompt".
     */
    public  void setCookieAction(String cookieAction, boolean local, boolean saveToRegistry) {
        if (cookieAllowValue.equals(cookieAction)) {
            cookieAllowButton.setSelected(true);
        } else if (cookieRefuseValue.equals(cookieAction)) {
            cookieRefuseButton.setSelected(true);
        } else {
            cookiePromptButton.setSelected(true);
            cookieAction = cookiePromptValue;
        }

        if (saveToRegistry) {
            settings.setAndSave(cookieActionKey, cookieAction);
        } else if (local) {
            settings.setUserValue(cookieActionKey, cookieAction);
        }
    }

    /**
     * An unrecognized stored value is returned unchanged. Only null or empty is replaced by
     * cookieAllowValue.
     */
    public String getCookieAction() {
        String value = settings.getValue(cookieActionKey);

        if ((value != null) && !value.equals("")) {
            return value;
        } else {
            return cookieAllowValue;
        }
    }

    public boolean isCookieActionUnset() {
        return settings.isUnset(cookieActionKey);
    }

    public  void setPortalItems(String portalItems) {
        setPortalItems(portalItems, true);
    }

    public  void setPortalItems(String portalItems, boolean local) {
        setPortalItems(portalItems, local, false);
    }

    /**
     * Store-only preference: no widget in this panel shows portal items.
     */
    public  void setPortalItems(String portalItems, boolean local, boolean saveToRegistry) {
        if (saveToRegistry) {
            settings.setAndSave(portalItemsKey, portalItems);
        } else if (local) {
            settings.setUserValue(portalItemsKey, portalItems);
        }
    }

    /**
     * Returns the raw stored value, which can be null; there is no default.
     */
    public String getPortalItems() {
        return  settings.getValue(portalItemsKey);
    }

    public boolean isPortalItemsUnset() {
        return settings.isUnset(portalItemsKey);
    }

    public  void setSupportUrl(String supportUrl) {
        setSupportUrl(supportUrl, true);
    }

    public  void setSupportUrl(String supportUrl, boolean local) {
        setSupportUrl(supportUrl, local, false);
    }

    /**
     * Store-only preference, following the same precedence of saveToRegistry over local.
     */
    public  void setSupportUrl(String supportUrl, boolean local, boolean saveToRegistry) {
        if (saveToRegistry) {
            settings.setAndSave(supportUrlKey, supportUrl);
        } else if (local) {
            settings.setUserValue(supportUrlKey, supportUrl);
        }
    }

    public String getSupportUrl() {
        // Returns the raw stored value with no default.
        return settings.getValue(supportUrlKey);
    }

    public boolean isSupportUrlUnset() {
        return settings.isUnset(supportUrlKey);
    }

    public  void setUpdateUrl(String updateUrl) {
        setUpdateUrl(updateUrl, true);
    }

    public  void setUpdateUrl(String updateUrl, boolean local) {
        setUpdateUrl(updateUrl, local, false);
    }

    /**
     * Store-only preference; the home-page button reads the update URL from the owner, not from
     * this key.
     */
    public  void setUpdateUrl(String updateUrl, boolean local, boolean saveToRegistry) {
        if (saveToRegistry) {
            settings.setAndSave(updateUrlKey, updateUrl);
        } else if (local) {
            settings.setUserValue(updateUrlKey, updateUrl);
        }
    }

    public String getUpdateUrl() {
        // Returns the raw stored value with no default.
        return settings.getValue(updateUrlKey);
    }

    public boolean isUpdateUrlUnset() {
        return settings.isUnset(updateUrlKey);
    }

    // proxy Settings
    public void setHttpProxy(String hostname, int port) {
        setHttpProxy(hostname, port, true);
    }

    public void setHttpProxy(String hostname, int port, boolean local) {
        setHttpProxy(hostname, port, local, false);
    }

    /**
     * A proxy counts as present when the host is non-null and non-empty and the port is not -1.
     * For example, ("proxy", 3128) selects noProxyButton and fills both fields, while ("", -1)
     * goes to the else branch.
     */
    public void setHttpProxy(String hostname, int port, boolean local, boolean saveToRegistry) {
        if (hostname != null && hostname.length() > 0 && port != -1) {
            noProxyButton.setSelected(true);

            synchronized(httpHostField.getTreeLock()) {
                httpHostField.setText(hostname);
            }

            synchronized(httpPortField.getTreeLock()) {
                httpPortField.setText(String.valueOf(port));
            }

            // Logs the effective HTTP proxy to standard output on every call, including the one at
            // construction.
            System.out.println("HTTP proxy: " + hostname + ":" + port);
        } else {
            // don't reset it. Leave what it was. If that was "dont use" then leave it that way
            if ((getHttpsProxyHost() == null) || (getHttpsProxyPort() == -1)) {
                useProxyButton.setSelected(true);
                updateEnabledStates();
            }
            System.out.println("HTTP proxy: NONE");
        }

        // A null host is stored as "", and the port is always stored as its decimal string, so "no
        // proxy" is persisted as "" and "-1".
        if (saveToRegistry) {
            settings.setAndSave(proxyHostKey, hostname != null ? hostname : "");
            settings.setAndSave(proxyPortKey, String.valueOf(port));
        } else if (local) {
            settings.setUserValue(proxyHostKey, hostname != null ? hostname : "");
            settings.setUserValue(proxyPortKey, String.valueOf(port));
        }
    }

    public String getHttpProxyHost() {
        return settings.getValue(proxyHostKey);
    }

    public int getHttpProxyPort() {
        // -1 is the "no port" value that the proxy setters and applyChanges also use.
        return settings.getInt(proxyPortKey, -1);
    }

    public boolean isHttpProxyHostUnset() {
        // Together with isHttpProxyPortUnset, decides in updateEnabledStates whether the HTTP
        // fields can be edited.
        return settings.isUnset(proxyHostKey);
    }

    public boolean isHttpProxyPortUnset() {
        return settings.isUnset(proxyPortKey);
    }

    public void setHttpsProxy(String hostname, int port) {
        setHttpsProxy(hostname, port, true);
    }

    public void setHttpsProxy(String hostname, int port, boolean local) {
        setHttpsProxy(hostname, port, local, false);
    }

    public void setHttpsProxy(String hostname, int port, boolean local, boolean saveToRegistry) {
        // Unlike setHttpProxy, this branch also refreshes the enabled states after changing the
        // selection.
        if (hostname != null && hostname.length() > 0 && port != -1) {
            // Both proxy setters select the same noProxyButton, so a present HTTPS proxy also
            // turns the HTTP fields editable where their keys are unset.
            noProxyButton.setSelected(true);
            updateEnabledStates();

            synchronized(httpHostField.getTreeLock()) {
                httpsHostField.setText(hostname);
            }

            synchronized(httpPortField.getTreeLock()) {
                httpsPortField.setText(String.valueOf(port));
            }

            System.out.println("HTTPS proxy: " + hostname + ":" + port);
        } else {
            // don't reset it. Leave what it was. If that was "dont use" then leave it that way
            if ((getHttpProxyHost() == null) || (getHttpProxyPort() == -1)) {
                useProxyButton.setSelected(true);
                updateEnabledStates();
            }

            System.out.println("HTTPS proxy: NONE");
        }

        if (saveToRegistry) {
            // Same encoding as setHttpProxy: null becomes "" and the port is stored as its decimal
            // string.
            settings.setAndSave(proxySecureHostKey, hostname != null ? hostname : "");
            settings.setAndSave(proxySecurePortKey, String.valueOf(port));
        } else if (local) {
            settings.setUserValue(proxySecureHostKey, hostname != null ? hostname : "");
            settings.setUserValue(proxySecurePortKey, String.valueOf(port));
        }
    }

    public String getHttpsProxyHost() {
        return settings.getValue(proxySecureHostKey);
    }

    public int getHttpsProxyPort() {
        // Returns -1 when the secure port key is absent.
        return settings.getInt(proxySecurePortKey, -1);
    }

    public boolean isHttpsProxyHostUnset() {
        return settings.isUnset(proxySecureHostKey);
    }

    public boolean isHttpsProxyPortUnset() {
        return settings.isUnset(proxySecurePortKey);
    }

    public  void setProxyBypass(boolean value) {
        setProxyBypass(value, true);
    }

    public  void setProxyBypass(boolean value, boolean local) {
        setProxyBypass(value, local, false);
    }

    public  void setProxyBypass(boolean value, boolean local, boolean saveToRegistry) {
        // The checkbox is set even when nothing is stored, which is how reloadValues restores it.
        bypassLocalCheck.setSelected(value);

        if (saveToRegistry) {
            settings.setAndSave(proxyBypassLocalKey, Boolean.toString(value));
        } else if (local) {
            settings.setUserValue(proxyBypassLocalKey, Boolean.toString(value));
        }
    }

    public boolean isProxyBypass() {
        // Bypass for local addresses reads as true when nothing is stored.
        return settings.getBoolean(proxyBypassLocalKey, true);
    }

    public boolean isProxyBypassUnset() {
        return settings.isUnset(proxyBypassLocalKey);
    }

    // security settings
    public  void setSendSecureDocs(String status) {
        setSendSecureDocs(status, true);
    }

    public  void setSendSecureDocs(String status, boolean local) {
        setSendSecureDocs(status, local, false);
    }

    /**
     * "never" and "always" are kept as given. Anything else, including null, selects the ask
     * button and is stored as cookiePromptValue.
     */
    public  void setSendSecureDocs(String status, boolean local, boolean saveToRegistry) {
        if ("never".equals(status)) {
            secureNeverButton.setSelected(true);
        } else if ("always".equals(status)) {
            secureAlwaysButton.setSelected(true);
        }
        else {
            secureAskButton.setSelected(true);
            status = cookiePromptValue;
        }

        if (saveToRegistry) {
            settings.setAndSave(sendSecureDocsKey, status);
        } else if (local) {
            settings.setUserValue(sendSecureDocsKey, status);
        }
    }

    public String getSendSecureDocs() {
        String value = settings.getValue(sendSecureDocsKey);

        // With no stored value, the older warn-for-secure-pages flag decides. Its default of true
        // gives cookiePromptValue, while an explicit false gives "always".
        if ((value == null) || value.equals("")) {
            if ( settings.getBoolean(warnDistingSecurePagesKey, true) ) {
                value = cookiePromptValue;
            } else {
                value = "always";
            }
        }

        return value;
    }

    public boolean isSendSecureDocsUnset() {
        return settings.isUnset(sendSecureDocsKey);
    }

    public void showMessage(String message) {
        // Only records the message in lastStatus. Nothing in this class displays it.
        lastStatus = message;
    }

    /**
     * Holds the message from the last failed validation in applyChanges. It is not cleared when a
     * later apply succeeds.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Shows the panel alone in a frame with a null owner, using the platform look and feel when it
     * can be set. A failure to set it is ignored and the default look is kept.
     */
    public static void main(String[] s) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {}
        
        JFrame fr = new JFrame();
        BrowserSettingsPanel panel = new BrowserSettingsPanel(null);
		
        fr.getContentPane().add(panel);

        fr.pack();
        fr.setVisible(true);
    }    
}
