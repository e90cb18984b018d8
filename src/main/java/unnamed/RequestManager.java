package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Manages requests for getting local objects updated by other users,
 * and answers such requests coming from other users.
 **/


public class RequestManager implements Combiner, Runnable {

	public static final boolean DEBUG = false;

	private static final String failTitle;
	private static final String failMessage;

	public static final byte REQ_INITIAL = 0;
	public static final byte REQ_UPDATE = 1;

	public static final byte REQ_PAGE_INDEX = 2;
	public static final byte REQ_PAGE = 3;
	public static final byte REQ_TOP_LEVEL = 4;
	public static final byte REQ_OBJECT = 5;
	public static final byte REQ_CANCEL = 6;

	public static final byte STATE_NEW = 0;
	public static final byte STATE_SENT = 1;
	public static final byte STATE_WAITING = 2;
	public static final byte STATE_DONE = 3;
	public static final byte STATE_FAILED = 4;
	public static final byte STATE_CLOSED = 5;

	public static final int MAX_PENDING = 50;

	public static final int MAX_RETRIES = 10;

	private static final byte NO_PRIORITY = 0;
	private static final byte DEFAULT_PRIORITY = 5;

	/** Message flood discard window (in milliseconds). */
	private static final int DEDUP_WINDOW_MS = 5000;

	private static byte requestCounter = 0;

	private int sessionId;
	private TimerService scheduler;

	private Vector queue;
	private KeyedTable pendingRequests;
	private Hashtable requestsByObject; // <Key> --> <PendingRequest>

	/** A list of the recent updates */
	private KeyedTable recentMessages; // [long]MessageKey --> [long]time sent;

	private PendingRequest topLevelRequest;
	private Key topLevelObject;
	private ParticipantNames idCodec = ParticipantNames.getInstance();

	private WhiteboardApi sender;
	private OpHandler outbox;
	private ShapeTree objectStore;
	private UpdateQueue updateQueue;

	static {
		ResourceBundle bundle = Messages.getBundle();
		failTitle = bundle.getString("updateFailedTitle");
		failMessage = bundle.getString("updateFailedMessage");
	}

	private static synchronized byte nextRequestId() {
		return (byte) (++requestCounter % 256);
	}

	public static final boolean isValidType(int reqType) {
		return (reqType >= REQ_INITIAL && reqType <= REQ_OBJECT);
	}

	public RequestManager(WhiteboardApi sender, OpHandler outbox, ShapeTree objectStore, int sessionId) {
		this.sender = sender;
		this.outbox = outbox;
		this.objectStore = objectStore;
		this.sessionId = sessionId;
		this.scheduler = TimerService.getInstance();
		this.pendingRequests = new KeyedTable();
		this.requestsByObject = new Hashtable();
		this.recentMessages = new KeyedTable();
		this.queue = new Vector();
		this.updateQueue = new UpdateQueue(this.objectStore, this);
	}

	private boolean running;

	public synchronized void start() {
		if (!running) {
			running = true;
			Thread thread = ThreadUtil.createThread(this);
			thread.setName("mStar - WB RequestManager");
			thread.start();
			updateQueue.start();
		}
	}

	/**
	 * Handles incoming requests from other clients.
	 **/
	public void onOperation(Operation op) {
		byte type = op.payload[0];

		if (type == REQ_UPDATE) {
			// Check if the other update request collides with our own
			// request on the same object. If the other request wins,
			// our request is dropped and tried again.
			PendingRequest myReq = null;
			int othVersion;
			int myVersion;

			if (op.firstKey != null)
				myReq = (PendingRequest) requestsByObject.get(op.firstKey);

			if (myReq != null) {
				// Request version values
				othVersion = (int) (ByteUtils.readShort(op.payload, 7) & 0xffff);
				myVersion = myReq.version;

				// Check if the other request wins over ours
				if (othVersion < myVersion
						|| (othVersion == myVersion && op.sequence < this.sessionId)) {
					cancelTimer(myReq); // for sending
					myReq.retry(); // Lost - try again
				}
			}


			updateQueue.enqueue(op.firstKey);

		} else if (type == REQ_INITIAL && this.topLevelRequest != null) {
			// This uses the same collision rule as for REQ_UPDATE, applied to our top-level
			// request.
			int othVersion = (int) (ByteUtils.readShort(op.payload, 7) & 0xffff);
			int myVersion = this.topLevelRequest.version;

			// Check if the other request wins over ours
			if (othVersion < myVersion || (othVersion == myVersion && op.sequence < this.sessionId)) {
				cancelTimer(this.topLevelRequest); // for sending
				this.topLevelRequest.retry(); // Lost - try again
			}
		}

		// Conflict handling above only retries our own request. The incoming request is always
		// answered as well.
		handleRequest(op);
	}

