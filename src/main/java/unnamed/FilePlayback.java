/*
 * Replays a recorded session stored in a .rtp file, rebuilding a graph of objects from it and
 * sending the operations needed to move that graph to any requested time, forward or back.
 * seekToTime reads records from readPos up to the target time and hands each to handleRecord.
 * handleRecord sends payload type 90 fragments to handlePacket for reassembly and decodes other
 * channel-0 records with restoreOperations. restoreOperations applies each operation through
 * applyOperation to the shared objects table and logs it with its time in ops, together with an
 * undo operation in reverseOps. collectOperations then picks the entries between the old and new
 * time and sendOperations transmits them, after which seekToTime resends the parts of file
 * transfers that cover the new time.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps two cursors over the recording: readPos, the offset past the last record handled, and
 * lastTimestamp2, that record's time. Records are read forward from readPos, so ops and reverseOps
 * grow in ascending time and findIndex can scan them by timestamp.
 */
public class FilePlayback extends VcrPlayer
{
   private static final boolean DEBUG = false;
   /**
    * Key under which sender2 hands byte arrays to combine, which sends them as payload type 90
    * packets.
    */
   public static final String FD_KEY = "fd";


   /**
    * The recording opened read-only in openFile; seekToTime reads headers and payloads from it,
    * and stop closes it.
    */
   public RandomAccessFile dataFile4;
   /**
    * handleRecord only moves this forward; seekToTime seeks here before reading, so a header read
    * and then left for a later time is read again on the next call.
    */
   public long readPos; 
   /**
    * -1 before any record, so the first seek reads; Long.MAX_VALUE after end of file, so
    * seekToTime stops reading.
    */
   public long lastTimestamp2;
   /**
    * 10000 for encrypted recordings, otherwise Integer.MIN_VALUE, which seekToTime takes as the
    * signal to ask BandwidthManager2 for the pace instead.
    */
   public int paceMillis;
   /**
    * Hash of a name built from the local host, written as the sequence of every operation sent by
    * sendOperations and collectGraphOps.
    */
   public int sourceId;

   /**
    * Transfers still being assembled, keyed by ssrc and transfer id; handlePacket removes an entry
    * once its transfer completes, and seekToTime puts retransmitted ones back.
    */
   public final GapTable fragments = new GapTable();
   /**
    * PacketTrack per transfer under the string ssrc:id:start time, kept after completion so a
    * later seek can find and resend the transfer's parts.
    */
   public final Hashtable sessions = new Hashtable();    
   /**
    * Every object rebuilt from the recording, keyed by Key; all lookups by firstKey and secondKey
    * go through here, and applyOperation adds an object only when its key is absent.
    */
   public final Hashtable objects = new Hashtable();  
   /**
    * Current sequence byte per channel and transfer kind, set and read by nextSequence.
    */
   public final GapTable sequences = new GapTable();
   /**
    * Last sequence byte issued per channel, under an Integer key; all kinds on one channel draw
    * from this single counter.
    */
   public final Hashtable counters2 = new Hashtable(); 
   /**
    * Direct-mode mailbox with this player as listener under FD_KEY; sendOperations passes it to
    * FileDistributor for payloads larger than the MTU.
    */
   public final Mailbox sender2 = new Mailbox();
   /**
    * Objects of type 15 created by applyOperation, in creation order; notifyEndOfPlayback resends
    * each one's state.
    */
   public final Vector roots = new Vector();


   /**
    * Forward operations as TimedItems, appended as records are restored, so earlier times come
    * first.
    */
   public final Vector ops = new Vector();         
   /**
    * Undo operations as TimedItems in the same time order; collectOperations walks this list
    * backwards when seeking back, so an entry added later is sent earlier.
    */
   public final Vector reverseOps = new Vector(); 
   


   /**
    * The superclass is built first, which openFile needs because it starts reading at the
    * superclass's startOffset.
    */
   public FilePlayback(PlaybackSession session, DatagramSession transport,
                       SessionConfig config, String prefix) 
     throws IOException 
   {
      super(session, transport, config, prefix);
      openFile(config);
   }
   
   /**
    * Opens config.name plus ".rtp" and resets the cursors; an IOException from RandomAccessFile
    * propagates to the constructor.
    */
   public void openFile(SessionConfig config) throws IOException {
      this.sourceId = NetUtil.computeCnameHash("mvcr" + '@' +
                             NetUtil.getLocalHostName());
      this.dataFile4 = new RandomAccessFile(config.name + 
                         ".rtp" , "r");
      this.readPos = startOffset;
      // With -1 the read loop in seekToTime runs on the first seek for any target time of -1 or
      // more.
      this.lastTimestamp2 = -1L;
      this.sender2.setListener(this, FD_KEY);
      this.sender2.setDirectMode(true);
      if (config.encrypted)
         this.paceMillis = 10000;
      else
         this.paceMillis = Integer.MIN_VALUE;
   }
   
   //- Re-sends the full state of every root layer.
   public void notifyEndOfPlayback() {
      // Each root's state goes out as its own batch, in the parent-first order that
      // collectGraphOps builds.
      for (int i = 0; i < roots.size(); i++) {
         GraphObject root = (GraphObject)roots.elementAt(i);
         Vector send = new Vector(); 
         collectGraphOps(root, send);
         sendOperations(send);
      }
 
   }
   
