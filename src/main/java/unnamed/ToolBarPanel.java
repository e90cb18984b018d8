/*
 * Builds a strip made of a tool bar of named buttons, a slot panel, an optional audio status
 * indicator, two vertical level meters and an encryption padlock. The constructor nests the
 * panels: mainPanel holds contentPanel, which holds centerHolder and toolBarHolder.
 * createStatusIndicator and createEncryptionIndicator add parts later, and they and the button and
 * meter builders return early for a BasicFrame. setSize moves the tool bar below the content when
 * the width is too small and back when room returns, while the collapse toggle hides mainPanel
 * entirely. Buttons are stored by name so later calls can enable or check them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import prineto.app.basic.BasicFrame;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

public class ToolBarPanel extends JPanel implements ActionListener, MouseListener {
   private static Vector registry = new Vector();
   private static final String PADLOCK_PATH = "prineto/img/padlock.jbm";
   private static final String PADLOCK2_PATH = "prineto/img/padlock2.jbm";

   public JPanel slotPanel;
   public JPanel mainPanel;
   public JToolBar toolBar;

   public LevelMeter2 localMeter, remoteMeter;
   public AudioControlPanel statusIndicator;

   public JPanel meterPanel;
   public Image encryptionImage;
   public Image noEncryptionImage;
   public JPanel contentPanel;
   public JPanel toolBarHolder;
   public JPanel padlockHolder;
   public JPanel centerHolder;
   public JLabel padlockLabel;
   /**
    * A selected toggle means mainPanel is hidden. It always listens to this panel, but it is shown
    * only on non-Macintosh frames that are not a BasicFrame.
    */
   public ToggleSwitch collapseButton;
   /**
    * Stores the toolbar buttons by name so they can be enabled or checked later.
    */
   public Hashtable buttonsByName;

   public PrinetoMainFrame frame;

   /**
    * True while toolBarHolder sits at the SOUTH of mainPanel instead of the EAST of contentPanel.
    * This is separate from the collapse toggle.
    */
   public boolean collapsed = false;

   public Color lightColor, darkColor;

   public ToolBarPanel(PrinetoMainFrame frame) {
      super();
      this.frame = frame;
      setLayout(new BorderLayout());
      buttonsByName = new Hashtable();
      contentPanel = new JPanel();
      toolBar = UiStyles.createToolBar();
      toolBar.setFloatable(false);

      if (OS.isMacintosh())
         mainPanel = new JPanel();
      else
         mainPanel = new XpThemePanel();

      slotPanel = new JPanel();
      centerHolder = new JPanel();
      padlockHolder = new JPanel();

      if (OS.isBrushedMetal()) {
         setOpaque(false);
      }

      // The inner panels are made non-opaque so the outer panel's background shows through them.
      slotPanel.setOpaque(false);
      contentPanel.setOpaque(false);
      toolBar.setOpaque(false);
      mainPanel.setOpaque(false);
      centerHolder.setOpaque(false);
      padlockHolder.setOpaque(false);

      ResourceBundle bundle = Messages.getBundle();

      mainPanel.setLayout(new BorderLayout(0, 0));
      centerHolder.setLayout(new BorderLayout(0, 0));
      contentPanel.setLayout(new BorderLayout(4, 0));
      toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

      collapseButton = new ToggleSwitch(false);
      collapseButton.setToolTipText(bundle.getString("toolbarToggleButtonToolTip"));
      collapseButton.addActionListener(this);

      centerHolder.add(slotPanel);

      toolBarHolder = new JPanel(new BorderLayout(0, 0));
      toolBarHolder.add(toolBar, BorderLayout.CENTER);
      toolBarHolder.setOpaque(false);

      if (OS.isBrushedMetal()) {
         add(new ResizeGrip(), BorderLayout.EAST);
      }

      // The tool bar goes EAST and the slot area CENTER, leaving WEST for the status indicator
      // that createStatusIndicator adds.
      contentPanel.add(toolBarHolder, BorderLayout.EAST);
      contentPanel.add(centerHolder, BorderLayout.CENTER);

      mainPanel.add(contentPanel);

      if (frame instanceof BasicFrame == false) {
         if (!OS.isMacintosh())
            add(collapseButton, BorderLayout.WEST);
      }

      add(mainPanel, BorderLayout.CENTER);
   }

   public Insets getInsets() {
      return super.getInsets();
   }

   public JPanel getSlotPanel() {
      return slotPanel;
   }

   /*
    * Adds a default toolbar button
    * 
    */
   public void addToolBarButton(String name, Image image, ActionListener listener, String toolTip) {
      // The platform decides the button class. The action command is the name, so one listener can
      // tell buttons apart. Buttons start disabled until setButtonEnabled is called, and a
      // repeated name replaces the map entry while both buttons stay in the bar.
      if (frame instanceof BasicFrame)
         return;

      JComponent b = null;

      if (OS.isMacintosh()) {
         MacButton button = new MacButton(image);
         b = button;
         button.setActionCommand(name);
         button.addActionListener(listener);
      } else {
         XpButton button = new XpButton(image);
         b = button;
         button.setActionCommand(name);
         button.addActionListener(listener);
      }

      b.setFocusable(false);
      b.setToolTipText(toolTip);
      b.setEnabled(false);

      buttonsByName.put(name, b);
      toolBar.add(b);

      invalidate();
      validate();
   }

   /**
    * Enables or disables a button in the toolbar. Buttons are added disabled.
    * 
    * @param name The name of the button.
    */
   public void setButtonEnabled(String name, boolean enabled) {
      // An unknown name is ignored.
      JComponent b = (JComponent) buttonsByName.get(name);

      if (b != null)
         b.setEnabled(enabled);
   }

   /**
    * Set a Button checked or unchecked.
    * 
    * @param name The name of the button.
    */
   public void setButtonChecked(String name, boolean checked) {
      // The stored component must be an ImageToggleButton for this cast. An unknown name is
      // ignored, and a disabled button keeps its current selection.
      ImageToggleButton b = (ImageToggleButton) buttonsByName.get(name);

      if (b == null)
         return;

      if (b.isEnabled())
         b.setSelected(checked);
   }

   /**
    * Sets the levels of the local and remote meters
    * 
    * @param uploadLevelAsInt The local level
    * @param downloadLevelAsInt The remote level
    */
   public void setMeterLevels(double uploadLevelAsInt, double downloadLevelAsInt) {
      // Each value is truncated by the int cast and then clamped by LevelMeter2.setLevel, so 12.9
      // gives 12 and 300.0 gives 255. Calls made before createMeters are ignored because the
      // meters are still null.
      if (localMeter != null)
         localMeter.setLevel((int) uploadLevelAsInt);

      if (remoteMeter != null)
         remoteMeter.setLevel((int) downloadLevelAsInt);

   }

   /**
    * Called from createEncryptionIndicator. It sets two bottom-up meters side by side in one
    * GridBag row, each stretched vertically. Only the second has non-zero weights, so spare room
    * goes to its cell.
    */
   public void createMeters() {
      if (frame instanceof BasicFrame)
         return;

      // Create worst case indicator
      meterPanel = new JPanel();
      if (OS.isBrushedMetal())
         meterPanel.setOpaque(false);

      GridBagLayout gbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      meterPanel.setLayout(gbag);

      ResourceBundle bundle = Messages.getBundle();

      localMeter = new LevelMeter2(LevelMeter2.FILL_BOTTOM_UP);
      remoteMeter = new LevelMeter2(LevelMeter2.FILL_BOTTOM_UP);

      localMeter.setToolTipText(bundle.getString("worstCaseLocalToolTip"));

      remoteMeter.setToolTipText(bundle.getString("worstCaseRemoteLocalToolTip"));

      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.VERTICAL;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.insets = new Insets(0, 0, 0, 0);

      gbag.setConstraints(localMeter, constraints);
      meterPanel.add(localMeter);

      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.gridx = GridBagConstraints.RELATIVE;

      gbag.setConstraints(remoteMeter, constraints);
      meterPanel.add(remoteMeter);
   }

   public void createStatusIndicator() {
      if (frame instanceof BasicFrame)
         return;

      // The indicator's panel takes the WEST slot of contentPanel. For private chat and VNC
      // control frames its four selections are copied from AvControl flags, and sending is allowed
      // only for a VncControlFrame when private mode is available.
      statusIndicator = AvControl.createController(AudioControlPanel.MODE_COMPACT);
      contentPanel.add(statusIndicator.getPanel(), BorderLayout.WEST);

      if (frame instanceof PrivateChatFrame || frame instanceof VncControlFrame) {
         statusIndicator.setSendAllowed(frame instanceof VncControlFrame && AvControl.isPrivateAvailable());
         statusIndicator.setCameraSelected(AvControl.isKeyboardEnabled());
         statusIndicator.setMicrophoneSelected(AvControl.isPrivateMuted());
         statusIndicator.setSpeakerSelected(AvControl.isPhoneActive());
      }
   }

   public void createEncryptionIndicator() {
      if (frame instanceof BasicFrame)
         return;

      ResourceBundle bundle = Messages.getBundle();

      // If loading throws, the message is printed and the label below is still built from whatever
      // images were loaded.
      try {
         noEncryptionImage = ImageLoader.getResourceImage(PADLOCK2_PATH);
         encryptionImage = ImageLoader.getResourceImage(PADLOCK_PATH);
      } catch (Exception ex) {
         System.out.println("Error loading image: " + ex.toString());
      }

      padlockLabel = new JLabel();
      padlockLabel.setIcon(new ImageIcon(noEncryptionImage));
      padlockLabel.setToolTipText(bundle.getString("noEncryptionUsedToolTip"));
      // meterPanel must exist before padlockHolder adds it, and GridLayout(1, 2) gives the meters
      // and the padlock equal widths.
      createMeters();

      padlockHolder.setLayout(new GridLayout(1, 2));
      padlockHolder.add(meterPanel);
      padlockHolder.add(padlockLabel);

      centerHolder.add(padlockHolder, BorderLayout.EAST);

      invalidate();
      validate();
   }

   /**
    * The needed width is the sum of the preferred widths of the tool bar, padlock holder, toggle
    * and status panel, plus 4. For example, 200 + 30 + 12 + 4 = 246, so w = 240 moves the tool bar
    * below and the height becomes mainPanel's preferred height. The layout changes only when
    * collapsed flips while the toggle is unselected, and in every other case super.setSize is not
    * called.
    */
   public void setSize(int w, int h) {
      int neededWidth = ((int) (toolBar.getPreferredSize().getWidth()) + (int) (padlockHolder.getPreferredSize().getWidth())
            + (int) (collapseButton.getPreferredSize().getWidth()) + 4);

      if (statusIndicator != null) {
         neededWidth += (int) (statusIndicator.getPanel().getPreferredSize().getWidth());
      }

      if (w < neededWidth && !collapsed && !collapseButton.isSelected()) {
         contentPanel.remove(toolBarHolder);
         mainPanel.add(toolBarHolder, BorderLayout.SOUTH);
         collapsed = true;
         super.setSize(w, (int) mainPanel.getPreferredSize().getHeight());
      } else if (w >= neededWidth && collapsed && !collapseButton.isSelected()) {
         mainPanel.remove(toolBarHolder);
         contentPanel.add(toolBarHolder, BorderLayout.EAST);
         collapsed = false;
         super.setSize(w, h);
      }
   }

   /**
    * A width of 0 leaves the width to the container. The height is at least 9 when the toggle is
    * selected and mainPanel is hidden, and at least 21 otherwise.
    */
   public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();

      int height = Math.max((collapseButton.isSelected()) ? 9 : 21, d.height);
      return new Dimension(0, height);
   }

   public Dimension getMinimumSize() {
      return getPreferredSize();
   }

   /**
    * Expanded means the toggle is unselected, which is the state in which actionPerformed shows
    * mainPanel.
    */
   public boolean isExpanded() {
      return !collapseButton.isSelected();
   }

   public void setCollapsed(boolean value) {
      collapseButton.setSelected(!value);
   }

   /**
    * Does nothing until createEncryptionIndicator has built padlockLabel.
    */
   public void setEncrypted(boolean encrypted) {
      ResourceBundle bundle = Messages.getBundle();

      if (padlockLabel != null) {
         if (encrypted) {
            padlockLabel.setToolTipText(bundle.getString("encryptionUsedToolTip"));
            padlockLabel.setIcon(new ImageIcon(encryptionImage));
         } else {
            padlockLabel.setToolTipText(bundle.getString("noEncryptionUsedToolTip"));
            padlockLabel.setIcon(new ImageIcon(noEncryptionImage));
         }
      }
   }

   /**
    * Each released resource is set to null, so a second call does nothing.
    */
   public void dispose() {
      if (statusIndicator != null) {
         statusIndicator.dispose();
         statusIndicator = null;
      }

      if (noEncryptionImage != null) {
         noEncryptionImage.flush();
         noEncryptionImage = null;
      }

      if (encryptionImage != null) {
         encryptionImage.flush();
         encryptionImage = null;
      }
   }

   public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() == collapseButton) {
         if (collapseButton.isSelected()) {
            mainPanel.setVisible(false);
         } else {
            // setSize runs against the frame's current width before mainPanel reappears, so the
            // tool bar is placed to match the space now available.
            setSize(frame.getSize().width, getSize().height);
            mainPanel.setVisible(true);
         }

         frame.relayout();
      }
   }

   public void mouseClicked(MouseEvent evt) {
   }

   public void mouseEntered(MouseEvent evt) {
   }

   public void mouseExited(MouseEvent evt) {
   }

   public void mousePressed(MouseEvent evt) {
   }

   public void mouseReleased(MouseEvent evt) {
   }

}