	/**
	 * Handles incoming responses to requests from other clients.
	 **/
	public void dispatchOperation(Operation op) {
		// Payload layout: byte 0 is the request type, bytes 1 to 4 are the addressed session id,
		// byte 5 is the request id and bytes 7 and 8 are the version. This local shadows the
		// field, so the tie-breaks below compare the addressed session id with ours.
		int sessionId = ByteUtils.readInt(op.payload, 1);

		if (sessionId == this.sessionId) {
			// The response is addressed to this session
			byte promId = op.payload[5];
			byte promType = op.payload[0];

			// Get the request matching the requestId
			PendingRequest req = (PendingRequest) pendingRequests.get(promId);

			// A response whose type differs from the stored request's type is ignored, even if the
			// request id matches.
			if (req != null && promType == req.type) {
				// INITIAL and UPDATE responses leave the timer and queued entry in place. Only the
				// other types are settled by their first response.
				if (promType != REQ_INITIAL && promType != REQ_UPDATE) {
					// Cancel if a promise has been received
					// (Start & Updates don't have promises)
					this.cancelTimer(req);

					// Remove the cancelled request
					synchronized (queue) {
						// The loop runs backwards so that removing an element does not skip the
						// one after it.
						for (int i = queue.size() - 1; i >= 0; i--)
							if (queue.elementAt(i) == req)
								queue.remove(i);
					}
				}

				req.handleResponse(op);
			}

		} else {
			// The response is addressed to another session
			byte othType = op.payload[0];

			if (othType == REQ_UPDATE) {
				// Check if the message is an update to the same object as ours
				PendingRequest myReq = null;
				int othVersion;
				int myVersion;

				if (op.firstKey != null)
					myReq = (PendingRequest) requestsByObject.get(op.firstKey);

				if (myReq != null) {
					// Request version values
					othVersion = (int) (ByteUtils.readShort(op.payload, 7) & 0xffff);
					// A lost collision ends handling here, so nothing else is done with this
					// response.
					myVersion = myReq.version;

					// Check if the other request wins over ours
					if (othVersion < myVersion 
							|| (othVersion == myVersion && sessionId < this.sessionId)) {
						this.cancelTimer(myReq); // for sending
						myReq.retry(); // Lost - try again
						return;
					}
				}

			} else if (othType == REQ_INITIAL) {
				if (this.topLevelRequest != null) {
					// Request version values
					int othVersion = (int) (ByteUtils.readShort(op.payload, 7) & 0xffff);
					// Same collision rule as above, with the addressed session id from the payload
					// as the tie-breaker.
					int myVersion = this.topLevelRequest.version;

					// Check if the other request wins over ours
					if (othVersion < myVersion 
							|| (othVersion == myVersion && sessionId < this.sessionId)) {
						cancelTimer(this.topLevelRequest); // for sending
						this.topLevelRequest.retry(); // Lost - try again
						return;
					}
				}

			} else {
				// Else if no conflict -- Get the request matching the object
				PendingRequest req = null;

				if (op.firstKey != null)
					req = (PendingRequest) requestsByObject.get(op.firstKey);

				if (req != null) {
					// If we have a request on this object
					if (othType == req.type) {
						// The request is handled if the type is of 
						// the same kind and remove it.
						// Cancel Timer
						this.cancelTimer(req);

						// Remove the cancelled request
						synchronized (queue) {
							for (int i = queue.size() - 1; i >= 0; i--)
								if (queue.elementAt(i) == req)
									queue.remove(i);
						}

						// Return the response
						req.handleResponse(op);
					}
				}
			}
		}
	}

