package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import prineto.util.OS;

/**
 * Shows the session index
 */
public class IndexWindow extends JWindow implements TreeSelectionListener, ItemListener, ActionListener {

    /**
     * Event sent when an index entry with a value is selected
     */
    public static final int EVENT_SELECT = 0x200;

    /**
     * Event sent to query the value for a new index entry
     */
    public static final int EVENT_QUERY = 0x201;

    /**
     * Event sent when the load button is pressed
     */
    public static final int EVENT_LOAD = 0x202;

    /**
     * Event sent when the save button is pressed
     */
    public static final int EVENT_SAVE = 0x203;

    /**
     * Filename of image for showing index button
     */
    public static final String IMAGE_PATH = "prineto/img/vcr_index.jbm";

    // Command IDs
    private static final String ADD_COMMAND = "addActionCommand";
    private static final String INSERT_COMMAND = "insertActionCommand";
    private static final String REMOVE_COMMAND = "removeActionCommand";
    private static final String EDIT_COMMAND = "editActionCommand";
    private static final String LOAD_COMMAND = "loadActionCommand";
    private static final String SAVE_COMMAND = "saveActionCommand";

    // Labels, messages, buttons
    private static final String EMPTY_INDEX_TOOLTIP;
    private static final String INDEX_TOOLTIP;
    private static final String NO_SELECTION_HEADER;
    private static final String NO_SELECTION_MESSAGE;
    private static final String ADD_NODE_LABEL;
    private static final String DUPLICATE_NAME_HEADER;
    private static final String DUPLICATE_NAME_MESSAGE;
    private static final String INSERT_NODE_LABEL;
    private static final String ROOT_EDIT_HEADER;
    private static final String ROOT_EDIT_MESSAGE;
    private static final String EDIT_NODE_LABEL;
    private static final String NODE_NAME;
    private static final String ADD_BUTTON_NAME;
    private static final String INSERT_BUTTON_NAME;
    private static final String REMOVE_BUTTON_NAME;
    private static final String EDIT_BUTTON_NAME;
    private static final String LOAD_BUTTON_NAME;
    private static final String SAVE_BUTTON_NAME;

    // Index panel data
    private Hashtable nodeValues;
    private JTree tree;
    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;
    private JScrollPane scroller = null;
    private IndexListener listener;

    private ImageToggleButton indexButton;
    private boolean buttonsVisible = false;
    private boolean modified = false;
    private Frame owner;
    private IndexDialog entryDialog;

    private JPanel buttonPanel;
    private JComponent addButton;
    private JComponent insertButton;
    private JComponent removeButton;
    private JComponent editButton;
    private JComponent loadButton;
    private JComponent saveButton;

    static {
        // A missing key throws MissingResourceException and fails class initialization.
        ResourceBundle messageBundle = Messages.getBundle();
        ResourceBundle buttonBundle = Messages.getBundle();

        EMPTY_INDEX_TOOLTIP = messageBundle.getString("emptyIndexButtonTooltip");
        INDEX_TOOLTIP = messageBundle.getString("indexButtonTooltip");
        NO_SELECTION_HEADER = messageBundle.getString("noSelectedItemHeader");
        NO_SELECTION_MESSAGE = messageBundle.getString("noSelectedItemMessage");
        ADD_NODE_LABEL = messageBundle.getString("addNodeLabel");
        DUPLICATE_NAME_HEADER = messageBundle.getString("duplicateNameHeader");
        DUPLICATE_NAME_MESSAGE = messageBundle.getString("duplicateNameMessage");
        INSERT_NODE_LABEL = messageBundle.getString("insertNodeLabel");
        ROOT_EDIT_HEADER = messageBundle.getString("rootEditHeader");
        ROOT_EDIT_MESSAGE = messageBundle.getString("rootEditMessage");
        EDIT_NODE_LABEL = messageBundle.getString("editNodeLabel");
        NODE_NAME = messageBundle.getString("nodeName");
        ADD_BUTTON_NAME = buttonBundle.getString("addButtonName");
        INSERT_BUTTON_NAME = buttonBundle.getString("insertButtonName");
        REMOVE_BUTTON_NAME = buttonBundle.getString("removeButtonName");
        EDIT_BUTTON_NAME = buttonBundle.getString("editButtonName");
        LOAD_BUTTON_NAME = buttonBundle.getString("loadButtonName");
        SAVE_BUTTON_NAME = buttonBundle.getString("saveButtonName");
    }