   //- Stop playback
   @Override
   public void stop() {
      // Clearing fragments drops transfers still being assembled; sessions, the object graph and
      // the op lists are kept.
      super.stop();
      this.fragments.clear();
      try {
         this.dataFile4.close();
      } catch (Exception e) {
         System.err.println("WBPlay: "+
                            "Error closing datafile <"+e + ">");
      }
      
   }

   @Override
   public long seekToTime(long from, long to) {
      super.seekToTime(from, to);
      // Without a packet builder nothing can be sent, so the seek reports from as the time
      // reached.
      if (packetBuilder == null) {
         return from;
      }

      //  Gracefully stop all transfers  
      Enumeration licenseEnum = this.sessions.elements();
      // Each transfer spanning the start time and holding parts is ended: an end message under its
      // current sequence goes out as payload type 90, its sequence entry is dropped so the next
      // send draws a new number, and a finished transfer leaves fragments.
      while (licenseEnum.hasMoreElements()) {
         PacketTrack tt = (PacketTrack)licenseEnum.nextElement();
         if (tt.containsTime(from) && !tt.starts.isEmpty()) {
            // force is false, so a transfer that already has a sequence number is ended under that
            // same number.
            byte seqno = nextSequence(tt.kind, tt.channel, false);
            FileDistPacket msg = new FileDistPacket(seqno);
            byte[] endPayload = msg.encodeEnd();
            RtpComposer composer = new RtpComposer(null, tt.channel);
            composer.setDestination(this.transport.address, 
                                    this.transport.port);
            DatagramPacket packet = composer.buildPacket(endPayload, 0, 
                                         endPayload.length,
                                         90);
            sendRtp(packet.getData(), packet.getLength());
            this.sequences.remove(tt.channel, tt.kind);  
            if (tt.range.isComplete())
               this.fragments.remove(tt.channel, tt.kind);
         }
      } 
      
      
      //  Restore operations 
      
      byte[] buf = new byte[8192];
      PacketHeader pkt = new PacketHeader();
      try {
         // A record whose header was read but whose time lay past to was left unhandled, so
         // reading resumes at its header.
         this.dataFile4.seek(this.readPos);
         // After end of file lastTimestamp2 is Long.MAX_VALUE, so later calls skip reading unless
         // to is that value.
         while (to >= this.lastTimestamp2) {
            if (this.dataFile4.read(buf, 0, PacketHeader.size()) == -1) {
               throw new EOFException();
            }
            pkt.readFrom(buf, 0);
            // A length outside 1..8192 cannot fit buf, so the reader jumps 20000 past the last
            // good timestamp, and readPos moves to the indexed record after that time.
            if (pkt.length > 8192 || pkt.length <= 0) {
               System.err.println(label+": Warning, invalid length " + pkt.length);
               // Skip this garbage
               seek(lastTimestamp2 + 20000L, true);
               long next = indexFile.findNext(lastTimestamp2 + 20000L);
               if (next == -1) {
                  throw new EOFException();
               }
               this.readPos = next;
               // Returning here skips collecting, sending and retransmitting for this call.
               return from;
            }

            // A record later than to is left for a later seek; readPos still points at its header.
            if (to >= pkt.timeDelta) {
               if (this.dataFile4.read(buf, 0, pkt.length) == -1) {
                  throw new EOFException();
               }
               // handleRecord moves readPos and lastTimestamp2 to this record before decoding it,
               // since the file pointer now lies past the payload.
               handleRecord(decrypt(buf, pkt), pkt, this.dataFile4, false); 
            } else {
               break;
            }

            // A seek queued meanwhile abandons this one before anything is sent.
            if (isPendingSeek()) {
               // Handle pending seek
               return from;
            }            
         }
      }  catch (EOFException e) {
         System.err.println("WBPlay: "+"End of file in handleSeek <" + e +">");
         // Marks the end so the read loop does not run again.
         this.lastTimestamp2 = Long.MAX_VALUE;
      } catch (Exception e) {
         System.err.println("WBPlay: "+"Error in handleSeek <" + e + ">");
         e.printStackTrace();
      }

      // The pair from -1 and to 0 resends the full state of every root instead of a window of
      // operations.
      if (from == -1 && to == 0) {
         notifyEndOfPlayback();
         return to;
      }

      // Operations between from and to, forward or undo depending on direction, go out in one
      // batch.
      Vector queuedOps = new Vector();
      collectOperations(from, to, queuedOps);
      sendOperations(queuedOps);
      
      //  Retransmit fragments 
      Enumeration tracks = sessions.elements();
      // Each transfer whose span covers the new time has its parts up to that time resent under a
      // fresh sequence number; its Transfer then goes back into fragments so later packets of that
      // transfer can continue it.
      while (tracks.hasMoreElements()) {
         PacketTrack tt = (PacketTrack)tracks.nextElement();
         if (tt.containsTime(to)) {
            if (!tt.starts.isEmpty()) {
               // force is true, so the resent transfer draws a new number from the channel
               // counter.
               byte seqno = nextSequence(tt.kind, tt.channel, true);
               FileDistPacket msg = new FileDistPacket(seqno);
               RtpComposer composer = new RtpComposer(null, tt.channel);
               composer.setDestination(this.transport.address, this.transport.port);

               // Pause between packets to stay within the pace.
               int thisPace = (paceMillis == Integer.MIN_VALUE) ?
                      (BandwidthManager2.getInstance().
                   getMaxSdpBandwidth(RtpConstants.MEDIA_WB_RELIABLE) / 1000) : paceMillis;
               // thisPace is divided by the bits in one packet of chunkSize plus header bytes, and
               // sleepMs is the ceiling of the inverse. With thisPace 10000 and 1250-byte packets
               // the ratio is 10000 / 10000 = 1, so sleepMs is 1; with 2500-byte packets it is 0.5
               // and sleepMs is 2.
               double bytesPerMs = 1.d * thisPace / (8 * 
                              (tt.range.chunkSize + msg.headerSize())); 
               int sleepMs = 
                (int)Math.ceil(1.d / bytesPerMs);

               // starts and ends are parallel lists; the loop stops at the first part whose end
               // time lies after to, so only parts reached by then are resent.
               for (int i = 0; i < tt.starts.size() &&
                    ((Long)tt.ends.elementAt(i)).longValue() <= to; i++) {
                  int offs = ((Long)tt.starts.elementAt(i)).intValue();
                  // A start of -1 marks the name message, so name, mime type, size and chunk size
                  // are sent instead of data.
                  if (offs == -1) {
                     byte[] payload = msg.encodeName(tt.range.nameBytes, 
                                         tt.range.mimeType, tt.range.size, 
                                         tt.range.chunkSize);
                     DatagramPacket packet = composer.buildPacket(payload, 0, 
                                                 payload.length, 
                                                 90);
                     sendRtp(packet.getData(), packet.getLength());
                  } else {
                     // The last chunk may be shorter: with chunkSize 1000 and 2500 bytes of data,
                     // offset 2000 sends 500 bytes.
                     int len = Math.min(tt.range.chunkSize, 
                                 tt.range.data.length-offs);
                     byte[] payload = new byte[msg.headerSize() + len];
                     msg.writeData(tt.range.data, offs, payload, 0, len, offs); 
                     DatagramPacket packet = composer.buildPacket(payload, 0, 
                                                 payload.length, 
                                                 90);
                     sendRtp(packet.getData(), packet.getLength());
                  }
                  if (sleepMs > 0)
                      try { 
                          Thread.sleep(sleepMs);
                      } catch (InterruptedException xx) {}
               }
            }
            // Put back even for transfers without parts, so every transfer covering to is open
            // again.
            this.fragments.put(tt.channel, tt.kind, tt.range);
         }
      }
   
      return to;
   }
      
