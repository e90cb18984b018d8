package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * The sessions a chooser lists, shown by name.
 */
public class SessionListModel extends AbstractListModel {

    private Vector sessions;

    public SessionListModel(Vector sessions) {
        this.sessions = sessions;
    }

    public int getSize() {
        return sessions.size();
    }

    public Object getElementAt(int index) {
        return getSession(index).sessionName;
    }

    public SessionDescription getSession(int index) {
        return (SessionDescription)sessions.elementAt(index);
    }
}