    /**
     * Constructs the object.
     */
    public IndexWindow(IndexListener listener, Frame owner) {
        super(owner);
        this.owner = owner;
        this.listener = listener;

        Image image = null;
        // A failed image load is only logged; the button is then built with a null image.
        try {
            image = ImageLoader.getResourceImage(IMAGE_PATH);
        } catch (Exception ex) {
            System.err.println(ex);
        }

        if (OS.isMacintosh()) {
            indexButton = new MacButton(image);
        } else {
            indexButton = new XpButton(image);
        }
        indexButton.addItemListener(this);
        indexButton.setMargin(new Insets(0, 0, 0, 0));
        // Starts disabled with the empty-index tooltip; setIndexEnabled or setButtonsVisible(true)
        // enables it.
        indexButton.setEnabled(false);
        indexButton.setToolTipText(EMPTY_INDEX_TOOLTIP);
    }

    /**
     * Tells if the index window should have buttons.
     * @param select <b>true</b> if buttons should be shown
     */
    public synchronized void setButtonsVisible(boolean select) {
        // Stored so that a later loadIndex applies it; until loadIndex has run there is no panel
        // to move.
        this.buttonsVisible = select;

        if (buttonPanel != null) {
            // Removed first so that showing twice doesn't add the panel twice; hiding is just this
            // removal.
            getContentPane().remove(buttonPanel);
            if (select) {
                // Showing the buttons also enables the index button; hiding them leaves its state
                // as it is.
                indexButton.setEnabled(true);
                getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            }
            validate();
        }
    }

    /**
     * Returns <b>true</b> if the window has been modified.
     * @return <b>true</b> if the window has been modified.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Clears the modified flag, so the window is no longer considered
     * to have been modified.
     */
    public void clearModified() {
        modified = false;
    }

    /**
     * Returns the index button.
     * @return the button which toggles the display of the index dialog.
     */
    public JComponent getIndexButton() {
        return indexButton;
    }

    /**
     * Sets the index button enabled.
     * @param select <b>true</b> to not gray out the button
     */
    public void setIndexEnabled(boolean select) {
        // The tooltip switches to the normal text even when disabling.
        indexButton.setToolTipText(INDEX_TOOLTIP);
        indexButton.setEnabled(select);
    }