	/**
	 * Handles incoming requests.
	 **/
	private void handleRequest(Operation op) {
		switch (op.payload[0]) {

		case REQ_INITIAL: // Reply if we can act as updater
			if (isDuplicate(op))
				break; // If we already received this message, ignore

			// Find out if we are "updater"
			Page updaterObj = findUpdaterObject();

			if (updaterObj != null) {
				try {
					ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
					DataOutputStream dData = new DataOutputStream(tmpBuf);

					// Copy the received op payload to our outgoing payload
					ByteUtils.writeInt(op.sequence, op.payload, 1);
					// Bytes 1 to 4 of the incoming payload were just overwritten with the
					// requester's sequence. The copied 9-byte header therefore carries the
					// requester's session id, which dispatchOperation on the requester compares
					// with its own.
					dData.write(op.payload, 0, 9);

					// And append specific OP info to make it a reply
					dData.write(5);

					// The byte written before this is the number of entries that follow. Each
					// entry is a tag byte, a length byte and that many value bytes.
					dData.write(0);
					dData.write(4);
					dData.writeInt(AppSettings.getUserSequence(op.sequence));

					dData.write(1);
					dData.write(4);
					dData.writeInt(objectStore.getRoots().length);

					// Type flags
					dData.write(2);
					dData.write(1);
					// This entry holds 0x7F, or 0x3F while AppSettings.dirty is set.
					int flags = 0x7F;
					if (AppSettings.dirty)
						flags &= 0x3F;
					dData.write(flags);

					// Package size
					dData.write(3);
					dData.write(4);
					// The value is the sum over viewable roots of serialized size plus 30, plus
					// 73. For example, roots of 100 and 200 bytes give 130 + 230 + 73 = 433.
					int size = totalSize();
					size += 60 + 13;
					dData.writeInt(size);

					// Add sequence numbers
					dData.write(4);
					dData.write(8);
					dData.writeInt(updaterObj.board.major);
					dData.writeInt(updaterObj.board.minor);

					// Send update reply
					Operation promOp = new Operation((byte) 68, op.firstKey,
							op.secondKey, tmpBuf.toByteArray(), true);

					// Wait a random short time
					try {
						// This blocks the manager thread for 0 to 99 ms, so replies from several
						// members are not sent at the same instant.
						Thread.sleep((int) (Math.random() * 100));
					} catch (InterruptedException e) {
					}

					sender.sendOperation(promOp, 0);
				} catch (IOException e) {
					System.err.println("RequestManager: Error when creating reply Operation for INITIAL UPDATER. <" + e
							+ ">");
				}
			}

			break;
		case REQ_UPDATE: {
			// Duplicate check
			if (isDuplicate(op))
				break; // If we already received this message, ignore

			// Get the requested object
			GraphObject requestedObj = objectStore.get(op.firstKey);

			// Check if we got the object and if it is viewable.
			if (requestedObj != null && requestedObj.isViewable()
					&& !(requestedObj instanceof Page && ((Page) requestedObj).getMode() != Page.MODE_EDITABLE)) {
				// Only an existing, viewable object is answered. A page qualifies only when its
				// mode is MODE_EDITABLE.
				try {
					ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
					DataOutputStream dData = new DataOutputStream(tmpBuf);

					// Copy the received op payload to our outgoing payload
					ByteUtils.writeInt(op.sequence, op.payload, 1);
					dData.write(op.payload, 0, 9);

					// And append specific OP info to make it a reply
					dData.write(3);

					// Number of objects to be sent
					dData.write(1);
					dData.write(4);
					dData.writeInt(countObjects(requestedObj));

					// Type flags
					dData.write(2);
					dData.write(1);
					// When dirty, 0x7F & 0x3F leaves 0x3F.
					int flags = 0x7F;
					if (AppSettings.dirty)
						flags &= 0x3F;
					dData.write(flags);

					// Package size 60 bytes + size for contained
					dData.write(3);
					dData.write(4);
					// The estimate covers the whole viewable subtree. The reply adds a fixed 60
					// bytes to it.
					int size = estimateSize(requestedObj);
					size += 60;
					dData.writeInt(size);

					// Send update reply
					Operation promOp = new Operation((byte) 68, op.firstKey,
							op.secondKey, tmpBuf.toByteArray(), true);

					// Wait a random short time
					try {
						Thread.sleep((int) (Math.random() * 100));
					} catch (InterruptedException e) {
					}

					sender.sendOperation(promOp, 0);
				} catch (IOException e) {
					System.err.println("RequestManager: Error when creating reply Operation for UPDATER. <" + e + ">");
				}
			}

			break;
		}
		case REQ_PAGE_INDEX:
			// Only the session addressed in bytes 1 to 4 answers. All other members stay silent.
			if (ByteUtils.readInt(op.payload, 1) == this.sessionId) {
				Operation[] pageIndexOps = buildPageIndexOps(op);
				sender.sendOperations(pageIndexOps, null, 2);
			}

			break;

		case REQ_PAGE:
			if (ByteUtils.readInt(op.payload, 1) == this.sessionId) {
				Operation[] pageOps = buildChildOps(op);
				// The result is null when the object is unknown locally, in which case nothing is
				// sent.
				if (pageOps != null) {
					sender.sendOperations(pageOps, op.firstKey, 3);
				}
			}

			break;

		case REQ_TOP_LEVEL: {
			// Find root
			GraphObject rObj = objectStore.findTopParent(op.firstKey);

			if (rObj != null) {
				try {
					ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
					DataOutputStream dData = new DataOutputStream(tmpBuf);

					// Copy the received op payload to our outgoing payload
					ByteUtils.writeInt(op.sequence, op.payload, 1);
					dData.write(op.payload, 0, 9);

					// And append specific OP info to make it a reply
					dData.write(1);

					// Add sequence numbers
					dData.write(5);
					dData.write(8);
					// This is the only entry, tag 5, holding the top object's major and minor
					// numbers.
					dData.writeInt(rObj.board.major);
					dData.writeInt(rObj.board.minor);

					// Send current top object as reply
					Operation promOp = new Operation((byte) 68, rObj.board, null,
							tmpBuf.toByteArray(), true);

					// Wait a random short time
					try {
						Thread.sleep((int) (Math.random() * 100));
					} catch (InterruptedException e) {
					}

					sender.sendOperation(promOp, 0);
				} catch (IOException e) {
					System.err.println("RequestManager: Error when creating reply Operation "
							+ "for TOP LEVEL OBJECT. <" + e + ">");
				}
			}

			break;
		}
		case REQ_OBJECT:
		case REQ_CANCEL:
		default:
			break;
		}
	}

