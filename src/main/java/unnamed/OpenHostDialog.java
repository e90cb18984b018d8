/*
 * Shows a modal dialog that asks for a host name, resolves it to a numeric address and rejects
 * multicast addresses. The dialog can also collect an encryption algorithm and a key delivery
 * mode. The constructor builds the layout, packs it and centers it. showDialog then blocks in
 * setVisible until actionPerformed or windowClosing calls closeDialog, which stores the resolved
 * address, or null, in the hostAddress field. showDialog then may append the encryption choices to
 * that address. Each widget is an AWT TextField or a Swing text field, picked by the same
 * JavaVersion/OS test, and every later cast repeats that test, so the test must give the same
 * answer every time.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.util.OS;

public class OpenHostDialog extends JDialog
	implements ActionListener, WindowListener, ChangeListener
{
	// Local strings
	private static final ResourceBundle guiStrings = Messages.getBundle();

	private static final ResourceBundle buttonStrings = Messages.getBundle();

	private static final String openHostLabelText = guiStrings.getString("openHostLabel");
	private static final String localHostLabelText = guiStrings.getString("localHostLabel");
	private static final String hostTextFieldStartText = guiStrings.getString("hostTextFieldStartText");
	private static final String cancelButtonName = buttonStrings.getString("cancelButtonName");
	private static final String cancelButtonToolTip = guiStrings.getString("cancelButtonToolTip");
	private static final String okButtonName = buttonStrings.getString("okButtonName");
	private static final String okButtonToolTip = guiStrings.getString("okButtonToolTip");
	private static final String hostAddressBorderTitle = guiStrings.getString("hostAddressBorderTitle");
	private static final String encryptionKeyLabelText = guiStrings.getString("encryptionKeyLabel");
	private static final String encryptionKeyAlgorithmLabelText = guiStrings.getString("encryptionKeyAlgorithmLabel");
	private static final String promptButtonName = guiStrings.getString("promptButtonName");
	private static final String serverButtonName = guiStrings.getString("serverButtonName");
	private static final String algorithmNameNone = guiStrings.getString("algorithmNameNone");
	private static final String algorithmNameDes = guiStrings.getString("algorithmNameDes");
	private static final String algorithmNameBlowfish = guiStrings.getString("algorithmNameBlowfish");
	private static final String algorithmNameAes = guiStrings.getString("algorithmNameAes");
	private static final String invalidHostAddressMessage = guiStrings.getString("invalidHostAddressMessage");
	private static final String invalidHostAddressHeader = guiStrings.getString("invalidHostAddressHeader");

	private Container mainPanel;
	private JLabel openHostLabel;
	private JLabel localHostLabel;
	/**
	 * Typed as Component because it holds either an AWT TextField or a Swing text field; every
	 * read casts it after repeating the platform test.
	 */
	private Component hostTextField;
	private Component localHostField;
	private JButton cancelButton;
	private JButton okButton;
	/**
	 * Written only by closeDialog: the resolved numeric address after OK or Enter, or null after
	 * Cancel or closing the window.
	 */
	private String hostAddress;

	private Container encryptionPanel;
	private JLabel encryptionKeyLabel;
	private JLabel encryptionAlgorithmLabel;
	private ButtonGroup buttonGroup;
	private JRadioButton promptRadio;
	private JRadioButton serverRadio;
	private Component uriField;
	private JComboBox algorithmCombo;

	/**
	 * Becomes true once addEncryptionPanel has built the encryption widgets; showDialog reads
	 * algorithmCombo and serverRadio only when it is true.
	 */
	private boolean encryptionShown = false;
	/**
	 * Field initializers run before the constructor body, so this is already true when buildLayout
	 * checks it, and the encryption panel is added.
	 */
	private boolean showEncryption = true;

	private static final String urlPrefix = "https://";
	/**
	 * Holds the last key URI typed beyond the bare prefix, so it can be put back when the server
	 * option is chosen again.
	 */
	private String lastUri = urlPrefix;

	public OpenHostDialog(Frame parent, String title)
	{
		// Modal, so the setVisible(true) call in showDialog does not return until closeDialog
		// hides the dialog.
		super(parent, title, true);

		buildLayout();
		pack();
		addWindowListener(this);

		// Center the dialog over its parent frame
		Dimension parentSize = parent.getSize();
		// Centers on the preferred size after pack: a parent of 800x600 at (100,50) with a 400x200
		// dialog gives (100+200, 50+200) = (300,250). A dialog larger than its parent gets a
		// negative offset and starts above or left of the parent's corner.
		Dimension preferredSize = getPreferredSize();
		Point location = new Point(parent.getLocation());
		location.x += (parentSize.width - preferredSize.width) / 2;
		location.y += (parentSize.height - preferredSize.height) / 2;
		setLocation(location);
	}

	/**
	 * These shared constraints lay out only the bottom row; the host entry panel uses its own
	 * local layout and constraints.
	 */
	public GridBagLayout gridBagLayout;
	public GridBagConstraints gridBagConstraints;
	private void buildLayout()
	{
		gridBagLayout      = new GridBagLayout     ();
		gridBagConstraints = new GridBagConstraints();

		Container localHostPanel;
		Container localHostFieldPanel;
		// On Java 1.4 with brushed metal, bordered panels and AWT fields are used; in all other
		// cases plain JPanels and UnixSafeTextField fields are used.
		if ( JavaVersion.isJava14() && OS.isBrushedMetal() )
		{
			mainPanel           = new BorderedPanel( new BorderLayout() );
			localHostPanel      = new BorderedPanel( gridBagLayout      );
			localHostFieldPanel = new BorderedPanel();

			((BorderedPanel)localHostFieldPanel).setBorder( new TitledBorder( new EtchedBorder(EtchedBorder.RAISED), hostAddressBorderTitle ) );
		}
		else
		{
			mainPanel           = new JPanel( new BorderLayout() );
			localHostPanel      = new JPanel( gridBagLayout      );
			localHostFieldPanel = new JPanel();

			((JPanel)localHostFieldPanel).setBorder( new TitledBorder( new EtchedBorder(EtchedBorder.RAISED), hostAddressBorderTitle ) );
		}

		GridBagLayout gbl      = new GridBagLayout     ();
		GridBagConstraints gbc = new GridBagConstraints();
		localHostFieldPanel.setLayout( gbl );

		openHostLabel = new JLabel();
		openHostLabel.setText(openHostLabelText);

		localHostLabel = new JLabel(localHostLabelText);
		// The local address is shown read-only, for reference only.
		String localHost = NetworkAddressFacade.getDefaultAddress();

		if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
			localHostField = new TextField(localHost);
			((TextField)localHostField).setEditable(false);
			hostTextField = new TextField(35);
			((TextField)hostTextField).addActionListener(this);
		} else {
			localHostField = UnixSafeTextField.createTextField( localHost );
			((JTextField)localHostField).setEditable(false);
			hostTextField = UnixSafeTextField.createTextField( 35 );
			((JTextField)hostTextField).setToolTipText(hostTextFieldStartText);
			((JTextField)hostTextField).addActionListener(this);
		}
		hostTextField.requestFocus();

		// Label in column 0, entry field in column 1; the field's weightx and horizontal fill make
		// it take all extra width.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx  = 0;
		gbc.gridy  = 0;
		gbc.insets = new Insets(5,5,5,2);
		gbl.setConstraints(openHostLabel, gbc);
		gbc.gridx   = 1;
		gbc.weightx = 1.0;
		gbc.insets  = new Insets(5,2,5,5);
		gbc.fill    = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(hostTextField, gbc);
		localHostFieldPanel.add(openHostLabel);
		localHostFieldPanel.add(hostTextField);

		cancelButton = new JButton();
		cancelButton.setText(cancelButtonName);
		cancelButton.setToolTipText(cancelButtonToolTip	);
		cancelButton.addActionListener(this);

		okButton=new JButton();
		okButton.setText(okButtonName);
		okButton.setToolTipText(okButtonToolTip);
		okButton.addActionListener(this);

		// Bottom row from left to right: label, local address, OK, Cancel. OK has weightx 1 and
		// anchor EAST, so the free space opens to its left and both buttons sit at the right.
		// setConstraints stores a copy, so changing the shared constraints after each call leaves
		// earlier cells as they were.
		gridBagConstraints.insets  = new Insets(5,5,5,5);
		gridBagConstraints.anchor  = GridBagConstraints.WEST;
		gridBagConstraints.gridx   = 0;
		gridBagConstraints.gridy   = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		gridBagLayout.setConstraints(localHostLabel, gridBagConstraints);
		localHostPanel.add(localHostLabel);
		gridBagConstraints.gridx++;
		gridBagLayout.setConstraints(localHostField, gridBagConstraints);
		localHostPanel.add(localHostField);
		gridBagConstraints.gridx++;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor  = GridBagConstraints.EAST;
		gridBagLayout.setConstraints(okButton, gridBagConstraints);
		localHostPanel.add(okButton);
		gridBagConstraints.gridx++;
		gridBagConstraints.weightx = 0;
		gridBagLayout.setConstraints(cancelButton, gridBagConstraints);
		localHostPanel.add(cancelButton);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(localHostFieldPanel, BorderLayout.CENTER);
		mainPanel.add(localHostPanel     , BorderLayout.SOUTH );
		// The encryption panel goes into the SOUTH region of the content pane, below mainPanel.
		if ( showEncryption ) addEncryptionPanel();
	}

	public String showDialog()
	{
		this.setVisible(true);

		if ( ! encryptionShown ) return hostAddress;
		String algorithmName = (String)algorithmCombo.getSelectedItem();
		// The null check also covers a cancelled dialog when an algorithm was selected.
		if ( algorithmName.equals( algorithmNameNone ) || hostAddress == null ) return hostAddress;

		String keyDeliveryMode = "prompt";
		if ( serverRadio.isSelected() )
		{
			String keyDeliveryPrefix = "uri:";
			if ( JavaVersion.isJava14() && OS.isBrushedMetal() )
			{
				keyDeliveryMode = keyDeliveryPrefix + ((TextField)uriField).getText();
			}
			else
			{
				keyDeliveryMode = keyDeliveryPrefix + ((JTextField)uriField).getText();
			}
		}

		return hostAddress + "," + algorithmName + "," + keyDeliveryMode;
	}

	/**
	 * Builds the widgets only on the first call; later calls add the same panel to SOUTH again and
	 * re-pack, so no widget is built twice.
	 */
	public void addEncryptionPanel()
	{
		if ( ! encryptionShown )
		{
			if ( JavaVersion.isJava14() && OS.isBrushedMetal() )
			{
				encryptionPanel = new BorderedPanel();
				((BorderedPanel)encryptionPanel).setBorder( new EtchedBorder( EtchedBorder.RAISED ) );
			}
			else
			{
				encryptionPanel = new JPanel();
				((JPanel)encryptionPanel).setBorder( new EtchedBorder( EtchedBorder.RAISED ) );
			}
			encryptionKeyLabel = new JLabel(encryptionKeyLabelText);
			encryptionAlgorithmLabel = new JLabel(encryptionKeyAlgorithmLabelText);
			buttonGroup = new ButtonGroup();
			promptRadio = new JRadioButton(promptButtonName);
			// Starts with the prompt option, which matches the disabled URI field below.
			promptRadio.setSelected(true);
			promptRadio.addChangeListener(this);
			serverRadio = new JRadioButton(serverButtonName);
			serverRadio.addChangeListener(this);
			buttonGroup.add(promptRadio);
			buttonGroup.add(serverRadio);
			if (JavaVersion.isJava14() && OS.isBrushedMetal())
			{
				uriField = new TextField(lastUri, 16);
			}
			else
			{
				uriField = UnixSafeTextField.createTextField( lastUri, 16 );
			}
			// Stays disabled until stateChanged sees the server option selected.
			uriField.setEnabled(false);
			algorithmCombo = new JComboBox();
			// The "none" entry is added first, so the default selection means no encryption.
			algorithmCombo.addItem(algorithmNameNone);
			algorithmCombo.addItem(algorithmNameAes);
			algorithmCombo.addItem(algorithmNameBlowfish);
			algorithmCombo.addItem(algorithmNameDes);

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			encryptionPanel.setLayout(gbl);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.weightx = 1.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets  = new Insets(5,5,0,5);
			gbl.setConstraints(encryptionKeyLabel, gbc);
			encryptionPanel.add(encryptionKeyLabel);
			gbc.gridx++;
			gbc.insets  = new Insets(5,0,0,5);
			gbl.setConstraints(encryptionAlgorithmLabel, gbc);
			encryptionPanel.add(encryptionAlgorithmLabel);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets  = new Insets(0,25,0,5);
			gbl.setConstraints(promptRadio, gbc);
			encryptionPanel.add(promptRadio);
			gbc.gridx++;
			gbc.insets  = new Insets(0,36,0,5);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbl.setConstraints(algorithmCombo, gbc);
			encryptionPanel.add(algorithmCombo);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets  = new Insets(0,25,0,5);
			gbc.fill = GridBagConstraints.NONE;
			gbl.setConstraints(serverRadio, gbc);
			encryptionPanel.add(serverRadio);
			gbc.gridy++;
			// The URI row sits in column 0 with a wider left inset to indent it; weighty 1 gives
			// this last row any extra height.
			gbc.weighty = 1.0;
			gbc.insets  = new Insets(0,41,3,5);
			gbl.setConstraints(uriField, gbc);
			encryptionPanel.add(uriField);

			encryptionShown = true;
		}
		getContentPane().add(encryptionPanel, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Only detaches the panel. encryptionShown stays true, so showDialog still reads the hidden
	 * combo and radio values.
	 */
	public void removeEncryptionPanel()
	{
		getContentPane().remove(encryptionPanel);
		pack();
	}

	/**
	 * Enter in the host field and the OK button both resolve the text. On failure an error box
	 * appears, the text is selected and the dialog stays open. Cancel closes with null. Events
	 * from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String hostName;
		// This local shadows the field; the field is set only through closeDialog.
		String hostAddress;

		if ( e.getSource() == hostTextField ||
		     e.getSource() == okButton )
		{
			if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
				hostName = ((TextField)hostTextField).getText();
			} else {
				hostName = ((JTextField)hostTextField).getText();
			}
			try {
				// A numeric string is parsed directly, and a name is looked up. By the InetAddress
				// contract an empty field resolves to the loopback address.
				hostAddress = (InetAddress.getByName( hostName ).getHostAddress());
				// A multicast result is thrown into the same catch block, so it gets the same
				// error box as a name that cannot be resolved.
				if ( NetUtil.isMulticastAddress( hostAddress ) )
					throw new UnknownHostException("Invalid Unicast address");
			} catch (UnknownHostException errorException) {
				JOptionPane.showOptionDialog(this,
																		 invalidHostAddressMessage,
																		 invalidHostAddressHeader,
																		 JOptionPane.DEFAULT_OPTION,
																		 JOptionPane.ERROR_MESSAGE,
																		 null,
																		 DialogButtons.OK_BUTTON_NAMES,
																		 DialogButtons.OK_BUTTON_NAMES[0]);
				if (JavaVersion.isJava14() && OS.isBrushedMetal())
					((TextField)hostTextField).selectAll();
				else
					((JTextField)hostTextField).selectAll();
				return;
			}
		}
		else
		{
			if (e.getSource() == cancelButton) closeDialog( null );
			return;
		}

		closeDialog( hostAddress );
	}

//ChangeListener Methods
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();

		if ( source == serverRadio && serverRadio.isSelected() )
		{
			uriField.setEnabled(true);
			if ( JavaVersion.isJava14() && OS.isBrushedMetal() )
				((TextField)uriField).setText( lastUri );
			else
				((JTextField)uriField).setText( lastUri );
		}
		else if (source == promptRadio && promptRadio.isSelected())
		{
			String currentURI = "";
			if ( JavaVersion.isJava14() && OS.isBrushedMetal() )
			{
				currentURI = ((TextField)uriField).getText();
				((TextField)uriField).setText( urlPrefix );
			}
			else
			{
				currentURI = ((JTextField)uriField).getText();
				((JTextField)uriField).setText( urlPrefix );
			}

			if ( currentURI.length() > urlPrefix.length() && !currentURI.equals( urlPrefix ) )
				lastUri = currentURI;

			uriField.setEnabled( false );
		}
	}


	/**
	 * The field is set before hiding the dialog. showDialog resumes as soon as setVisible(false)
	 * releases the modal wait, and it reads hostAddress right away.
	 */
	private void closeDialog(String address)
	{
		hostAddress = address;

		setVisible(false);
		dispose();
	}

//WindowListener Methods
	public void windowClosing(WindowEvent e) {
		// Closing through the window frame counts as a cancel.
		if ( e.getWindow() == this ) closeDialog( null );
	}

	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

  /**
   * Runs the dialog on its own over a frame that is never shown; the fixed location replaces the
   * centering, and the result is discarded.
   */
  public static void main( String[] argv )
	{
		OpenHostDialog dialog = new OpenHostDialog( new Frame(), "OpenHostDialog main" );
		dialog.setLocation(100,100);
		dialog.showDialog();
	}

}
