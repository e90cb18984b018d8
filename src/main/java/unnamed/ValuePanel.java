/*
 * Panel that only holds state for TabItem: the expanded flag is stored in the field named
 * selected, alongside an active flag and an arbitrary tag object. Every setter just assigns, with
 * no repaint or event.
 */
package unnamed;

import javax.swing.JPanel;

public class ValuePanel extends JPanel implements TabItem
{
    public boolean selected;
    public boolean active;
    public Object value;

    public void setExpanded(boolean newState)
    {
        selected = newState;
    }

    public boolean isExpanded()
    {
        return selected;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean newState)
    {
        active = newState;
    }

    public void setTag(Object aValue)
    {
        value = aValue;
    }

    public Object getTag()
    {
        return value;
    }
}