	/**
	 * Request an update for an object.
	 **/
	public boolean requestUpdate(Key pick) {
		if (!running)
			return false;

		// A null key asks for the initial state, and a non-null key asks for its top level. If a
		// top parent is found, the request becomes an UPDATE on that parent's board. A second
		// request for an object that already has one, or for the current top-level object, is
		// refused with false.
		int type = (pick == null ? REQ_INITIAL : REQ_TOP_LEVEL);

		// Take parental object for updateable one
		GraphObject parent = objectStore.findTopParent(pick);

		if (parent != null) {
			pick = parent.board;
			type = REQ_UPDATE;
		}

		// Check if we request something that's already in the queue.
		if (pick != null && (this.requestsByObject.containsKey(pick) || pick.equals(this.topLevelObject)))
			return false;

		// Set first requested requestId to 0
		byte requestId = 0;

		// Each try takes a fresh id. After 255 occupied ids the search gives up with an exception.
		int tries = 0; // id reservation counter

		// Search for a free requestId
		do {
			// Ids cycle through all 256 byte values, wrapping from 127 to -128.
			requestId = nextRequestId();

			// Check for overflow
			if (++tries > 255)
				throw new RuntimeException("Too many outstanding requests!");

		} while (this.pendingRequests.containsKey(requestId));

		// The request is registered before the wait below, so incoming collisions and
		// cancellations can already find it.
		PendingRequest req = new PendingRequest(requestId, pick, type, this, this.sessionId);
		this.pendingRequests.put(requestId, req);

		if (pick != null)
			this.requestsByObject.put(pick, req);
		else {
			// Top level
			this.topLevelRequest = req;
			this.topLevelObject = null;
		}

		// Make a small random wait
		try {
			// This blocks the caller for 250 to 749 ms.
			Thread.sleep((int) (Math.random() * 500 + 250));
		} catch (InterruptedException ie) {
		}

		// The request may have been cancelled during the wait. In that case nothing is sent and
		// false is returned.
		if (!req.cancelled) {
			req.send();

			if (pick != null) {
				// Put Request in update queue
				updateQueue.enqueue(pick);
			}
			return true;
		}

		return false;
	}

