package unnamed;

import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import prineto.gfx.PrinetoMainFrame;

/**
 * Applies whiteboard operations to the graph of objects.
 */
public class OpHandler extends Object {
	private static final String ledToPagePattern = Messages.getBundle().getString("ledToPagePattern");
	private Ticker pageListener;
	private OpCache objectListener;
	private ShapeTree graph;
	private WhiteboardFrame view;
	private boolean remoteMode;

	/**
	 * Create a new OpHandler.
	 * 
	 * @param graph GraphShape object hierarchy.
	 * @param flag Passed to the object factory when new objects are created.
	 */
	public OpHandler(ShapeTree graph, boolean flag) {
		this.graph = graph;
		this.remoteMode = flag;
	}

	/**
	 * Assign an OpCache to the handler.
	 * The OpCache records the keys of modified objects together with the key
	 * of their top-level parent.
	 * 
	 * @param objectCache OpCache instance to assign.
	 */
	public void setObjectListener(OpCache objectCache) {
		this.objectListener = objectCache;
	}

	/**
	 * Assign the listener that is told about newly added or restored
	 * Element2 objects.
	 * 
	 * @param pageCache Ticker instance to assign.
	 */
	public void setPageListener(Ticker pageCache) {
		this.pageListener = pageCache;
	}

	/**
	 * Assign a view to the OpHandler, to enable the issuing of
	 * context messages to the view (such as selecting an object after a
	 * modification request).
	 * 
	 * @param view View instance to associate with the handler.
	 */
	public void setView(WhiteboardFrame view) {
		this.view = view;
	}

	/**
	 * Clear the selection in the view.
	 */
	public void clearSelection() {
		selectObject((GraphObject) null);
	}

	/**
	 * Select the given object in the view, if a view is assigned.
	 * 
	 * @param obj GraphObject to focus within the view.
	 */
	public void selectObject(GraphObject obj) {
		if (view != null) view.selectObject(obj);
	}

	/**
	 * Apply the operation and select the affected object in the view.
	 * 
	 * @return Managed object associated with the operation, or null.
	 * @param op Operation object describing the type of action to perform on
	 * a managed object.
	 */
	public GraphObject handleOperation(Operation op) {
		return applyOperation(op, true);
	}