    /**
     * ItemListener interface implementation.
     * @param event the item event
     */
    public void itemStateChanged(ItemEvent event) {

        if (event.getSource() == indexButton) {
            // The toggle state drives visibility: selected shows the window at the button,
            // released hides it.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                showAtButton();
            } else {
                setVisible(false);
            }

            return;
        }
    }

    /**
     * ActionListener interface Implementation.
     * @param event the action event
     */
    public void actionPerformed(ActionEvent event) {
        String key = event.getActionCommand();

        if (ADD_COMMAND.equals(key)) {
            addNode();
        }

        if (INSERT_COMMAND.equals(key)) {
            insertNode();
        }

        if (REMOVE_COMMAND.equals(key)) {
            removeSelected();
        }

        if (EDIT_COMMAND.equals(key)) {
            editNode();
        }

        // Load and save are only forwarded to the listener with -1 as the value; without a
        // listener they do nothing.
        if (LOAD_COMMAND.equals(key) && listener != null) {
            listener.apply(EVENT_LOAD, -1);
        }

        if (SAVE_COMMAND.equals(key) && listener != null) {
            listener.apply(EVENT_SAVE, -1);
        }
    }

    /**
     * Loads an index from an encoded string. Each line in the string must be of the
     * form "&lt;type&gt;&lt;level&gt;&lt;time&gt;&lt;name&gt;".<br>
     * <b>&lt;type&gt;</b> tells whether the index has a time specified; this
     * value is 1 if a <b>&lt;time&gt;</b> value is specified, otherwise
     * <b>&lt;type&gt;</b> is 0.<br>
     * <b>&lt;level&gt;</b> specifies the current level, where each
     * level represents a branch from parent to children.
     * <b>&lt;level&gt;</b> starts with 0 which is the top level.<br>
     * <b>&lt;time&gt;</b> specifies the time value when <b>&lt;type&gt;</b> is 1.<br>
     * <b>&lt;name&gt;</b> specifies the item name.<br>
     * A typical index string could, for instance look like this:
     * <center><code>
     * 1 0 -1 Movie 1
     * 0 1 Scene 1
     * 1 2 5000 Scene 2
     * 1 0 -1 Movie 2
     * 1 1 -1 Scene 2
     * 1 2 10000 Scene 2a
     * 1 2 13000 Scene 2b
     * 1 1 15000 Scene 2c
     * 1 0 -1 Movie 3
     * 1 1 18000 Scene 3
     * 0 2 Scene 3a
     * 1 3 22000 Scene 3b
     * 1 3 25000 Scene 3c
     * 1 2 28000 Scene 3d
     * 1 0 30000 Credits
     * </code></center>
     * @param indexText a string as above
     */
    public void loadIndex(String indexText) {

        // nodeValues must exist and be empty before createTree, which fills it while parsing.
        if (nodeValues != null) {
            nodeValues.clear();
        } else {
            nodeValues = new Hashtable();
        }
        tree = createTree(indexText != null ? indexText : "");
        ((JComponent) getContentPane()).setBorder(new LineBorder(getBackground(), 2));
        indexButton.setToolTipText(INDEX_TOOLTIP);
        // Hides the window when the button moves or leaves its container, so the window doesn't
        // stay open away from the button.
        if (scroller == null) {
            indexButton.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) { }
                public void ancestorRemoved(AncestorEvent event) { hideWindow(); }
                public void ancestorMoved(AncestorEvent event) { hideWindow(); }
            });
        }
        // A repeat load replaces the old tree view instead of stacking a second one.
        if (scroller != null) {
            getContentPane().remove(scroller);
        }
        scroller = UiStyles.createScrollPane(tree);
        scroller.setPreferredSize(new Dimension(220, 200));
        getContentPane().add(scroller, BorderLayout.CENTER);

        // The panel is rebuilt on each load. The visibility flag stored by setButtonsVisible is
        // applied below.
        if (buttonPanel != null) {
            getContentPane().remove(buttonPanel);
        }
        buttonPanel = new JPanel();
        buttonPanel.setBackground(UiStyles.getBackgroundFor(buttonPanel));
        if (OS.isMacintosh()) {
            addButton = new MacButton(false, ADD_BUTTON_NAME);
            ((MacButton) addButton).addActionListener(this);
            ((MacButton) addButton).setActionCommand(ADD_COMMAND);
            insertButton = new MacButton(false, INSERT_BUTTON_NAME);
            ((MacButton) insertButton).setActionCommand(INSERT_COMMAND);
            ((MacButton) insertButton).addActionListener(this);
            removeButton = new MacButton(false, REMOVE_BUTTON_NAME);
            ((MacButton) removeButton).setActionCommand(REMOVE_COMMAND);
            ((MacButton) removeButton).addActionListener(this);
            editButton = new MacButton(false, EDIT_BUTTON_NAME);
            ((MacButton) editButton).setActionCommand(EDIT_COMMAND);
            ((MacButton) editButton).addActionListener(this);
            loadButton = new MacButton(false, LOAD_BUTTON_NAME);
            ((MacButton) loadButton).setActionCommand(LOAD_COMMAND);
            ((MacButton) loadButton).addActionListener(this);
            saveButton = new MacButton(false, SAVE_BUTTON_NAME);
            ((MacButton) saveButton).setActionCommand(SAVE_COMMAND);
            ((MacButton) saveButton).addActionListener(this);
        } else {
            addButton = new JButton(ADD_BUTTON_NAME);
            ((JButton) addButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) addButton).addActionListener(this);
            ((JButton) addButton).setActionCommand(ADD_COMMAND);
            insertButton = new JButton(INSERT_BUTTON_NAME);
            ((JButton) insertButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) insertButton).setActionCommand(INSERT_COMMAND);
            ((JButton) insertButton).addActionListener(this);
            removeButton = new JButton(REMOVE_BUTTON_NAME);
            ((JButton) removeButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) removeButton).setActionCommand(REMOVE_COMMAND);
            ((JButton) removeButton).addActionListener(this);
            editButton = new JButton(EDIT_BUTTON_NAME);
            ((JButton) editButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) editButton).setActionCommand(EDIT_COMMAND);
            ((JButton) editButton).addActionListener(this);
            loadButton = new JButton(LOAD_BUTTON_NAME);
            ((JButton) loadButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) loadButton).setActionCommand(LOAD_COMMAND);
            ((JButton) loadButton).addActionListener(this);
            saveButton = new JButton(SAVE_BUTTON_NAME);
            ((JButton) saveButton).setMargin(new Insets(0, 0, 0, 0));
            ((JButton) saveButton).setActionCommand(SAVE_COMMAND);
            ((JButton) saveButton).addActionListener(this);
        }
        buttonPanel.add(addButton);
        buttonPanel.add(insertButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(editButton);
        buttonPanel.add(loadButton);
        buttonPanel.add(saveButton);

        // All six buttons share a 9 point plain font derived from the add button's default font.
        Font buttonFont = addButton.getFont().deriveFont(Font.PLAIN, 9);
        addButton.setFont(buttonFont);
        insertButton.setFont(buttonFont);
        removeButton.setFont(buttonFont);
        editButton.setFont(buttonFont);
        loadButton.setFont(buttonFont);
        saveButton.setFont(buttonFont);
        if (entryDialog == null) {
            entryDialog = new IndexDialog(owner);
        }
        if (buttonsVisible) {
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }
        // Sizes the window to the 220x200 scroller plus the button panel when it is shown.
        pack();
    }

    /**
     * Shows the index panel at current position, which should be
     * a point on the screen where the index button is located.
     */
    public void showAtButton() {
        // getLocationOnScreen throws IllegalComponentStateException if the button isn't showing.
        Point loc = indexButton.getLocationOnScreen();
        // Anchors 10 pixels right of and below the button's top-left corner.
        Point anchor = DialogPositioner.placeAtAnchor(getSize(), loc.x + 10, loc.y + 10, DialogPositioner.POSITION_RIGHT, 10);
        // Each show starts scrolled to the top of the index.
        scroller.getViewport().setViewPosition(new Point(0, 0));
        setLocation(anchor.x, anchor.y);
        setVisible(true);
        toFront();
    }

    /**
     * Hides the index window if it is currently visible. Clicks the index
     * button to make sure it's released.
     */
    public void hideWindow() {

        // The visibility check matters: clicking an already released button would select it again
        // and reopen the window.
        if (isVisible()) {
            setVisible(false);
            // Releasing the button fires itemStateChanged, which hides the window again; that
            // second call has no effect.
            indexButton.doClick();
        }
    }

    /**
     * The tree's selection model listener.
     * @param event indicates the items selected and deselected.
     */
    public void valueChanged(TreeSelectionEvent event) {
        TreePath path = tree.getSelectionPath();

        if (path != null) {
            // TreePath.toString() has the same form as pathKey, so this finds the stored time.
            // Entries without a time give -1 and send no event.
            int value = getIndexValue(path.toString());

            if (listener != null && value >= 0) {
                listener.apply(EVENT_SELECT, value);
            }
        }
    }

    /*
     * Removes the currently selected node and any child nodes.
     * Does NOT query the user before doing the removal.
     */
    private void removeSelected() {
        TreePath path = tree.getSelectionPath();

        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

            removeNode(treeModel, node);
            // path.toString() equals the node's pathKey, so this clears the stored times of the
            // node and its descendants.
            removeKeysWithPrefix(path.toString());
        } else {
            showError(NO_SELECTION_HEADER, NO_SELECTION_MESSAGE);
        }
    }

    /*
     * Adds a new node as the last child node under the
     * currently selected node.
     */
    private void addNode() {
        DefaultMutableTreeNode parent = null;
        TreePath path = tree.getSelectionPath();
        String childName = null;

        int value = -1;

        // With no selection the entry goes under the hidden root, that is, at top level.
        if (path == null) {
            parent = rootNode;
        } else {
            parent = (DefaultMutableTreeNode) path.getLastPathComponent();
        }

        String title = Messages.format(ADD_NODE_LABEL, parent.toString());
        entryDialog.setTitle(title);
        entryDialog.setIndexName("");
        // The time is prefilled with the listener's EVENT_QUERY answer, or 0 without a listener.
        entryDialog.setIndexTime(queryIndexValue());
        entryDialog.setVisible(true);

        if (entryDialog.isConfirmed()) {
            childName = entryDialog.getIndexName();
            value = entryDialog.getIndexTime();

            // Names must be unique among siblings, because stored times are keyed by the path of
            // names.
            if (!hasChildNamed(parent, childName)) {
                DefaultMutableTreeNode child = addChild(treeModel, parent, childName);

                // -1 from the dialog means no time: nothing is stored, and toText writes the entry
                // with -1.
                if (value != -1) {
                    nodeValues.put(pathKey(child), String.valueOf(value));
                }
                tree.scrollPathToVisible(new TreePath(child.getPath()));
            } else {
                String message = Messages.format(DUPLICATE_NAME_MESSAGE, childName);
                showError(DUPLICATE_NAME_HEADER, message);
            }
        }
    }

    /*
     * Inserts a new node as the previous sibling of the
     * currently selected node. If root node is selected, this method
     * acts the same as <code>addNode()</code>
     */
    private void insertNode() {
        DefaultMutableTreeNode parent;
        DefaultMutableTreeNode current;
        String childName = null;

        int value = -1;
        int index = -1;

        TreePath path = tree.getSelectionPath();

        if (path == null) {
            parent = rootNode;
            current = rootNode;
            // With no selection the current node is the root, so addNode runs below and this index
            // is not used.
            index = parent.getChildCount();
        } else {
            current = (DefaultMutableTreeNode) path.getLastPathComponent();
            parent = (DefaultMutableTreeNode) current.getParent();
            // Inserting at the selected node's own index puts the new node before it and shifts it
            // down one place.
            index = treeModel.getIndexOfChild(parent, current);
        }

        if (current.isRoot()) {
            addNode();
        } else {

            String title = Messages.format(INSERT_NODE_LABEL, current.toString());

            entryDialog.setTitle(title);
            entryDialog.setIndexName("");
            entryDialog.setIndexTime(queryIndexValue());
            entryDialog.setVisible(true);

            if (entryDialog.isConfirmed()) {
                childName = entryDialog.getIndexName();

                // The check runs against the selected node's siblings, which become the new node's
                // siblings.
                if (!hasChildNamed(parent, childName)) {
                    value = entryDialog.getIndexTime();
                    DefaultMutableTreeNode child = insertChild(treeModel, parent, childName, index);

                    if (value != -1) {
                        nodeValues.put(pathKey(child), String.valueOf(value));
                    }
                    tree.scrollPathToVisible(new TreePath(child.getPath()));
                } else {
                    String message = Messages.format(DUPLICATE_NAME_MESSAGE, childName);
                    showError(DUPLICATE_NAME_HEADER, message);
                }
            }
        }
    }

    /*
     * Renames current node. This method will not rename the root node.
     */
    private void editNode() {
        int value;
        DefaultMutableTreeNode current;
        String newName;
        TreePath path = tree.getSelectionPath();

        if (path != null) {
            current = (DefaultMutableTreeNode) path.getLastPathComponent();

            if (current.isRoot()) {
                showError(ROOT_EDIT_HEADER, ROOT_EDIT_MESSAGE);
                return;
            }

            String title = Messages.format(EDIT_NODE_LABEL, current.toString());
            entryDialog.setTitle(title);
            entryDialog.setIndexName(current.toString());
            // Prefilled with the stored time, or -1 when the entry has none.
            entryDialog.setIndexTime(getIndexValue(pathKey(current)));
            entryDialog.setVisible(true);

            if (entryDialog.isConfirmed()) {
                newName = entryDialog.getIndexName();
                value = entryDialog.getIndexTime();
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) current.getParent();

                // keeping the node's own name is not a duplicate
                if (!childKey(parent, newName).equals(pathKey(current)) && hasChildNamed(parent, newName)) {
                    String message = Messages.format(DUPLICATE_NAME_MESSAGE, newName);

                    showError(DUPLICATE_NAME_HEADER, message);
                } else {
                    // renameNode also moves the stored times of all descendants to the new name
                    // path.
                    DefaultMutableTreeNode child = renameNode(treeModel, current, newName);

                    // Entering -1 clears the time; otherwise the value is stored under the new
                    // name's key.
                    if (value != -1) {
                        nodeValues.put(pathKey(child), String.valueOf(value));
                    } else {
                        nodeValues.remove(pathKey(child));
                    }
                }
            }
        } else {
            showError(NO_SELECTION_HEADER, NO_SELECTION_MESSAGE);
        }
    }

    /**
     * Returns the index window contents as a text string.
     * <center><code>
     * 1 0 -1 Movie 1
     * 1 1 -1 Scene 1
     * 1 2 5000 Scene 2
     * 1 0 -1 Movie 2
     * 1 1 -1 Scene 2
     * 1 2 10000 Scene 2a
     * 1 2 13000 Scene 2b
     * 1 1 15000 Scene 2c
     * 1 0 -1 Movie 3
     * 1 1 18000 Scene 3
     * 1 2 -1 Scene 3a
     * 1 3 22000 Scene 3b
     * 1 3 25000 Scene 3c
     * 1 2 28000 Scene 3d
     * 1 0 30000 Credits
     * </code></center>
     * @return a text string as above
     */
    public String toText() {
        TreeModel model = tree.getModel();
        StringBuffer sb = new StringBuffer();
        DefaultMutableTreeNode roo = (DefaultMutableTreeNode) model.getRoot();
        writeNode(model, roo, sb);
        return sb.toString();
    }

    /*
     * Convert the internal structure of entries to an index string.
     */
    private void writeNode(TreeModel model, DefaultMutableTreeNode parent, StringBuffer result) {
        int level;
        String key;

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(parent, i);

            // The hidden root is level 0 in the tree, so its children are written as level 0 and
            // its grandchildren as level 1.
            level = child.getLevel() - 1;
            key = (String) nodeValues.get(pathKey(child));

            if (key == null) {
                key = "-1";
            }
            // Every line is written as type 1 with a time token, -1 meaning none, for example "1 2
            // 5000 Scene 2". createTree reads this form back.
            result.append("1 " + level + " " + key + " " + child + "\n");
            // Parent before children, the order createTree needs to rebuild the levels.
            if (!child.isLeaf()) {
                writeNode(model, child, result);
            }
        }
    }

    private JTree createTree(String indexContent) {

        // loadIndex passes "" for null, which yields a tree holding only the hidden root.
        if (indexContent == null) {
            return null;
        }
        // Replaces the root and model fields, so every later edit acts on the tree built here.
        rootNode = new DefaultMutableTreeNode(NODE_NAME);
        treeModel = new DefaultTreeModel(rootNode);

        // parent of the most recently added node
        DefaultMutableTreeNode parent = rootNode;
        DefaultMutableTreeNode current = null;

        int level;
        int previousLevel;
        int entryType = 0;
        String name = null;
        String key = null;
        String token = null;
        StringTokenizer idxTokenizer = new StringTokenizer(indexContent, "\n");

        level = 0;
        previousLevel = 0;
        while (idxTokenizer.hasMoreTokens()) {
            try {
                token = idxTokenizer.nextToken();
                StringTokenizer itr = new java.util.StringTokenizer(token);
                entryType = new Integer(itr.nextToken()).intValue();
                // The level is updated before the rest of the line is parsed. A line that fails
                // after its level token still changes the level the next line is compared with.
                previousLevel = level;
                level = new Integer(itr.nextToken()).intValue();
                // Type 0 lines carry no time token. "-1" marks them as having no value, so nothing
                // is stored for them.
                key = (entryType == 0) ? "-1" : String.valueOf(Integer.parseInt(itr.nextToken()));
                // Switching the delimiter to newline returns the rest of the line, spaces
                // included, as the name. "1 0 -1 Movie 1" gives " Movie 1", which is trimmed to
                // "Movie 1".
                name = itr.nextToken("\n");
                if (parent == null) {
                    current = addChild(treeModel, rootNode, name.trim());
                    parent = rootNode;
                    if (!"-1".equals(key)) {
                        nodeValues.put(pathKey(current), key);
                    }
                } else {
                    if (previousLevel == level) {
                        current = addChild(treeModel, parent, name.trim());
                        if (!"-1".equals(key)) {
                            nodeValues.put(pathKey(current), key);
                        }
                    } else if (previousLevel < level) {
                        // Any rise in level nests exactly one step below the previous entry,
                        // however large the jump: "0 A" followed by "2 B" puts B directly under A.
                        parent = current;
                        current = addChild(treeModel, current, name.trim());
                        if (!"-1".equals(key)) {
                            nodeValues.put(pathKey(current), key);
                        }
                    } else if (previousLevel > level) {
                        for (int i = 0; i < previousLevel - level; i++) {
                            // Climbing past the hidden root leaves parent null. addChild then
                            // falls back to the root, and the next line takes the null branch
                            // above, adding at top level.
                            parent = (DefaultMutableTreeNode) parent.getParent();
                        }
                        current = addChild(treeModel, parent, name.trim());
                        if (!"-1".equals(key)) {
                            nodeValues.put(pathKey(current), key);
                        }
                    }
                }
            } catch (Exception ex) {
                System.err.println("Error in index creation, " + ex + "\n"
                                 + "Ignoring line: " + token);
            }
        }
        JTree tree = new JTree(treeModel);

        tree.setCellRenderer(new DefaultTreeCellRenderer());
        tree.setEditable(false);
        tree.setShowsRootHandles(false);
        // The root is not shown, so top-level entries form the first rows and the user never
        // clicks the root itself.
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(this);
        // Single selection: every action works on the one node from getSelectionPath().
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        return tree;
    }

    // Returns the index value for the path key passed
    private int getIndexValue(String pathKey) {
        int result = -1;

        if (pathKey != null) {
            String value = (String) nodeValues.get(pathKey);

            if (value != null) {
                // Stored strings are parsed here; createTree ignores lines whose time token is
                // not numeric, so loaded values parse.
                result = Integer.parseInt(value);
            }
        }
        return result;
    }

    // Returns true if a child with the name passed is found in the parent node
    private boolean hasChildNamed(DefaultMutableTreeNode parent, String name) {

        if (parent == null) {
            return false;
        }

        String key = childKey(parent, name);
        DefaultMutableTreeNode child;

        Enumeration enm = parent.children();

        while (enm.hasMoreElements()) {
            child = (DefaultMutableTreeNode) enm.nextElement();

            if (key.equals(pathKey(child))) {
                return true;
            }
        }
        return false;
    }

    // Returns a path key for the particular node. Example: "[a, b, c]"
    private String pathKey(DefaultMutableTreeNode node) {

        if (node == null) {
            return "";
        }

        TreeNode[] nodes = node.getPath();
        StringBuffer result = new StringBuffer();

        result.append('[');

        for (int i = 0; i < nodes.length; i++) {
            result.append(nodes[i]).append(',').append(' ');
        }
        // Replaces the trailing ", " with "]": for root R with path R, a, b this turns "[R, a, b,
        // " into "[R, a, b]". This is the same form TreePath.toString() gives, so selection paths
        // and stored keys compare equal.
        result.replace(result.length() - 2, result.length(), "]");
        return result.toString();
    }

    // Returns a path key for the child named name in the parent node
    // If node does not contain a child named name, the result will
    // be a unique new path name.
    // Example name b in node [a]: [a, b]
    private String childKey(DefaultMutableTreeNode parent, String name) {

        if ((parent == null) || (name == null)) {
            // An empty key never equals a real node key, which always starts with "[", so a null
            // name is never reported as a duplicate.
            return "";
        }

        StringBuffer result = new StringBuffer();

        result.append(pathKey(parent));
        // Drops the parent's closing bracket so the name joins the list: parent "[R, a]" and name
        // "b" give "[R, a, b]".
        result.deleteCharAt(result.length() - 1);
        result.append(", ").append(name).append(']');
        return result.toString();
    }

    private DefaultMutableTreeNode addChild(DefaultTreeModel model, DefaultMutableTreeNode parent, Object child) {
        // A null parent falls back to the root; createTree relies on this after climbing past it.
        if (parent == null) {
            parent = rootNode;
        }

        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

        model.insertNodeInto(childNode, parent, parent.getChildCount());
        model.nodeStructureChanged(parent);
        // Also set while loadIndex builds the tree, so a freshly loaded non-empty index reports
        // modified until clearModified() is called.
        modified = true;
        return childNode;
    }

    private DefaultMutableTreeNode insertChild(DefaultTreeModel model, DefaultMutableTreeNode parent, Object child, int position) {
        if (parent == null) {
            parent = rootNode;
        }

        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

        model.insertNodeInto(childNode, parent, position);
        model.nodeStructureChanged(parent);
        modified = true;
        return childNode;
    }

    private boolean removeNode(DefaultTreeModel model, DefaultMutableTreeNode child) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) child.getParent();

        // The root has no parent and is never removed; false means nothing changed.
        if (parent != null) {
            model.removeNodeFromParent(child);
            model.nodeStructureChanged(child);
            modified = true;
            return true;
        } else {
            return false;
        }
    }

    private DefaultMutableTreeNode renameNode(DefaultTreeModel model, DefaultMutableTreeNode child, Object newValue) {
        // Taken before setUserObject, because the key is built from the node's current name;
        // afterwards the old stored values could no longer be found.
        String oldKey = pathKey(child);

        child.setUserObject(newValue);
        renameKeysWithPrefix(oldKey, pathKey(child));
        model.nodeStructureChanged(child);
        modified = true;
        return (child);
    }

    private void removeKeysWithPrefix(String name) {
        String next;
        Enumeration enm;
        // The node's own key and its descendants' keys go: "[R, a]" and "[R, a, b]", but not a
        // sibling's "[R, ab]".
        String prefix = name.substring(0, name.length() - 1);

        for (enm = nodeValues.keys(); enm.hasMoreElements();) {
            next = (String) enm.nextElement();
            if (next.equals(name) || next.startsWith(prefix + ",")) {
                nodeValues.remove(next);
            }
        }
    }

    private void renameKeysWithPrefix(String oldKey, String newKey) {
        String next;
        String mappedKey;
        Enumeration enm;
        // Both keys lose their closing bracket so descendant keys move too. Renaming "[R, a]" to
        // "[R, x]" maps "[R, a, b]" to "[R, x" plus ", b]", giving "[R, x, b]"; a sibling's
        // "[R, ab]" stays.
        String oldPrefix = oldKey.substring(0, oldKey.length() - 1);
        String newPrefix = newKey.substring(0, newKey.length() - 1);

        for (enm = nodeValues.keys(); enm.hasMoreElements();) {
            next = (String) enm.nextElement();
            if (next.equals(oldKey) || next.startsWith(oldPrefix + ",")) {
                mappedKey = newPrefix + next.substring(oldPrefix.length());
                nodeValues.put(mappedKey, nodeValues.remove(next));
            }
        }
    }

    private int queryIndexValue() {
        if (listener != null) {
            // The listener's answer becomes the default time in the entry dialog.
            return listener.apply(EVENT_QUERY, 0);
        }
        return 0;
    }

    private void showError(String title, String message) {
        JOptionPane.showOptionDialog(owner, message, title,
                                     JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                     null, DialogButtons.OK_BUTTON_NAMES,
                                     DialogButtons.OK_BUTTON_NAMES[0]);
    }

    public static void main(String argv[]) {
        String indexContent = ("1 0 -1 section1\n"
                             + "1 1 5000 idx 5 sec\n"
                             + "1 1 10000 idx 10 sec\n"
                             + "1 1 15000 idx 15 sec\n"
                             + "1 0 -1 section2\n"
                             + "1 1 20000 idx 20 sec\n"
                             + "1 1 -1 section 3\n"
                             + "1 2 25000 idx 25 sec\n"
                             + "1 2 30000 idx 30 sec\n"
                             + "1 1 35000 idx 35 sec\n"
                             + "1 0 40000 idx 40 sec");

        Frame frame = new Frame("TEST");
        IndexWindow win = new IndexWindow(null, frame);

        win.setIndexEnabled(true);
        win.setButtonsVisible(true);
        win.loadIndex(indexContent);
        frame.add(win.getIndexButton());
        frame.pack();
        frame.show();
    }
}
