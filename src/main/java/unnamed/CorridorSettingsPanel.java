/*
 * Keeps one checkbox, two rows of radio buttons, a cached copy of each value and the preference
 * store in step. reloadValues reads the stored strings, maps them to int modes and pushes them
 * through the setters with user=false, so the controls and caches update without writing back. A
 * click only sets dirty. applyChanges then reads the selected controls and calls the same setters
 * with user=true, and those setters write user values. The setters send each PrefsChangeEvent with
 * the new and old value before updating the cache; the video size setter does so only when the
 * mode changes.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Preferences panel for net meters, frame rate and video size. Values live in the PreferenceStore.
 * Edits are buffered in the controls until applyChanges applies them, and each setter notifies
 * PrefsChangeListeners.
 */
public class CorridorSettingsPanel extends JPanel
  implements CorridorSettings, ActionListener{

  /**
   * Int modes passed to setFrameRateMode. The store keeps the string names declared below, and
   * getFrameRateMode maps any missing or unknown string to FRAMERATE_LOW. FRAMERATE_HIGH is 0,
   * which is also the default of the frameRateMode field.
   */
  public static final int FRAMERATE_LOW     = 16;
  public static final int FRAMERATE_MEDIUM  = 4;
  public static final int FRAMERATE_HIGH    = 0;

  /**
   * Video size modes. setVideoSizeMode turns SIZE_SMALL into 88x72, SIZE_MEDIUM into 176x144 and
   * SIZE_LARGE into LARGE_WIDTH x LARGE_HEIGHT, and treats any other value as small.
   */
  public static final int SIZE_SMALL        = 0;
  public static final int SIZE_MEDIUM       = 1;
  public static final int SIZE_LARGE        = 2;

  public static final String COMPACT_PROPERTY =
    "prineto.corridor.compact";

  /**
   * Preference keys. Each holds a string: a mode name below for the two modes, or the
   * Boolean.toString output for net meters.
   */
  public static final String FRAMERATE_MODE_PROPERTY =
    "prineto.corridor.frameratemode";

  public static final String VIDEO_SIZE_MODE_PROPERTY =
    "prineto.corridor.videosizemode";

  public static final String SHOW_NET_METERS_PROPERTY =
    "prineto.corridor.shownetmeters";

  /**
   * Localized texts, each filled once by the static block below.
   */
  private static final String showNetMetersLabel;
  private static final String showNetMetersTooltip;
  private static final String framerateLabel;
  private static final String framerateTooltip;
  private static final String lowFramerateLabel;
  private static final String lowFramerateTooltip;
  private static final String mediumFramerateLabel;
  private static final String mediumFramerateTooltip;
  private static final String highFramerateLabel;
  private static final String highFramerateTooltip;
  private static final String videoSizeLabel;
  private static final String videoSizeTooltip;
  private static final String smallSizeLabel;
  private static final String smallSizeTooltip;
  private static final String mediumSizeLabel;
  private static final String mediumSizeTooltip;
  private static final String largeSizeLabel;
  private static final String largeSizeTooltip;

  private static final int LARGE_WIDTH  = 352;
  private static final int LARGE_HEIGHT = 288;

  static{
    // ResourceBundle.getString throws MissingResourceException when a key is absent, so one
    // missing key here makes class initialization fail and the panel cannot be created.
    ResourceBundle b = Messages.getBundle();
    showNetMetersLabel=
      b.getString("showNetMetersName");
    showNetMetersTooltip=
      b.getString("showNetMetersToolTip");
    framerateLabel=
      b.getString("framerateLabel");
    framerateTooltip=
      b.getString("framrateLabelToolTip");
    lowFramerateLabel=
      b.getString("lowFramerateButtonName");
    lowFramerateTooltip=
      b.getString("lowFramerateButtonToolTip");
    mediumFramerateLabel=
      b.getString("mediumFramerateButtonName");
    mediumFramerateTooltip=
      b.getString("mediumFramerateButtonToolTip");
    highFramerateLabel=
      b.getString("highFramerateButtonName");
    highFramerateTooltip=
      b.getString("highFramerateButtonToolTip");
    videoSizeLabel=
      b.getString("videoSizeLabel");
    videoSizeTooltip=
      b.getString("videoSizeLabelToolTip");
    smallSizeLabel=
      b.getString("smallSizeButtonName");
    smallSizeTooltip=
      b.getString("smallSizeButtonToolTip");
    mediumSizeLabel=
      b.getString("mediumSizeButtonName");
    mediumSizeTooltip=
      b.getString("mediumSizeButtonToolTip");
    largeSizeLabel=
      b.getString("largeSizeButtonName");
    largeSizeTooltip=
      b.getString("largeSizeButtonToolTip");
  }

  /**
   * Stored values of FRAMERATE_MODE_PROPERTY, also set as the matching buttons' action commands.
   */
  public static final String LOW_FRAMERATE_MODE = "lowframeratemode";
  public static final String MEDIUM_FRAMERATE_MODE = "mediumframeratemode";
  public static final String HIGH_FRAMERATE_MODE = "highframeratemode";

  /**
   * Stored values of VIDEO_SIZE_MODE_PROPERTY, also set as the matching buttons' action commands.
   */
  public static final String SMALL_SIZE_MODE = "smallsizemode";
  public static final String MEDIUM_SIZE_MODE = "mediumsizemode";
  public static final String LARGE_SIZE_MODE = "largesizemode";

  private PreferenceStore prefs;
  /**
   * Dialog passed in by handleEvent. actionPerformed uses it to enable Apply, and it stays null
   * until then.
   */
  private PreferencesDialog listener;
  private String title;
  private Vector prefsListeners;

  /**
   * Set by any control click and cleared by applyChanges and reloadValues. applyChanges does
   * nothing while it is false.
   */
  private boolean dirty;
  /**
   * Last value passed to setFrameRateMode. It supplies the old value in the next frame rate event.
   */
  private int frameRateMode;
  /**
   * -1 lies outside the modes 0..2, so the first setVideoSizeMode call always passes its change
   * check and sets videoSize. Before that call, getVideoSize returns null.
   */
  private int videoSizeMode = -1;
  private boolean showNetMeters;
  /**
   * Pixel size of the current video size mode, replaced each time the mode changes.
   */
  private Dimension videoSize;

  /**
   * Public controls. The setters change their selection through setSelected, while clicks from
   * users reach actionPerformed.
   */
  public JCheckBox showNetMetersBox;
  public JRadioButton lowFramerateButton;
  public JRadioButton mediumFramerateButton;
  public JRadioButton highFramerateButton;
  public JRadioButton smallSizeButton;
  public JRadioButton mediumSizeButton;
  public JRadioButton largeSizeButton;

  public CorridorSettingsPanel(){
    super();
    // Shared store instance. Every read and write of the three properties goes through it.
    prefs = PreferenceStore.getInstance();
    // prefsListeners must exist before reloadValues runs, because the setters fire events. No
    // listener is registered yet, so this first load notifies nobody.
    prefsListeners = new Vector();
    // The controls must exist before addListeners and reloadValues touch them.
    buildLayout();
    // setSelected fires no ActionEvent, so loading values in reloadValues after this does not mark
    // the panel dirty.
    addListeners();
    reloadValues();
  }

  private void buildLayout( ){
    // mc places rows in mainPanel, c places cells in radioPanel, and outer places mainPanel in
    // this panel.
    GridBagConstraints mc, c, outer;
    int gridy = 0;
    JPanel box;
    // Nesting: this panel, laid out by radio, holds mainPanel, laid out by main, which holds the
    // checkbox and radioPanel, laid out by section.
    JPanel radioPanel  =  new JPanel();
    JPanel mainPanel   =  new JPanel();
    GridBagLayout mained   =  new GridBagLayout();
    GridBagLayout main     =  new GridBagLayout();
    GridBagLayout radio    =  new GridBagLayout();
    GridBagLayout section  =  new GridBagLayout();

    box = new JPanel();
    box.setLayout(mained);
    radioPanel.setLayout(section);

    // Each group lets at most one of its three buttons be selected, so applyChanges finds at most
    // one selected button per row.
    ButtonGroup frameRateGroup = new ButtonGroup();
    ButtonGroup videoSizeGroup = new ButtonGroup();

    mc = new GridBagConstraints();
    c  =   new GridBagConstraints();
    outer = new GridBagConstraints();
    setLayout(radio);

    outer.insets = new Insets(5,10,5,10);

    mainPanel.setLayout( main );
    showNetMetersBox =
      new JCheckBox( showNetMetersLabel );
    showNetMetersBox.setToolTipText( showNetMetersTooltip );
    JLabel framerateL=
      new JLabel( framerateLabel );
    framerateL.setToolTipText( framerateTooltip );
    JLabel videoSizeL =
      new JLabel( videoSizeLabel );
    videoSizeL.setToolTipText( videoSizeTooltip );

    lowFramerateButton =
      new JRadioButton( lowFramerateLabel );
    mediumFramerateButton =
      new JRadioButton( mediumFramerateLabel );
    highFramerateButton =
      new JRadioButton( highFramerateLabel );

    smallSizeButton =
      new JRadioButton( smallSizeLabel );
    mediumSizeButton =
      new JRadioButton( mediumSizeLabel );
    largeSizeButton =
      new JRadioButton( largeSizeLabel );

    lowFramerateButton.setToolTipText
      (lowFramerateTooltip);
    mediumFramerateButton.setToolTipText
      (mediumFramerateTooltip);
    highFramerateButton.setToolTipText
      (highFramerateTooltip);

    smallSizeButton.setToolTipText
      (smallSizeTooltip);
    mediumSizeButton.setToolTipText
      (mediumSizeTooltip);
    largeSizeButton.setToolTipText
      (largeSizeTooltip);

    frameRateGroup.add(lowFramerateButton);
    frameRateGroup.add(mediumFramerateButton);
    frameRateGroup.add(highFramerateButton);
    videoSizeGroup.add(smallSizeButton);
    videoSizeGroup.add(mediumSizeButton);
    videoSizeGroup.add(largeSizeButton);


    lowFramerateButton.setActionCommand( LOW_FRAMERATE_MODE );
    mediumFramerateButton.setActionCommand( MEDIUM_FRAMERATE_MODE );
    highFramerateButton.setActionCommand( HIGH_FRAMERATE_MODE );

    smallSizeButton.setActionCommand( SMALL_SIZE_MODE );
    mediumSizeButton.setActionCommand( MEDIUM_SIZE_MODE );
    largeSizeButton.setActionCommand( LARGE_SIZE_MODE );

    // :::::::::::::::::::::::::::: RADIO PANE :::::::::::::::::::::
    c.anchor = GridBagConstraints.WEST;
    // Row 0 starts with the frame rate label in column 0. The RELATIVE gridx set below then places
    // each button in the next free column of the same row.
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0,0,0,4);

    section.setConstraints(framerateL, c);
    radioPanel.add(framerateL);

    c.gridx = GridBagConstraints.RELATIVE;
    section.setConstraints(lowFramerateButton, c);
    radioPanel.add(lowFramerateButton);

    section.setConstraints(mediumFramerateButton, c);
    radioPanel.add(mediumFramerateButton);

    // c keeps weightx 1 from here on, so every cell placed after this, including the whole second
    // row, is weighted too.
    c.weightx = 1;
    section.setConstraints( highFramerateButton, c );
    radioPanel.add(highFramerateButton);
    // c is reused: this moves to row 1, and gridx stays RELATIVE, so the video size label lands in
    // column 0 of that empty row and its buttons follow it.
    c.gridy++;

    // -----------  Video Size Radio panel -------------------
    section.setConstraints(videoSizeL, c);
    radioPanel.add(videoSizeL);
    c.gridx = GridBagConstraints.RELATIVE;

    section.setConstraints(smallSizeButton, c);
    radioPanel.add(smallSizeButton);

    section.setConstraints(mediumSizeButton, c);
    radioPanel.add(mediumSizeButton);

    c.weightx = 1;
    section.setConstraints( largeSizeButton, c );
    radioPanel.add(largeSizeButton);

    // :::::::::::::::::::::::::::: RADIO PANE END ::::::::::::::::
    mc.anchor = GridBagConstraints.NORTHWEST;
    mc.gridx = 0;

    // gridy++ gives row 0 to the checkbox and row 1 to radioPanel.
    mc.gridy = gridy++;
    mc.weightx = 1.0;
    main.setConstraints( showNetMetersBox, mc );
    mainPanel.add( showNetMetersBox );

    mc.gridy = gridy++;
    // Only radioPanel gets vertical weight, so extra height goes to its row, while the NORTHWEST
    // anchor keeps the contents at the top left.
    mc.weighty = 1.0;
    main.setConstraints( radioPanel, mc );
    mainPanel.add( radioPanel );

    // mainPanel spans the whole row, stretches horizontally and sits at the top left inside 5 px
    // top and bottom insets and 10 px side insets.
    outer.anchor = GridBagConstraints.NORTHWEST;
    outer.weighty = 1;
    outer.weightx = 1;
    outer.gridwidth = GridBagConstraints.REMAINDER;
    outer.fill = GridBagConstraints.HORIZONTAL;
    radio.setConstraints(mainPanel, outer);
    add(mainPanel);
  }

  private void addListeners( ){
    // Clicks on all seven controls go to actionPerformed.
    showNetMetersBox.addActionListener(this);
    lowFramerateButton.addActionListener(this);
    mediumFramerateButton.addActionListener(this);
    highFramerateButton.addActionListener(this);
    smallSizeButton.addActionListener(this);
    mediumSizeButton.addActionListener(this);
    largeSizeButton.addActionListener(this);
  }

  private void removeListeners( ){
    // Detaches exactly the listeners that addListeners attached.
    showNetMetersBox.removeActionListener(this);
    lowFramerateButton.removeActionListener(this);
    mediumFramerateButton.removeActionListener(this);
    highFramerateButton.removeActionListener(this);
    smallSizeButton.removeActionListener(this);
    mediumSizeButton.removeActionListener(this);
    largeSizeButton.removeActionListener(this);
  }

  public boolean applyChanges( ){
    // Nothing was clicked since the last load or apply, so nothing is written and no event is
    // sent.
    if(!dirty)return true;
    dirty = false;
    // user=true without force, so each value is written through setUserValue. Net meters and frame
    // rate send an event even when unchanged; video size sends one only on a change.
    setShowNetMeters(showNetMetersBox.isSelected(), true);
    // If no frame rate button is selected, the frame rate mode is left as it was.
    if(lowFramerateButton.isSelected()){
      setFrameRateMode(FRAMERATE_LOW, true);
    }else if(mediumFramerateButton.isSelected()){
      setFrameRateMode(FRAMERATE_MEDIUM, true);
    }else if(highFramerateButton.isSelected()){
      setFrameRateMode(FRAMERATE_HIGH, true);
    }
    if(smallSizeButton.isSelected()){
      setVideoSizeMode(SIZE_SMALL, true);
    }else if(mediumSizeButton.isSelected()){
      setVideoSizeMode(SIZE_MEDIUM, true);
    }else if(largeSizeButton.isSelected()){
      setVideoSizeMode(SIZE_LARGE, true);
    }
    // Always reports success.
    return true;
  }

  public boolean reloadValues( ){
    // Discards pending clicks. The setters below reset the controls to the stored values.
    dirty=false;
    // user=false: only the control, the cache and the listeners are updated, and nothing is
    // written back.
    setShowNetMeters(isShowNetMeters(), false);
    // Each Locked query returns prefs.isUnset directly, so a control is enabled exactly when
    // isUnset is true for its key. The frame rate and size buttons below follow the same rule.
    showNetMetersBox.setEnabled(isShowNetMetersLocked());
    setFrameRateMode(getFrameRateMode(), false);
    boolean isLocked = isFrameRateModeLocked();
    lowFramerateButton.setEnabled(isLocked);
    mediumFramerateButton.setEnabled(isLocked);
    highFramerateButton.setEnabled(isLocked);
    // getVideoSizeMode always returns 0, 1 or 2, so on the first load this call also fills
    // videoSize.
    int sizeMode = getVideoSizeMode();
    setVideoSizeMode(sizeMode, false);
    (sizeMode == SIZE_MEDIUM ? mediumSizeButton :
     sizeMode == SIZE_LARGE ? largeSizeButton : smallSizeButton).setSelected(true);
    isLocked = isVideoSizeModeLocked();
    smallSizeButton.setEnabled(isLocked);
    mediumSizeButton.setEnabled(isLocked);
    largeSizeButton.setEnabled(isLocked);
    return true;
  }

  public void showMessage( String string ){
  }

  public void handleEvent( PreferencesDialog pd ){
    // Keeps the dialog so that later clicks can enable its Apply button.
    listener = pd;
  }

  public String getErrorMessage( ){
    return title;
  }

  public void onStateChanged( boolean b, boolean bb ) {
  }

  /**
   * Any click only marks the panel dirty and enables Apply. Nothing is stored until applyChanges.
   */
  public void actionPerformed(ActionEvent ae){
    dirty = true;
    // While no dialog is attached, a click only sets dirty.
    if(listener!=null)listener.setApplyEnabled(true);
  }

  public void setShowNetMeters( boolean showNetMeters ){
    // The one-argument form counts as a user change, so it writes the user value.
    setShowNetMeters(showNetMeters, true);
  }

  public void setShowNetMeters( boolean showNetMeters, boolean user ){
    setShowNetMeters(showNetMeters, user, false);
  }

  /**
   * force takes precedence over user. force saves through setAndSave, otherwise user writes a user
   * value, and with both false only the checkbox, the cache and the listeners change.
   */
  public void setShowNetMeters( boolean showNetMeters, boolean user, boolean force ){
    showNetMetersBox.setSelected(showNetMeters);
    // Sent before the cache update so the event carries the new and the old value; it is sent even
    // when the value is unchanged. If a listener throws, the exception skips the cache update and
    // the write, although the checkbox is already set.
    firePrefsChanged(new PrefsChangeEvent(this, showNetMeters,
                                           this.showNetMeters,
                                           SHOW_NET_METERS_PROPERTY));
    this.showNetMeters = showNetMeters;
    if(force){
      prefs.setAndSave(SHOW_NET_METERS_PROPERTY,
                                   Boolean.toString(showNetMeters));
    }else if(user){
      prefs.setUserValue(SHOW_NET_METERS_PROPERTY,
                                    Boolean.toString(showNetMeters));
    }
  }

  public boolean isShowNetMeters( ){
    boolean showNetMeters =
      prefs.getBoolean(SHOW_NET_METERS_PROPERTY, true);
    return showNetMeters;
  }

  public boolean isShowNetMetersLocked( ){
    boolean showNetMeters =
      prefs.isUnset(SHOW_NET_METERS_PROPERTY);
    return showNetMeters;
  }

  public void setFrameRateMode( int frameRateMode ){
    setFrameRateMode(frameRateMode, true);
  }

  public void setFrameRateMode( int frameRateMode, boolean user){
    setFrameRateMode(frameRateMode, user, false);
  }

  /**
   * Any value other than FRAMERATE_MEDIUM (4) and FRAMERATE_HIGH (0) selects the low button and
   * stores the low name, but the cache keeps the raw value. For example, setFrameRateMode(7)
   * stores lowframeratemode while frameRateMode becomes 7.
   */
  public void setFrameRateMode( int frameRateMode, boolean user, boolean force){
    // Sent on every call, changed or not, with the new and old value before the cache update.
    firePrefsChanged(new PrefsChangeEvent(this, frameRateMode,
                                           this.frameRateMode,
                                           FRAMERATE_MODE_PROPERTY));
    this.frameRateMode = frameRateMode;
    String fr;
    if( frameRateMode == FRAMERATE_MEDIUM ){
      mediumFramerateButton.setSelected(true);
      fr = MEDIUM_FRAMERATE_MODE;
    }else if( frameRateMode == FRAMERATE_HIGH ){
      highFramerateButton.setSelected(true);
      fr = HIGH_FRAMERATE_MODE;
    }else {
      lowFramerateButton.setSelected(true);
      fr = LOW_FRAMERATE_MODE;
    }
    // Same order as setShowNetMeters: force takes precedence over user.
    if(force){
      prefs.setAndSave(FRAMERATE_MODE_PROPERTY, fr);
    }else if(user){
      prefs.setUserValue(FRAMERATE_MODE_PROPERTY, fr);
    }
  }

  public int getFrameRateMode(){
    // A null or unrecognized stored string falls through to FRAMERATE_LOW.
    String value =
      prefs.getValue(FRAMERATE_MODE_PROPERTY);
    int mode;
    if(MEDIUM_FRAMERATE_MODE.equals(value)){
      mode = FRAMERATE_MEDIUM;
    }else if(HIGH_FRAMERATE_MODE.equals(value)){
      mode = FRAMERATE_HIGH;
    }else{
      mode = FRAMERATE_LOW;
    }
    return mode;
  }

  public boolean isFrameRateModeLocked( ){
    boolean frameRateMode =
      prefs.isUnset(FRAMERATE_MODE_PROPERTY);
    return frameRateMode;
  }

  public void setVideoSizeMode( int videoSizeMode ){
    setVideoSizeMode(videoSizeMode, true);
  }

  public void setVideoSizeMode( int videoSizeMode, boolean user ){
    setVideoSizeMode(videoSizeMode, user, false);
  }

  public void setVideoSizeMode( int videoSizeMode, boolean user, boolean force ){
    // Compares the raw int with the cache, so repeating the current mode does nothing: no button
    // change, no write and no event.
    if(videoSizeMode!=this.videoSizeMode){
      String vsm;
      if( videoSizeMode == SIZE_MEDIUM ){
        mediumSizeButton.setSelected(true);
        vsm = MEDIUM_SIZE_MODE;
        // Each size is half the next larger one in both dimensions: 352x288, 176x144, 88x72.
        videoSize = new Dimension(176, 144);
      }else if( videoSizeMode == SIZE_LARGE ){
        largeSizeButton.setSelected(true);
        vsm = LARGE_SIZE_MODE;
        videoSize = new Dimension(LARGE_WIDTH, LARGE_HEIGHT);
      }else{
        smallSizeButton.setSelected(true);
        vsm = SMALL_SIZE_MODE;
        videoSize = new Dimension(88,72);
      }
      // Unlike the other two setters, this one writes the store before the event is sent.
      if(force){
        prefs.setAndSave(VIDEO_SIZE_MODE_PROPERTY, vsm);
      }else if(user){
        prefs.setUserValue(VIDEO_SIZE_MODE_PROPERTY, vsm);
      }
      // The cache still holds the old mode here; on the first call that value is -1.
      firePrefsChanged(new PrefsChangeEvent(this, videoSizeMode,
                                             this.videoSizeMode,
                                             VIDEO_SIZE_MODE_PROPERTY));
      this.videoSizeMode = videoSizeMode;
    }
  }

  public int getVideoSizeMode(){
    String vsm =
      prefs.getValue(VIDEO_SIZE_MODE_PROPERTY);
    // Null or unknown strings map to SIZE_SMALL, so the result is always 0, 1 or 2.
    return ( MEDIUM_SIZE_MODE.equals( vsm ) ?
             SIZE_MEDIUM :
             LARGE_SIZE_MODE.equals( vsm ) ?
             SIZE_LARGE : SIZE_SMALL );
  }

  public boolean isVideoSizeModeLocked( ){
    boolean videoSizeMode =
      prefs.isUnset(VIDEO_SIZE_MODE_PROPERTY);
    return videoSizeMode;
  }

  public Dimension getVideoSize( ){
    // Returns the cached Dimension itself. reloadValues sets it during construction.
    return videoSize;
  }

  public void addPrefsListener( PrefsChangeListener l ){
    if(prefsListeners==null)return;
    // Null listeners and listeners already registered (compared by equals) are ignored, so each
    // listener gets one call per event.
    if((l==null)||prefsListeners.contains(l))
      return;
    prefsListeners.add(l);
  }

  public void removePrefsListener( PrefsChangeListener l ){
    if(prefsListeners==null)return;
    if(l==null)
      return;
    // Removes the first equal entry; unknown listeners are ignored.
    if(prefsListeners.contains(l))
      prefsListeners.remove(l);
  }

  private void firePrefsChanged( PrefsChangeEvent pce ){
    if(prefsListeners==null || prefsListeners.isEmpty())return;
    if(pce==null)
      return;
    // Calls listeners in registration order on the caller's thread. A listener that throws ends
    // the loop, and the later listeners are not called.
    for( Enumeration e = prefsListeners.elements();
         e.hasMoreElements(); ){
      PrefsChangeListener l =
        (PrefsChangeListener)e.nextElement();
      l.prefsChanged( pce );
    }
  }
}