	public void enqueue(Operation op) {
		synchronized (queue) {
			queue.addElement(op);
			queue.notifyAll();
		}
	}

	public void sendOperation(Operation op, int timeToLive, int priority) {
		sender.sendOperationOnChannel(op, timeToLive, priority);
	}

	public void run() {
		while (running) {
			try {
				Operation op = null;
				Object next = null;

				// Expired duplicate entries are only purged when the thread is about to wait for
				// work.
				if (queue.isEmpty()) {
					purgeRecent();
				}

				synchronized (queue) {
					// The wait sits in a loop, so a wakeup with an empty queue waits again.
					while (queue.isEmpty())
						queue.wait();

					next = queue.remove(0);
				}

				if (next != null) {
					if (next instanceof PendingRequest) {
						((PendingRequest) next).fire();

					} else if (next instanceof Operation) {
						op = (Operation) next;

						// The shutdown marker has a null payload. It only wakes the thread and is
						// skipped here.
						if (op != null && op.payload != null) {
							// Opcode 67 carries requests from others. Every other opcode is
							// handled as a response.
							if (op.opcode == 67)
								onOperation(op);
							else
								dispatchOperation(op);
						}

					} else {
						System.err
						.println("RequestManager: Unknown object in queue: " + next);
					}
				}

			} catch (Exception e) {
				// An exception is logged so that one bad entry does not end the loop.
				System.err.println("Update request error:"+e);
				e.printStackTrace();
			}
		}

		// Entries left in the queue after shutdown are discarded unprocessed.
		queue.removeAllElements();
	}

	// ---- request handling ---- //

	/**
	 * Schedules the retry of a pending request, adding up to 20% random
	 * extra delay.
	 */
	public void scheduleRetry(int delay, PendingRequest req) {
		cancelTimer(req);

		// A request that was removed in the meantime is not rescheduled.
		if (req != this.topLevelRequest && !this.pendingRequests.containsKey(req.requestId))
			return;

		// Add up to 20% of the delay
		delay += (int) (Math.random() * delay * 0.2);

		// The jitter is integer milliseconds, so a delay of 1000 becomes 1000 to 1199.
		req.timer = this.scheduler.schedule(this, req, delay, true);
	}

	/**
	 * Cancels the timer for a particular pending request.
	 */
	private void cancelTimer(PendingRequest req) {
		if (req.timer != null) {
			this.scheduler.cancel(req.timer);
			req.timer = null;
		}
	}

	/**
	 * Removes the memory of a particular pending request on this manager.
	 * Object specific requests are removed from the object table; for the
	 * top level request the top level state is cleared.
	 **/
	public void removeRequest(PendingRequest req) {
		if (req == null)
			return;

		cancelTimer(req);
		this.pendingRequests.remove(req.requestId);

		// The top-level request is tracked outside requestsByObject, so its state is cleared
		// separately.
		if (req == this.topLevelRequest) {
			this.topLevelRequest = null;
			this.topLevelObject = null;
		} else if (req.objectId != null) {
			this.requestsByObject.remove(req.objectId);
		}
	}

