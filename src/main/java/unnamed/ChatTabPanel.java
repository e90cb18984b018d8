package unnamed;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;

/**
 * The chat tabs of the main window: the public chat and one tab per private chat.
 */
public class ChatTabPanel extends JTabbedPane {

    public void addTab(Container c, String name, boolean select) {
        addTab(name, c);
        if (select) {
            setSelectedComponent(c);
        }
    }

    public void removeTab(Container c) {
        remove(c);
    }

    /**
     * Brings the tab of this content to the front.
     */
    public void showTab(Container c) {
        if (indexOfComponent(c) >= 0) {
            setSelectedComponent(c);
        }
    }

    public void selectTab(TabItem item) {
        setSelectedComponent((Component) item);
    }

    public void removeAllTabs() {
        removeAll();
    }
}
