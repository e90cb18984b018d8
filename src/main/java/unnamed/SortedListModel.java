/*
 * Combo box model that keeps its items sorted case-insensitively by toString, with a fixed first
 * Choice always at the top. Every add or remove re-sorts the whole list and notifies listeners
 * over the full range, so a requested insert position is not kept. The selection is stored
 * separately and is not checked against the items.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class SortedListModel extends AbstractListModel
        implements MutableComboBoxModel, Comparator {

    private Vector items;
    private Choice first;
    private Object selected;

    public SortedListModel(Choice first) {
        this.first = first;
        items = new Vector();
        items.addElement(first);
    }

    public synchronized void sort() {
        Collections.sort(items, this);
        fireContentsChanged(this, 0, getSize() - 1);
    }

    public synchronized void addElement(Object o) {
        items.addElement(o);
        sort();
    }

    public synchronized void insertElementAt(Object o, int i) {
        items.insertElementAt(o, i);
        sort();
    }

    public synchronized void removeElement(Object o) {
        items.removeElement(o);
        sort();
    }

    public synchronized void removeElementAt(int i) {
        items.removeElementAt(i);
        sort();
    }

    public synchronized Object getElementAt(int i) {
        return items.elementAt(i);
    }

    public Object getSelectedItem() {
        return selected;
    }

    public void setSelectedItem(Object o) {
        selected = o;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Compares by identity with first, so an equal but distinct object sorts normally.
     */
    public int compare(Object o1, Object o2) {
        if (o1 == o2) return 0;
        if (o1 == first) return -1;
        if (o2 == first) return 1;
        return o1.toString().toLowerCase().
            compareTo(o2.toString().toLowerCase());
    }

    /**
     * Only the same instance is equal, so two models with identical items still differ.
     */
    public boolean equals(Object o) {
        return (this == o);
    }
}
