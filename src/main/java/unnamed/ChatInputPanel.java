/*
 * Builds a chat entry row for one contact: a text field and a send button that both fire the
 * "sendchatmessage" command, so one listener given to addActionListener handles Enter and button
 * clicks alike. At construction both controls start disabled when either the local side or the
 * contact lacks the control media in ChannelRegistry. setInputEnabled later overrides that in
 * either direction, and the other methods read, clear and focus the field for the owning view.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import prineto.util.OS;

public class ChatInputPanel extends JPanel {
   private static final String sendButtonTip = Messages.getBundle().getString("sendButtonToolTip");
   private JTextField inputField;
   private ImageToggleButton sendButton;
   /**
    * Identifier whose media capabilities decide, once at construction, whether input starts
    * disabled.
    */
   private String contactId;

   public ChatInputPanel(String contactId) {
      this.contactId = contactId;
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      this.setLayout(layout);
      this.layoutComponents(layout, constraints);
   }

   private void layoutComponents(GridBagLayout layout, GridBagConstraints constraints) {
      // Both checks use the same media constant, and if either party lacks it, both controls below
      // are disabled.
      boolean ownDisabled = !ChannelRegistry.hasMedia(ChannelRegistry.getLocalName(), RtpConstants.MEDIA_MSTAR_CONTROL);
      boolean contactDisabled = !ChannelRegistry.hasMedia(this.contactId, RtpConstants.MEDIA_MSTAR_CONTROL);
      Image image = null;

      // A failed icon load is reported and tolerated, and the button then gets a null icon.
      try {
         image = ImageLoader.getResourceImage("prineto/img/send_chat_small.jbm");
      } catch (Exception e) {
         System.err.println("Could not load the private chat icon.");
      }

      if(image != null) {
         new ImageIcon(image);
      }
      // The button class follows the host platform; both are ImageToggleButtons built with false.
      if(OS.isMacintosh()) {
         this.sendButton = new MacButton(false);
      } else {
         this.sendButton = new XpButton(false);
      }

      this.sendButton.setIcon(image);
      // Same command string as the input field, so a listener cannot tell from the command alone
      // which control fired.
      this.sendButton.setActionCommand("sendchatmessage");
      this.sendButton.setToolTipText(sendButtonTip);
      if(ownDisabled || contactDisabled) {
         this.sendButton.setEnabled(false);
      }

      this.inputField = UnixSafeTextField.createTextField(3);
      this.inputField.setActionCommand("sendchatmessage");
      // With this PlainDocument property set to false, newlines inserted into the field are kept
      // rather than replaced by spaces.
      this.inputField.getDocument().putProperty("filterNewlines", Boolean.FALSE);
      if(ownDisabled || contactDisabled) {
         this.inputField.setEnabled(false);
         this.inputField.setEditable(false);
      }

   }

   public JTextField getInputField() {
      return this.inputField;
   }

   public JComponent getSendButton() {
      return this.sendButton;
   }

   public String getText() {
      return this.inputField.getText();
   }

   public void clearInput() {
      this.inputField.setText("");
   }

   public boolean inputHasFocus() {
      return this.inputField.hasFocus();
   }

   public void requestInputFocus() {
      this.inputField.requestFocusInWindow();
   }

   /**
    * Applies one flag to all three properties, so it re-enables input even when construction
    * disabled it for missing media.
    */
   public void setInputEnabled(boolean enabled) {
      this.inputField.setEditable(enabled);
      this.inputField.setEnabled(enabled);
      this.sendButton.setEnabled(enabled);
   }

   /**
    * The listener must be an ActionListener; any other EventListener throws ClassCastException at
    * the first cast, before either control is registered.
    */
   public void addActionListener(EventListener listener) {
      this.sendButton.addActionListener((ActionListener)listener);
      this.inputField.addActionListener((ActionListener)listener);
   }
}