	/**
	 * Carry out an operation on the managed object associated with the key
	 * of the operation.
	 *
	 * @return Managed object associated with the operation, or null.
	 * @param op Operation object describing the type of action to perform on
	 * a managed object.
	 * @param local Set true to select the affected object in the view
	 * afterwards.
	 */
	public GraphObject applyOperation(Operation op, boolean local) {
		GraphObject target = graph.get(op.firstKey);
		// Changes are recorded only for objects that already exist and only when op.sequence
		// differs from AppSettings.localCnameHash, so an object created further down by opcode 50
		// is never recorded here.
		if (target != null && op.sequence != AppSettings.localCnameHash) {
			// Record the change unless the opcode is exempt
			boolean isDirty = true;
			// These opcodes never mark the object as changed; type 10 objects are also exempt for
			// 69 and 70.
			switch (op.opcode) {
			case 52:
			case 53:
			case 54:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
				isDirty = false;
				break;
			}
			if (isDirty && target.getType() == 10)
				switch (op.opcode) {
				case 69:
				case 70:
					isDirty = false;
					break;
				}
			if (isDirty) {
				// The cache is keyed by the board of the top-level parent, with the object's own
				// key as the value.
				GraphObject top = graph.findTopParent(op.firstKey);
				if (this.objectListener != null)
					this.objectListener.put(top.board, op.firstKey);
			}
		}
		switch (op.opcode) {
		case 50: // add or restore an object
			if (target != null) {
				// Type 10 objects are updated through applyOperation; all other types are restored
				// by reading the payload stream.
				if (target.getType() == 10) target.applyOperation(op);
				else if (op.payload != null && op.payload.length > 0) {
					ByteArrayInputStream in = new ByteArrayInputStream(op.payload);
					DataInputStream iDataStream = new DataInputStream(in);
					try {
						target.readFrom(iDataStream);
					} catch (Exception e) {
						System.err.println("OpHandler: Error restoring GraphObj <" + e + ">");
						e.printStackTrace();
					}
				}
				// The object is enabled again even if the payload was empty or could not be read.
				target.setEnabled(true);
				if (op.sequence == AppSettings.localCnameHash && (target instanceof SelectionTool || target instanceof Element2)) placeInLayer(target, true);
				else {
					// An object is moved into the group named by secondKey only if it already has
					// a different parent and that group exists; objects with a null parent stay
					// where they are.
					if (target.parent != null && !target.parent.board.equals(op.secondKey)) {
						GraphObject intoGroup = graph.get(op.secondKey);
						if (intoGroup != null)
							graph.setParent(target, intoGroup);
					}
				}
				if (op.sequence != AppSettings.localCnameHash && this.pageListener != null && target instanceof Element2)
					this.pageListener.addListener((Element2) target);
				break;
			}
			// Creating an object needs a payload, and its first byte picks the type passed to
			// ObjectFactory.
			if (op.payload == null || op.payload.length <= 0) break;
			GraphObject newObj = ObjectFactory.createObject(op.payload[0], remoteMode);
			if (newObj == null) break;
			// The graph receives a clone of what the factory returns, not the returned instance.
			target = (GraphObject) newObj.clone();
			GraphObject parent = null;
			if (op.secondKey != null) parent = graph.get(op.secondKey);
			// The object is attached before readFrom runs; parent stays null when secondKey is
			// null or unknown.
			target.attach(op.firstKey, parent);
			// The page listener is registered only in the last branch, so ImagePage and VncImage
			// targets are never registered here.
			if (target instanceof ImagePage) {
				if (this.view != null) {
					ImagePage imgPage = (ImagePage) target;
					imgPage.setImageObserver(this.view.getCanvasObserver());
				}
			} else if (target instanceof VncImage) {
				if (this.view != null) {
					VncImage vncImage = (VncImage) target;
					vncImage.setImageObserver(this.view.getCanvasObserver());
				}
			} else if (op.sequence != AppSettings.localCnameHash && this.pageListener != null && target instanceof Element2)
				this.pageListener.addListener((Element2) target);
			if (target.getType() == 10) target.applyOperation(op);
			else {
				// readFrom reads the whole payload from byte 0, so the type byte is part of what
				// it reads.
				ByteArrayInputStream in = new ByteArrayInputStream(op.payload);
				DataInputStream iDataStream = new DataInputStream(in);
				try {
					target.readFrom(iDataStream);
				} catch (Exception e) {
					System.err.println("OpHandler: Error restoring GraphObj <" + e + ">");
					e.printStackTrace();
				}
			}
			if (target instanceof ImagePage && op.sequence == AppSettings.localCnameHash && target.board.major == AppSettings.localCnameHash) {
				ImagePage imgPage = (ImagePage) target;
				imgPage.setDimming(0.0);
			}
			// The object is added to the graph before placeInLayer, so root, active layer and
			// focus are only set to an object already in the graph.
			graph.add(target);
			placeInLayer(target, op.sequence == AppSettings.localCnameHash);
			if (target instanceof Page && this.view != null) view.onDocumentOpened((Page) target);
			// The stored user sequence only grows: with minor 12 and a stored value of 10 it
			// becomes 12, and with minor 8 it stays 10.
			if (op.firstKey.major != AppSettings.localCnameHash) {
				int p = op.firstKey.minor;
				int c = AppSettings.getUserSequence(op.firstKey.major);
				if (p > c) AppSettings.updateUserSequence(op.firstKey.major, p);
			}
			break;
		case 51: // remove an object
			if (target != null) {
				target.applyOperation(op);
				if (target == graph.getFocus()) graph.setFocus((GraphObject) null);
				// On this path the rectangle selects everything inside its bounds, and focus is
				// set only when exactly one item is selected. Target is set to null, so nothing is
				// returned or selected afterwards, but the rectangle is still removed below.
				if (target instanceof SelectionTool && op.sequence == AppSettings.localCnameHash) {
					GraphObject[] items = graph.getItemsInArea(new Area(target.getBounds()));
					for (int i = 0; i < items.length; i++)
						graph.addSelection(items[i]);
					GraphObject[] selectedObjects = graph.getSelectedItems();
					if (selectedObjects.length == 1) graph.setFocus(selectedObjects[0]);
					clearSelection();
					target = null;
				} else if (target instanceof Page) {
					if (this.view != null) view.onDocumentClosed(target.board);
					if (this.objectListener != null) this.objectListener.removeKey(target.board);
					// When the removed page was the root, the next root decides which document the
					// view shows; with no root left, the view gets a null key.
					if (graph.getRoot() == target) {
						graph.refreshActiveLayer();
						target = graph.getRoot();
						if (this.view != null) {
							if (target != null) {
								view.activateDocument(target.board);
							} else {
								this.view.activateDocument((Key) null);
								if (local) clearSelection();
							}
							view.disableObjectActions();
						}
					}
				} else if (target instanceof Element2) break;
				graph.removeById(op.firstKey);
			}
			break;
		case 52:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received SHOW operation for non-existant object...");
			break;
		case 53:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received HIDE operation for non-existant object...");
			break;
		case 55: // create a group from the listed members
			if (op.payload == null || op.payload.length <= 0) break;
			if (target == null) {
				target = ObjectFactory.createObject(13, remoteMode);
				if (target != null) target = (GraphObject) target.clone();
			}
			if (target != null) {
				parent = null;
				if (op.secondKey != null) parent = graph.get(op.secondKey);
				target.attach(op.firstKey, parent);
				ByteArrayInputStream in = new ByteArrayInputStream(op.payload);
				DataInputStream iDataStream = new DataInputStream(in);
				try {
					// Payload layout is a short count followed by two ints per member key. Members
					// that are not found stay null in the array. If reading fails partway, members
					// read so far are already reparented and the group is still added.
					GraphObject[] goBuf = new GraphObject[iDataStream.readShort()];
					Key memberKey;
					for (int i = 0; i < goBuf.length; i++) {
						memberKey = new Key(iDataStream.readInt(), iDataStream.readInt());
						goBuf[i] = graph.get(memberKey);
						if (goBuf[i] != null) graph.setParent(goBuf[i], target);
					}
					((Group) target).setMembers(goBuf);
				} catch (Exception e) {
					System.err.println("OpHandler: Error restoring GraphObj <" + e + ">");
					e.printStackTrace();
				}
				graph.add(target);
				placeInLayer(target, op.sequence == AppSettings.localCnameHash);
			}
			break;
		case 56: // disband a group
			if (target == null || !(target instanceof Group)) break;
			Group group = (Group) target;
			// Members shift by bounds minus offset: bounds.x 100 with offset.x 40 moves each
			// member 60 to the right.
			int dx = group.bounds.x - group.getOffset().x;
			int dy = group.bounds.y - group.getOffset().y;
			GraphObject[] goBuf = group.getMembers();
			for (int i = 0; i < goBuf.length; i++) {
				GraphObject go = goBuf[i];
				if (go != null) {
					graph.setParent(go, target.parent);
					go.translate(dx, dy);
				}
			}
			// Members are reparented and translated first, then the member list is cleared, and
			// only then is the group removed.
			group.setMembers((GraphObject[]) null);
			graph.remove(group);
			break;
		case 57:
			if (target != null) {
				if (target instanceof Page) {
					Page page = (Page) target;
					// Every page element is cast to Layer; layers of type 255 keep their children.
					for (int i = 0; i < page.members.size(); i++) {
						Layer layer = (Layer) page.members.elementAt(i);
						if (layer != null && layer.type != 255) graph.removeChildren(layer);
					}
					if (this.objectListener != null) this.objectListener.removeKey(target.board);
				} else if (target instanceof Layer) graph.removeChildren((Layer) target);
			} else System.err.println("OpHandler: Received CLEAR operation for non-existant object...");
			break;
		case 59:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received MOVE operation for non-existant object...");
			break;
		case 60:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received RESHAPE operation for non-existant object...");
			break;
		case 62:
			// The index is read as an int from the first four bytes, so shorter payloads are
			// ignored.
			if (target != null && op.payload != null && op.payload.length >= 4) {
				int index = ByteUtils.readInt(op.payload, 0);
				graph.getChildIndex(target, index);
			}
			break;
		case 63:
			if (target != null) graph.getChildIndex(target, 0);
			break;
		case 64: // go to a page
			if (target != null) {
				if (target instanceof Page) {
					// The page switch happens only when op.sequence equals
					// AppSettings.localCnameHash or AppSettings.visible is set. For any other
					// sequence, the participant is named in the status line and an overlay message
					// is shown.
					if (op.sequence == AppSettings.localCnameHash || AppSettings.visible) {
						if (this.view != null) {
							if (op.sequence != AppSettings.localCnameHash) {
								String name = ParticipantNames.getInstance().getName(op.sequence);
								String[] args = { name };
								String msg = Messages.format(ledToPagePattern, args);
								((Page) target).getOverlay().addTask(new ProgressTracker(msg, 2000, false));
								view.showStatus(msg);
								PrinetoMainFrame.showWhiteboard(false);
							}
							view.switchDocument(target.board, op.dirty);
						}
						graph.setRoot((Page) target);
						graph.refreshActiveLayer();
						graph.setFocus((GraphObject) null);
						if (graph.getSelectedItems().length == 0 && this.view != null) view.disableObjectActions();
					}
				} else {
					graph.getChildIndex(target, Integer.MAX_VALUE);
				}
			}
			break;
		case 69:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received ADD_TO operation for non-existant object...");
			break;
		case 70:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received REMOVE_FROM operation for non-existant object...");
			break;
		case 71:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received SET_ACCESS operation for non-existant object...");
			break;
		case 72:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received SET_COLOR operation for non-existant object...");
			break;
		case 73:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received SET_FONT operation for non-existant object...");
			break;
		case 74:
			if (target != null) target.applyOperation(op);
			else System.err.println("OpHandler: Received SET_LINE_TYPE operation for non-existant object...");
			break;
		case 75:
			if (target != null) {
				target.applyOperation(op);
				if (this.view != null) view.updateWindowTitle(op.firstKey);
			}
			break;
		case 76:
			if (target != null) target.applyOperation(op);
			break;
		case 77:
			// The payload is forwarded only if the sender id matches the participant found from
			// the VNC controller id; other attempts are only logged.
			if (target != null && op.firstKey.major == AppSettings.localCnameHash) {
				VncManager vnc = VncManager.getInstance();
				int participantId = ParticipantNames.getInstance().findKeyByValue(vnc.getControllerId());
				if (op.sequence == participantId) VncManager.getInstance().sendPayload(op.payload);
				else System.out.println("VNC attempt to control shared desktop by: " + ParticipantNames.getInstance().getName(op.sequence) + " (" + op.sequence + ")");
			}
			break;
		case 78:
			if (target != null) target.applyOperation(op);
			break;
		case 79:
			if (target != null) {
				target.applyOperation(op);
				if (target instanceof VncImage && this.view != null) this.view.updateToolbarState(graph.getRoot());
			}
			break;
		case 80:
			if (target != null) {
				target.applyOperation(op);
				if (target instanceof VncImage && this.view != null) this.view.updateToolbarState(graph.getRoot());
			}
			break;
		case 82:
			if (target != null) target.applyOperation(op);
			break;
		case 83:
			if (target != null) target.applyOperation(op);
			break;
		case 84:
			if (target != null && op.firstKey.major == AppSettings.localCnameHash) VncManager.getInstance().receivePayload(op.payload);
			break;
		case 85:
			if (target != null) target.applyOperation(op);
			break;
		}
		// The object is selected only for local calls, and only if it was not set to null above.
		if (target != null && this.view != null && local) view.selectObject(target);
		return target;
	}

