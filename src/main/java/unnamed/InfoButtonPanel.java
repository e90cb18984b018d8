/*
 * Shows a small info button with a text label beside it, plus optional image indicators placed to
 * the left of the button. setVEnabled and setAEnabled rebuild the button row from scratch each
 * time, in the order V indicator, A indicator, info button, using the other indicator's flag to
 * keep its state. The three images are loaded once per class and shared by all panels, and a click
 * on the info button reaches the given listener with command "infoButton". setHighlighted switches
 * the label between blue italic and its default color in plain style.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import prineto.util.OS;

public class InfoButtonPanel extends JPanel {
   private static final String upImagePath = "prineto/img/ibuttonup.jbm";
   private static final String vDownImagePath = "prineto/img/vbuttondown.jbm";
   private static final String aDownImagePath = "prineto/img/abuttondown.jbm";
   /**
    * Shared by every panel; these stay null if loading fails, leaving the button or indicators
    * without an image.
    */
   private static Image upImage;
   private static Image vDownImage;
   private static Image aDownImage;
   private JPanel buttonPanel;
   private ImageToggleButton infoButton;
   private JLabel label;
   private ImagePanel vToggleButton;
   private ImagePanel aToggleButton;
   /**
    * Each flag records the last value passed to its setter, so the other setter can re-add that
    * indicator after clearing the row.
    */
   private boolean aEnabled = false;
   private boolean vEnabled = false;
   private Color defaultColor;
   private Color highlightColor;

   public InfoButtonPanel(String text, ActionListener listener) {
      this.setOpaque(false);
      this.setLayout(new BorderLayout());
      this.buttonPanel = new JPanel();
      this.buttonPanel.setOpaque(false);
      // No gaps between the buttons.
      this.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      if(OS.isMacintosh()) {
         this.infoButton = new MacButton();
      } else {
         this.infoButton = new XpButton();
      }

      this.infoButton.setIcon(upImage);
      this.infoButton.setBorderPainted(false);
      this.infoButton.setMargin(new Insets(2, 2, 2, 2));
      this.infoButton.addActionListener(listener);
      this.infoButton.setActionCommand("infoButton");
      // Not focusable, so clicking it does not take keyboard focus from other controls.
      this.infoButton.setFocusable(false);
      this.label = new JLabel(text);
      this.label.setOpaque(false);
      this.label.setToolTipText(text);
      this.label.setFont(new Font("PLAIN", Font.PLAIN, 9));
      this.label.setHorizontalAlignment(JLabel.LEFT);
      // Remembered so setHighlighted(false) can restore it after a highlight.
      this.defaultColor = this.label.getForeground();
      this.highlightColor = Color.blue;
      this.buttonPanel.add(this.infoButton);
      this.add(this.buttonPanel, "West");
      this.add(this.label, "Center");
      // Indicators are built once and joined to the row only while enabled.
      this.aToggleButton = new ImagePanel(aDownImage, true);
      this.aToggleButton.setShowBorder(false);
      this.vToggleButton = new ImagePanel(vDownImage, true);
      this.vToggleButton.setShowBorder(false);
   }

   public void setHighlighted(boolean highlighted) {
      if(highlighted) {
         this.label.setForeground(this.highlightColor);
         // The size stays 9 points in both states; only the style and color change.
         this.label.setFont(this.label.getFont().deriveFont(Font.ITALIC, 9.0F));
      } else {
         this.label.setForeground(this.defaultColor);
         this.label.setFont(this.label.getFont().deriveFont(Font.PLAIN, 9.0F));
      }

   }

   public void setText(String text) {
      this.label.setText(text);
   }

   public void setVEnabled(boolean enabled) {
      // The row is cleared and rebuilt so the order stays fixed whatever order the setters are
      // called in.
      this.buttonPanel.removeAll();
      if(enabled) {
         this.buttonPanel.add(this.vToggleButton);
      }

      if(this.aEnabled) {
         this.buttonPanel.add(this.aToggleButton);
      }

      this.buttonPanel.add(this.infoButton);
      this.vEnabled = enabled;
      // validate lays the row out again after its children change.
      this.validate();
   }

   public void setAEnabled(boolean enabled) {
      this.buttonPanel.removeAll();
      if(this.vEnabled) {
         this.buttonPanel.add(this.vToggleButton);
      }

      if(enabled) {
         this.buttonPanel.add(this.aToggleButton);
      }

      this.buttonPanel.add(this.infoButton);
      this.aEnabled = enabled;
      this.validate();
   }

   static {
      // One try covers all three loads, so after the first failure the remaining images are not
      // attempted and stay null.
      try {
         upImage = ImageLoader.getResourceImage("prineto/img/ibuttonup.jbm");
         vDownImage = ImageLoader.getResourceImage("prineto/img/vbuttondown.jbm");
         aDownImage = ImageLoader.getResourceImage("prineto/img/abuttondown.jbm");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
