/*
 * Keeps the registry of graph objects: added objects are indexed by their board key, Page objects
 * are also kept as roots, and one root is the current page, with an active layer, focus, selection
 * list and origin. add and removeById keep the index, the roots map and Layer membership in step;
 * removal recurses through groups and drops objects from the selection. Selection queries walk the
 * current root's layers. cycleActiveRoot picks another viewable page in name order.
 */
package unnamed;

import java.awt.Point;
import java.awt.geom.Area;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public
class 
ShapeTree
{

public Hashtable itemsById;
public OrderedMap roots;
public Page root;
public Layer activeLayer;
public GraphObject focus;
public Vector selected;
public Point origin;

public ShapeTree() {
	roots = new OrderedMap();
	itemsById = new Hashtable();
	selected = new Vector();
	origin = new Point();
}

public int size() { return itemsById.size(); }

/**
 * Searches nested groups depth-first for the first member with this type code; a matching group is
 * returned before its children are searched.
 */
public GraphObject findById(Group g, int typeCode) {
	GraphObject[] gv = g.getMembers();
	for (int i=0; i<gv.length; i++) {
		if (gv[i].getType() == typeCode) return gv[i];
		else if (gv[i] instanceof Group) {
			GraphObject go = findById( (Group) gv[i], typeCode);
			if (go != null) return go;
		}
	}
	return null;
}

/** Add an object to the shape tree */
public boolean add(GraphObject go) {
	// An object with a Layer parent is handed to that layer's toggle, and a Page whose key is
	// already a root is refused. Returns true only when the key was new to itemsById, although an
	// existing entry is still replaced.
	GraphObject parent = go.parent;
	if (parent != null && parent instanceof Layer)
		((Layer)parent).toggle(go);
	else if (go instanceof Page) {
		if (roots.containsKey(go.board)) return false;
		roots.put(go.board, go);
	}
	return (itemsById.put(go.board, go) == null);
}

public GraphObject findTopParent(Key id) {
	// Follows parent links to the topmost ancestor; returns null for an unknown id.
	GraphObject gobj = get(id);
	while (gobj != null && gobj.parent != null)
		gobj = gobj.parent;
	return gobj;
}

public GraphObject get(Key id) {
	if (id == null) return null;
	return (GraphObject) itemsById.get(id);
}

public void removeChildren(Layer l) {
	if (l == null) return;
	GraphObject[] members = l.getMembers();
	for (int i=0; i<members.length; i++)
		if (members[i] != null)
			removeById(members[i].board);
}

/**
 * Calls onHide(true), removes a group's members by key recursively, unlinks a Page from roots and
 * the object from its Layer, then clears its selection. Members already gone from itemsById are
 * skipped because their remove returns null.
 */
public boolean removeById(Key id) {
	if (id == null) return false;
	GraphObject gobj = (GraphObject) itemsById.remove(id);
	if (gobj != null) {
		gobj.onHide(true);
		if (gobj instanceof Group) {
			// Remove children
			GraphObject[] members = ((Group)gobj).getMembers();
			for (int i=0; i<members.length; i++)
				if (members[i] != null)
					removeById(members[i].board);
			if (gobj instanceof Page)
				roots.remove(id);
		}
		if (gobj.parent != null &&
		    gobj.parent instanceof Layer) {
			((Layer)gobj.parent).removeFigure(gobj);
		}
		detach(gobj);
		return true;
	} else return false;
}

public void setParent(GraphObject child, GraphObject parent) {
	// Moves the child between parents: it leaves the old Layer, then joins the new one through
	// toggle. itemsById is not touched.
	if (child.parent instanceof Layer)
		((Layer)child.parent).removeFigure(child);
	child.parent = parent;
	if (parent instanceof Layer)
		((Layer)parent).toggle(child);
}

public boolean remove(GraphObject go) {
	return removeById(go.board);
}

public void detach(GraphObject go) {
	// Only Layers recurse into their members; any other object clears just its own selection.
	if (go instanceof Layer) {
		GraphObject[] gv = ((Group)go).getMembers();
		for (int i=0; i<gv.length; i++)
			detach(gv[i]);
	}
	go.setSelected(false);
	selected.removeElement(go);
}

public int getChildIndex(GraphObject g, int z) {
	// Returns the result of the parent Layer's moveFigure with z, or -1 when the parent is not a
	// Layer.
	GraphObject parent = g.parent;
	if (parent != null && parent instanceof Layer)
		return ((Layer)parent).moveFigure(g, z);
	return -1;
}

/** Focus **/

public GraphObject getFocus() {
	return focus;
}

public void setFocus(GraphObject focus) {
	if (this.focus != null && this.focus != focus)
		this.focus.setActive(false);
	this.focus = focus;
}

/** Selection **/

public GraphObject[] getSelectedItems() {
	// Collects selected objects in layer order and then member order within the current root,
	// casting each root member to Layer. Selected objects outside the root are left out, and the
	// result is empty when there is no root.
	Vector ov = new Vector();
	Group g = this.getRoot();
	GraphObject[] gv = null;
	if (g != null) {
		Layer l = null;
		Group pl = null;
		for (int i=0; i<g.members.size(); i++) {
			l = (Layer) g.members.elementAt(i);
			Vector group = ((Group)l).members;
			for (int j=0; j<group.size(); j++) {
				GraphObject go = (GraphObject)group.elementAt(j);
				if (selected.contains(go))
					ov.addElement(go);
			}
		}
	}
	gv = new GraphObject[ov.size()];
	ov.copyInto(gv);
	return gv;
}
public void clearSelection() {
	GraphObject[] gv = getSelectedItems();
	for (int i=0; i<gv.length; i++)
		if (gv[i] != null) {
			gv[i].setSelected(false);
		}
	selected.removeAllElements();
}

public boolean addSelection(GraphObject go) {
	if (!selected.contains(go)) {
		go.setSelected(true);
		selected.addElement(go);
		return true;
	} else {
		return false;
	}
}

public boolean removeSelection(GraphObject go) {
	go.setSelected(false);
	return selected.removeElement(go);
}

/**
 * Selects the members of each regular layer of the current root; objects already selected are not
 * added again.
 */
public void selectAllInLayer() {
	Page p = getRoot();
	if (p == null)
		return;
	Layer group = null;
	Layer l = null;
	Vector gr = null;
	for (int i=0; i<p.members.size(); i++) {
		l = (Layer) p.members.elementAt(i);
		if (p.isRegularLayer(l)) {
			for (int j=0; j<l.members.size(); j++)
				addSelection( (GraphObject) l.members.elementAt(j));
		}
	}
}

public GraphObject hitTest(int x, int y) {
	Page p = getRoot();
	return (p!=null) ? p.hitTest(x, y) : null;
}

public GraphObject[] getItemsInArea(Area area) {
	Page p = getRoot();
	return (p!=null) ? p.getFiguresIn(area) : null;
}

public Page getRootById(Key id) {
	if (id != null)
		if (roots.containsKey(id))
			return (Page) roots.get(id);
	return null;
}

public Page[] getRoots() {
	Page[] pages = new Page[roots.size()];
	for (int i=0; i<roots.size(); i++)
		pages[i] = (Page) roots.valueAt(i);
	return pages;
}

public Page getRoot() {
	return root;
}

public Page cycleActiveRoot() {
	// Sorts pages by name and searches forward from the current root's position, then backward,
	// for a viewable page in mode 2, taking the first one found. Failing that, the first viewable
	// page met is used; with none, the root becomes null. Example: pages A, B and C, with root B
	// and only A viewable in mode 2. The forward scan of B and C finds nothing, and the backward
	// scan reaches A.
	if (root != null) {
		Page[] pages = new Page[roots.size()];
		for (int i=0; i<pages.length; i++)
			pages[i] = (Page) roots.valueAt(i);
		NameComparator c = NameComparator.getInstance();
		Arrays.sort(pages, c);
		int index = Arrays.binarySearch(pages, root, c);
		// If the root is not among the pages, the search starts at its insertion point.
		if (index < 0)
			index = -index - 1;
		Page lastArgument = null;
		for (int i=index; i<pages.length; i++) {
			Page test = pages[i];
			if (test.isViewable()) {
				if (test.getMode() == 2) {
					setRoot(test);
					return root;
				} else if (lastArgument == null)
					lastArgument = test;
			}
		}
		// min keeps an insertion point equal to the page count inside the array.
		for (int i=Math.min(index, pages.length - 1); i>=0; i--) {
			Page test = pages[i];
			if (test.isViewable()) {
				if (test.getMode() == 2) {
					setRoot(test);
					return root;
				} else if (lastArgument == null)
					lastArgument = test;
			}
		}
		if (lastArgument != null) {
			setRoot(lastArgument);
			return root;
		} else
		setRoot( (Page) null);
	}
	return root;
}

public Layer getActiveLayer() {
	return activeLayer;
}
public Layer refreshActiveLayer() {
	// Cycles to a viewable root if needed, then takes that root's second member as the active
	// layer.
	if (root == null || !root.isViewable())
		cycleActiveRoot();
	activeLayer = getFirstLayer( root );
	return activeLayer;
}

public void setActiveLayer(Layer layer) {
	if (layer == this.activeLayer)
		return;
	this.activeLayer = layer;
}

public Point getOrigin() {
	// Returns a copy so callers cannot move the stored origin.
	return origin.getLocation();
}

public void setOrigin(Point pt) {
	origin.setLocation(pt);
}

public void setRoot(Page root) {
	// Switching pages clears the selection, hides the old root and resets the origin to 0,0;
	// setting the same page does nothing.
	if (root == this.root)
		return;
	clearSelection();
	if (this.root != null) 
		this.root.onHide(false);
	this.root = root;
	origin.setLocation(0, 0);
}

public
static Layer
getFirstLayer(Page p)
{
	// Member index 1 is returned; a page with fewer than two members yields null.
	if (p != null)
	if (p.members.size() >= 2)
		return (Layer) p.members.elementAt(1);
	return null;
}

}
