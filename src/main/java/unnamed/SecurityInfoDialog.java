/*
 * Shows, in a frame, the cipher settings of six channels, one tab per channel with five labeled
 * values in each. Localized strings are loaded once in the static block. The constructor builds
 * five parallel label arrays indexed by tab number, adds the tabs in index order 0 to 5 (the order
 * tabIndexFor relies on) and starts with every tab disabled. Callers pass a channel key to
 * setCipherInfo or setTabEnabled, and tabIndexFor turns it into the index that selects both the
 * tab and the labels to fill or clear. The dismiss button disposes the frame.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.InvalidParameterException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Frame that displays cipher information about each media channel. 
 */
public final class SecurityInfoDialog extends IconFrame implements ActionListener {

    /**
     * Every user-visible string is resolved from the Messages bundle in the static block, so a
     * missing key throws MissingResourceException while the class is being initialized.
     */
    private static final String dismissButtonText;

    private static final String audioTabTooltip;
    private static final String controlTabTooltip;
    private static final String videoTabTooltip;
    private static final String wbTabTooltip;
    private static final String wbbeTabTooltip;
    private static final String webTabTooltip;

    private static final String algorithmLabelText;
    private static final String blockModeLabelText;
    private static final String strengthLabelText;
    private static final String paddingLabelText;
    private static final String providerLabelText;
    private static final String encryptionBorderHeader;
    private static final String securityInfoTitle;
    
    private static final String controlTabName;
    private static final String wbTabName;
    private static final String wbbeTabName;
    private static final String webTabName;
    private static final String videoPrefTitle;
    private static final String audioPrefTitle;
    
    /**
     * Placeholder texts written by clearTab and clearAllTabs; each starts with a space, matching
     * the space setCipherInfo prepends to real values.
     */
    private static final String noneText = " NONE";
    private static final String dashTextAlgorithm = " -";
    private static final String dashTextBlockMode = " -";
    private static final String dashTextStrength = " -";
    private static final String dashTextPadding = " -";
    

    /** The number of channels that we have cipher parameters for. */
    private static final int TAB_COUNT = 6;

    static {
        ResourceBundle res = Messages.getBundle();
        dismissButtonText = res.getString( "dismissButtonName" );

        audioTabTooltip = res.getString( "audioTabTooltip" );
        controlTabTooltip = res.getString( "controlTabTooltip" );
        videoTabTooltip = res.getString( "videoTabTooltip" );
        wbTabTooltip = res.getString( "wbTabTooltip" );
        wbbeTabTooltip = res.getString( "wbbeTabTooltip" );
        webTabTooltip = res.getString( "webTabTooltip" );
        
        algorithmLabelText = res.getString( "algorithmLabel" );
        blockModeLabelText = res.getString( "blockModeLabel" );
        strengthLabelText = res.getString( "strengthLabel" );
        paddingLabelText = res.getString( "paddingLabel" );
        providerLabelText = res.getString( "providerLabel" );
        encryptionBorderHeader = res.getString( "encryptionBorderHeader" );
        securityInfoTitle = res.getString( "securityInfoTitle" );
        
        controlTabName = res.getString( "controlTabName" );
        wbTabName = res.getString( "wbTabName" );
        wbbeTabName = res.getString( "wbbeTabName" );
        webTabName = res.getString( "webTabName" );
        videoPrefTitle = res.getString( "videoPrefTitle" );
        audioPrefTitle = res.getString( "audioPrefTitle" );
        
    }
    
    /**
     * Parallel arrays indexed by tab number, where slot i holds the value labels shown on tab i;
     * addTab, setCipherInfo and clearTab must all use the same index.
     */
    private final JLabel[] algorithmValues;
    private final JLabel[] blockModeValues;
    private final JLabel[] strengthValues;
    private final JLabel[] paddingValues;
    private final JLabel[] providerValues;
    
    private final JTabbedPane tabbedPane;
    
    /**
     * Filled by addTab, one panel per tab index.
     */
    private final JPanel[] tabPanels;
    
    private final JPanel buttonPanel;
    private final JButton dismissButton;

    public SecurityInfoDialog(){
        this( null );
    }
    
