package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the members of the session (the participants window) and removes the chosen one from
 * the session through the portal.
 */
public class KickUserDialog extends JDialog implements ActionListener {

    private DefaultListModel members = new DefaultListModel();
    private JList memberList = new JList(members);
    private JButton removeButton;
    private JButton closeButton;

    public KickUserDialog(Frame parent) {
        super(parent, Messages.getBundle().getString("toolsMenuItemKickName"), false);
        ResourceBundle bundle = Messages.getBundle();

        memberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        memberList.setVisibleRowCount(8);
        memberList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                removeButton.setEnabled(memberList.getSelectedValue() != null);
            }
        });

        removeButton = new JButton(bundle.getString("removeButtonName"));
        removeButton.setEnabled(false);
        removeButton.addActionListener(this);
        closeButton = new JButton(bundle.getString("closeButtonName"));
        closeButton.addActionListener(this);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(removeButton);
        buttonPanel.add(closeButton);
        getContentPane().add(new JScrollPane(memberList), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocation(DialogPositioner.centerOnComponent(parent, getSize()));
    }

    /**
     * Fills the list with the current members but oneself, and shows the dialog.
     */
    public void refreshUserList() {
        members.removeAllElements();
        for (Enumeration e = CorridorFrame.getParticipantNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            if (!name.equalsIgnoreCase(NetUtil.getCname())) {
                members.addElement(name);
            }
        }
        setVisible(true);
        toFront();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            setVisible(false);
            return;
        }
        String name = (String) memberList.getSelectedValue();
        PortalConnector portal = SessionLauncher.getInstance().getPortalSession();
        // The portal answers 200 when the member has been removed from the session.
        if (name != null && portal != null && portal.kickUser(name) == 200) {
            members.removeElement(name);
        } else {
            System.err.println("Removing participant " + name + " failed");
        }
    }
}
