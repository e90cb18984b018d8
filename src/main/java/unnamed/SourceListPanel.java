/*
 * A wizard step listing items in single-selection mode; for the selected item it copies the
 * template session and gives each media entry a random group from the group provider. isComplete
 * does this work once and caches valid and result until the selection, template or provider
 * changes, which clears dirty. A selection change also notifies listeners with the new
 * completeness, and getResult returns the copy only when complete.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.ProtocolException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SourceListPanel extends JPanel implements ListSelectionListener, WizardStep {
	private static final boolean randomEnabled = true;
	private static final String borderTitle = Messages.getBundle().getString("scopeBorderHeader");
	public JList list;
	public String[] items;
	public MediaServerClient groupProvider;
	public SessionDescription template;
	public SessionDescription result;
	private boolean valid;
	private boolean dirty;	// true once isComplete has run for the current selection
	public Vector listeners;
	public SourceListPanel(String[] items) {
		this.items = items;
		buildLayout();
		list.addListSelectionListener(this);
	}
	public Dimension getMinimumSize(){
		return getPreferredSize();
	}
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		list.setEnabled(enabled);
	}
	public void setItems(String[] items) {
		this.items = items;
		list.setListData(items);
	}
	public void setGroupProvider(MediaServerClient groupProvider) {
		this.groupProvider = groupProvider;
		dirty = false;
	}
	public void setTemplate(SessionDescription template) {
		this.template = template;
		dirty = false;
	}
	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}
	public String getSelectedItem() {
		return (String) list.getSelectedValue();
	}
	/** Returns a new SessionDescription based on the template, but with
	* random mcast groups.
	*/
	public SessionDescription getResult() {
		// May trigger the group requests if they were not yet made for the current state.
		if (isComplete()) return result;
		return null;
	}
	public void valueChanged(ListSelectionEvent ev) {
		dirty = false;
		fireEvent(new ValueEvent(this, 0, null, isComplete()));
	}
	public void setActive(boolean active) {
	}
	public Component getComponent() {
		return this;
	}
	
	/** Checks, and if not already done performs, a request for a random
	* group.
	*/
	public boolean isComplete() {
		if (!dirty) {	// only perform check once
			String item = getSelectedItem();
			SessionDescription sdp = null;
			if ((item==null)||(template==null)||(groupProvider==null)) {
				valid = false;
			}
			else {
				try {
					// Parsing the template's text gives a separate object, so the template keeps
					// its own groups and name.
					sdp = new SessionDescription(template.toString());
				} catch (ProtocolException ex) {
					valid = false;
				}
				if (sdp!=null) {
					valid = true;
					String s = sdp.sessionName;
					// The prefix is added once: "Talk" becomes "[R] Talk", while "[R] Talk" stays
					// as is.
					if (!s.startsWith("[R]")) s = "[R] "+s;
					sdp.sessionName = s;
					result = sdp;
					// request random groups
					for (int i=0; i<sdp.mediaDescriptions.length; i++) {
						MediaDescription desc = sdp.mediaDescriptions[i];
						String group = groupProvider.getRandomGroup(false, item);
						if (group != null) {
							// The group is read as address/port/ttl split at the first and last
							// slash: "host/5000/16" gives "host", "5000" and "16".
							int p1 = group.indexOf('/');
							int p2 = group.lastIndexOf('/');
							desc.setAddress(group.substring(0, p1).trim());
							desc.setPort(group.substring(p1+1, p2).trim());
							desc.setTtl(group.substring(p2+1).trim());
						}
						else {
							// One failed request makes the whole step invalid with no result;
							// entries already changed stay only in the discarded copy.
							valid = false;
							result = null;
							System.err.println("Error when requesting random group.");
							break;	// do not change more
						}
					}
				}
			}
			// Set even when invalid, so repeated calls reuse the cached outcome instead of
			// requesting new groups.
			dirty = true;
		}
		return valid;
	}
	
	public void addListener(WizardListener l) {
		if (listeners==null) listeners = new Vector();
		// Adding the same listener twice registers it once.
		if (!listeners.contains(l)) listeners.addElement(l);
	}
	
	public void removeListener(WizardListener l) {
		if (listeners!=null) listeners.removeElement(l);
	}
	
	public void fireEvent(ValueEvent ev) {
		if (listeners!=null) {
			int i=0;
			// Listeners are called in registration order on the calling thread.
			for (; i<listeners.size(); i++) {
				WizardListener l = (WizardListener) listeners.elementAt(i);
				l.onStepChanged(ev);
			}
		}
	}

	private void buildLayout() {
		setBorder(BorderFactory.createTitledBorder(borderTitle));
		list = new JList();
		if (items!=null) list.setListData(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane pane = new JScrollPane(list);
		setLayout(new BorderLayout());
		add(pane, BorderLayout.CENTER);
	}
}
