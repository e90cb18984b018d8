/*
 * Provides a panel with three combo boxes for font family, style and point size above a bevelled
 * preview that draws the sample text in the chosen font. The constructor fills the boxes from
 * FontFamilies, builds a style label to value map, selects the starting font and only then
 * registers itself as item listener on all three boxes. Each later selection change is rebuilt
 * into a Font in itemStateChanged and, when it differs from selectedFont, updates the preview and
 * fires one ActionEvent through the multicaster chain kept by addActionListener and
 * removeActionListener.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

public class FontChooser extends JPanel implements ItemListener {
    private static final String plainStyleName;
    private static final String boldStyleName;
    private static final String italicStyleName;
    private static final String boldItalicStyleName;
    private static final String fontTypeTooltip;
    private static final String fontStyleTooltip;
    private static final String fontSizeTooltip;
    public static final String fontSampleText;

    static {
        ResourceBundle bundle = Messages.getBundle();
        plainStyleName = bundle.getString("styleLabelPlainName");
        boldStyleName = bundle.getString("styleLabelBoldName");
        italicStyleName = bundle.getString("styleLabelItalicName");
        boldItalicStyleName = bundle.getString("styleLabelBoldItalicName");
        fontTypeTooltip = bundle.getString("fontTypeTooltip");
        fontStyleTooltip = bundle.getString("fontStyleTooltip");
        fontSizeTooltip = bundle.getString("fontSizeTooltip");
        fontSampleText = bundle.getString("fontSampleText");
    }

    /**
     * Head of an AWTEventMulticaster chain; it is null while no listener is registered, which is
     * why fireActionEvent checks it.
     */
    private ActionListener actionListener;
    private String actionCommand = "FontSelected";
    private JComboBox fontNameBox, fontStyleBox, fontSizeBox;
    private Font selectedFont;
    private TextLabel samplePanel;

    private int[] fontSizes = {8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28};
    private int[] styleValues = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.ITALIC | Font.BOLD };
    /**
     * Parallel to styleValues: label i belongs to value i, and itemStateChanged turns the style
     * box index straight back into styleValues, so both arrays must keep the same order and
     * length.
     */
    private String[] styleLabels = { plainStyleName, boldStyleName, italicStyleName, boldItalicStyleName };

    private BidirectionalMap styleNames;
    private FontFamilies fontUtil;

    {
        // Instance initializers run before the constructor body, so fontUtil is ready when the
        // constructor derives the default font and reads family names.
        fontUtil = FontFamilies.getInstance();
    }

    public FontChooser() {
        this(null);
    }

    public FontChooser(Font theFont) {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        // Without a font the chooser starts at Serif, plain, 14 points.
        if (null == theFont) {
            theFont = fontUtil.deriveFont("Serif", Font.PLAIN, 14);
        }
        Font font = theFont;

        int maxSize = 0;
        int style = font.getStyle();
        int maxHeight = 0;

        fontNameBox = new JComboBox();
        fontNameBox.setToolTipText(fontTypeTooltip);

        fontStyleBox = new JComboBox();
        fontStyleBox.setToolTipText(fontStyleTooltip);

        fontSizeBox = new JComboBox();
        fontSizeBox.setToolTipText(fontSizeTooltip);

        // Populate the Choices.

        String[] fontNames = fontUtil.getFamilyNames();
        maxSize = 0;

        // The point sizes from fontUtil replace the field's initial array; the size box is filled
        // from this array in order, so a size box index is also an index into fontSizes.
        fontSizes = fontUtil.getPointSizes();

        // measure the sample text in the largest bold italic size of every family
        for (int i = 0; i < fontNames.length; i++) {

            // The last entry of fontSizes is taken as the largest, and at least one size must
            // exist or the index is out of range; with sizes ending in 28, every family is
            // measured at 28 point bold italic, keeping the widest sample width and the tallest
            // line height.
            fontNameBox.addItem(fontNames[i]);
            FontMetrics metrics = getFontMetrics(fontUtil.deriveFont(fontNames[i], Font.BOLD | Font.ITALIC,
                    fontSizes[fontSizes.length - 1]));
            maxSize = Math.max(maxSize, metrics.stringWidth(fontSampleText));
            maxHeight = Math.max(maxHeight, metrics.getHeight());
        }
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeBox.addItem(String.valueOf(fontSizes[i]));
        }

        // Populate the styles.

        styleNames = new BidirectionalMap();
        for (int i = 0; i < styleValues.length; i++) {
            // Each style label is stored with its Font style value, so a style from a Font can
            // later be turned back into the label shown in the box.
            styleNames.put(styleLabels[i], new Integer(styleValues[i]));
            fontStyleBox.addItem(styleLabels[i]);
        }

        // These selections run before the item listeners are added below, so building the chooser
        // fires no ActionEvent; a size or name that is not in a non-editable box leaves that box's
        // selection unchanged.
        fontSizeBox.setSelectedItem(String.valueOf(font.getSize()));
        fontNameBox.setSelectedItem(font.getName());
        fontStyleBox.setSelectedItem(styleNames.get(new Integer(font.getStyle())));
        selectedFont = font;

        // Lay out the top-level components.

        this.setLayout(layout);

        // The preview is sized from the widest and tallest measurement above, so switching to any
        // family or size should not resize the panel.
        samplePanel = new TextLabel(fontSampleText, selectedFont, new Dimension(maxSize, maxHeight));
        JPanel centerPanel = new JPanel();
        centerPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(samplePanel, BorderLayout.CENTER);

        // Row 0 holds the name, style and size boxes in columns 0 to 2, and row 1 holds the
        // preview spanning all three columns, each with a 4 pixel inset.
        constraints.insets = new Insets(4, 4, 4, 4);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        layout.setConstraints(fontNameBox, constraints);
        this.add(fontNameBox);

        constraints.gridx++;
        layout.setConstraints(fontStyleBox, constraints);
        this.add(fontStyleBox);

        constraints.gridx++;
        layout.setConstraints(fontSizeBox, constraints);
        this.add(fontSizeBox);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        layout.setConstraints(centerPanel, constraints);
        this.add(centerPanel);

        fontNameBox.addItemListener(this);
        fontStyleBox.addItemListener(this);
        fontSizeBox.addItemListener(this);
    }

    public int[] getFontSizes() {
        return fontSizes;
    }

    public void setSelectedFont(Font font) {
        // The boxes already have listeners here, so each setSelectedItem can run itemStateChanged,
        // which reads all three boxes at that moment and may fire an ActionEvent before
        // selectedFont is assigned below.
        fontSizeBox.setSelectedItem(String.valueOf(font.getSize()));
        fontNameBox.setSelectedItem(font.getName());
        fontStyleBox.setSelectedItem(styleNames.get(new Integer(font.getStyle())));
        selectedFont = font;
        samplePanel.setFont(selectedFont);
    }

    public Font getSelectedFont() {
        return selectedFont;
    }

    public void setActionCommand(String command) {
        actionCommand = command;
    }

    public void addActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }

    /**
     * Public so code can also push an event to every registered listener directly; with no
     * listeners it does nothing.
     */
    public void fireActionEvent(ActionEvent event) {
        if (actionListener != null) {
            actionListener.actionPerformed(event);
        }
    }

    public void itemStateChanged(ItemEvent event) {
        // A combo box reports a DESELECTED and a SELECTED change for one switch, so only SELECTED
        // is handled to build the font once.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            String fontName = (String) fontNameBox.getSelectedItem();
            // Style index 3 maps to ITALIC | BOLD, which equals 3, and size index 2 maps to the
            // third entry of fontSizes.
            int fontStyle = styleValues[fontStyleBox.getSelectedIndex()];
            int fontSize = fontSizes[fontSizeBox.getSelectedIndex()];
            Font font = new Font(fontName, fontStyle, fontSize);
            // Choosing the same font again fires nothing; Font.equals compares name, style and
            // size.
            if (!font.equals(selectedFont)) {
                samplePanel.setFont(font);
                selectedFont = font;
                fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand));
            }
        }
    }
}
