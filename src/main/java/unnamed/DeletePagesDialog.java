/*
 * Modal dialog that lets the user pick one or more pages to delete from a sorted list, previews
 * one selected page, and hands the chosen pages back to the caller. The constructor wraps and
 * sorts the pages, then builds either an AWT List or a JList using the same Java 1.4 brushed-metal
 * test that is repeated elsewhere, and lays out the preview, label, list and buttons. Selection
 * events from either kind of list go to selectPage, which moves the preview. Delete, Cancel,
 * Escape and the window close box all go through closeWithOption, which fills resultPages and
 * resultOption and hides the dialog, releasing the blocked showAndWait call.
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
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import prineto.util.OS;

public class DeletePagesDialog extends JDialog
        implements ActionListener, ListSelectionListener, WindowListener,
        ItemListener {
    
    // Localized initializations
    static {
        // Every label comes from Messages.getBundle(); ResourceBundle.getString throws
        // MissingResourceException for an absent key, which would make initialization of this
        // class fail.
        ResourceBundle s = Messages.getBundle();
        ResourceBundle b = Messages.getBundle();
        dialogTitle = s.getString("deletePagesDialogHeader");
        listText = s.getString("deletePagesListText");
        warningMessage = s.getString("deletePageWarningMessage");
        warningTitle = s.getString("deletePageWarningHeader");
        deleteButtonText = b.getString("deleteButtonName");
        cancelButtonText = b.getString("cancelButtonName");
        yesButtonText = b.getString("yesButtonName");
        yesToAllButtonText = b.getString("yesToAllButtonName");
        noButtonText = b.getString("noButtonName");
    }
    
    /**
     * These static finals are assigned by the static block above, which Java allows because the
     * assignments use simple names.
     */
    private static final String dialogTitle;
    private static final String listText;
    private static final String warningMessage;
    private static final String warningTitle;
    private static final String deleteButtonText;
    private static final String cancelButtonText;
    private static final String yesButtonText;
    private static final String yesToAllButtonText;
    private static final String noButtonText;
    
    /** Returned value (if different from CANCEL_OPTION) means deletion approved. */
    public static final int APPROVE_OPTION = 0;
    
    /** Returned value if deletion canceled. */
    public static final int CANCEL_OPTION = 1;
    
    /**
     * Holds either a java.awt.List or a JList; the handlers cast it using the same brushed-metal
     * test that chose its type, so the tests must stay in step.
     */
    private Component listComponent;
    private RadarView previewPanel;
    private JButton deleteButton;
    private JButton cancelButton;
    
    /**
     * Wrapped pages in sorted order; list row i always shows pages[i], which is what lets list
     * indices index this array.
     */
    private SortablePage[] pages;
    /**
     * Wrapper of the caller's default page, matched by identity; it stays null when that page is
     * not in the array.
     */
    private SortablePage selectedPage;
    /**
     * Sorted position of the page currently shown in the preview, found by binary search.
     */
    private int selectedIndex;
    /**
     * Filled only on the approve path of closeWithOption; stays null otherwise.
     */
    private Page[] resultPages;
    /**
     * Starts at 0, the value of APPROVE_OPTION, until closeWithOption sets it.
     */
    private int resultOption;
    
    public DeletePagesDialog(Frame owner, Page[] pages, Page defaultSelection) {
        // Modal, so setVisible(true) in showAndWait blocks until the dialog is hidden.
        super(owner, dialogTitle, true);
        
        Container pane = getContentPane();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        
        pane.setLayout(gridbag);
        
        // Items are of type SortablePage
        this.pages = new SortablePage[pages.length];
        for (int i = 0; i < pages.length; i++) {
            this.pages[i] = new SortablePage(pages[i]);
            // Identity comparison: an equal but distinct Page object does not count as the
            // default.
            if (defaultSelection == pages[i])
                selectedPage = this.pages[i];
        }
        // Sorting requires SortablePage to be Comparable, and the binary search below is only
        // valid on this sorted array.
        Arrays.sort(this.pages);
        selectedIndex = Arrays.binarySearch(this.pages, selectedPage);
        
        // Use an AWT List instead of a JList with the brushed metal look
        Component scrollPane;
        // Java 1.4 with the brushed metal look gets an AWT List; the same test picks the preview
        // border and button panel types and the cast in closeWithOption.
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            // Seven visible rows, with multiple selection enabled.
            List list = new List(7, true);
            for (int i = 0; i < this.pages.length; i++)
                list.add(this.pages[i].toString());
            list.select(selectedIndex);
            list.makeVisible(selectedIndex);
            list.addItemListener(this);
            listComponent = list;
            scrollPane = listComponent;
        }
        else {
            // The JList holds the SortablePage objects themselves, so getSelectedValue returns one
            // directly.
            JList list = new JList(this.pages);
            JScrollPane jsp = new JScrollPane(list);
            // Multiple intervals let several non-adjacent pages be deleted at once.
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.setVisibleRowCount(7);
            list.setSelectedIndex(selectedIndex);
            list.ensureIndexIsVisible(selectedIndex);
            list.addListSelectionListener(this);
            listComponent = list;
            scrollPane = jsp;
        }
        
        // Create radar view to show visual preview
        previewPanel = new RadarView(defaultSelection);
        previewPanel.setPreferredSize(new Dimension(100, 100));
        Container vp;
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            BorderedPanel bordered = new BorderedPanel(new BorderLayout());
            // Two-pixel border in a darker shade of the dialog's background.
            bordered.setBorder(new LineBorder(getBackground().darker(), 2));
            vp = bordered;
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(new LineBorder(getBackground().darker(), 2));
            vp = panel;
        }
        vp.add(previewPanel, BorderLayout.CENTER);
        
        // Bottom panel to hold buttons.
        Container bp;
        if (JavaVersion.isJava14() && OS.isBrushedMetal())
            bp = new BorderedPanel();
        else
            bp = new JPanel();
        
        deleteButton = new JButton(deleteButtonText);
        deleteButton.addActionListener(this);
        bp.add(deleteButton);
        
        
        cancelButton = new JButton(cancelButtonText);
        // Escape anywhere in the window fires this listener with cancelButton as the source, so
        // actionPerformed treats it as Cancel.
        cancelButton.registerKeyboardAction(this, cancelButton.getActionCommand(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        cancelButton.addActionListener(this);
        bp.add(cancelButton);
        
        // Do visual layout.
        c.gridx = 0;
        // The preview sits in column 0 across rows 0 and 1 and takes all spare width and height
        // (weights 1.0).
        c.gridy = 0;
        c.gridheight = 2;
        c.insets = new Insets(5, 5, 20, 5);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        gridbag.setConstraints(vp, c);
        pane.add(vp);
        
        // The button panel goes on row 2 across both columns; gridx 0, fill BOTH and anchor
        // NORTHWEST carry over from above, and weighty 0 keeps its height fixed.
        c.gridy = 2;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.insets = new Insets(0, 20, 5, 20);
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        gridbag.setConstraints(bp, c);
        pane.add(bp);
        
        
        // The same constraints object is reused because setConstraints stores a copy; every field
        // that must differ for the label is reset here.
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.insets = new Insets(5, 5, 0, 5);
        JLabel sl = new JLabel(listText);
        gridbag.setConstraints(sl, c);
        pane.add(sl);
        
        // The list sits under its label in column 1 and only stretches horizontally.
        c.gridy = 1;
        c.insets = new Insets(5, 5, 20, 5);
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(scrollPane, c);
        pane.add(scrollPane);
        
        // pack sizes the dialog to its content before it is centered on the owner.
        pack();
        // Routes the window close box to Cancel through windowClosing.
        addWindowListener(this);
        
        setLocation(DialogPositioner.centerOnComponent(owner, getPreferredSize()));
    }
    
    /** Shows the dialog and waits for user to select option or cancel. */
    public Page[] showAndWait() {
        // Enter triggers Delete through the default button.
        JRootPane rp = getRootPane();
        if (rp != null)
            rp.setDefaultButton(deleteButton);
        
        listComponent.requestFocus();
        // Blocks until closeWithOption hides the dialog.
        setVisible(true);
        // Cancel returns null; an approval returns the pages confirmed in closeWithOption.
        if (resultOption == CANCEL_OPTION)
            return null;
        return resultPages;
    }
    
    /**
     * Moves the preview to p after clearing the old page's selected flag. Example: default B, user
     * clicks C then D; clicking C leaves B selected because B is the default, and clicking D
     * clears C.
     */
    private void selectPage(SortablePage p) {
        // Deselect the previously shown page unless it is the initial selection
        if (pages[selectedIndex] != p && pages[selectedIndex] != selectedPage)
            pages[selectedIndex].document.setSelected(false);
        
        // The binary search finds p's sorted position, which is also its list row.
        selectedIndex = Arrays.binarySearch(pages, p);
        previewPanel.setDocument(pages[selectedIndex].document);
    }
    
    public void valueChanged(ListSelectionEvent e) {
        // getSelectedValue returns the entry at the lowest selected index, or null when the
        // selection is cleared, in which case the preview stays as it is.
        if (e.getSource() == listComponent) {
            SortablePage p = (SortablePage) ((JList) listComponent).getSelectedValue();
            if (p != null)
                selectPage(p);
        }
    }
    
    public void itemStateChanged(ItemEvent e) {
        // The first returned selected index is previewed; an empty selection changes nothing.
        if (e.getSource() == listComponent) {
            int[] indices = ((List) listComponent).getSelectedIndexes();
            if (indices != null && indices.length > 0)
                selectPage(pages[indices[0]]);
        }
    }
    
    /**
     * Only the two buttons are acted on; the Escape binding arrives here with cancelButton as its
     * source.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            closeWithOption(CANCEL_OPTION);
            return;
        }
        else if (e.getSource() == deleteButton) {
            closeWithOption(APPROVE_OPTION);
            return;
        }
    }
    
    // Collects the selected pages into the result and sets the result option.
    private void closeWithOption(int option) {
        // Only approval gathers pages; cancel goes straight to storing the option and closing.
        if (option == APPROVE_OPTION) {
            int[] selected;
            // Must match the test that chose listComponent's type, or the cast throws
            // ClassCastException.
            if (JavaVersion.isJava14() && OS.isBrushedMetal())
                selected = ((List) listComponent).getSelectedIndexes();
            else
                selected = ((JList) listComponent).getSelectedIndices();
            
            if (selected != null) {
                Vector v = new Vector();
                boolean yesToAll = false;
                // Walks the selected rows in the order returned, mapping each row to its page by
                // index.
                for (int i = 0; i < selected.length; i++) {
                    Page page = pages[selected[i]].document;
                    // Ask before deleting unless "yes to all" was chosen
                    if (!OS.isMacintosh() && page.board.major != AppSettings.localCnameHash && !yesToAll) {
                        String[] inserts = new String[]{page.getTitle(), ParticipantNames.getInstance().getName(page.board.major)};
                        String message = Messages.format(warningMessage, inserts);
                        final int YES = 0;
                        final int YES_TO_ALL = 1;
                        final int NO = 2;
                        String[] options = new String[]{yesButtonText, yesToAllButtonText, noButtonText, cancelButtonText};
                        // showOptionDialog returns the index of the pressed option, so 0 to 2
                        // match YES, YES_TO_ALL and NO; the fourth button (3) or closing the
                        // prompt (CLOSED_OPTION, -1) falls to the last branch below.
                        int result = JOptionPane.showOptionDialog(this, message, warningTitle, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                        // Yes to All skips the rest of the prompts, No drops just this page, and
                        // any other answer returns without setting resultOption or hiding, so the
                        // delete dialog stays open. Example: with three prompted pages, answering
                        // Yes, No, Yes gives two pages; Yes to All on the first gives all three.
                        if (result == YES_TO_ALL)
                            yesToAll = true;
                        else if (result == NO)
                            continue;
                        else if (result != YES)
                            return;
                    }
                    // The Vector keeps the pages in list order.
                    v.add(page);
                }
                resultPages = new Page[v.size()];
                v.copyInto(resultPages);
            }
        }
        // Reached on the approve path only after every prompt got Yes, Yes to All or No.
        resultOption = option;
        // Hiding the modal dialog is what lets showAndWait return; dispose then frees its native
        // resources.
        setVisible(false);
        dispose();
    }
    
    public void windowClosing(WindowEvent e) {
        // Closing the window counts as Cancel.
        if (e.getWindow() == this)
            closeWithOption(CANCEL_OPTION);
    }
    
    /**
     * The remaining WindowListener callbacks are required by the interface but do nothing.
     */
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
}
