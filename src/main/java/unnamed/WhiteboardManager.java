/*
 * Keeps a local ShapeTree in step with operations read from byte streams and sends local state
 * back out. readOperations and receiveOperations decode ops, and enqueueOperation decides whether
 * each can be applied now. If an op's page, object or group member is missing, it is parked in
 * waitingOps under that key while the RequestManager is asked for the key, and
 * applyWaitingOperations replays it later. Applied ops are recorded in pendingRecords unless the
 * connection is paused or the op is timed. flushPendingRecords and sendGroupOperations remap ids
 * through remappedIds, serialise the ops and send them through a FileDistributor into stateLog.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class WhiteboardManager implements WhiteboardApi, WhiteboardConstants,
        PlaybackConstants {
    public FileDistProtocol connection;
    public FileDistRelay transport;
    public ShapeTree store;
    public OpHandler applier;
    public Hashtable waitingOps;
    public Hashtable remappedIds;
    /**
     * Ops applied while the connection was not paused and that are not timed, in the order
     * applied; they stay here until flushed or discarded by sendGroupOperations.
     */
    public Vector pendingRecords;
    public RequestManager client;
    public int sessionId;
    public Mailbox stateLog;
    public int defaultType = -1;

    /**
     * The client is built after store and applier because it receives both, and it is started
     * before setActiveObject forwards the initial null key to it. sessionId is a hash of a name
     * made from a fixed prefix and the local host name.
     */
    public WhiteboardManager(FileDistProtocol fd, FileDistRelay relay) {
        this.connection = fd;
        this.transport = relay;
        stateLog = new Mailbox();
        stateLog.setListener(fd, "StateQ");
        stateLog.setDirectMode(true);

        store = new ShapeTree();
        applier = new OpHandler(store, false);
        waitingOps = new Hashtable();
        remappedIds = new Hashtable();
        pendingRecords = new Vector();
        String cname = "mvcr" + '@' + NetUtil.getLocalHostName();
        sessionId = NetUtil.computeCnameHash(cname);
        client = new RequestManager(this, applier, store, sessionId);
        client.start();

        setActiveObject((Key) null);
    }

    public void setActiveObject(Key key) {
        client.requestUpdate(key);
    }

    public boolean isActive(Key key) {
        return client.cancelRequest(key);
    }

    public void applyOperation(Operation what) {
        client.enqueue(what);
    }

    /**
     * The client is shut down before the parked, remapped and recorded state and the outgoing
     * mailbox are cleared; nothing here starts it again.
     */
    public void reset() {
        client.shutdown();
        waitingOps.clear();
        remappedIds.clear();
        pendingRecords.clear();
        stateLog.clear();
    }

    public void setActiveObjectMode(Key key, int mode) {
        client.updateRequest(key, mode);
    }

    public void setDisplayMode(int which) {
        client.resendForSession(which);
    }

    public GraphObject getObject(Key k) {
        return store.get(k);
    }

    /**
     * Mode 2 is what receiveOperations gives a page at the end of a non-mail stream; pages read in
     * mail mode are left at mode 0 there. Each mode-2 page is sent as the full op set from
     * collectPackageOps, remapped, under subcode 3 so that the header type comes from the page.
     * Pending records are then discarded without being sent.
     */
    public void sendGroupOperations() {
        Page[] pages = store.getRoots();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getMode() == 2) {
                Vector v = new Vector();
                collectPackageOps(pages[i], v);
                Operation[] ops = new Operation[v.size()];
                v.copyInto(ops);
                remapOperations(ops);
                // remapId returns the value already stored for the page's major, so the header
                // key matches the remapped page.
                sendOperations(ops, new Key(remapId(pages[i].board.major),
                        pages[i].board.minor),
                        3);
            }
        }
        pendingRecords.removeAllElements();
    }

    /**
     * Keeps only the recorded ops whose first-key object still exists and is enabled, plus every
     * opcode-51 op. It sends them as one reliable blob with an empty header and then empties the
     * list. The backward loop lets removeElementAt run without skipping the element that slides
     * into the freed slot.
     */
    public void flushPendingRecords() {
        Operation op = null;
        // remove references to deleted objects
        for (int i = pendingRecords.size() - 1; i >= 0; i--) {
            op = (Operation) pendingRecords.elementAt(i);
            GraphObject o = store.get(op.firstKey);
            if ((o == null || !o.isEnabled()) && op.opcode != 51)
                pendingRecords.removeElementAt(i);
        }

        Operation[] ops = new Operation[pendingRecords.size()];
        pendingRecords.copyInto(ops);

        // Remapping rewrites the same Operation objects that pendingRecords holds until it is
        // cleared below.
        remapOperations(ops);
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(ba);

        for (int i = 0; i < ops.length; i++)
            OperationCodec.writeOperation(dos, ops[i]);

        byte[] buf = ba.toByteArray();
        FileDistributor fileDist = new FileDistributor(buf, 0,
                buf.length, new byte[0], null,
                90,
                stateLog, 10000, null, null, false,
                RtpConstants.MEDIA_WB_RELIABLE);
        fileDist.run();
        pendingRecords.removeAllElements();
    }

    /**
     * Returns true when op can be applied now, and false when it was parked or dropped. A parked
     * op is filed under the key of the object it needs, so applyWaitingOperations can release it
     * when that object appears; setActiveObject asks the client for the missing object. Timed ops
     * that cannot be applied are dropped rather than parked.
     */
    public boolean enqueueOperation(Operation op) {
        // Without a second key, the op applies only if it is opcode 50 or its first key is already
        // a root; with no first key either, it is dropped.
        if (op.secondKey == null) {
            // check for creating a new page
            if (op.opcode == 50
                    || store.getRootById(op.firstKey) != null)
                return true;

            // timed operations should be ignored
            if (op.timed)
                return false;

            if (op.firstKey != null) {
                setActiveObject(op.firstKey);

                // waiting for the op.firstKey OBJ.CREATE;
                synchronized (waitingOps) {
                    Vector v = (Vector) waitingOps.get(op.firstKey);
                    if (v == null) {
                        v = new Vector();
                        waitingOps.put(op.firstKey, v);
                    }
                    v.addElement(op);
                }
            }

        } else {
            Key requestKey = null;
            // check if the page exists
            if (store.get(op.secondKey) != null) {

                // check for creating a new object
                if (op.opcode == 50
                        || store.get(op.firstKey) != null)
                    return true;

                // check for creating a group;
                if (op.opcode == 55) {
                    // The payload is a short count followed by that many major and minor int
                    // pairs, the layout collectPackageOps writes. The first missing member becomes
                    // the key to park on. A negative count reads no members, and a read error
                    // before any missing member is found still lets the op apply.
                    boolean shouldApply = true;
                    Key key = null;
                    try {
                        DataInputStream dis = new DataInputStream(
                                new ByteArrayInputStream(op.payload));
                        short count = dis.readShort();
                        for (int i = 0; i < count; i++) {
                            key = new Key(dis.readInt(), dis.readInt());
                            if (store.get(key) == null) {
                                shouldApply = false;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        System.err.println("Error when validating operation. <"
                                + e + ">");
                    }
                    // group member does not exist
                    if (!shouldApply) {
                        requestKey = key; // set the request key;
                        // apply the operation, if all group members exist;
                    } else
                        return true;

                }
            }

            // timed operations should be ignored
            if (op.timed)
                return false;

            // The request is made for the first key even when it is the second key's object that
            // is missing; opcode 51 makes no request here.
            if (store.get(op.secondKey) == null
                    && op.opcode != 51)
                setActiveObject(op.firstKey);

            // Opcode 50 and 55 ops wait on their second key, the others on their first. Example:
            // an opcode-50 op for (7,1) under a missing (7,0) is parked under (7,0).
            if (requestKey == null) {
                requestKey = op.firstKey;
                if (op.opcode == 50
                        || op.opcode == 55)
                    requestKey = op.secondKey;
            }

            synchronized (waitingOps) {
                Vector v = (Vector) waitingOps.get(requestKey);
                if (v == null) {
                    v = new Vector();
                    waitingOps.put(requestKey, v);
                }
                v.addElement(op);
            }
        }
        return false;
    }

    /**
     * Decodes until no bytes are available or a decode returns null. It returns every decoded op
     * except opcodes 67 and 68 and the skipped set, whether or not the op could be applied yet. An
     * applicable opcode-50 or 55 op that yields a result replays the ops waiting on the new object
     * at once. If any were waiting, the client's request for that object is cancelled.
     */
    public Vector readOperations(DataInputStream stream) {
        Vector ops = new Vector();
        Operation op = null;
        try {
            while (stream.available() > 0) {
                try {
                    op = OperationCodec.readOperation(stream);

                    if (op == null) {
                        System.err
                                .println("WBRecordMgr could not thaw, discarding dis");
                        break;
                    }

                    if (op.opcode == 67
                            || op.opcode == 68) {
                        // applying the operation with the timestamp "now"
                        if (client != null)
                            client.enqueue(op);
                    } else {

                        // ignoring some operations when loading a document
                        if (op.opcode != 79
                                && op.opcode != 80
                                && op.opcode != 77
                                && op.opcode != 83
                                && op.opcode != 84) {
                            ops.addElement(op);
                            // check whether it is possible to apply the
                            // operation
                            if (enqueueOperation(op)) {
                                if (!connection.isPaused() && !op.timed)
                                    pendingRecords.addElement(op);

                                GraphObject result = applier.applyOperation(op,
                                        false);
                                if (result != null
                                        && (op.opcode == 50 || op.opcode == 55)) {
                                    boolean applied = applyWaitingOperations(
                                            result.board);
                                    if (applied)
                                        client.cancelRequest(result.board);

                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // A failure on one op is printed and the loop goes on reading the same stream.
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            System.err.println("Whiteboard error when receiving operations <"
                    + e + ">");
            e.printStackTrace();
        }
        return ops;
    }

    /**
     * Unlike readOperations, an IOException ends the whole stream, and waiting ops are replayed
     * only after every op has been read. In mail mode, only ops whose first key is not yet stored
     * are considered, every first key is requested at the end, and new pages get mode 0. Otherwise
     * the first applicable op's result is set to mode 1 if it is a Page. Each applied result's key
     * is kept for replay, and that page ends at mode 2, which makes it eligible for
     * sendGroupOperations.
     */
    public void receiveOperations(DataInputStream stream, boolean fromMail) {
        try {
            Page resultPage = null;
            Operation op = null;
            GraphObject resultObj = null;

            Vector requestedObjs = new Vector();
            Vector pageIds = new Vector();
            boolean shouldRequestObjs = true;

            while (stream.available() > 0) {
                op = OperationCodec.readOperation(stream);

                if (op == null) {
                    System.err
                            .println("WBRecordMgr update could not thaw, discarding dis");
                    break;
                }

                if (op.opcode == 67
                        || op.opcode == 68)
                    applyOperation(op);
                else {
                    if (fromMail) {
                        resultObj = getObject(op.firstKey);
                        requestedObjs.addElement(op.firstKey);
                        if (resultObj == null) {

                            // check whether it is possible to apply the
                            // operation
                            if (enqueueOperation(op)) {

                                if (!connection.isPaused() && !op.timed)
                                    pendingRecords.addElement(op);

                                resultObj = applier.applyOperation(op, false);
                                if (resultObj != null
                                        && resultObj instanceof Page) {
                                    resultPage = (Page) resultObj;
                                    resultPage.setMode(0);
                                }
                            }
                        }

                    } else {

                        // check whether it is possible to apply the operation
                        if (enqueueOperation(op)) {

                            if (!connection.isPaused() && !op.timed)
                                pendingRecords.addElement(op);

                            resultObj = applier.applyOperation(op, false);
                            // Only the first applicable op is checked for a page; the flag clears
                            // even when its result is not one.
                            if (shouldRequestObjs) {

                                shouldRequestObjs = false;
                                if (resultObj != null
                                        && resultObj instanceof Page) {
                                    resultPage = (Page) resultObj;
                                    resultPage.setMode(1);
                                }
                            }
                            if (resultObj != null)
                                pageIds.addElement(resultObj.board);
                        }

                    }
                }

            }

            for (int i = 0; i < pageIds.size(); i++)
                applyWaitingOperations((Key) pageIds.elementAt(i));

            if (fromMail)
                for (int i = 0; i < requestedObjs.size(); i++)
                    setActiveObject((Key) requestedObjs.elementAt(i));

            if (!fromMail)
                if (resultPage != null)
                    resultPage.setMode(2);

        } catch (IOException e) {
            System.err.println("Whiteboard error when receiving operations <"
                    + e + ">");
            e.printStackTrace();
        }
    }

    /**
     * The key's list is removed under the waitingOps lock before it is replayed, so an op that is
     * still not applicable is re-parked by enqueueOperation into a new list, not the one being
     * iterated. Each applied op recurses on its own first key to release ops that wait on what it
     * created; the monitor is reentrant, so this does not block. Returns true whenever a non-empty
     * list existed, even if none of it applied.
     */
    public boolean applyWaitingOperations(Key key) {
        boolean applied = false;
        synchronized (waitingOps) {

            Vector v = (Vector) waitingOps.remove(key);
            if (v == null || v.isEmpty())
                return false;

            applied = true;

            for (int i = 0; i < v.size(); i++) {
                Operation item = (Operation) v.elementAt(i);

                if (enqueueOperation(item)) {
                    if (!connection.isPaused() && !item.timed)
                        pendingRecords.addElement(item);

                    applier.applyOperation(item, false);
                    // try to apply waiting operations for the created objects.
                    applyWaitingOperations(item.firstKey);
                }
            }
        }
        return applied;
    }

    public void remapOperations(Operation[] ops) {
        for (int i = 0; i < ops.length; i++) {
            remapOperation(ops[i]);
        }
    }

    /**
     * Returns the stored replacement for id, or assigns the first integer above id not already
     * used as a replacement; Hashtable.contains tests values. Example: with 5 unmapped and 6
     * already taken, 5 maps to 7. A replacement passed back in counts as a new id, so remapping 7
     * later yields 8 or more.
     */
    public int remapId(int id) {
        Integer key = new Integer(id);
        Integer value = (Integer) remappedIds.get(key);
        if (value == null) {
            int newValue = id;
            do {
                newValue++;
                value = new Integer(newValue);
            } while (remappedIds.contains(value));

            key = new Integer(id);
            remappedIds.put(key, value);
        }
        return value;
    }

    /**
     * Rewrites op in place: both key majors, the member keys in an opcode-55 payload, and the
     * sequence field go through remapId, while minors are kept. trimPayload runs first because it
     * looks the first key up in the local store, which knows only the ids from before remapping.
     * Remapping the same op twice moves its ids again.
     */
    public void remapOperation(Operation op) {
        trimPayload(op);
        // update the op.firstKey.page value and op.firstKey.object values
        if (op.firstKey != null) {
            int id = remapId(op.firstKey.major);
            op.firstKey = new Key(id, op.firstKey.minor);
        }

        if (op.secondKey != null) {
            int id = remapId(op.secondKey.major);
            op.secondKey = new Key(id, op.secondKey.minor);
        }

        // in case of creating a group, we have to update the key list;
        if (op.opcode == 55) {
            try {
                ByteArrayInputStream inStream = new ByteArrayInputStream(
                        op.payload);
                DataInputStream dis = new DataInputStream(inStream);
                short count = dis.readShort();
                // A negative count goes to the handler below, which prints it and leaves the
                // payload as it was.
                if (count < 0)
                    throw new IOException("invalid member count " + count);
                Key[] keys = new Key[count];
                for (int i = 0; i < keys.length; i++)
                    keys[i] = new Key(dis.readInt(), dis.readInt());

                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(
                        2 + count * 8);
                DataOutputStream dos = new DataOutputStream(byteOutput);

                dos.writeShort(count);
                for (int i = 0; i < keys.length; i++) {
                    int id = remapId(keys[i].major);
                    keys[i] = new Key(id, keys[i].minor);
                    dos.writeInt(keys[i].major);
                    dos.writeInt(keys[i].minor);
                }
                op.payload = byteOutput.toByteArray();

            } catch (IOException e) {
                System.err
                        .println("WBRecord: Error when regenerating keys for a group in loaded document. <"
                                + e + ">");
            }
        }
        // update the op.sequence
        op.sequence = remapId(op.sequence);
    }

    /**
     * For an opcode-50 payload whose first byte is 10, the code walks these fields in order: the
     * type byte, eleven bytes, a one-byte length and that many bytes, then a four-byte length and
     * that many bytes. The payload is cut after the last field when at least four more bytes
     * follow it. Example: byte 12 holding 3 and an int of 5 at offset 16 give an end of 25, so a
     * payload of 29 bytes or more is cut to 25. A failed length check leaves the payload
     * untouched.
     */
    private void trimPayload(Operation op) {
        // creation of a type 10 object: cut the payload after its length-prefixed fields
        if (op.opcode == 50 && op.payload != null && op.payload.length > 0
                && (op.payload[0] & 0x0ff) == 10) {
            int offset = 1;
            offset += 11;
            if (op.payload.length < offset + 1) {
                return;
            }
            int len = op.payload[12] & 0x0ff;
            offset += 1 + len;
            if (op.payload.length < offset + 4) {
                return;
            }
            len = ByteUtils.readInt(op.payload, offset);
            if (len < 0 || len > op.payload.length - offset - 4) {
                return;
            }
            offset += len + 4;
            if (op.payload.length >= offset + 4) {
                byte[] payload = new byte[offset];
                System.arraycopy(op.payload, 0, payload, 0, offset);
                op.payload = payload;
            }
            return;
        }
        if (op.firstKey == null) {
            return;
        }
        // For other ops on a stored type-10 object, opcode-69 payloads are cut to 10 bytes and
        // opcode-70 payloads to 8.
        GraphObject obj = getObject(op.firstKey);
        if (obj != null && obj.getType() == 10) {
            if (op.opcode == 69
                    && op.payload.length > 10) {
                byte[] payload = new byte[10];
                System.arraycopy(op.payload, 0, payload, 0,
                        10);
                op.payload = payload;
            } else if (op.opcode == 70
                    && op.payload.length > 8) {
                byte[] payload = new byte[8];
                System.arraycopy(op.payload, 0, payload, 0,
                        8);
                op.payload = payload;
            }
        }
    }

    public void sendOperation(Operation op, int dest) {
        sendOperationOnChannel(op, dest, -1);
    }

    /**
     * Destination 0 uses the relay when one is set; every other case uses the connection. Both
     * paths overwrite the op's sequence with sessionId, replacing any remapped value.
     */
    public void sendOperationOnChannel(Operation op, int dest, int relayId) {
        if (dest == 0 && transport != null) {
            op.sequence = sessionId;
            transport.sendRecord(op, dest, relayId);
        } else if (connection != null) {
            op.sequence = sessionId;
            connection.sendRecord(op, dest, relayId);
        } else {
            System.err.println("WBRecordMgr : Error sending on " + dest);
        }
    }

    /**
     * Serialises the ops back to back behind a 16-byte header: three fixed bytes, a type byte, the
     * key major and minor at offsets 4 and 8, and sessionId at 12. The type comes from the stored
     * object only for subcode 3; otherwise defaultType is used, so -1 becomes the byte 0xFF. The
     * subcode itself is not written, and a null object leaves the key bytes zero.
     */
    public void sendOperations(Operation[] ops, Key object, int subcode) {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(ba);
        for (int i = 0; i < ops.length; i++) {
            OperationCodec.writeOperation(dos, ops[i]);
        }
        byte[] buf = ba.toByteArray();
        byte[] header = new byte[16];
        header[0] = 85;
        header[1] = 80;
        header[2] = 68;

        byte type = (byte) defaultType;
        if (subcode == 3) {
            if (object != null) {
                GraphObject obj = store
                        .get(object);
                if (obj != null) {
                    type = (byte) obj.getType();
                }
            }
        }
        header[3] = type;
        if (object != null) {
            ByteUtils.writeInt(object.major, header, 4);
            ByteUtils.writeInt(object.minor, header, 8);
        }

        ByteUtils.writeInt(sessionId, header, 12);
        FileDistributor fileDist = new FileDistributor(buf, 0,
                buf.length, header, null,
                90,
                stateLog, 10000, null, null, false,
                RtpConstants.MEDIA_WB_RELIABLE);
        fileDist.run();

    }

    /**
     * Appends ops that rebuild o's subtree in pre-order. First comes an opcode-50 op holding
     * o.writeTo under o's key and its parent's key, then the same for each member of a group,
     * except for layers of type 255. A type-13 object then adds an opcode-55 member list after its
     * members' ops, so enqueueOperation can find every member already present. It also adds an
     * opcode-59 op whose x and y come from its bounds, cast to shorts. Non-viewable objects and
     * their subtrees are skipped.
     */
    public void collectPackageOps(GraphObject o, Vector ops) {
        if (o == null)
            return;
        if (!o.isViewable())
            return;
        Operation op = null;
        Key key = o.board;

        Key pKey = (o.parent != null) ? (o.parent.board) : null;

        try {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(ba);
            o.writeTo(dos);
            op = new Operation((byte) 50, key, pKey,
                    ba.toByteArray(), false);
            ops.addElement(op);
            if (!(o instanceof Group))
                return;
            if (o instanceof Layer) {
                Layer l = (Layer) o;
                if (l.type == 255)
                    return;
            }
            Group g = (Group) o;
            GraphObject[] members = g.getMembers();
            for (int i = 0; i < members.length; i++) {
                collectPackageOps(members[i], ops);
            }
            if (o.getType() == 13) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dis = new DataOutputStream(bytes);
                dis.writeShort((short) members.length);
                for (int i = 0; i < members.length; i++) {
                    GraphObject member = members[i];
                    dis.writeInt(member.board.major);
                    dis.writeInt(member.board.minor);
                }
                op = new Operation((byte) 55, key, pKey, bytes
                        .toByteArray(), false);
                ops.addElement(op);
                byte[] pos = new byte[4];
                Rectangle r = o.getBounds();
                ByteUtils.writeShort((short) r.x, pos, 0);
                ByteUtils.writeShort((short) r.y, pos, 2);
                op = new Operation((byte) 59, key, pKey, pos, false);
                ops.addElement(op);

            }
        } catch (IOException e) {
            System.err
                    .println("IOHandler: Error when creating GraphObj package operation. <"
                            + e + ">");
        }
    }

    public boolean isConnected() {
        return connection != null
                && ((Recorder) connection).source.sendEnabled;
    }

    public int getMemberCount() {
        if (connection != null)
            return connection.getWindowSize();
        return -1;
    }

    /**
     * A source is busy if it has received anything, or else if its srmSeq is not -1; an unknown
     * ssrc or a missing source gives false.
     */
    public boolean isMemberBusy(int ssrc) {
        if (connection != null && ((Recorder) connection).source != null) {
            RtpSource p = ((Recorder) connection).source.getEntry(ssrc);
            if (p != null)
                return (p.received > 0) ? true : (p.srmSeq != -1);
        }
        return false;
    }

}
