/*
 * Single preferences window whose tabs start as disabled placeholders and are later filled with
 * real pages by title. Installed pages must implement MediaControl; they are kept in pages and
 * drive validation, saving and reloading. OK and Apply run applyChanges on every page and save the
 * PreferenceStore only if all of them pass, while Cancel and closing the window go through
 * cancelPages. The dialog also tracks its corridor, audio and video pages so that the corridor
 * page is told whether audio and video pages are present.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import prineto.util.ErrorMessage;
import prineto.util.OS;

public class PreferencesDialog extends IconFrame implements ActionListener, WindowListener
{

// Constants
// =========

    // Dialog tab names

    private static final String CHAT_PREF_TITLE;
    private static final String PRIVATE_PREF_TITLE;
    private static final String PARTICIPANTS_PREF_TITLE;
    private static final String VIDEO_PREF_TITLE;
    private static final String VIEWER_PREF_TITLE;
    private static final String GENERAL_PREF_TITLE;
    private static final String AUDIO_PREF_TITLE;

    // Dialog buttons

    private static final String OK_BUTTON_NAME;
    private static final String APPLY_BUTTON_NAME;
    private static final String CANCEL_BUTTON_NAME;

// Components and resources
// ========================

    private static String title;

    private final static PreferencesDialog instance;

    private JTabbedPane tabs;
    private JPanel buttonPanel;
    public JButton okButton, cancelButton, applyButton;
    public Vector pages;
    /**
     * Shared store that OK and Apply save and that cancelPages commits.
     */
    public PreferenceStore preferenceStore = PreferenceStore.getInstance();
    /**
     * Installed pages of these three types, or null; setTabPanel and removeTab keep them current
     * and report audio and video presence to corridorPage.
     */
    public CorridorSettingsPanel corridorPage;
    public AudioSettingsPanel audioPage;
    public VideoSourcePanel videoPage;

