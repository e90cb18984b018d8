package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabs with an extra panel below them for status output. Style 0 puts the tabs on top, style 1
 * at the bottom.
 */
public class TabbedPanel extends JPanel {

    private JTabbedPane tabs;
    private JPanel extraPanel;

    public TabbedPanel(int style) {
        setLayout(new BorderLayout());
        tabs = new JTabbedPane(style == 1 ? JTabbedPane.BOTTOM : JTabbedPane.TOP);
        extraPanel = new JPanel(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        add(extraPanel, BorderLayout.SOUTH);
    }

    public void addTabWithTooltip(String title, Image icon, Component comp, String toolTip) {
        tabs.addTab(title, icon == null ? null : new ImageIcon(icon), comp, toolTip);
    }

    public void selectComponent(Component comp) {
        tabs.setSelectedComponent(comp);
    }

    public Component getSelectedComponent() {
        return tabs.getSelectedComponent();
    }

    public JPanel getExtraPanel() {
        return extraPanel;
    }

    public void removeAllTabs() {
        tabs.removeAll();
    }

    /** The listener hears of a change of tab with this panel as the source. */
    public void addChangeListener(final ChangeListener l) {
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                l.stateChanged(new ChangeEvent(TabbedPanel.this));
            }
        });
    }
}
