/*
 * Swing panel that lets the user pick a UI locale from Messages.getLocales() in a combo box. It
 * serves both as a wizard step and as a page of PreferencesDialog. refresh() loads the stored code
 * from ConnectionPrefsAccessor into the combo. A user change sets pendingChange, notifies
 * WizardListeners and enables the dialog's apply button, and applySelection() then writes the
 * chosen code back. Both refresh and applySelection detach the item listener while they work, so
 * their own updates are not taken for user edits.
 */
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

// Referenced classes of package unnamed:
//            LocaleOption, ConnectionPrefsAccessor, Messages, WizardStep, 
//            PreferencesDialog, ValueEvent, WizardListener, ClipboardTextArea, 
//            StartupWizard

public class LocalePanel extends JPanel
    implements ItemListener, WizardStep
{

    public LocalePanel(ConnectionPrefsAccessor connectionprefsaccessor)
    {
        this(connectionprefsaccessor, false);
    }

    /**
     * showHelp must be set before buildLayout, which reads it. The item listener is attached only
     * once the combo exists.
     */
    public LocalePanel(ConnectionPrefsAccessor connectionprefsaccessor, boolean showHelp)
    {
        settings = connectionprefsaccessor;
        this.showHelp = showHelp;
        locales = Messages.getLocales();
        buildLayout();
        addItemListener();
    }

    /**
     * Row 0 holds the help text when showHelp is set, spanning both columns; the label and combo
     * box then share the next row.
     */
    private void buildLayout()
    {
        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        setLayout(gridbaglayout);
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        if(showHelp)
        {
            JTextArea jtextarea = ClipboardTextArea.create();
            jtextarea.setFont(StartupWizard.PLAIN_FONT);
            jtextarea.setBackground(getBackground());
            jtextarea.setLineWrap(true);
            jtextarea.setEditable(false);
            jtextarea.setWrapStyleWord(true);
            jtextarea.append(helpText);
            gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
            gridbagconstraints.gridwidth = 2;
            gridbagconstraints.weightx = 1.0D;
            gridbagconstraints.insets = new Insets(0, 0, 20, 0);
            gridbaglayout.setConstraints(jtextarea, gridbagconstraints);
            add(jtextarea);
            // Moves the label and combo down to row 1 and restores the span, weight, fill and
            // insets that the help text changed.
            gridbagconstraints.gridy++;
            gridbagconstraints.gridwidth = 1;
            gridbagconstraints.weightx = 0.0D;
            gridbagconstraints.fill = GridBagConstraints.NONE;
            gridbagconstraints.insets = new Insets(0, 0, 0, 0);
        }
        JLabel jlabel = new JLabel(labelText);
        localeCombo = new JComboBox(locales);
        gridbaglayout.setConstraints(jlabel, gridbagconstraints);
        add(jlabel);
        // The combo takes column 1 with all extra width and a 5-pixel left gap.
        gridbagconstraints.gridx++;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.insets = new Insets(0, 5, 0, 0);
        gridbaglayout.setConstraints(localeCombo, gridbagconstraints);
        add(localeCombo);
    }

    private void addItemListener()
    {
        localeCombo.addItemListener(this);
    }

    private void removeItemListener()
    {
        localeCombo.removeItemListener(this);
    }

    public void setListener(PreferencesDialog preferencesdialog)
    {
        listener = preferencesdialog;
    }

    public void refresh()
    {
        // Detaching first keeps setSelectedItem from firing itemStateChanged and marking a pending
        // change.
        removeItemListener();
        pendingChange = false;
        String s = settings.getLocaleName();
        // A null or empty stored name falls back to Messages.getDefaultLocale(). If no option has
        // a matching code, the selection stays as it was.
        if(s == null || s.length() == 0)
            s = Messages.getDefaultLocale();
        for(int i = 0; i < locales.length; i++)
            if(locales[i].getCode().equals(s))
            {
                localeCombo.setSelectedItem(locales[i]);
                break;
            }

        // The combo is enabled only when the settings report a locale.
        localeCombo.setEnabled(settings.hasLocale());
        addItemListener();
    }

    public void applySelection()
    {
        // Nothing is written unless the user changed the selection since the last refresh or
        // apply.
        if(!pendingChange)
            return;
        removeItemListener();
        pendingChange = false;
        LocaleOption localeoption = (LocaleOption)localeCombo.getSelectedItem();
        settings.setLocale(localeoption.getCode());
        addItemListener();
    }

    private void notifyChangeListeners()
    {
        // Each listener gets its own ValueEvent with the current selection and isComplete(), which
        // is always true.
        if(changeListeners == null || changeListeners.isEmpty())
            return;
        for(int i = 0; i < changeListeners.size(); i++)
            ((WizardListener)changeListeners.elementAt(i)).onStepChanged(new ValueEvent(this, 0, localeCombo.getSelectedItem(), isComplete()));

    }

    /**
     * Built on the first call and reused afterwards.
     */
    public Component getComponent()
    {
        if(wrapperPanel == null)
        {
            wrapperPanel = new JPanel();
            GridBagLayout gridbaglayout = new GridBagLayout();
            GridBagConstraints gridbagconstraints = new GridBagConstraints();
            wrapperPanel.setLayout(gridbaglayout);
            gridbagconstraints.insets = new Insets(5, 5, 5, 5);
            gridbagconstraints.weightx = 1.0D;
            gridbagconstraints.weighty = 1.0D;
            gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
            gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
            gridbaglayout.setConstraints(this, gridbagconstraints);
            wrapperPanel.add(this);
        }
        return wrapperPanel;
    }

    public boolean isComplete()
    {
        return true;
    }

    /**
     * The flag is ignored; any activation change republishes the current selection to listeners.
     */
    public void setActive(boolean flag)
    {
        notifyChangeListeners();
    }

    /**
     * Enabling or disabling the panel is ignored and isEnabled always reports true. Only refresh
     * changes the combo's enabled state.
     */
    @Override
    public void setEnabled(boolean flag)
    {
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    public void addListener(WizardListener wizardlistener)
    {
        // Null and already registered listeners are ignored, so each listener is held at most
        // once.
        if(wizardlistener == null)
            return;
        if(changeListeners == null)
            changeListeners = new Vector();
        else
        if(changeListeners.contains(wizardlistener))
            return;
        changeListeners.add(wizardlistener);
    }

    public void removeListener(WizardListener wizardlistener)
    {
        if(changeListeners == null || wizardlistener == null)
            return;
        if(!changeListeners.contains(wizardlistener))
        {
            return;
        } else
        {
            changeListeners.remove(wizardlistener);
            return;
        }
    }

    public void itemStateChanged(ItemEvent itemevent)
    {
        // A combo change raises one ItemEvent for the deselected item and one for the selected
        // item, so listeners may be notified twice per user change.
        notifyChangeListeners();
        pendingChange = true;
        if(listener != null)
            listener.setApplyEnabled(true);
    }

    private static final String labelText;
    private static final String helpText;
    private PreferencesDialog listener;
    private JComboBox localeCombo;
    private JPanel wrapperPanel;
    private Vector changeListeners;
    private ConnectionPrefsAccessor settings;
    private LocaleOption locales[];
    private boolean showHelp;
    private boolean pendingChange;

    static 
    {
        // Loaded once at class initialisation. A missing key throws MissingResourceException at
        // that point.
        ResourceBundle resourcebundle = Messages.getBundle();
        labelText = resourcebundle.getString("localeLabel");
        helpText = resourcebundle.getString("localeHelpText");
    }
}