// Construction and finalization
// =============================

    static
    {
        // Every string is read before the instance is built, because the constructor uses title
        // and the button names; creating the instance earlier would pass null strings.
        ResourceBundle resources = Messages.getBundle();
        CHAT_PREF_TITLE = resources.getString("chatPrefTitle");
        PRIVATE_PREF_TITLE = resources.getString("privatePrefTitle");
        PARTICIPANTS_PREF_TITLE = resources.getString("participantsPrefTitle");
        VIDEO_PREF_TITLE = resources.getString("videoPrefTitle");
        VIEWER_PREF_TITLE = resources.getString("viewerPrefTitle");
        GENERAL_PREF_TITLE = resources.getString("generalPrefTitle");
        AUDIO_PREF_TITLE = resources.getString("audioPrefTitle");

        OK_BUTTON_NAME = resources.getString("okButtonName");
        APPLY_BUTTON_NAME = resources.getString("applyButtonName");
        CANCEL_BUTTON_NAME = resources.getString("cancelButtonName");

        // The window title is preferencesTitle on Macintosh and optionsTitle elsewhere.
        if (OS.isMacintosh())
        {
            title = resources.getString("preferencesTitle");
        }
        else
        {
            title = resources.getString("optionsTitle");
        }
        instance = new PreferencesDialog();
    }

    private PreferencesDialog()
    {
        // Builds the window once: tabs in the north and OK, Cancel and Apply right-aligned in the
        // south with 10-pixel gaps, then packs it at its empty size.
        super(title);
        pages = new Vector();
        tabs = new JTabbedPane();
        buttonPanel = new JPanel();
        okButton = new JButton(OK_BUTTON_NAME);
        cancelButton = new JButton(CANCEL_BUTTON_NAME);
        applyButton = new JButton(APPLY_BUTTON_NAME);
        // Apply starts disabled and is re-enabled through setApplyEnabled.
        applyButton.setEnabled(false);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(applyButton);

        getContentPane().add(tabs, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        applyButton.addActionListener(this);

        // Only Linux gets a resizable window.
        if (OS.isLinux())
        {
            setResizable(true);
        }
        else
        {
            setResizable(false);
        }

        addWindowListener(this);
        pack();
    }

// Dialog utility methods
// ======================

    private void resizeToFit()
    {
        // Called after tab changes to refit the window. When the tab headers wrap onto more than
        // one run, the tab area is padded by 30 by 40 pixels for this pack only.
        if (tabs.getTabRunCount() > 1)
        {
            // enlarge the tabs temporarily when they wrap over several runs
            tabs.doLayout();
            Dimension d = tabs.getPreferredSize();
            d.width += 30;
            d.height += 40;
            tabs.setPreferredSize(d);
        }

        // pack is retried once if it throws; a second failure is ignored.
        try
        {
            pack();
        }
        catch (Exception ex)
        {
            try
            {
                pack();
            }
            catch (Exception exx)
            {
            }
        }
        // Clearing the override lets the tab pane compute its size fresh on the next layout.
        tabs.setPreferredSize(null);
    }

// Tab methods
// ===========

    public void addPlaceholderTab(String label)
    {
        // The placeholder is a disabled Canvas in a disabled tab, replaced later by setTabPanel
        // under the same label. Lookups by label use the first tab with that title.
        Canvas canvas = new Canvas();
        canvas.setEnabled(false);
        tabs.addTab(label, canvas);
        tabs.setEnabledAt(tabs.indexOfTab(label), false);
        resizeToFit();
    }

    public void removeTab(String label)
    {
        // An unknown label does nothing. Otherwise the page is dropped from pages and its tab
        // stays in place, disabled, holding an empty JPanel, so later setTabPanel calls with this
        // label still find it.
        int index = tabs.indexOfTab(label);
        if (index != -1)
        {
            Component comp = tabs.getComponentAt(index);
            pages.remove(comp);
            tabs.remove(comp);
            tabs.insertTab(label, null, new JPanel(), null, index);
            tabs.setEnabledAt(index, false);
            // When the corridor page itself goes, it gets one last onStateChanged before its
            // reference is cleared. Removing an audio or video page nulls that field first, so the
            // corridor page is told the page is gone.
            if (comp instanceof CorridorSettingsPanel)
            {
                corridorPage.onStateChanged(audioPage != null, videoPage != null);
                corridorPage = null;
            }
            else if (comp instanceof AudioSettingsPanel)
            {
                audioPage = null;
                if (corridorPage != null)
                {
                    corridorPage.onStateChanged(audioPage != null, videoPage != null);
                }
            }
            else if (comp instanceof VideoSourcePanel)
            {
                videoPage = null;
                if (corridorPage != null)
                {
                    corridorPage.onStateChanged(audioPage != null, videoPage != null);
                }
            }

        }
    }

    public void setTabPanel(String label, JPanel panel)
    {
        // The new panel takes the old tab's position and is appended to pages, so pages keeps
        // installation order rather than tab order.
        int index = tabs.indexOfTab(label);
        if (index != -1)
        {
            Component comp = tabs.getComponentAt(index);
            pages.remove(comp);
            tabs.remove(comp);
            pages.addElement(panel);
            tabs.insertTab(label, null, panel, null, index);
            tabs.setEnabledAt(index, true);
            resizeToFit();
        }

        // When panel is null, a tab with no component is left in place and null is added to pages;
        // reloadPages and validatePages skip null entries. A non-null panel must implement
        // MediaControl, or the cast below throws.
        if (panel == null)
        {
            return;
        }

        ((MediaControl) panel).handleEvent(this);
        // With no tab of this label, nothing is inserted or added to pages, yet a non-null panel
        // still gets handleEvent and the type tracking below. Example: installing a video page
        // while a corridor page is present calls onStateChanged(audioPage != null, true).
        if (panel instanceof CorridorSettingsPanel)
        {
            corridorPage = (CorridorSettingsPanel) panel;
            corridorPage.onStateChanged(audioPage != null, videoPage != null);
        }
        else if (panel instanceof AudioSettingsPanel)
        {
            audioPage = (AudioSettingsPanel) panel;
            if (corridorPage != null)
            {
                corridorPage.onStateChanged(audioPage != null, videoPage != null);
            }
        }
        else if (panel instanceof VideoSourcePanel)
        {
            videoPage = (VideoSourcePanel) panel;
            if (corridorPage != null)
            {
                corridorPage.onStateChanged(audioPage != null, videoPage != null);
            }
        }

        // Installing any page leaves Apply disabled.
        applyButton.setEnabled(false);
    }

    public VideoPreferences getVideoPreferences()
    {
        // Each accessor finds its tab by localized title and returns null when the tab is missing
        // or its component lacks the interface, as with a placeholder Canvas or the empty panel
        // left by removeTab.
        int index = tabs.indexOfTab(VIDEO_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof VideoPreferences)
            {
                return (VideoPreferences) comp;
            }
        }
        return null;
    }

    public CorridorSettings getParticipantsPanel()
    {
        int index = tabs.indexOfTab(PARTICIPANTS_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof CorridorSettings)
            {
                return (CorridorSettings) comp;
            }
        }
        return null;
    }

    public PlayerControl getViewerPanel()
    {
        int index = tabs.indexOfTab(VIEWER_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof PlayerControl)
            {
                return (PlayerControl) comp;
            }
        }
        return null;
    }

    // Preference Access
    // =================

    /* PrivMedia Settings accessor */
    public PrivateMediaSettings getPrivatePanel()
    {
        int index = tabs.indexOfTab(PRIVATE_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof PrivateMediaSettings)
            {
                return (PrivateMediaSettings) comp;
            }
        }
        return null;
    }

    /* Chat Settings accessor */
    public ChatPrefsListener getChatPanel()
    {
        int index = tabs.indexOfTab(CHAT_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof ChatPrefsListener)
            {
                return (ChatPrefsListener) comp;
            }
        }
        return null;
    }

    /* Audio preference accessor */
    public AudioPreferences getViewerOptions()
    {
        // Same viewer tab as getViewerPanel, seen through a different interface.
        int index = tabs.indexOfTab(VIEWER_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof AudioPreferences)
            {
                return (AudioPreferences) comp;
            }
        }
        return null;
    }

   /* Connection preference accessor */
    public ConnectionPrefsAccessor getGeneralPanel()
    {
        int index = tabs.indexOfTab(GENERAL_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof ConnectionPrefsAccessor)
            {
                return (ConnectionPrefsAccessor) comp;
            }
        }
        return null;
    }

    /* User identity preference accessor */
    public UserIdentityAccessor getGeneralOptions()
    {
        // Same general tab as getGeneralPanel, seen as a UserIdentityAccessor.
        int index = tabs.indexOfTab(GENERAL_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof UserIdentityAccessor)
            {
                return (UserIdentityAccessor) comp;
            }
        }
        return null;
    }

    public AudioPanelConfig getAudioPanel()
    {
        int index = tabs.indexOfTab(AUDIO_PREF_TITLE);
        if (index >= 0)
        {
            Component comp = tabs.getComponentAt(index);
            if (comp instanceof AudioPanelConfig)
            {
                return (AudioPanelConfig) comp;
            }
        }
        return null;
    }

    public void selectTab(String label)
    {
        // An unknown label yields -1, which JTabbedPane takes as no selection.
        int index = tabs.indexOfTab(label);
        tabs.setSelectedIndex(index);
    }

    public void setApplyEnabled(boolean enable)
    {
        applyButton.setEnabled(enable);
    }

    @Override
    public void setVisible(boolean v)
    {
        super.setVisible(v);
    }

    public void reloadPages()
    {
        // Null entries, left by setTabPanel with a null panel, are skipped; every other entry is
        // cast to MediaControl.
        Enumeration enu = pages.elements();
        MediaControl page;
        while (enu.hasMoreElements())
        {
            if ((page = (MediaControl) enu.nextElement()) != null)
            {
                page.reloadValues();
            }
        }
    }

    private void cancelPages()
    {
        // Pending preferences are rolled back to their saved values before every page gets
        // reloadValues. Then Apply is disabled and the window is hidden.
        preferenceStore.commitPending();
        reloadPages();
        setApplyEnabled(false);
        setVisible(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        // OK and Apply share validate-then-save, and only OK hides the window. When validation
        // fails, nothing is saved, Apply keeps its state and the dialog stays open.
        if (e.getSource() == okButton)
        {
            if (validatePages())
            {
                preferenceStore.save();
                setApplyEnabled(false);
                setVisible(false);
            }
        }
        else if (e.getSource() == cancelButton)
        {
            // Cancel skips validation entirely.
            cancelPages();
        }
        else if (e.getSource() == applyButton)
        {
            if (validatePages())
            {
                preferenceStore.save();
                setApplyEnabled(false);
            }
        }
    }

    private boolean validatePages()
    {
        // Pages run in pages order, which is installation order. Pages before a failing one have
        // already run applyChanges, yet the store is not saved.
        Enumeration enu = pages.elements();

        MediaControl page;
        while (enu.hasMoreElements())
        {
            if ((page = (MediaControl) enu.nextElement()) != null)
            {
                // Validation stops at the first page whose applyChanges is false. That tab is
                // brought forward and its getErrorMessage text is shown as the error. Pages must be
                // JPanels for the cast.
                if (page.applyChanges() == false)
                {
                    tabs.setSelectedComponent((JPanel) page);
                    ErrorMessage.showErrorMessage(this, title, page.getErrorMessage(), "");
                    return false;
                }
            }
        }
        return true;
    }

    // WindowListener implementation
    // =============================

    /* triggered via the system menu when the settings window closes */
    public void windowClosing(WindowEvent evt)
    {
        // Focus moves to the selected page, or to the Cancel button when no tab is selected, and
        // then the same path as Cancel runs.
        Component w = tabs.getSelectedComponent();
        if (w == null)
        {
            w = cancelButton;
        }
        w.requestFocus();
        cancelPages();
    }

    public void windowOpened(WindowEvent evt)
    {
    }

    public void windowClosed(WindowEvent evt)
    {
    }

    public void windowIconified(WindowEvent evt)
    {
    }

    public void windowDeiconified(WindowEvent evt)
    {
    }

    public void windowActivated(WindowEvent evt)
    {
    }

    public void windowDeactivated(WindowEvent evt)
    {
    }

    // Singleton Static Access
    // =======================

    public static PreferencesDialog getInstance()
    {
        // The one instance is created in the static initializer, so the first use of the class
        // builds the whole dialog.
        return instance;
    }

    public static void main(String[] args)
    {
    }

}