	/**
	 * Place the GraphObj in an appropriate Layer according to its type.
	 * If a Layer or Page is supplied, it may become the active layer, or
	 * root, within the graph.
	 * 
	 * @param obj GraphObject to place within a layer.
	 * @param selectIt True if the object should be selected.
	 */
	private void placeInLayer(GraphObject obj, boolean selectIt) {
		// The object's type decides placement: 14 is a layer, 15 is a page, and any other type
		// goes to its enclosing layer.
		switch (obj.getType()) {
		case 14:
			Layer layer = (Layer) obj;
			Page page = (Page) layer.parent;
			// The else belongs to the inner if. When selectIt is false, a regular layer becomes
			// active only if there is no active layer and its page is the root. A layer that is
			// not regular never becomes active.
			if (page != null && page.isRegularLayer(layer)) if (selectIt) {
				graph.setRoot(page);
				graph.setActiveLayer(layer);
			} else if (graph.getActiveLayer() == null && graph.getRoot() == page) graph.setActiveLayer(layer);
			break;
		case 15:
			// A page becomes the root when it is selected or when there is no root yet.
			if (selectIt || graph.getRoot() == null) graph.setRoot((Page) obj);
			break;
		default:
			if (selectIt) {
				layer = null;
				GraphObject ancestor = obj.parent;
				// The loop walks up the parents to the nearest Layer. If there is none, it logs
				// and returns without changing root or focus.
				while (layer == null) {
					if (ancestor == null) {
						System.err.println("OpHandler: GraphObj not in a layer.");
						return;
					}
					if (ancestor instanceof Layer) layer = (Layer) ancestor;
					else ancestor = ancestor.parent;
				}
				Page parentPage = (Page) layer.parent;
				graph.setRoot(parentPage);
				if (parentPage.isRegularLayer(layer)) graph.setActiveLayer(layer);
				graph.setFocus(obj);
			}
		}
	}
}
