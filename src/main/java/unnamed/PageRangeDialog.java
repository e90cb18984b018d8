/*
 * Modal dialog for choosing either all pages or a from/to page range, and optionally a print scale
 * from a fixed list. The constructor builds the panels, picking AWT text fields or Swing ones by a
 * platform test that validateRange and actionPerformed repeat when they cast the fields back. OK
 * runs validateRange against the optional limits. If it passes, the dialog hides and the caller
 * reads isConfirmed, getSelectedFrom, getSelectedTo and getSelectedScale; if it fails, an error
 * message quotes the entered values. Cancel and closing the window hide the dialog unconfirmed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 *  Dialog to select page range, scale, etc...
 */
public class PageRangeDialog extends JDialog
   implements ActionListener, WindowListener
{
   /**
    * Sentinels for an open lower or upper bound, and also what getSelectedFrom and getSelectedTo
    * return when All is chosen. With both unset, toLimit minus fromLimit is -1 minus -2, which is
    * 1, so the single-page check in the constructor leaves the range fields usable.
    */
   public static final int FROM_UNSET = -2;
   public static final int TO_UNSET = -1;

   private static final String CANCEL_ACCELERATOR_KEY = "cancel_accelerator";
   private static final String OK_ACCELERATOR_KEY = "ok_accelerator";

   private static final String OK_BUTTON_TEXT;
   private static final String CANCEL_BUTTON_TEXT;
   private static final String ALL_BUTTON_TEXT;
   private static final String PAGES_BUTTON_TEXT;   
   private static final String FROM_TO_PATTERN;
   private static final String PAGE_RANGE_TITLE;
   private static final String SCALE_TITLE;

   private static final String ALL_TOOLTIP;
   private static final String PAGES_TOOLTIP;
   private static final String FROM_TOOLTIP;
   private static final String TO_TOOLTIP;
   private static final String SCALE_TOOLTIP;

   private static final String INVALID_RANGE_HEADER;
   private static final String INVALID_RANGE_MESSAGE;
   private static final String INVALID_RANGE_WITHIN_MESSAGE;

   /**
    * Index-aligned with SCALE_LABELS and with the combo items, so a selected combo index maps
    * straight to a factor here; index 3 is 1.00.
    */
   private static final double SCALE_FACTORS[] = {
       0.25,
       0.50,
       0.75,
       1.00,
       1.25,
       1.50,
       2.00
   };

   private static final String SCALE_LABELS[];

   static {
      // Every text is read once when the class loads; a missing key makes getString throw, which
      // fails class initialisation.
      ResourceBundle  messages = Messages.getBundle();
      OK_BUTTON_TEXT = messages.getString("okButtonName");
      CANCEL_BUTTON_TEXT = messages.getString("cancelButtonName");
      ALL_BUTTON_TEXT = messages.getString("allButtonName");
      PAGES_BUTTON_TEXT = messages.getString("pagesButtonName");
      FROM_TO_PATTERN = messages.getString("fromToPattern");
      PAGE_RANGE_TITLE = messages.getString("pageRangeBorderTitle");
      SCALE_TITLE = messages.getString("scaleBorderTitle");
      ALL_TOOLTIP = messages.getString("allButtonTooltip");
      PAGES_TOOLTIP = messages.getString("pagesButtonTooltip");
      FROM_TOOLTIP = messages.getString("fromFieldTooltip");
      TO_TOOLTIP = messages.getString("toFieldTooltip");
      SCALE_TOOLTIP = messages.getString("scaleTooltip");
      INVALID_RANGE_HEADER = messages.getString("invalidRangeHeader");
      INVALID_RANGE_MESSAGE = messages.getString("invalidRangeMessage");
      INVALID_RANGE_WITHIN_MESSAGE = messages.getString("invalidRangeWithinRangeMessage");

      // Formatted labels for the scale factors.
      SCALE_LABELS = new String[SCALE_FACTORS.length];
      // Builds SCALE_LABELS in the same order as SCALE_FACTORS, which the combo index lookup in
      // actionPerformed relies on.
      for (int i=0;i<SCALE_FACTORS.length;i++) {
          SCALE_LABELS[i] = Messages.formatPercent(SCALE_FACTORS[i]);
      }
   }

   public Frame owner;
   public JButton okButton;
   public JRadioButton allButton;
   public JRadioButton pagesButton;
   public ButtonGroup rangeGroup;
   public JButton cancelButton;
   public Component fromField;
   public Component toField;
   public JComboBox scaleCombo;

   /**
    * Set only by the OK, Cancel and window-close paths; it stays false if the dialog is never
    * answered.
    */
   private boolean confirmed;
   /**
    * Holds the last range that passed validateRange, or the two sentinels when All was chosen.
    */
   private int selectedFrom;
   private int selectedTo;
   /**
    * Limits from the constructor; they prefill the text fields and bound what validateRange
    * accepts, and each side may be unset on its own.
    */
   private int fromLimit;
   private int toLimit;
   /**
    * Keeps 1.0 unless the scale combo exists and OK passes validation.
    */
   private double selectedScale = 1.0;

   public PageRangeDialog(Frame parent) {
      this(parent, FROM_UNSET, TO_UNSET, false);
   }

   public PageRangeDialog(Frame parent, int from, int to) {
      this(parent, from, to, false);
   }

   /**
    * from and to are the allowed page limits or the UNSET sentinels; showScale adds the scale
    * panel in the centre of the dialog.
    */
   public PageRangeDialog(Frame parent, int from, int to, boolean showScale) {
      // Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
      // dialog is hidden again.
      super(parent, true);
      owner = parent;
      fromLimit = from;
      toLimit = to;

      GridBagLayout  gbl = new GridBagLayout();
      GridBagConstraints  constraints = new GridBagConstraints();
      Container rangePanel;
      Container buttonPanel;

      // When this holds, panels and text fields are AWT-based BorderedPanel and TextField rather
      // than Swing ones; every later cast of fromField and toField must use the same condition or
      // it throws ClassCastException.
      if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
         buttonPanel = new BorderedPanel();
         BorderedPanel rp = new BorderedPanel();
         rp.setBorder(new TitledBorder(PAGE_RANGE_TITLE));
         rangePanel = rp;
      } else {
         buttonPanel = new JPanel();
         JPanel rp = new JPanel();
         rp.setBorder(new TitledBorder(PAGE_RANGE_TITLE));
         rangePanel = rp;
      }

      rangeGroup = new ButtonGroup();
      okButton = new JButton(OK_BUTTON_TEXT);
      okButton.addActionListener(this);
      cancelButton = new JButton(CANCEL_BUTTON_TEXT);
      cancelButton.addActionListener(this);

      addWindowListener(this);

      allButton = new JRadioButton(ALL_BUTTON_TEXT);
      allButton.setToolTipText(ALL_TOOLTIP);
      allButton.addActionListener(this);
      allButton.setSelected(true);
      pagesButton = new JRadioButton(PAGES_BUTTON_TEXT);
      pagesButton.setToolTipText(PAGES_TOOLTIP);
      pagesButton.addActionListener(this);

      rangeGroup.add(allButton);
      rangeGroup.add(pagesButton);

      if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
         TextField f = new TextField(3);
         // Fields start disabled because All is preselected; actionPerformed enables them only
         // when Pages is chosen.
         f.setEnabled(false);
         // Prefill only when a limit was given, so the one-argument constructor shows empty
         // fields.
         if (fromLimit != FROM_UNSET) {
            f.setText(String.valueOf(fromLimit));
         }

         fromField = f;
         f = new TextField(3);
         f.setEnabled(false);
         if (toLimit != TO_UNSET) {
            f.setText(String.valueOf(toLimit));
         }

         toField = f;
      } else {
         JTextField f = UnixSafeTextField.createTextField(3);
         f.setEnabled(false);
         f.setHorizontalAlignment(SwingConstants.RIGHT);
         f.setToolTipText(FROM_TOOLTIP);
         if (fromLimit != FROM_UNSET) {
            f.setText(String.valueOf(fromLimit));
         }

         fromField = f;
         f = UnixSafeTextField.createTextField(3);
         f.setEnabled(false);
         f.setHorizontalAlignment(SwingConstants.RIGHT);
         f.setToolTipText(TO_TOOLTIP);
         if (toLimit != TO_UNSET) {
            f.setText(String.valueOf(toLimit));
         }

         toField = f;
      }

      // Parse the pattern string, and interlace fixed parts
      // and fields in panel.
      Vector patternComponents = new Vector();
      String markers[] = {
         "__FROM_FIELD__",
         "__TO_FIELD__"
      };
      // The pattern is formatted with the two marker strings as its arguments, so their positions
      // in the result show where each field goes and which literal text surrounds it.
      String pattern = Messages.format(FROM_TO_PATTERN, markers);
      int firstMarker = pattern.indexOf(markers[0]);
      int secondMarker = pattern.indexOf(markers[1]);
      // Fields are placed in whichever order the markers appear, so a translation can put the to
      // field first. Text before, between and after the markers becomes labels, skipped when
      // empty. For a result like "from __FROM_FIELD__ to __TO_FIELD__" this yields label "from ",
      // fromField, label " to ", toField and no trailing label.
      if (firstMarker < secondMarker) {
         if (firstMarker > 0) {
            patternComponents.add(new JLabel(pattern.substring(0, firstMarker)));
         }
         patternComponents.add(fromField);
         // If the first marker ends exactly where the second begins, nothing lies between them and
         // no label is added.
         if (firstMarker+markers[0].length() < secondMarker) {
            patternComponents.add(new JLabel(pattern.substring(firstMarker+markers[0].length(), secondMarker)));
         }
         patternComponents.add(toField);
         if (secondMarker+markers[1].length() < pattern.length()) {
            patternComponents.add(new JLabel(pattern.substring(secondMarker+markers[1].length())));
         }
      } else {
         if (secondMarker > 0) {
            patternComponents.add(new JLabel(pattern.substring(0, secondMarker)));
         }
         patternComponents.add(toField);
         if (secondMarker+markers[1].length() < firstMarker) {
            patternComponents.add(new JLabel(pattern.substring(secondMarker+markers[1].length(), firstMarker)));
         }
         patternComponents.add(fromField);
         if (firstMarker+markers[0].length() < pattern.length()) {
            patternComponents.add(new JLabel(pattern.substring(firstMarker+markers[0].length())));
         }
      }

      rangePanel.setLayout(gbl);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridy = 0;
      constraints.gridx = 0;
      constraints.gridheight = 1;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = 1;

      // allButton sits alone at row 0, column 0; pagesButton takes row 1, column 0, and the
      // pattern pieces follow on row 1 in columns 1, 2 and onward.
      gbl.setConstraints(allButton, constraints);
      rangePanel.add(allButton);

      constraints.gridy++;
      constraints.anchor = GridBagConstraints.CENTER;

      gbl.setConstraints(pagesButton, constraints);
      rangePanel.add(pagesButton);
      for (int i=0;i<patternComponents.size();i++) {
         Component c = (Component)patternComponents.elementAt(i);
         constraints.gridx++;
         gbl.setConstraints(c, constraints);
         rangePanel.add(c);
      }

      // If only a single page can be selected, disable the
      // custom selection.
      if (toLimit-fromLimit == 0) {
         // A zero span means exactly one page is allowed, as with limits 4 and 4. Only All stays
         // usable, so pagesButton and every label and field of the pattern are disabled.
         pagesButton.setEnabled(false);
         for (int j=0;j<patternComponents.size();j++) {
            ((Component)patternComponents.elementAt(j)).setEnabled(false);
         }
      }

      // The narrower button gets the wider one's preferred size, so OK and Cancel render the same
      // width.
      if (okButton.getPreferredSize().width > cancelButton.getPreferredSize().width) {
         cancelButton.setPreferredSize(okButton.getPreferredSize());
      } else {
         okButton.setPreferredSize(cancelButton.getPreferredSize());
      }

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      getContentPane().add(rangePanel, BorderLayout.NORTH);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      if (showScale) {
         Container scalePanel;

         if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            BorderedPanel sp = new BorderedPanel();
            sp.setBorder(new TitledBorder(SCALE_TITLE));
            scalePanel = sp;
         } else {
            JPanel sp = new JPanel();
            sp.setBorder(new TitledBorder(SCALE_TITLE));
            scalePanel = sp;
         }

         scaleCombo = new JComboBox();
         // Items go in SCALE_LABELS order, so combo index i means SCALE_FACTORS[i]; index 3, the
         // default set below, is 1.00.
         for (int i=0;i<SCALE_LABELS.length;i++) {
            scaleCombo.addItem(SCALE_LABELS[i]);
         }

         // Default is unity scale.
         scaleCombo.setSelectedIndex(3);
         scaleCombo.setToolTipText(SCALE_TOOLTIP);
         scalePanel.add(scaleCombo);
         getContentPane().add(scalePanel, BorderLayout.CENTER);
      }
      // pack runs after every panel is added so the preferred size used by setVisible includes the
      // optional scale panel.
      pack();
   }

   /**
    * Each time the dialog is shown, it is recentred on the owner and OK becomes the root pane's
    * default button, so Enter presses it. super.setVisible comes last because, for this modal
    * dialog, it blocks until the dialog is hidden.
    */
   public void setVisible(boolean visible) {
      if (visible) {
         Dimension size = getPreferredSize();
         Point locationPoint = DialogPositioner.centerOnComponent(owner, size);
         setLocation(locationPoint);

         JRootPane rp = getRootPane();
         if (rp != null) {
             rp.setDefaultButton(okButton);
         }
         okButton.requestFocus();
      }

      super.setVisible(visible);
   }

   public boolean isConfirmed() {
      return confirmed;
   }

   public int getSelectedFrom() {
      return selectedFrom;
   }

   public int getSelectedTo() {
      return selectedTo;
   }

   public double getSelectedScale() {
      return selectedScale;
   }

   /**
    * With All selected, the selection becomes the two sentinels. Otherwise both fields must parse
    * as integers, to must not be less than from, and each value must respect any limit that is
    * set. Empty or non-numeric text throws and returns false, leaving the previous selection
    * untouched. With limits 1 and 10, 3 to 12 fails because 12 exceeds 10, and 5 to 2 fails
    * because 2 minus 5 is negative.
    */
   private boolean validateRange() {
      try {
         if (allButton.isSelected()) {
            selectedFrom = FROM_UNSET;
            selectedTo = TO_UNSET;
            return true;
         }

         int iFrom;
         int iTo;
         if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            iFrom = Integer.parseInt(((TextField)fromField).getText());
            iTo = Integer.parseInt(((TextField)toField).getText());
         } else {
            iFrom = Integer.parseInt(((JTextField)fromField).getText());
            iTo = Integer.parseInt(((JTextField)toField).getText());
         }

         if (iTo - iFrom < 0) {
            return false;
         } else if (fromLimit != FROM_UNSET && iFrom < fromLimit) {
            return false;
         } else if (toLimit != TO_UNSET && iTo > toLimit) {
            return false;
         }

         selectedFrom = iFrom;
         selectedTo = iTo;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();

      if (source == cancelButton) {
         confirmed = false;
         setVisible(false);
      } else if (source == okButton) {
         confirmed = true;
         // confirmed is already true here; on a failed check the dialog stays open, and only
         // Cancel or closing the window set it back to false.
         if (validateRange()) {
            setVisible(false);

            // Evaluate scale
            if (scaleCombo != null) {
                // The scale is read only after validation passes. The bounds check skips an index
                // of -1, which getSelectedIndex returns when nothing is selected, so selectedScale
                // keeps its previous value.
                int si = scaleCombo.getSelectedIndex();
                if (si >= 0 && si < SCALE_FACTORS.length) {
                    selectedScale = SCALE_FACTORS[si];
                }
            }
         } else {
            // The message arguments are the two entered texts, as Integers when they parse. The
            // limits are appended, and the message naming the allowed range is chosen, as soon as
            // at least one limit was given.
            Vector args = new Vector();
            if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
               args.add(fieldValue(((TextField)fromField).getText()));
               args.add(fieldValue(((TextField)toField).getText()));
            } else {
               args.add(fieldValue(((JTextField)fromField).getText()));
               args.add(fieldValue(((JTextField)toField).getText()));
            }

            String message;
            if (fromLimit == FROM_UNSET && toLimit == TO_UNSET) {
               message = Messages.format(INVALID_RANGE_MESSAGE, args);
            } else {
               args.add(new Integer(fromLimit));
               args.add(new Integer(toLimit));
               message = Messages.format(INVALID_RANGE_WITHIN_MESSAGE, args);
            }

            ErrorMessage.showErrorMessage(this,
                INVALID_RANGE_HEADER, message, "");
         }
      } else {
         // Radio clicks switch whether the fields can be edited; the ButtonGroup keeps exactly one
         // of the two selected.
         if (source == allButton) {
            if (allButton.isSelected()) {
               fromField.setEnabled(false);
               toField.setEnabled(false);
            }
         } else if (source == pagesButton && pagesButton.isSelected()) {
            fromField.setEnabled(true);
            toField.setEnabled(true);
         }
      }
   }

   /**
    * The field text as an Integer, or the text itself when it is not a number.
    */
   private static Object fieldValue(String text) {
      // Lets the error message show numbers as numbers while still quoting non-numeric input
      // exactly as typed.
      try {
         return Integer.valueOf(text);
      } catch (NumberFormatException e) {
         return text;
      }
   }

   public void windowClosing(WindowEvent e)
   {
      // Closing through the window frame is treated the same as Cancel.
      if (e.getWindow() == this) {
         confirmed = false;
         setVisible(false);
      }
   }

   public void windowOpened(WindowEvent e) {
   }

   public void windowClosed(WindowEvent e) {
   }

   public void windowIconified(WindowEvent e) {
   }

   public void windowDeiconified(WindowEvent e) {
   }

   public void windowActivated(WindowEvent e) {
   }

   public void windowDeactivated(WindowEvent e) {
   }

   public static void main(String args[])
   {
      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
      }

      // Demo with pages 1 to 10 and no owner; because the dialog is modal, the result check runs
      // only after it is hidden.
      PageRangeDialog dialog = new PageRangeDialog(null, 1, 10);
      dialog.setVisible(true);
      if (dialog.isConfirmed()) {
         System.out.println("Selected range ["+
             dialog.getSelectedFrom()+" .. "+
             dialog.getSelectedTo()+"]");
      } else {
         System.out.println("Selection cancelled!");
      }
   }
}