	/**
	 * Cancels a request.  This completely removes it from memory.
	 **/
	public boolean cancelRequest(Key pick) {
		if (pick != null) {
			// The top-level request is only cancelled when the key matches the selected top-level
			// object.
			if (pick.equals(this.topLevelObject) && this.topLevelRequest != null) {
				cancelTimer(this.topLevelRequest);

				pendingRequests.remove(this.topLevelRequest.requestId);
				this.topLevelRequest = null;
				this.topLevelObject = null;
				return true;

			} else {
				// Remove the request simple.
				PendingRequest req = (PendingRequest) requestsByObject.remove(pick);

				if (req != null) {
					this.pendingRequests.remove(req.requestId);
					cancelTimer(req);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates a local request version for corresponding data object.
	 */
	public void updateRequest(Key pick, int version) {
		if (pick == null)
			return;

		PendingRequest req = (PendingRequest) requestsByObject.get(pick);
		if (req != null) {
			// A cancelled request keeps no retry, but its version is still updated.
			if (!req.cancelled)
				req.retry();

			req.setVersion(version);
		}
	}

	/**
	 * Resend the pending requests for a particular session.
	 **/
	public void resendForSession(int sessId) {
		Object[] objs = this.pendingRequests.values();

		for (int i = 0; i < objs.length; i++) {
			PendingRequest req = (PendingRequest) objs[i];

			if (req.getSessionId() == sessId) {
				cancelTimer(req);
				// Version 0 can only lose a collision against another version 0 from a lower
				// session id.
				req.version = 0; // re-set version and resend again
				req.send();
			}
		}
	}

	/**
	 * Sets the next user sequence for this session.
	 **/
	public void setSessionCounter(int nextSequence) {
		// The value stored is one past the given sequence.
		AppSettings.updateUserSequence(sessionId, nextSequence + 1);
	}

	/**
	 * Checks if the sender is ready to accept operations.
	 */
	public boolean isReady() {
		return sender.isConnected();
	}

	public int getQueueSize() {
		return sender.getMemberCount();
	}

	public boolean isOpen(int seqNumber) {
		return sender.isMemberBusy(idCodec.getValue(seqNumber));
	}

	/**
	 * Selects the top level object and announces it.  If no object is
	 * given, the first viewable root in mode 0 is taken.  Returns null if
	 * the given object's root is not in mode 0.
	 **/
	public Key selectTopLevel(Key pick) {
		// Find the top if we have no specific object
		if (pick == null) {
			// The first viewable root in mode 0 is chosen. If none qualifies, pick stays null and
			// the top-level object is cleared.
			Page[] rObjects = objectStore.getRoots();

			for (int i = 0; i < rObjects.length; i++) {
				Page rm = rObjects[i];

				if (rm.isViewable()
						&& rm.getMode() == 0) {
					pick = rm.board;
					break;
				}
			}

		} else {
			// Check the root of the object of interest; 
			// top level selection is then NOT applicable
			Page rm = objectStore.getRootById(pick);
			// A root outside mode 0 leaves the current top-level object unchanged.
			if (rm != null && rm.getMode() != 0)
				return null;
		}

		this.topLevelObject = pick;

		// The selection is announced only when an object was found.
		if (pick != null) {
			Operation op = new Operation((byte) 64, pick, null, null, false);
			this.outbox.handleOperation(op);
		}

		return pick;
	}

	/**
	 * Moves a pending request from one object to another and resends it.
	 **/
	public void moveRequest(Key oldPick, Key newPick, PendingRequest newRequest) {
		// Check if the id has been found before
		PendingRequest req = (PendingRequest) requestsByObject.get(newPick);
		// If newPick already has a different request, the new request is dropped instead of moved.
		if (req != null && req != newRequest) {
			removeRequest(newRequest);

		} else {
			// Check if the part has been added already
			GraphObject wObj = objectStore.get(newPick);

			// Move the object in request list and send request
			if (wObj == null || (wObj instanceof Page && ((Page) wObj).getMode() != Page.MODE_EDITABLE)) {
				// The move happens only when the object is not stored yet, or is a page outside
				// MODE_EDITABLE. Otherwise nothing changes.
				requestsByObject.remove(oldPick);
				requestsByObject.put(newPick, newRequest);
				newRequest.type = REQ_UPDATE;
				newRequest.objectId = newPick;
				newRequest.send();
			}
		}
	}

	public boolean canUpdate(PendingRequest req) {
		if (req.objectId != null) {
			GraphObject wObj = objectStore.findTopParent(req.objectId);

			// Only objects under the store's main root can be updated. Page mode 0, or MODE_LOCKED with
			// an UPDATE request, asks the user.
			if (wObj != null && wObj == objectStore.getRoot()) {
				Page page = (Page) wObj;

				if (page.getMode() == 0
						|| (page.getMode() == Page.MODE_LOCKED && req.type == REQ_UPDATE))
					return WhiteboardFrame.showDialog(failTitle, failMessage);
			}
		}

		return false;
	}

	public Object combine(Object param1, Object param2) {
		Object ret = null;

		if (param2 instanceof PendingRequest) {
			synchronized (queue) {
				// The timer is cleared first so the queued request is not scheduled twice. fire()
				// then runs on the manager thread.
				cancelTimer((PendingRequest) param2);
				queue.addElement(param2);
				queue.notifyAll();
			}
		} else {
			System.err.println("RequestManager: Ignoring callback for unknown object: " + param2);
		}

		return ret;
	}

	public synchronized void shutdown() {
		// Clearing running before enqueueing the marker lets the loop end after the marker wakes
		// it.
		if (!running) return;
		running = false;

		Operation op = new Operation((byte) 51, null, null, null, true);
		enqueue(op);

		// Requests are cancelled without being fired, and the top-level request is removed last.
		Enumeration enu = this.requestsByObject.keys();
		while (enu.hasMoreElements())
			cancelRequest((Key) enu.nextElement());

		if (this.topLevelRequest != null)
			removeRequest(this.topLevelRequest);

		updateQueue.stop();
	}

	// ------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------

	/** Removes the old recent messages */
	private void purgeRecent() {
		synchronized (recentMessages) {
			long curTime = System.currentTimeMillis();
			long[] keys = recentMessages.keys();

			for (int i = 0; i < keys.length; i++) {
				// An entry expires once it is more than 5000 ms old.
				if (curTime - ((Long) recentMessages.get(keys[i])).longValue() > DEDUP_WINDOW_MS)
					recentMessages.remove(keys[i]);
			}
		}
	}

	/** Check if we have received this message recently, true if we have! */
	private boolean isDuplicate(Operation op) {
		long key = messageKey(op);
		synchronized (recentMessages) {
			// A duplicate does not refresh the stored time, so the window counts from the first
			// sighting.
			Long recent = (Long) recentMessages.get(key);

			// Check the time difference between now and last
			if (recent != null && (System.currentTimeMillis() - recent.longValue()) <= DEDUP_WINDOW_MS)
				return true;

			// A first sighting, or a sighting after the window, records the current time.
			recentMessages.put(key, new Long(System.currentTimeMillis()));
		}

		return false;
	}

	/** Unique key built up out of the sessionId and the requestId */
	private long messageKey(Operation op) {
		// The low 8 bits hold the request id, so every session and request pair gives a distinct
		// key. For example, session 3 with request id 0xFF gives 3 * 256 + 255 = 1023.
		return ((long) ByteUtils.readInt(op.payload, 1) << 8) + (op.payload[5] & 0xff);
	}

	private boolean hasPendingUpdates() {
		Page[] roots = objectStore.getRoots();
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].isViewable())
				return true;
		}

		return false;
	}

	private int totalSize() {
		int size = 0;
		Page[] roots = objectStore.getRoots();
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].isViewable()) {
				size += roots[i].getSerializedSize();
				// Each viewable root adds a fixed 30 bytes on top of its serialized size.
				size += 30;
			}
		}

		return size;
	}

	private Operation[] buildPageIndexOps(Operation op) {
		Vector ops = new Vector();

		// One opcode 50 operation is built per viewable root. A root that fails to serialize is
		// skipped and the rest still go out.
		Page[] roots = objectStore.getRoots();
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].isViewable()) {
				try {
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(byteOut);
					roots[i].writeTo(dataOut);

					ops.addElement(new Operation((byte) 50, roots[i].board, null,
							byteOut.toByteArray(), false));
				} catch (IOException e) {
					System.err.println("RequestManager: Error when creating page "
							+ "index package operation. <" + e + ">");
				}
			}
		}

		// Create an EOD operation
		byte[] payload = new byte[10];
		// Byte 9 is an entry count of 0, which marks the end of the reply.
		System.arraycopy(op.payload, 0, payload, 0, 9);
		// This overwrites the copied session id with the requester's sequence, as in the other
		// replies.
		ByteUtils.writeInt(op.sequence, payload, 1);
		payload[9] = 0;

		// The end marker is always last, so the requester gets it even with no viewable roots.
		ops.addElement(new Operation((byte) 68, null, null, payload, true));

		Operation[] results = new Operation[ops.size()];
		ops.copyInto(results);

		return results;
	}

	private int estimateSize(GraphObject obj) {
		// A non-viewable object contributes 0 for itself and its whole subtree.
		if (obj != null && obj.isViewable()) {
			// First process all children
			int totalSize = 0;
			if (obj instanceof Group) {
				// Members of a group of type 255 are not descended into. The group still counts
				// its own size.
				if (!(obj instanceof Layer) || ((Layer)obj).type != 255) {
					GraphObject[] children = ((Group)obj).getMembers();

					for (int i = 0; i < children.length; i++) {
						totalSize += estimateSize(children[i]);
					}
				}
			}

			// Each object adds 30 bytes on top of its serialized size. For example, a 50-byte
			// container with children of 10 and 20 gives 40 + 50 + 80 = 170.
			int posSize = obj.getSerializedSize();
			posSize += 30;
			totalSize += posSize;

			return totalSize;
		}

		return 0;
	}

	// Build the package operations for the requested object
	private Operation[] buildChildOps(Operation op) {
		Operation[] ops = null;

		// Find object by ID
		GraphObject requestedObj = objectStore.get(op.firstKey);

		if (requestedObj != null) {
			Vector pOps = new Vector();
			sender.collectPackageOps(requestedObj, pOps);

			// Create an EOD operation
			byte[] payload = new byte[10];
			System.arraycopy(op.payload, 0, payload, 0, 9);
			ByteUtils.writeInt(op.sequence, payload, 1);
			payload[9] = 0;

			pOps.addElement(new Operation((byte) 68, null, null, payload, true));

			ops = new Operation[pOps.size()];
			pOps.copyInto(ops);
		}

		return ops;
	}

	/** Counts objects needed to be sent. */
	private int countObjects(GraphObject obj) {
		// Unlike estimateSize, viewability is not checked here.
		if (obj == null)
			return 0;

		// First process all children
		int totalSize = 0;
		if (obj instanceof Group) {
			// A group of type 255 counts as one object.
			if (!(obj instanceof Layer) || ((Layer)obj).type != 255) {
				GraphObject[] children = ((Group) obj).getMembers();

				for (int i = 0; i < children.length; i++) {
					totalSize += countObjects(children[i]);
				}
			}
		}

		// For example, a container with two leaves counts 3.
		totalSize += 1;

		return totalSize;
	}

	/**
	 * Searches for a page we are updater of.
	 *
	 * @return the first updater page, or null if there is none
	 */
	private Page findUpdaterObject() {
		// Check if we got the root.
		Page rootObj = objectStore.getRoot();
		// The store's main root is preferred. Otherwise the first viewable MODE_EDITABLE page in getRoots
		// order is used.
		if (rootObj != null && rootObj.isViewable()
				&& rootObj.getMode() == Page.MODE_EDITABLE) {
			return rootObj;
		}

		// Find out if we are some other updater by checking pages
		Page[] roots = objectStore.getRoots();
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].isViewable() 
					&& roots[i].getMode() == Page.MODE_EDITABLE) {
				// We got the first object with updater mode
				return roots[i];
			}
		}

		return null;
	}
}