    /**
     * A null title falls back to the localized default title.
     */
    public SecurityInfoDialog(String title ) {

        if( title != null ){
            setTitle( title );
        }
        else {
            setTitle( securityInfoTitle );
        }
        
        //initialize data to be displayed
        algorithmValues = new JLabel[TAB_COUNT];
        blockModeValues = new JLabel[TAB_COUNT];
        strengthValues = new JLabel[TAB_COUNT];
        paddingValues = new JLabel[TAB_COUNT];
        providerValues = new JLabel[TAB_COUNT];

        
        // Each value label gets a gray line border and starts with no text; nothing shows until
        // setCipherInfo, clearTab or clearAllTabs fills it.
        for( int i = 0; i < TAB_COUNT; i++ ){
            algorithmValues[i] = new JLabel();
            algorithmValues[i].setBorder( BorderFactory.createLineBorder( Color.gray ));
            blockModeValues[i] = new JLabel();
            blockModeValues[i].setBorder( BorderFactory.createLineBorder( Color.gray ));
            strengthValues[i] = new JLabel();
            strengthValues[i].setBorder( BorderFactory.createLineBorder( Color.gray ));
            paddingValues[i] = new JLabel();
            paddingValues[i].setBorder( BorderFactory.createLineBorder( Color.gray ));
            providerValues[i] = new JLabel();
            providerValues[i].setBorder( BorderFactory.createLineBorder( Color.gray ));
        }

        tabbedPane = new JTabbedPane();
        tabPanels = new JPanel[TAB_COUNT];

        dismissButton = new JButton( dismissButtonText );
        dismissButton.addActionListener( this );

        buttonPanel = new JPanel();
        buttonPanel.add( dismissButton, null );

        // The tabs are added in index order, so each tab's position in tabbedPane equals the index
        // passed here and the one tabIndexFor returns: 0 audio, 1 control, 2 video, 3 wbreliable,
        // 4 wbbesteffort, 5 web.
        addTab( audioPrefTitle, audioTabTooltip, 0);
        addTab( controlTabName, controlTabTooltip, 1);
        addTab( videoPrefTitle, videoTabTooltip, 2);
        addTab( wbTabName, wbTabTooltip, 3);
        addTab( wbbeTabName, wbbeTabTooltip, 4);
        addTab( webTabName, webTabTooltip, 5);
        getContentPane().add( tabbedPane, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );

        // All tabs start disabled, and setCipherInfo or setTabEnabled enables them one at a time.
        disableAllTabs();
    
    }

    /**
     * Builds the five-row grid for one tab. Names sit in column 0 with no extra width and values
     * sit in column 1 taking all extra width. The last value also takes all extra height, so the
     * rows stay packed at the top. Indexes must arrive in order 0 to TAB_COUNT-1, because
     * tabbedPane appends each new tab at the end.
     */
    private final void addTab( String tabName, String tooltip, int index ){
    
        JLabel algorithmLabel = new JLabel( algorithmLabelText );
        JLabel blockModeLabel = new JLabel( blockModeLabelText );
        JLabel strengthLabel = new JLabel( strengthLabelText );
        JLabel paddingLabel = new JLabel( paddingLabelText );
        JLabel providerLabel = new JLabel( providerLabelText );
        
        tabPanels[index] = new JPanel();
        tabPanels[index].setBorder( new TitledBorder(
                new EtchedBorder( EtchedBorder.RAISED ), encryptionBorderHeader ));

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        tabPanels[index].setLayout(gridbag);
        constraints.insets = new Insets(2, 2, 2, 2);

        constraints.weighty = 0.0;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridy = 0;
        constraints.gridx = 0;
        gridbag.setConstraints( algorithmLabel, constraints );
        tabPanels[index].add( algorithmLabel );

        constraints.weightx = 1.0;
        constraints.gridx = 1;
        gridbag.setConstraints( algorithmValues[index], constraints );
        tabPanels[index].add( algorithmValues[index] );

        constraints.weightx = 0.0;
        constraints.gridy = 1;
        constraints.gridx = 0;
        gridbag.setConstraints( blockModeLabel, constraints );
        tabPanels[index].add( blockModeLabel );

        constraints.weightx = 1.0;
        constraints.gridx = 1;
        gridbag.setConstraints( blockModeValues[index], constraints );
        tabPanels[index].add( blockModeValues[index] );

        constraints.weightx = 0.0;
        constraints.gridy = 2;
        constraints.gridx = 0;
        gridbag.setConstraints( strengthLabel, constraints );
        tabPanels[index].add( strengthLabel );

        constraints.weightx = 1.0;
        constraints.gridx = 1;
        gridbag.setConstraints( strengthValues[index], constraints );
        tabPanels[index].add( strengthValues[index] );

        constraints.weightx = 0.0;
        constraints.gridy = 3;
        constraints.gridx = 0;
        gridbag.setConstraints( paddingLabel, constraints );
        tabPanels[index].add( paddingLabel );

        constraints.weightx = 1.0;
        constraints.gridx = 1;
        gridbag.setConstraints( paddingValues[index], constraints );
        tabPanels[index].add( paddingValues[index] );

        constraints.weightx = 0.0;
        constraints.gridy = 4;
        constraints.gridx = 0;
        gridbag.setConstraints( providerLabel, constraints );
        tabPanels[index].add( providerLabel );

        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridx = 1;
        gridbag.setConstraints( providerValues[index], constraints );
        tabPanels[index].add( providerValues[index] );

        tabbedPane.addTab( tabName, null, tabPanels[index], tooltip );
    
    }
    
