/*
 * A transparent panel that wraps a PageSelector. Each layer method is passed directly to one page
 * method, and the selector's action events are sent on to this panel's own listeners. It also
 * turns item events from its comboBox field and page-number adjustments into action events of its
 * own, with the commands "SelectedLayer" and "PageNrChanged".
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class LayerSelector
extends JPanel
implements ActionListener, ItemListener {

    private static final String layerPattern;
    private static final String layerComboBoxTooltip;

    static {
        ResourceBundle bundle = Messages.getBundle();
        layerPattern = bundle.getString("layerPattern");
        layerComboBoxTooltip = bundle.getString("layerComboBoxTooltip");
    }

    public ActionListener actionListener;

    private JComboBox comboBox;
    public PageSelector layerComboBox;

    /**
     * Updated only in itemStateChanged, from the comboBox field's selection.
     */
    private short selectedIndex = 0;

    public LayerSelector(WhiteboardFrame wb) {

        super();
        // Left layout with no gaps plus the zero insets below place the page selector flush at the
        // panel's top left.
        this.setOpaque(false);

        this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        this.layerComboBox = new PageSelector(wb);
        // Registers this panel so the selector's events arrive in actionPerformed and are passed
        // on to this panel's listeners.
        this.layerComboBox.addActionListener(this);
        this.add(this.layerComboBox);

    }

    public void setLayer(Key key) {
        this.layerComboBox.setSelectedPage(key);
    }

    public Insets getInsets() { // Override
        return new Insets(0, 0, 0, 0);
    }

    public Key getLayer() {
        return this.layerComboBox.getSelectedPage();
    }

    public short getSelectedIndex() {
        return this.selectedIndex;
    }

    public void addLayers(Page page) {
        this.layerComboBox.addPage(page);
    }

    public void removeLayer(Key key) {
        this.layerComboBox.removePage(key);
    }

    public void replaceLayer(Key key) {
        this.layerComboBox.updatePage(key);
    }

    /**
     * Both this method and collapseLayers only move the page selector's selection, to the previous
     * and next page.
     */
    public void clearLayers() {
        this.layerComboBox.selectPreviousPage();
    }

    public void collapseLayers() {
        this.layerComboBox.selectNextPage();
    }

    public void addActionListener(ActionListener l) {
        this.actionListener = AWTEventMulticaster.add(this.actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        this.actionListener = AWTEventMulticaster.remove(this.actionListener, l);
    }

    public void fireActionEvent(ActionEvent e) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(e);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        ActionEvent actionEvent = null;
        // Events from any other source are ignored and fire nothing.
        if (source == this.comboBox) {
            this.selectedIndex = (short) this.comboBox.getSelectedIndex();
            actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "SelectedLayer");
        }
        if (actionEvent != null) {
            this.fireActionEvent(actionEvent);
        }
    }

    public void actionPerformed(ActionEvent e) {
        // The event is passed on as received, keeping its original source and command.
        this.fireActionEvent(e);
    }

    public void onPageNrChanged(AdjustmentEvent e) {
        // Uses this panel as the source, with nothing from the adjustment event carried over.
        this.fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "PageNrChanged"));
    }

    public void closeLayerSelector() {
        // The comboBox field may be null, so it is checked before hiding its popup; the page list
        // is always hidden.
        if (this.comboBox != null) {
            this.comboBox.hidePopup();
        }
        this.layerComboBox.hidePageList();
    }

    public static void main(String[] args) {
    }

}
