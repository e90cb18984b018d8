package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A private chat shown as a tab of the main window. It holds the chat pane of its private chat
 * window, with the member's info panel and a close button above it. The close button sends
 * "closePrivateMedia" to the close listeners.
 */
public class ClosableTabPanel extends JPanel implements TabItem {

    private PrivateChatFrame owner;
    private String title;
    private JPanel topPanel;
    private Component infoPanel;
    private CrossButton closeButton;

    public ClosableTabPanel(PrivateChatFrame owner, Component content, String title) {
        this.owner = owner;
        this.title = title;
        setLayout(new BorderLayout());
        topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);
        closeButton = new CrossButton();
        closeButton.setActionCommand("closePrivateMedia");
        topPanel.add(closeButton, BorderLayout.EAST);
        add(topPanel, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    public String getTitle() {
        return title;
    }

    public void setInfoPanel(Component panel) {
        if (infoPanel != null) {
            topPanel.remove(infoPanel);
        }
        infoPanel = panel;
        topPanel.add(panel, BorderLayout.CENTER);
        validate();
    }

    public void addCloseListener(ActionListener l) {
        closeButton.addActionListener(l);
    }

    public void removeCloseListener(ActionListener l) {
        closeButton.removeActionListener(l);
    }

    /**
     * Hands the Edit menu's clear command to the private chat window that owns the pane.
     */
    public void clearMessages() {
        owner.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Edit->ClearMessages"));
    }
}