    /**
     * Enables or disables the tab for a tabIndexFor key. An unknown key gives -1, which
     * JTabbedPane.setEnabledAt rejects with an IndexOutOfBoundsException, and a null key throws
     * NullPointerException inside tabIndexFor.
     */
    public final void setTabEnabled( String tabName, boolean enable ){
        int index = tabIndexFor( tabName );
        
        tabbedPane.setEnabledAt( index, enable );
    }
    
    /**
     * Assumes exactly TAB_COUNT tabs have been added.
     */
    public final void disableAllTabs(){
        for( int i = 0; i < TAB_COUNT; i++ ){
            tabbedPane.setEnabledAt( i, false );
        }
    }
    
    /**
     * A null cipherParams disables the tab and resets its labels to the placeholders; otherwise
     * the tab is enabled and its five labels are filled. The index lookup runs outside the try, so
     * an unknown key surfaces unwrapped from setEnabledAt. Any exception inside the try is
     * rethrown as InvalidParameterException carrying the original message and cause. In that case
     * the tab stays enabled, and labels set before the failure keep their new text.
     */
    public final void setCipherInfo( CipherParameters cipherParams, String tabName )
        throws InvalidParameterException {
        
        if( cipherParams == null ){
            int index = tabIndexFor( tabName );
            tabbedPane.setEnabledAt( index, false );
            clearTab( index );
        }
        else {
            int index = tabIndexFor( tabName );
            tabbedPane.setEnabledAt( index, true );
        
            try {
                algorithmValues[index].setText(
                        " " + CipherConstants.nameForConstant( cipherParams.getAlgorithm() ));

                blockModeValues[index].setText(
                        " " + CipherConstants.nameForConstant( cipherParams.getBlockMode() ));

                KeyParameters keys = cipherParams.getKeyParameters();
                // Strength shows n/a when the parameters carry no key parameters.
                if( keys != null ){
                    strengthValues[index].setText(
                        " " + keys.getStrength() );
                }
                else {
                    strengthValues[index].setText( " n/a" );
                }
                
                // Upper-casing first makes both checks case-insensitive. A name of PKCS5Padding
                // becomes PKCS5PADDING and then PKCS5 once the trailing PADDING is cut. NoPadding
                // matches exactly and is replaced by the fixed PLASTICPADDING text before the cut
                // is tried.
                String paddingName = CipherConstants.nameForConstant( cipherParams.getPadding() ).toUpperCase();
                if( paddingName.equals( "NOPADDING" )){
                    paddingName = "PLASTICPADDING";
                }
                else if( paddingName.endsWith( "PADDING" )){
                    paddingName = paddingName.substring( 0, paddingName.length() - ("PADDING".length()) ); 
                }
                paddingValues[index].setText( " " + paddingName );
                
                // In this branch the provider label always gets the same fixed text, whatever
                // cipherParams holds.
                providerValues[index].setText(
                        " Prineto Pure Java" );
            }
            catch( Exception ex ){
                InvalidParameterException invalidParamEx = new InvalidParameterException( ex.getMessage() );
                invalidParamEx.initCause( ex );
                throw invalidParamEx;
            }
        }
    }