   /**
    * Called for file records with live false and from sendPacket for live records with live true;
    * df serves only for its file pointer, which becomes readPos when it has moved forward.
    */
   public void handleRecord(byte[] pl, PacketHeader rh, RandomAccessFile df,
                             boolean live) {
      long fp = 0;
      try {
         fp = df.getFilePointer();
      } catch (Exception e) {
         System.err.println("WBPlay: "+
                                   "Error in handleWB <" + e + ">");
      }                                                                                
      // Always store the most current pos 
      if (fp > this.readPos) {
         this.readPos = fp;
         this.lastTimestamp2 = rh.timeDelta;
      }

      // Is RtpPacket
      if ((rh.channel & 0x7f) == 0) {
         // The second RTP byte holds the marker bit and the 7-bit payload type, so the mask picks
         // the type; type 90 is a transfer fragment. Other channel-0 records are restored from
         // byte 12, past the fixed RTP header, and only when their time equals lastTimestamp2.
         if (pl.length > 0 && (pl[1] & 0x7f) == 90){
            RtpPacket rp = new RtpPacket();
            rp.copyPayload = true;
            rp.parseBytes(pl, rh.length);
            handlePacket(rp, rh.timeDelta, live);
         } else if (rh.timeDelta == lastTimestamp2) {
            //  Skip the first 12 bytes 
            restoreOperations(pl, 12, rh.length-12, rh.timeDelta, live);
         }
      }   
   }



   //- Handles the record here before passing it on.
   @Override
   public void sendPacket(byte[] payload, PacketHeader rh) {
      // The record updates the graph and op lists before the superclass forwards it; this.dataFile
      // is the superclass's file, whose pointer sets readPos.
      this.handleRecord(payload, rh, this.dataFile, true);
      super.sendPacket(payload, rh);
   }
   
