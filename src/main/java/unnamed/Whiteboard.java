/*
 * Moves whiteboard operations between the local shape graph and two datagram channels: index 1 is
 * reliable and index 0 best-effort. Outgoing batches go through sendRange or sendOperations. These
 * encode them and push either a channel buffer or a FileDistributor onto a per-channel mailbox
 * drained by a SendThread. Incoming data enters through combine, which routes ControlBus messages,
 * file-distribution transfers and RTP packets, then decodes with readOperations or readUpdates. An
 * operation whose object, parent or group member is not yet in graphRegistry waits in pendingOps
 * under the missing key until flushPending replays it. Channels must be set before start, and
 * start must run before activate.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Whiteboard
    implements Combiner, WhiteboardConstants, WhiteboardApi {

    private static final boolean ALWAYS_ON = true;
    /**
     * Member-event command, matched against Message.command in handleCbMessage and used in three
     * filter rules.
     */
    private static final String MEMBER_TOPIC =
        "member_" + RtpConstants.MEDIA_WB_RELIABLE;

    /**
     * Sentinel key meaning that no sequence number is set on the outgoing buffer.
     */
    private static final int NO_CHANNEL = -1;
    /**
     * Name of the file-distribution session; combine treats only transfers arriving under this
     * channel name as file data.
     */
    private static final String FILEDIST_KEY = "filedist";
    /**
     * Gates sendRange and sendOperations; only activate sets it true, while pause and shutdown
     * clear it.
     */
    private boolean running = false;

    // Index 1 is the reliable channel, index 0 the best-effort channel
    private DatagramSession[] distChannels = new DatagramSession[2];

    /**
     * Indexed like distChannels; each SendThread drains the mailbox for its own channel.
     */
    private Mailbox[] sendQueues = new Mailbox[2];
    private SendThread[] senders = new SendThread[2];
    private FileDistributor fileDistSession;

    private ControlBus whiteboardAgent;

    private ShapeTree graphRegistry;
    private OpHandler operationHandler;
    private ParticipantNames anonymousIds =
        ParticipantNames.getInstance();
    private RequestManager collabEngine;
    /**
     * Maps a missing object key to a Vector of operations waiting for it; every access
     * synchronizes on this table.
     */
    private Hashtable pendingOps;

    public Whiteboard(ShapeTree graphRegistry, OpHandler operationHandler) {
        this.graphRegistry = graphRegistry;
        this.operationHandler = operationHandler;
        pendingOps = new Hashtable();
    }

    public void start() {
        // Without both channels nothing is created, so the senders, engine and agent stay null.
        if (distChannels[1] == null || distChannels[0] == null) {
            return;
        }

        // A failed FileDistributor is only logged; fileDistSession then stays null, which combine
        // and shutdown both check.
        try {
            fileDistSession =
                new FileDistributor(
                this,
                FILEDIST_KEY,
                new Mailbox(),
                90,
                RtpConstants.MEDIA_WB_RELIABLE);
        }
        catch (RuntimeException ex) {
            System.err.println(
                "Could not create FileDist connections <" + ex + ">");
        }

        // Workers are built on each channel's event sink and given this object; no reference to
        // them is kept here.
        new QueueWorker(this, new Integer(1),
                        distChannels[1].eventSink);
        new QueueWorker( this, new Integer(0),
                        distChannels[0].eventSink);

        // Mailboxes must exist before the SendThreads that receive them.
        sendQueues[1] = new Mailbox();
        sendQueues[0] = new Mailbox();
        senders[1] =
            new SendThread(sendQueues[1],
                           RtpConstants.MEDIA_WB_RELIABLE);
        senders[0] =
            new SendThread(sendQueues[0],
                           RtpConstants.MEDIA_WB_BEST_EFFORT);
        // The engine is created here but only started by activate.
        collabEngine =
            new RequestManager(this, operationHandler, graphRegistry,
                               AppSettings.localCnameHash);

        // Start the whiteboard agent to take care of member events
        whiteboardAgent =
            new ControlBus(
                this,
                "CB",
                "Whiteboard",
                hashCode(),
                "The whiteboard agent");

        // Rules list the ControlBus topics the agent filters on: mute, unmute, die, quit, and
        // member changed, left and dead.
        FilterChain filterChain = new FilterChain();
        filterChain.addFilter(
            new FilterRule(
                2,
                "CB_mute",
                "mute"));
        filterChain.addFilter(
            new FilterRule(
                2,
                "CB_unmute",
                "unmute"));
        filterChain.addFilter(
            new FilterRule(1, "CB_die", "die"));
        filterChain.addFilter(
            new FilterRule(1, "CB_quit", "quit"));
        filterChain.addFilter(
            new FilterRule(
                1,
                "CB",
                MEMBER_TOPIC,
                "changed"));
        filterChain.addFilter(
            new FilterRule(
                1,
                "CB",
                MEMBER_TOPIC,
                "left"));
        filterChain.addFilter(
            new FilterRule(
                1,
                "CB",
                MEMBER_TOPIC,
                "dead"));
        whiteboardAgent.setFilter(filterChain);
    }

    public boolean isConnected() {
        // True only with a reliable channel that reports multicast.
        return (distChannels[1] != null &&
                distChannels[1].isMulticast());
    }

    public int getMemberCount() {
        // Reports the reliable channel's time-to-live value, or 0 without a channel.
        if (distChannels[1] != null) {
            return distChannels[1].
                getTimeToLive();
        }
        return 0;
    }

    public boolean isMemberBusy(int id) {
        // A member counts as busy once its source entry on the reliable channel has received data
        // or holds an srmSeq other than -1; unknown ids give false.
        if (distChannels[1] != null) {
            RtpSource source =
                distChannels[1].getEntry(
                id);
            if (source != null) {
                return (source.received > 0 || source.srmSeq != -1);
            }
        }
        return false;
    }

    /**
     * Decodes and applies operations that were received.
     */
    private Operation readOperations(DataInputStream disIn) {
        // Returns the last decoded operation, which combine uses to record the sender mapping, or
        // null if none was decoded.
        Operation op = null;
        try {
            boolean newObjects = false;
            GraphObject dis = null;
            GraphObject newObj;
            // Set once a second distinct object is touched, so the selection is cleared instead of
            // picking one.
            boolean multipleObjects = false;

            // Read and process messages
            while (disIn.available() > 0) {
                try {
                    Operation nextOp = OperationCodec.readOperation(disIn);

                    // An undecodable operation ends the whole packet; operations applied earlier
                    // stay applied.
                    if (nextOp == null) {
                        System.err.println(
                            "IOHandler could not thaw, discarding dis");
                        return op;
                    }
                    op = nextOp;

                    // Opcodes 67 and 68 are queued on the request engine instead of applied, and
                    // do not count as new objects.
                    if (op.opcode == 67 || op.opcode == 68) {
                        if (collabEngine != null) {
                            collabEngine.enqueue(op);
                        }
                        continue;
                    }
                    // Set before the acceptance check, so a packet whose operations are all parked
                    // still calls selectObject with null.
                    newObjects = true;

                    if (!isAcceptable(op)) {
                        continue;
                    }
                    newObj = operationHandler.applyOperation(op, false);
                    if (newObj != null) {
                        if (dis == null) {
                            dis = newObj;
                        }
                        else if (dis != newObj && !multipleObjects) {
                            multipleObjects = true;
                        }

                        // When opcode 50 or 55 yields an object, operations waiting on its key are
                        // replayed, and if any were waiting, the engine's request for that key is
                        // cancelled.
                        if (op.opcode == 50 || op.opcode == 55) {
                            // Apply pending ops if this root now exists
                            if (flushPending(newObj.board)) {
                                collabEngine.cancelRequest(newObj.board);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A failure in one operation is logged and the loop moves on to the next.
                    e.printStackTrace();
                }
            }

            // Select the object only if a single one was affected
            if (newObjects) {
                // Example: operations touching A, then A again, select A; operations touching A
                // and then B select null.
                operationHandler.selectObject(
                    multipleObjects ? null : dis);
            }
        }
        catch (IOException e) {
            System.err.println(
                "Whiteboard error when receiving operations <" + e + ">");
            e.printStackTrace();
        }
        return op;
    }

    /**
     * Decodes and applies updates that were transmitted by the servlet.
     */
    private void readUpdates(DataInputStream disIn, boolean empty) {
        // empty is true for a transfer whose header type byte is -1, and false for type 15.
        try {
            GraphObject lastObj;
            Page page = null;
            boolean doneSelecting = true;

            // Read and process messages
            Vector updatePages = new Vector();
            while (disIn.available() > 0) {
                Operation op = OperationCodec.readOperation(disIn);

                if (op == null) {
                    System.err.println(
                        "IOHandler update could not thaw, discarding dis");
                    // A decode failure returns at once, skipping the flush, the selection clear
                    // and the mode change below.
                    return;
                }

                if (op.opcode == 67 || op.opcode == 68) {
                    if (collabEngine != null) {
                        collabEngine.enqueue(op);
                    }
                    continue;
                }

                if (empty) {
                    // In empty mode, objects already in the graph keep their state and their
                    // operations are skipped.
                    if (graphRegistry.get(op.firstKey) != null) {
                        continue;
                    }

                    if (!isAcceptable(op)) {
                        continue;
                    }

                    GraphObject tmOpa = operationHandler.applyOperation(op, false);
                    if (tmOpa != null && tmOpa instanceof Page) {
                        page = (Page)tmOpa;
                        // Each new Page starts in mode 0 with an overlay task that has no transfer
                        // attached.
                        page.setMode(0);
                        ProgressOverlay overlay =
                            page.getOverlay();
                        if (overlay != null) {
                            overlay.addTask(new ObjectEvent(page, null));
                        }
                    }
                }
                else {
                    if (!isAcceptable(op)) {
                        continue;
                    }

                    lastObj = operationHandler.applyOperation(op, false);
                    // Only the first operation that passes isAcceptable may mark the page, which
                    // stays in mode 1 until every operation is applied.
                    if (doneSelecting) {
                        doneSelecting = false;

                        // Only the first applied object can be the page
                        if (lastObj != null && lastObj instanceof Page) {
                            page = (Page)lastObj;
                            page.setMode(1);
                        }
                    }
                    if (lastObj != null) {
                        // Keys are collected and flushed after the loop, so waiting operations
                        // replay only once the whole update is in place.
                        updatePages.addElement(lastObj.board);
                    }
                }
            }

            for (int i = 0; i < updatePages.size(); i++) {
                flushPending((Key)updatePages.elementAt(i));
            }

            operationHandler.clearSelection();

            // Mode 2 is the state combine treats as fully loaded; pages created in empty mode keep
            // mode 0.
            if (!empty && page != null) {
                page.setMode(2);
            }
        }
        catch (IOException e) {
            System.err.println(
                "Whiteboard error when receiving operations <" + e + ">");
            e.printStackTrace();
        }
    }

    public void sendOperation(Operation op, int channel) {
        // Single operations and whole arrays all go through sendRange; NO_CHANNEL leaves the
        // buffer's sequence unset.
        sendOperationOnChannel(op, channel, NO_CHANNEL);
    }

    public void sendOperationOnChannel(Operation op, int channel, int key) {
        Operation[] buffer = new Operation[1];
        buffer[0] = op;
        sendRange(buffer, 0, 1, channel, key);
    }

    public void sendBatch(Operation[] buffer, int channel) {
        sendRange(buffer, 0, buffer.length, channel, NO_CHANNEL);
    }

    public void sendRangeReliable(Operation[] buffer, int low, int count,
                                  int channel) {
        sendRange(buffer, low, count, channel, NO_CHANNEL);
    }

    /**
     * channel must be 0 or 1 because it indexes distChannels and sendQueues, and low+count must
     * not exceed buffer.length. Dirty operations are skipped in both sizing and encoding.
     */
    public void sendRange(Operation[] buffer, int low, int count, int channel, int key) {
        // Calls before activate or after pause or shutdown are dropped without notice.
        if (!running) {
            return;
        }

        Vector pages = new Vector();
        int byteSize = 0;
        Operation op;

        // Loop all operations
        for (int i = low; i < (low + count); i++) {
            op = buffer[i];
            if (!op.dirty) {
                if (op.opcode == 50) {
                    // Objects placed by opcode 50 travel with the message; the entry is null if
                    // the key is not registered.
                    pages.addElement(graphRegistry.get(op.firstKey));
                }
                // Per-operation estimate: 14 + payload length + 16. For example, two operations
                // with 100-byte payloads give 260 bytes.
                byteSize += 14 + ((op.payload != null) ? op.payload.length : 0) +
                    16;
            }
        }

        // Any channel other than 1 is measured against the best-effort MTU.
        int maxPacketSize = BandwidthManager2.getMtu(
            (channel == 1) ?
            RtpConstants.MEDIA_WB_RELIABLE :
            RtpConstants.MEDIA_WB_BEST_EFFORT);
        // Oversized batches always go out as a file transfer on the reliable queue, even when
        // best-effort was asked for, and key is not applied to them.
        if (byteSize > maxPacketSize) {
            if (channel != 1) {
                System.err.println("Warning: Attempt to send large operation (" +
                                   byteSize + ">" + maxPacketSize +
                                   ") on WB best-effort channel," +
                                   " changing to WB reliable.");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(byteSize);
            DataOutputStream disOut = new DataOutputStream(baos);

            // Loop all operations
            for (int i = low; i < (low + count); i++) {
                op = buffer[i];

                if (!op.dirty) {
                    OperationCodec.writeOperation(disOut, op);
                }
            }
            byte[] buf = baos.toByteArray();
            // Empty name bytes mean no 16-byte header, so the receiving combine decodes this
            // transfer with readOperations.
            FileDistributor browse = new FileDistributor(
                buf, 0, buf.length,
                new byte[0],
                null,
                90,
                distChannels[1].transport,
                Integer.MIN_VALUE,
                null,
                null,
                false,
                RtpConstants.MEDIA_WB_RELIABLE);
            sendQueues[1].push(new ShapeMessage(false,
                browse, pages));
        }
        else {
            NativeBuffer mb = distChannels[channel].allocateMessage(byteSize);
            DataOutputStream disOut = new DataOutputStream(mb);
            // Loop all operations
            for (int i = low; i < (low + count); i++) {
                op = buffer[i];
                if (!op.dirty) {
                    OperationCodec.writeOperation(disOut, op);
                }
            }

            if (key != NO_CHANNEL) {
                mb.setSequence(key);
            }
            // 91 is the payload type combine decodes as operations, and 90 the type it forwards to
            // the file-distribution session.
            mb.setChannel(91);

            sendQueues[channel].push(new ShapeMessage(distChannels[channel], mb,
                pages));
        }
    }

    /**
     * Sends the selected objects over to another application
     */
    public void sendOperations(Operation[] buffer, Key objID, int type) {
        // Unlike sendRange, every operation is written, dirty or not, and the result always goes
        // as a file transfer on the reliable queue.
        if (!running) {
            return;
        }
        Operation op;
        ByteArrayOutputStream bostream = new ByteArrayOutputStream();
        DataOutputStream disOut = new DataOutputStream(bostream);

        // Loop all operations
        for (int i = 0; i < buffer.length; i++) {
            op = buffer[i];
            OperationCodec.writeOperation(disOut, op);
        }
        byte[] buf = bostream.toByteArray();
        // 16 byte header: marker, object type, key and sequence
        byte[] bytes = new byte[16];
        // Bytes 0 to 2 form the marker that combine checks before reading the rest of the header.
        bytes[0] = 85;
        bytes[1] = 80;
        bytes[2] = 68;

        //calc object type for server
        byte curType = -1;

        // The type byte is filled only for type 3 with a registered object; otherwise it stays -1,
        // which combine decodes as an update into an empty graph.
        if (type == 3 && objID != null) {
            GraphObject obj = graphRegistry.get(objID);
            if (obj != null) {
                curType = (byte)obj.getType();
            }
        }
        bytes[3] = curType;

        // With a null objID, bytes 4 to 11 stay zero.
        if (objID != null) {
            // full 8 byte key
            ByteUtils.writeInt(objID.major, bytes, 4);
            ByteUtils.writeInt(objID.minor, bytes, 8);
        }
        // Bytes 12 to 15 carry the local cname hash; combine reads the same slot as the sequence
        // number it passes to updateRequest.
        ByteUtils.writeInt(AppSettings.localCnameHash, bytes, 12);

        FileDistributor browse = new FileDistributor(
            buf, 0, buf.length,
            bytes,
            null,
            90,
            distChannels[1].transport,
            Integer.MIN_VALUE,
            null,
            null,
            false,
            RtpConstants.MEDIA_WB_RELIABLE);

        sendQueues[1].push(
            new ShapeMessage(true, browse));

    } //sendOperations...

    /**
     * Create GraphObject objects and op sequence for use by FileDist
     */
    public void collectPackageOps(GraphObject obj, Vector ops) {
        // Depth-first walk: a null or non-viewable object adds nothing, and neither does anything
        // below it.
        boolean noExport = (obj == null || !obj.isViewable());
        if (noExport) {
            return;
        }

        try {
            Key id = obj.board;
            Key parentId = (obj.parent != null) ? obj.parent.board : null;

            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(arr);
            obj.writeTo(ds);

            // A parent's opcode 50 comes before its children's, so the receiving isAcceptable
            // finds each child's parent.
            ops.addElement(new Operation((byte) 50,
                                         id, parentId,
                                         arr.toByteArray(), false));

            // If it is a group, send group objects as well
            if (!(obj instanceof Group)) {
                return;
            }
            // Layers of type 255 and groups without members send only their own operation.
            if ((obj instanceof Layer) && (((Layer)obj).type == 255)) {
                return;
            }

            GraphObject[] members = ((Group)obj).getMembers();
            if (members.length <= 0) {
                return;
            }
            for (int i = 0; i < members.length; i++) {
                collectPackageOps(members[i], ops);
            }

            // Update the group list if this is a Group object
            if (obj.getType() == 13) {
                // Opcode 55 follows the members' own operations, so the receiver's member check
                // passes. Its payload is a short count plus two ints per key, so two members give
                // 18 bytes.
                arr = new ByteArrayOutputStream();
                ds = new DataOutputStream(arr);

                // Write length
                ds.writeShort(members.length);
                // Write change items
                GraphObject member;
                for (int i = 0; i < members.length; i++) {
                    member = members[i];
                    ds.writeInt(member.board.major);
                    ds.writeInt(member.board.minor);
                } //for i...

                ops.addElement(new Operation((byte) 55,
                                             id, parentId,
                                             arr.toByteArray(), false));

                // Opcode 59 carries bounds x and y cast to short, so values outside the short
                // range wrap.
                byte[] b = new byte[4];
                ByteUtils.writeShort((short)obj.bounds.x, b, 0);
                ByteUtils.writeShort((short)obj.bounds.y, b, 2);
                ops.addElement(new Operation((byte) 59,
                                             id, parentId,
                                             b, false));

            } //if obj.getType == group
        }
        catch (IOException ioe) {
            // Operations added before an IOException stay in the vector.
            System.err.println("IOHandler: Error when creating GraphObj " +
                               "package operation. <" + ioe + ">");
        }
    } //collectPackageOps

    /**
     * Returns true when op can be applied now; otherwise it is dropped if timed, or parked in
     * pendingOps under the missing key, usually with an update request for the object.
     */
    private boolean isAcceptable(Operation op) {
        // Without a parent key, opcode 50 or an operation on an existing root is accepted;
        // anything else waits under firstKey.
        if (op.secondKey == null) {
            if (op.opcode == 50 || graphRegistry.getRootById(op.firstKey) != null) {
                return true;
            }

            if (op.timed) {
                return false;
            }
            if (op.firstKey != null) {
                resetObject(op.firstKey);
                synchronized (pendingOps) {
                    // Queue the operation until its object has arrived
                    Vector vector = (Vector)pendingOps.get(op.
                        firstKey);
                    if (vector == null) {
                        vector = new Vector();
                        pendingOps.put(op.firstKey, vector);
                    }
                    vector.addElement(op);
                }
            }
            return false;
        }
        // Holds the first group member found missing, so that the operation waits for that member.
        Key unmatched = null;
        if (graphRegistry.get(op.secondKey) != null) {
            if (op.opcode == 50 || graphRegistry.get(
                op.firstKey) != null) {
                return true;
            }
            else if (op.opcode == 55) {

                /* Check if all members have been received, in which
                 * case the operation can be used */
                boolean accept = true;
                try {
                    DataInputStream disIn =
                        new DataInputStream(
                        new ByteArrayInputStream(op.payload));
                    // Member list layout matches collectPackageOps: a short count, then major and
                    // minor ints per key.
                    short count = disIn.readShort();

                    for (int i = 0; i < count; i++) {
                        unmatched =
                            new Key(disIn.readInt(), disIn.readInt());
                        if (graphRegistry.get(unmatched) == null) {
                            accept = false;
                            break;
                        }
                    } //for i...
                }
                catch (IOException ioe) {
                    System.err.println(
                        "IOHandler: Error when checking group members " +
                        "when validating operation. <" + ioe + ">");
                }
                if (accept) {
                    return true;
                }
            } //if group operation
        } //if graphRegistry.get != null

        // Timed operations are never parked.
        if (op.timed) {
            return false;
        }

        // With the parent missing, an update is requested for the object itself, except for opcode
        // 51.
        if (graphRegistry.get(op.secondKey) == null &&
            op.opcode != 51) {
            resetObject(op.firstKey);
        }

        // The wait key is the missing member if one was found, else secondKey for opcodes 50 and
        // 55, else firstKey. For example, opcode 50 for child C under a missing parent P waits
        // under P until flushPending(P).
        if (unmatched == null) {
            unmatched = op.firstKey;
            if (op.opcode == 50 || op.opcode == 55) {
                unmatched = op.secondKey;
            }
        }

        synchronized (pendingOps) {
            // Queue the operation until the object it needs has arrived
            Vector vector = (Vector)pendingOps.get(unmatched);
            if (vector == null) {
                vector = new Vector();
                pendingOps.put(unmatched, vector);
            }
            vector.addElement(op);
        }
        return false;
    }

    /**
     * Returns true if anything was waiting on id, even if none of it could be applied yet.
     */
    private boolean flushPending(Key id) {
        boolean pageRegenerated = false;
        synchronized (pendingOps) {
            // Apply pending ops now that this object exists
            Vector vector = (Vector)pendingOps.remove(id);
            if (vector != null && !vector.isEmpty()) {
                pageRegenerated = true;

                for (int i = 0; i < vector.size(); i++) {
                    Operation op = (Operation)vector.elementAt(i);
                    // Operations still not acceptable are parked again by isAcceptable, into a
                    // fresh vector rather than the one being iterated.
                    if (isAcceptable(op)) {
                        operationHandler.applyOperation(op, false);
                        // Applying an operation can create its firstKey object, so operations
                        // waiting on that object replay recursively; the monitor is reentrant, so
                        // nesting under the lock works.
                        flushPending(op.firstKey);
                    }
                }
                operationHandler.clearSelection();
            }
        }
        return pageRegenerated;
    }

    public static int maxPacketSize(int channelClass) {
        // Class 1 and below gives 3072, classes 2 to 8 give 512, and anything above 8 gives 60.
        return (channelClass <= 1) ?
            3072 :
            (channelClass <= 8) ?
            512 :
            60;
    }

    /**
     * Estimates the time needed to transmit <code>size</code> bytes on the
     * given channel class.
     */
    public static long estimateTransmitTime(int size, int channelClass) {
        size += 48;
        // Adds 48 bytes, then divides the bit count by the class value with integer division: 1000
        // bytes in class 1 gives 8384 / 3072 = 2.
        return (size * 8) / maxPacketSize(channelClass);
    }

    /**
     * Decides which priority an object is entitled to.
     */
    public int getPriority(Key pageID) {
        // Every page gets the same priority; pageID is not used.
        return 0x7F;
    }

    /**
     * Requests a graph update from the network for the object identified with
     * the <code>id</code> key.
     */
    public void resetObject(Key id) {
        // Does nothing before start creates the engine; activate calls this with a null key.
        if (collabEngine != null) {
            collabEngine.requestUpdate(id);
        }
    }

    private void handleCbMessage(Message msg, String topic) {

        // Mute and unmute need no handling here.
        if (topic.equals("CB_mute") || topic.equals("CB_unmute")) {
            return;
        }

        if (MEMBER_TOPIC.equals(msg.command)) {
            if ("changed".equalsIgnoreCase(msg.argument)) {}
            else if ("left".equalsIgnoreCase(msg.argument) ||
                     "dead".equalsIgnoreCase(msg.argument)) {
                if (msg.parameter != null) {
                    // The text before the first space is parsed as a cname hash, so "12345 x"
                    // gives 12345. It is mapped back through anonymousIds, and -1 is passed on
                    // when nothing matches.
                    int split = msg.parameter.indexOf(' ');
                    int cnameHash = Integer.parseInt(msg.parameter.
                        substring(0, split));

                    int anonName = anonymousIds.findKeyByValue(cnameHash);
                    collabEngine.resendForSession(anonName);
                }
            }
        }
        else {
            System.err.println("Whiteboard error: Unknown CB message! <" + msg +
                               ">");
        }
    } //handleCbMessage...

    // Combiner /////////////////////////////////////////////////////////////

    public Object combine(Object net, Object channel) {
        // Returns null in every case except incomplete headed file transfers, which answer TRUE
        // when the object is already loaded and FALSE otherwise.
        DataInputStream disIn;
        boolean updatePacket = false;
        boolean updateFormat = false;
        Integer senderEntry = null;
        RtpPacket pkt = null;

        // Handle types from both CB and WB channels
        if (net instanceof Message) {
            // For ControlBus messages, the channel argument is the topic string.
            handleCbMessage((Message)net, (String)channel);
            return null;
        }

        if (FILEDIST_KEY.equals(channel) && net instanceof Transfer) {
            Transfer transfer = (Transfer)net;
            if (transfer.isAborted()) {
                return null;
            }

            // While a transfer is still arriving, only its header is examined and no data is
            // decoded.
            if (!transfer.isComplete()) { //busy

                if (transfer.nameBytes.length >= 16 &&
                    transfer.nameBytes[0] == 85 &&
                    transfer.nameBytes[1] == 80 &&
                    transfer.nameBytes[2] == 68) {

                    //check if transfer possible
                    byte fmt = transfer.nameBytes[3];
                    if (ObjectFactory.isValidType(fmt)) {
                        int major = ByteUtils.
                            readInt(transfer.nameBytes, 4);
                        int minor = ByteUtils.
                            readInt(transfer.nameBytes, 8);
                        int serverSeqNo = ByteUtils.
                            readInt(transfer.nameBytes, 12);
                        Key id = new Key(major, minor);

                        GraphObject obj = graphRegistry.get(
                            id);
                        // An object that exists, and for type 15 is a page in mode 2, counts as
                        // loaded; a pending request is cancelled and any waiting operations are
                        // replayed.
                        if (obj != null && (fmt != 15 ||
                                            ((Page)obj).getMode() == 2)) {
                            // already initialized, but still a timed request?
                            if (collabEngine.cancelRequest(id)) {
                                flushPending(id);
                            }
                            return Boolean.TRUE;
                        }
                        // A page that is still loading goes to mode 1 and gets an overlay task
                        // that tracks this transfer.
                        if (fmt == 15 && obj != null) {
                            Page page = (Page)obj;
                            page.setMode(1);

                            ProgressOverlay overlay =
                                page.getOverlay();
                            if (overlay != null) {
                                overlay.addTask(new
                                    ObjectEvent(page, transfer));
                            }
                        }
                        // Registers or refreshes the engine's request using the value read from
                        // bytes 12 to 15.
                        collabEngine.updateRequest(id, serverSeqNo);
                    } //canTransfer
                    return Boolean.FALSE;
                }
                // Incomplete transfers without the header give null.
                return null;
            }

            //check if op_code update
            if (transfer.nameBytes.length >= 16 &&
                transfer.nameBytes[0] == 85 &&
                transfer.nameBytes[1] == 80 &&
                transfer.nameBytes[2] == 68) {

                //check if transfer possible
                byte fmt = transfer.nameBytes[3];
                if (ObjectFactory.isValidType(fmt)) {
                    int major = ByteUtils.
                        readInt(transfer.nameBytes, 4);
                    int minor = ByteUtils.
                        readInt(transfer.nameBytes, 8);
                    Key id = new Key(major, minor);
                    GraphObject obj = graphRegistry.get(
                        id);

                    // A completed transfer for an object that is already loaded is discarded.
                    if (obj != null && (fmt != 15 ||
                                        ((Page)obj).getMode() == 2)) {
                        return null;
                    }
                    // Type 15 is decoded as updates into existing objects and type -1 as updates
                    // into an empty graph; other headed transfers and headerless ones go to
                    // readOperations.
                    if (fmt == 15) {
                        updatePacket = true;
                        updateFormat = false;
                    }
                }
                else if (fmt == -1) {
                    updatePacket = true;
                    updateFormat = true;
                }
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(transfer.data);
            disIn = new DataInputStream(bais);
        }
        else if (net instanceof RtpPacket) {
            pkt = (RtpPacket)net;
            // Packets from this host's own SSRC are ignored.
            if (pkt.ssrc == AppSettings.localSsrc) { //local packet?
                return null;
            }
            if (pkt.payloadType == 90) {
                if (fileDistSession != null) {
                    return fileDistSession.combine(net, channel);
                }
                return null;
            }
            else if (pkt.payloadType != 91) {
                return null;
            }
            // Only RTP input records a sender, so file transfers never update anonymousIds.
            senderEntry = new Integer(pkt.ssrc);
            disIn = new DataInputStream(pkt.payloadStream);
        }
        else {
            return null;
        }

        if (updatePacket) {
            readUpdates(disIn, updateFormat);
        }
        else {
            Operation op = readOperations(disIn);
            if (op != null && senderEntry != null) {
                // Maps the last operation's sequence to the sender's SSRC.
                anonymousIds.putMapping(op.sequence, senderEntry.intValue());
            }
        }

        return null;
    } //combine...

    public void shutdown() {
        // running is cleared first so that no new send starts; with a channel missing, nothing
        // else is stopped.
        running = false;
        if (distChannels[1] == null ||
            distChannels[0] == null) {
            return;
        }

        if (whiteboardAgent != null) {
            whiteboardAgent.shutdown();
        }
        collabEngine.shutdown();
        if (fileDistSession != null) {
            fileDistSession.dispose();
            fileDistSession = null;
        }

        // Senders stop before the channels they write to close, and nulling the channels makes a
        // later start return early until new ones are set.
        senders[1].stop(true);
        senders[0].stop(true);
        distChannels[1].close();
        distChannels[0].close();
        distChannels[1] = null;
        distChannels[0] = null;
    }

    /**
     * Pauses the whiteboard session.
     */
    public void pause() {
        // Unlike shutdown, pause keeps the channels and the file session, but drops every parked
        // operation.
        running = false;
        if (distChannels[1] == null ||
            distChannels[0] == null) {
            return;
        }

        collabEngine.shutdown();
        senders[1].stop(false);
        senders[0].stop(false);
        if (pendingOps != null) {
            pendingOps.clear();
        }
    } //pause

    public void activate() {
        // Needs start to have run, since the senders and engine are created there; once they are
        // started, resetObject(null) asks the engine for a fresh update.
        senders[1].start("mStar - WB Sender");
        senders[0].start(
            "mStar - WBbe Sender");
        running = true;
        collabEngine.start();
        resetObject(null);
    }

    public void setPrimaryChannel(DatagramSession channel) {
        // Index 1 is the reliable channel used for file transfers, isConnected and member queries.
        distChannels[1] = channel;
    }

    public DatagramSession getPrimaryChannel() {
        return distChannels[1];
    }

    public void setFallbackChannel(DatagramSession channel) {
        distChannels[0] = channel;
    }

    public DatagramSession getFallbackChannel() {
        return distChannels[0];
    }

}