    /**
     * Resets every tab's labels to the placeholders without changing which tabs are enabled.
     */
    public final void clearAllTabs(){
        for( int i = 0; i < TAB_COUNT; i++ ){
            algorithmValues[i].setText( noneText );
            blockModeValues[i].setText( dashTextBlockMode );
            strengthValues[i].setText( dashTextStrength );
            paddingValues[i].setText( dashTextPadding );
            providerValues[i].setText( " -" );
        }
    }
    
    /**
     * tabIndex must be 0 to TAB_COUNT-1; any other value throws ArrayIndexOutOfBoundsException on
     * the first array access.
     */
    public final void clearTab( int tabIndex ){
        algorithmValues[tabIndex].setText( noneText );
        blockModeValues[tabIndex].setText( dashTextBlockMode );
        strengthValues[tabIndex].setText( dashTextStrength );
        paddingValues[tabIndex].setText( dashTextPadding );
        providerValues[tabIndex].setText( " -" );
    }
    
    /**
     * The dismiss button disposes the frame rather than just hiding it.
     */
    public final void actionPerformed(ActionEvent e) {
        if( e.getSource() == dismissButton ){
            this.dispose();
        }
    }

    /**
     * Fixed at 380 by 250 regardless of content, so pack() gives the frame that size.
     */
    @Override
    public final Dimension getPreferredSize(){
        return new Dimension( 380, 250 );
    }

    /**
     * Anchors the frame at the screen-space center of c and passes half of c's width and height,
     * with POSITION_BELOW, to DialogPositioner. For example, c at (100, 200) sized 400 by 300
     * gives the anchor (300, 350) with offsets 200 and 150. If c is null or not showing, where
     * getLocationOnScreen would throw, the frame is centered on the screen instead. Both paths use
     * getSize(), so the frame should be sized first.
     */
    public final void centerOn( Component c ){
        Rectangle ownerSize = null;
        if( c != null && c.isShowing() ){
            ownerSize = new Rectangle( c.getLocationOnScreen(), c.getSize() );
            Point loc = DialogPositioner.placeAtAnchor(
                            getSize(),
                            ownerSize.x + ownerSize.width / 2,
                            ownerSize.y + ownerSize.height / 2,
                            DialogPositioner.POSITION_BELOW,
                            ownerSize.width / 2, ownerSize.height / 2
                            );
            setLocation( loc.x, loc.y );
        }
        else {
            Point loc = DialogPositioner.centerOnScreen( getSize() );
            setLocation( loc.x, loc.y );
        }
    }
    
    /**
     * Maps a channel key, ignoring case, to the tab index matching the constructor's addTab order.
     * Two keys share tab 1 and two share tab 5, and any other key returns -1.
     */
    private final int tabIndexFor( String tabNameAsKey ){
        int i = -1;
        if( tabNameAsKey.equalsIgnoreCase( "audio" ) ){
            i = 0;
        }
        else if( tabNameAsKey.equalsIgnoreCase( "video" ) ){
            i = 2;
        }
        else if( tabNameAsKey.equalsIgnoreCase( "html" )
                || tabNameAsKey.equalsIgnoreCase( "web" ) ){

            i = 5;
        }
        else if( tabNameAsKey.equalsIgnoreCase( "mstarcontrol" )
                || tabNameAsKey.equalsIgnoreCase( "control" ) ){

            i = 1;
        }
        else if( tabNameAsKey.equalsIgnoreCase( "wbbesteffort" )){
            i = 4;
        }
        else if( tabNameAsKey.equalsIgnoreCase( "wbreliable" )){
            i = 3;
        }
        
        return i;
    }
    
}