   /**
    * Decodes every operation in payload from offset for len bytes and, per opcode, builds an undo
    * from the object's current state before applying the forward operation, so each reverse entry
    * restores the state just before. Forward entries go to ops and undos to reverseOps, all
    * stamped timeDelta, each undo taking its forward operation's sequence. Opcodes 67 and 68 and
    * timed operations are dropped, as are operations naming no known object, unless they are 50 or
    * 55 with a payload, which create it.
    */
   public void restoreOperations(byte[] payload, int offset, int len, long timeDelta, boolean live)  {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload, offset, len));
      Operation oo;
      GraphObject target;
      Operation reverse = null, op = null, combo = null;
      try {
         while (dis.available() > 0) {
            oo = OperationCodec.readOperation(dis);
            // A null decode discards this operation and everything after it in the payload.
            if (oo == null) {
               System.err.println("WBPlay could not thaw, discarding dis");
               return;
            }
            if (oo.timed) {   
               continue;
            }
            TimedItem timedOp = new TimedItem(oo, timeDelta);
            
            //  Locate source objects 
            if (oo.opcode == 67) {
               continue;
            }
            if (oo.opcode == 68) {
               continue;
            }
            // firstKey names the object acted on; secondKey, where used, names its parent.
            target = (GraphObject)this.objects.get(oo.firstKey);
            
            // On a known object the undo is another 50 with the object's state before the change;
            // on an unknown key with a payload the object is created and the undo is a 51 for the
            // same keys.
            if (oo.opcode == 50) {
              if (target != null) {
                 // When we modify an object, we set the reverse ops      
                 reverse = null;
                 try { 
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(  
                                                  target.getSerializedSize());
                    // Serialized before applyOperation runs below, so the undo holds the old
                    // state.
                    target.writeTo(new DataOutputStream(baos));
                    reverse = new Operation((byte) 50, 
                                      oo.firstKey, oo.secondKey, 
                                      baos.toByteArray(), false);   
                 } catch (IOException e) {
                    System.err.println("WBPlay: "+
                    "Error restoring GraphObj <"+ e + ">");
                    e.printStackTrace();
                 } 
                 this.ops.addElement(timedOp);
                 if (reverse != null) {
                    reverse.sequence = oo.sequence;
                    this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
                 }
                 applyOperation(target, oo);
                 continue;
              }
              if (oo.payload != null && oo.payload.length > 0) {
                 // When we restore/create and object, we set the reverse ops
                 applyOperation(target, oo);
                 this.ops.addElement(timedOp);
                 reverse = new Operation((byte) 51, 
                               oo.firstKey, oo.secondKey, null, false);
                 reverse.sequence = oo.sequence;
                 this.reverseOps.addElement(new TimedItem(reverse, timeDelta)); 
                 continue; 
              }
            } else if (oo.opcode == 51 &&
                 target != null && target.getType() == 13) {

               // reverseGroupDeletion captures the group and its members before the delete changes
               // them.
               Group group = (Group) target;
               // Reverse Group operation
               reverseGroupDeletion(group, this.reverseOps, timeDelta, oo.sequence);
               applyOperation(group, oo);
               this.ops.addElement(timedOp);
            } else if (oo.opcode == 51 && target != null 
                       && target.getType() == 15) {
                // When we delete a layer we add the operations that
                // recreate its content to the reverseOps vector
                Vector children = new Vector();
                // collectGraphOps lists the layer's content parent first; storing it reversed
                // means the backwards walk in collectOperations sends it parent first again, so
                // each parent exists before its children are recreated.
                collectGraphOps(target, children);
                for (int i = children.size()-1; i >= 0; i--) {
                    Operation deleteOP = (Operation)children.elementAt(i);
                    deleteOP.sequence = oo.sequence;
                    this.reverseOps.addElement( new TimedItem(deleteOP, timeDelta)); 
                } 
                applyOperation(target, oo);
                this.ops.addElement(timedOp);
                
            } else if (oo.opcode == 55) {
               if (target != null) {
                  applyOperation(target, oo);
                  this.ops.addElement(timedOp);
                  // A group is reversed by an ungroup
                  reverse = new Operation((byte) 56, 
                         oo.firstKey, oo.secondKey, null, false);
                  reverse.sequence = oo.sequence;
                  this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
                  continue;
               } 
               if (oo.payload != null && oo.payload.length > 0) {
                  // A newly created group is reversed by an ungroup too
                  applyOperation(target, oo);                                      
                  this.ops.addElement(timedOp);
                  reverse = new Operation((byte) 56, 
                         oo.firstKey, oo.secondKey, null, false);
                  reverse.sequence = oo.sequence;
                  this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
                  continue;
               } 
            } else if (target == null) {
               // Every remaining branch needs an existing object, so an unknown key ends here
               // unrecorded.
               continue;               
            } else if (oo.opcode == 56) {
               // An ungroup is reversed by regrouping the members
               reverse = null; 
               // Member keys are read before the ungroup is applied; the layout, a short count
               // then major and minor ints per member, is the one applyOperation parses for opcode
               // 55.
               GraphObject[] members = ((Group)target).getMembers();
               try {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream(
                                               members.length*8);
                  DataOutputStream dos = new DataOutputStream(baos);
                  dos.writeShort(members.length);
                  for (int i = 0; i < members.length; i++) {               
                     GraphObject gg = members[i]; 
                     dos.writeInt(gg.board.major);
                     dos.writeInt(gg.board.minor);
                  }
                  reverse = new Operation((byte) 55, oo.firstKey,
                                    oo.secondKey, baos.toByteArray(), false);
               } catch (IOException e) {
                  System.err.println("WBPlay: "+
                                     "Error when generating Group data <"+ e +">");
               }
               this.ops.addElement(timedOp);
               if (reverse != null) {
                  reverse.sequence = oo.sequence;
                  this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
               }                                                                                
               applyOperation(target, oo);
               continue;
            } else if (oo.opcode == 64) {   
                // Recorded only: no undo is captured, and applyOperation returns null for this
                // opcode.
                this.ops.addElement(timedOp);
                continue;
            } else if (oo.opcode == 63) {   
                // The undo of 63 is a 64 for the same keys; applyOperation changes nothing for
                // either.
                reverse = new Operation((byte) 64, oo.firstKey, 
                                        oo.secondKey, null, false);
                reverse.sequence = oo.sequence;
                this.ops.addElement(timedOp);
                this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
                
            } else {
              // Here we handle all other case
              // When we otherwise modify an object, we set the reverse ops
              reverse = target.reverseOperation(oo);
              this.ops.addElement(timedOp);
              if (reverse != null) {
                 reverse.sequence = oo.sequence;
                 this.reverseOps.addElement(new TimedItem(reverse, timeDelta));
              }
              applyOperation(target, oo);
            }
          }
      } catch (IOException e) {
        // An I/O error abandons the rest of the payload; operations already handled stay applied
        // and recorded.
        System.err.println("WBPlay error when storing operations <" + e + ">");
        e.printStackTrace();
      }
   }


    /**
     * Changes the graph for one operation and returns the object acted on: the found target, an
     * object created for 50 or 55, or null for 63 and 64. Any other opcode is passed to the
     * target's own applyOperation, only when a target exists.
     */
    public GraphObject applyOperation(GraphObject target, Operation oo)
    {
        if (oo.opcode == 50) {
            if (target != null) {
               // An empty payload keeps the state but still enables the object.
               if (oo.payload != null && oo.payload.length > 0) {
                  ByteArrayInputStream bais = new ByteArrayInputStream(oo.payload);
                  DataInputStream dis = new DataInputStream(bais);
                  try {
                     target.readFrom(dis);
                  } catch (Exception e) {
                     System.err.println("WBPlay: "+"Error restoring GraphObj <"+ e + ">");
                     e.printStackTrace();
                  }
               } 
               target.setEnabled(true);
               
               // A secondKey differing from the current parent's key moves the object out of its
               // old layer and toggles it into the new parent if that is a Layer; nothing moves if
               // the new parent is unknown or the object had no parent.
               if (target.parent != null &&
                    !target.parent.board.equals(oo.secondKey)) {
                  GraphObject parent = (GraphObject)this.objects.get(oo.secondKey);
                  if (parent != null) {
                     if (target.parent instanceof Layer) {
                        ((Layer) target.parent).removeFigure(target);
                     }
                     target.parent = parent;
                     if (parent instanceof Layer)
                        ((Layer)parent).toggle(target); 
                  }
               }
            } else {
               if (oo.payload != null && oo.payload.length > 0) {
                  // The first payload byte is the type code; readFrom then reads the whole
                  // payload, that byte included.
                  byte type = oo.payload[0];
                  GraphObject created = ObjectFactory.createObject(type, false);
                  if (created != null) {
                     // The factory result is cloned, then attached under firstKey to the parent
                     // found by secondKey, or to null when secondKey is null or unknown.
                     created = (GraphObject)created.clone();

                     GraphObject parent = null;
                     if (oo.secondKey != null)
                        parent = (GraphObject)this.objects.get(oo.secondKey);
                     created.attach(oo.firstKey, parent);
                     ByteArrayInputStream bais = new ByteArrayInputStream(oo.payload);
                     DataInputStream dis = new DataInputStream(bais);
                     try {
                        created.readFrom(dis);
                     } catch (Exception e) {
                        System.err.println("WBPlay: "+
                                           "Error restoring GraphObj <"+ e + ">");
                        e.printStackTrace();
                     }
                     if (parent != null &&
                         parent instanceof Layer) 
                         ((Layer)parent).toggle(created);

                     // An object already registered under this key stays registered; the new one
                     // is still toggled into its parent and returned.
                     if (!this.objects.containsKey(oo.firstKey))
                        this.objects.put(oo.firstKey, created);
                     // Type 15 objects are added to roots once, for notifyEndOfPlayback.
                     if (type == 15 &&
                         !this.roots.contains(created))
                        this.roots.addElement(created);
                     target = created;
                  }
               }
            }
        } else if (oo.opcode == 55) { 
           if (oo.payload != null && oo.payload.length > 0) {
              if (target == null) {
                 // A 55 on an unknown key creates a type 13 object from the factory, cloned, to
                 // serve as the group.
                 target = ObjectFactory.createObject((byte) 13, false);
                 if (target != null) {
                     target = (GraphObject)target.clone();
                 }
              }
              if (target != null) {
                 GraphObject parent = null;
                 if (oo.secondKey != null)                    
                    parent = (GraphObject)this.objects.get(oo.secondKey);
                 target.attach(oo.firstKey, parent);
                 ByteArrayInputStream bais = new ByteArrayInputStream(oo.payload);
                 DataInputStream dis = new DataInputStream(bais);
                 try {
                    // Members not found stay null in the array; found ones leave their Layer and
                    // take the group as parent.
                    int size = dis.readShort();
                    GraphObject[] objs = new GraphObject[size];
                    for (int i = 0; i < objs.length; i++) {
                        Key k = new Key(dis.readInt(), dis.readInt());
                        objs[i] = (GraphObject)this.objects.get(k);    
                        if (objs[i] != null) {
                            // parent is reused, so after the loop it holds the former parent of
                            // the last member found, or the secondKey object if none was found;
                            // that is where the group is toggled below.
                            parent = objs[i].parent;
                            if (parent instanceof Layer) { 
                                ((Layer) parent).removeFigure(objs[i]);
                            } 
                            objs[i].parent = target;
                        }
                    }
                    ((Group)target).setMembers(objs);
                    target.setEnabled(true);
                 } catch (Exception e) {
                    System.err.println("WBPlay: "+
                                       "Error restoring GraphObj <"+ e + ">");
                    e.printStackTrace();
                 }
  
                 if (!this.objects.containsKey(oo.firstKey))
                    this.objects.put(oo.firstKey, target);
  
                 if (parent != null &&
                    parent instanceof Layer) 
                    ((Layer)parent).toggle(target);
              }
           }
        } else if (oo.opcode == 56) {
           // Remove group
           if (target != null && target instanceof Group) {
              // Members move to the group's parent, shifted by bounds minus offset: bounds at x 50
              // with offset x 20 shifts each member by 30 in x.
              target.setEnabled(false);
              Group group = (Group)target;
              Rectangle bnds = group.getBounds();
              int dx = bnds.x-group.getOffset().x;
              int dy = bnds.y-group.getOffset().y;
              GraphObject[] members = group.getMembers();
              for (int i = 0; i < members.length; i++) {
                 if (members[i]!= null) {
                     members[i].parent = target.parent; 
                     members[i].translate(dx, dy);
                     if (target.parent instanceof Layer) 
                         ((Layer)target.parent).toggle(members[i]);
                 }
              }
           }         
        } else if (oo.opcode == 64 || 
                       oo.opcode == 63) {
           // Nothing to apply for these
           return null;
        } else if (target != null) {
            // Opcodes not handled above, such as 51 and 59, are applied by the object itself.
            target.applyOperation(oo);
        }
        return target;
    }

   /**
    * Appends the undo of deleting group, all stamped tt and sequence: a 59 with the bounds x and y
    * as two shorts, the group's own undo of a 51, each member's undo, and last a 50 with the
    * group's serialized state. Reverse playback walks backwards, so that 50 goes out first and the
    * 59 last. group.parent and every member's parent must be non-null, since their keys are read.
    */
   private void reverseGroupDeletion(Group group, Vector revOps, long tt, int sequence) {
      byte[] nullPayload = null;
      byte[] movePayload = new byte[4];
      // Coordinates are cast to short, so values outside -32768 to 32767 wrap.
      ByteUtils.writeShort((short)group.getBounds().x, movePayload, 0);
      ByteUtils.writeShort((short)group.getBounds().y, movePayload, 2); 
      Operation operation = new Operation((byte) 59, group.board, 
         group.parent.board,  movePayload, false);
      operation.sequence = sequence;
      revOps.addElement(new TimedItem(operation, tt));
      Operation reverse = group.reverseOperation(
              new Operation((byte) 51, group.board,
                                group.parent.board, nullPayload, false));
      if (reverse != null) {
         reverse.sequence = sequence;
         revOps.addElement(new TimedItem(reverse, tt));
      }

      // Reverse the deletion of each member
      GraphObject[] objs = group.getMembers();
      for (int i = 0; i < objs.length; i++) {                     
         GraphObject gg = objs[i];
         // Recursively reverse nested groups
         if (gg.getType() == 13) {
            // A nested group's undo set is appended before its own undo, so on the backwards walk
            // its own undo is sent first.
            reverseGroupDeletion((Group)gg, revOps, tt, sequence);
         }
         operation = gg.reverseOperation(new Operation((byte) 51, 
                       gg.board, gg.parent.board, nullPayload, false));
         if (operation != null) {
            operation.sequence = sequence;
            revOps.addElement(new TimedItem(operation, tt));
         }
      } 
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         // If writing fails the 50 is still added, with whatever bytes were written.
         group.writeTo(new DataOutputStream(baos));
      } catch (IOException e) {
         System.err.println("reverseGroupDeletion " + e);
      }

      Operation grpOp = new Operation((byte) 50, group.board,
                                 group.parent.board, baos.toByteArray(), false);
      grpOp.sequence = sequence;
      revOps.addElement(new TimedItem(grpOp, tt));
   } 


   //- Generate a sequence number used in this file.
   public byte nextSequence(byte kk, int channel, boolean force) {
      Byte byteobj = (Byte)this.sequences.get(channel, kk);
      if (force || byteobj == null) {
         Byte last = (Byte)this.counters2.get(new Integer(channel));
         if (last == null)
            // initial sequence number
            last = new Byte((byte)(Math.random()*256));
         byte seqno = (byte)((last.byteValue()+1)%256);
         byteobj = new Byte(seqno);
         this.counters2.put(new Integer(channel), byteobj);
         this.sequences.put(channel, kk, byteobj);
      }
      return byteobj.byteValue();
   }
   
   // Collects all data fragments
   public void handlePacket(RtpPacket rp, long time, boolean live) {
      if (!(rp instanceof RtpPacket)) {
         return;
      }

       if (rp.payloadType == 90) {
      FileDistPacket msg = new FileDistPacket(rp);
      String key = msg.ssrc + ":" + msg.id;

      // set sequence number
      byte kind = msg.id;
      byte seqno = nextSequence(kind, rp.ssrc, msg.hasName);
      // The byte at the payload stream's current position is overwritten with the sequence number,
      // in the packet's own buffer.
      int off = rp.payloadStream.getPosition();
      rp.payloadStream.getBuffer()[off] = seqno;
                                 
      
      // The key includes the time, so a transfer id reused later gets its own PacketTrack.
      String tkey = key + ":" + time;
      
      //  
      // Find transfer object to store the data.  
      //
      byte[] data = null;
      Transfer range = (Transfer)this.fragments.get(msg.ssrc, msg.id);
      PacketTrack tt;
      // Without an open Transfer, a track stored under this exact key and time is reused, for
      // example when the same packet is read again after a seek, and a finished one is left
      // untouched.
      if (range == null) {
         // Create and add
         tt = (PacketTrack)this.sessions.get(tkey);
         if (tt != null) {   
            range = tt.range;
            this.fragments.put(msg.ssrc, msg.id, range);
            if (range.isComplete()) {
               // Status of old transfere does not change
               return;
            }
         } else {
            range = new Transfer();
            this.fragments.put(msg.ssrc, msg.id, range);
            tt = new PacketTrack(range, rp.ssrc, kind);
            this.sessions.put(tkey, tt);
         }
      } else {
         if (range.isComplete()) {
            // Status of old transfer does not change
            return;
         }
         // An open Transfer's track is found through its start time, since later packets carry
         // later times than the key it was stored under.
         tkey = key + ":" + range.startTime;
         tt = (PacketTrack)this.sessions.get(tkey);
      }
      tt.addRange(msg.fileOffset, time);
      range.handleMessage(msg);

      if (range.isComplete()) {
        // The same time rule as handleRecord applies to unfragmented records.
        if (time == this.lastTimestamp2) {
          restoreOperations(range.data, 0, range.data.length, time, live);
        }  
        this.fragments.remove(msg.ssrc, msg.id); // Dont do this before i do restore op
        this.sequences.remove(msg.ssrc, msg.id);
        range.finishTime = time;
      }
      }
   }
      

   /**
    * Forward takes ops after from and up to to, oldest first; backward takes reverseOps after to
    * and up to from, newest first. Example: ops at 10, 20, 20, 30 with from 10 and to 20 give beg
    * 1, the first time above 10, and end 2, the last time below 21, so both entries at 20 are
    * sent.
    */
   public void collectOperations(long from, long to, Vector out) {
      Vector src = this.ops;
      boolean forward = true;
      int beg, end, b2, e2;
      b2 = e2 = 0;
      if (to < from) {
         src = this.reverseOps;
         forward = false;
         beg = findIndex(from+1, this.reverseOps, false);
         end = findIndex(to, this.reverseOps, true);
      } else { // the ot.time is <= to
         beg = findIndex(from, this.ops, true);
         end = findIndex(to+1, this.ops, false);   
      }
      
      if (forward) {  // forwards, the ot.time is <= to
         // beg MAX_VALUE means from is past the last entry and end MIN_VALUE means to lies before
         // the first, so nothing is in range; the other sentinels clamp to the list ends.
         if (beg == Integer.MAX_VALUE || end == Integer.MIN_VALUE) {
            // from out of bounds, no ops to be had. 
         } else {
            if (beg == Integer.MIN_VALUE) {
               beg = 0; 
            }
            if (end == Integer.MAX_VALUE) {
               end = src.size()-1;
            } 
            for (int i = beg; i <= end; i++) {     
               Operation oo      = ((TimedItem)src.elementAt(i)).item;
               GraphObject ooo   = (GraphObject)this.objects.get(oo.firstKey);               
               out.addElement(oo);          
            }               
         }         
      }  else {
         // Backward the sentinels swap roles. Example: undo times 10, 20, 30 with from 30 and to
         // 10 give beg MAX_VALUE, clamped to 2, and end 1, so entries 2 and 1 are sent in that
         // order.
         if (beg == Integer.MIN_VALUE || end == Integer.MAX_VALUE) {
            // from out of bounds, no ops to be had.             
         } else {
            if (beg == Integer.MAX_VALUE) {
               beg = src.size()-1;
            }
            if (end == Integer.MIN_VALUE) {
               end = 0;
            }
            for (int i = beg; i >= end; i--) {     
               Operation oo      = ((TimedItem)src.elementAt(i)).item;
               GraphObject ooo   = (GraphObject)this.objects.get(oo.firstKey);               
               out.addElement(oo);          
            }   
         }
      }  
   }

   /**
    * Linear scan over a list in ascending time order. MIN_VALUE comes back for an empty list or a
    * timestamp before the first, MAX_VALUE for one after the last. Rounding down returns the first
    * index later than timestamp, or size if none; otherwise the last index earlier, or MIN_VALUE
    * if none. With times 10, 20, 30 and timestamp 20: rounding down gives 2, otherwise 0.
    */
   public int findIndex(long timestamp, Vector src, boolean round_down) {
      if (src.isEmpty()) return Integer.MIN_VALUE;
      long first = ((TimedItem)src.firstElement()).timestamp;
      long last =  ((TimedItem)src.lastElement()).timestamp;
      if (timestamp < first) {
         return Integer.MIN_VALUE;
      }
      if (timestamp > last) {
         return Integer.MAX_VALUE;
      }
      int index = 0;
      long diff2 = 0;
      if (round_down) {
         index = src.size();
         // Round down 
         for (int i = 0; i < src.size(); i++) {
            long curTime = ((TimedItem)src.elementAt(i)).timestamp;
            if (curTime > timestamp) {
               return i;
            }
         }      
         return index; 
      } else {
         index = Integer.MIN_VALUE;
         for (int i = src.size()-1; i >= 0; i--) {
            long curTime = ((TimedItem)src.elementAt(i)).timestamp;
            if (curTime < timestamp) {
               index = i;
               break;
            }
         }
         return index;
      }
   }                                 
   

 
   @Override
   public Object combine(Object payload, Object key) {
      // Byte arrays under FD_KEY are sent as payload type 90 packets and consumed here; anything
      // else, or anything while packetBuilder is null, goes to the superclass.
      if (FD_KEY.equals(key) && packetBuilder != null) {
         byte[] data = (byte[])payload;
         DatagramPacket packet = packetBuilder.buildPacket(data, 0,
                      data.length, 90);
         sendRtp(packet.getData(), packet.getLength());
         return null;         
      }
      return super.combine(payload, key);
   }
   
   /**
    * Serializes copies carrying sourceId as sequence, so the originals keep their own. Needs
    * packetBuilder to be set.
    */
   public void sendOperations(Vector send) {
      //- Roughly 30 bytes per operation
      ByteArrayOutputStream os = new ByteArrayOutputStream(send.size()*30); 
      DataOutputStream dos = new DataOutputStream(os);

      for (int i = 0; i < send.size(); i++) {
        Operation op = (Operation)send.elementAt(i);
        Operation copy = new Operation(op.opcode, 
                              op.firstKey, op.secondKey, op.payload, op.timed);
        copy.sequence = this.sourceId;
        OperationCodec.writeOperation(dos, copy);
      }
      byte[] buf2 = os.toByteArray();
      int maxdataBPS = BandwidthManager2.
              getMtu(RtpConstants.MEDIA_WB_RELIABLE); 
      // A buffer up to the MTU goes as one payload type 91 packet; a larger one is split by a
      // FileDistributor whose run is called directly, using sender2 and paceMillis.
      if (buf2.length <= maxdataBPS)  {
         DatagramPacket packet = packetBuilder.buildPacket(buf2, 0, buf2.length, 
                               91);
         sendRtp(packet.getData(), packet.getLength());
         
      } else {
         FileDistributor distributor = new FileDistributor
             (buf2, 0, buf2.length, new byte[0], null, 
              90, sender2, this.paceMillis,
              null, null, false, RtpConstants.MEDIA_WB_RELIABLE);
         distributor.run();
      }                    
   }
   
    
   /**
    * Appends operations that recreate o and its viewable subtree: a 50 with o's state under its
    * key and its parent's, then each member in turn, and for type 13 a 55 with member keys and a
    * 59 with bounds x and y. Parents come first because applyOperation finds the parent by
    * secondKey; the 55 follows the members because it looks them up in objects. Non-viewable
    * objects are skipped with their subtree.
    */
   public void collectGraphOps(GraphObject o, Vector out) {
      if (o == null) return;
      // Hidden objects are not included
      if (!o.isViewable()) {
         return;      
      } 
      
      Key oid = o.board;
      Key pid = (o.parent != null) ? o.parent.board : null;
      
      Operation oop = null;
      try {
         ByteArrayOutputStream os = new ByteArrayOutputStream(); 
         o.writeTo(new DataOutputStream(os));
         byte[] buf2 = os.toByteArray(); 

         oop = new Operation((byte) 50, oid, pid, buf2, false);
         oop.sequence = this.sourceId;
         out.addElement(oop);
         if (!(o instanceof Group)) 
             return;
         
         // Members of a layer of type 255 are not included
         if (o instanceof Layer && ((Layer) o).type == 255) {
         } else {        
            GraphObject[] children = ((Group)o).getMembers();
            for (int i = 0; i < children.length; i++) {
               collectGraphOps(children[i], out);
            }
         
            if (o.getType() == 13) {
               ByteArrayOutputStream os2 = new ByteArrayOutputStream();
               DataOutputStream dos2 = new DataOutputStream(os2); 
               // Same layout as the ungroup undo in restoreOperations: a short count, then major
               // and minor ints per member.
               dos2.writeShort(children.length);
                for (int i = 0; i < children.length; i++) {               
                   GraphObject gg = children[i]; 
                   dos2.writeInt(gg.board.major);
                   dos2.writeInt(gg.board.minor);
                 }
               oop = new Operation((byte) 55, oid, pid, 
                               os2.toByteArray(), false);
                oop.sequence = this.sourceId;
                out.addElement(oop);

               byte[] mpl = new byte[4];
               Rectangle rr = o.getBounds();
               ByteUtils.writeShort((short)rr.x, mpl, 0);
               ByteUtils.writeShort((short)rr.y, mpl, 2);
               oop = new Operation((byte) 59, oid, pid, mpl, false);
               oop.sequence = this.sourceId;
               out.addElement(oop);
            } 
         } // not layer
      } catch (IOException e) {
         System.err.println("Error when creating GraphObj package operation. <"+ e +">");    
      }
   }

     
}
