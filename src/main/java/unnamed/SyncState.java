/*
 * Keeps 14 integer sync values for each name in a shared table, plus a static default set.
 * getInstance creates an instance on first lookup and copies the current defaults into it.
 * setGlobalField updates the defaults and every existing instance, and each change is forwarded at
 * once to the single attached listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/* SyncState.java
 * Holds the sync parameters shown in the synchronization tab, one instance
 * per name. When one of these changes, the attached listener is informed
 * immediately.
 */

public class SyncState
	implements ColumnLabels {
	private static final Hashtable instances = new Hashtable ();
	private static int[] globalFields = new int[14];
	private int[] fields = new int[14];
	private String name;
	private ColumnLabels listener;

	private SyncState (String name) {
		this.name = name;
		for (int i = 0; i < 14; i++) {
			this.fields[i] = SyncState.globalFields[i];
		}
	}

	public synchronized static SyncState getInstance (String name) {
		SyncState l = (SyncState) instances.get (name);
		if (l == null) {
			l = new SyncState (name);
			instances.put (name, l);
		}
		return l;
	}

	/**
	 * An index outside 0 to 13 throws ArrayIndexOutOfBoundsException at the array store, before
	 * setField's own check runs.
	 */
	public synchronized static void setGlobalField (int field, int value) {
		SyncState.globalFields[field] = value;
		Enumeration e = SyncState.instances.elements ();
		while (e.hasMoreElements ()) {
			((SyncState) e.nextElement ()).setField (field, value);
		}
	}

	public void setField (int field, int value) {
		if ((field < 0) || (field >= 14)) {
			throw new IllegalArgumentException ("No such field: " + field);
		}
		this.fields[field] = value;
		if (this.listener != null) {
			this.listener.setField (field, value);
		}
	}

	/**
	 * Replaces any earlier listener; with init true, the new listener receives all 14 current
	 * values in index order.
	 */
	public void attach (ColumnLabels l, boolean init) {
		this.listener = l;
		if ((l != null) && init) {
			for (int i = 0; i < 14; i++) {
				l.setField (i, this.fields[i]);
			}
		}
	}

	/**
	 * Clears whatever listener is attached; the argument is not compared with it.
	 */
	public void detach (ColumnLabels l) {
		this.listener = null;
	}
}
