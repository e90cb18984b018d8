package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Vector;

/**
 * Plays back display and chat messages from a recorded file. This player
 * supports the following vcr operations: play, pause and seek.
 */
public class RtpControlPlayer extends VcrPlayer {

// constant RTP packet parameters
public final static byte packetType = (byte)90;

public int messageCount;
/** Display records */
public final Vector displayMessages = new Vector();

/** Chat records */
public final Vector chatMessages = new Vector();

/** Current data file position. */
public long dataPosition;

/** Current file time. */
public long currentTime;

/**
 * Datafile.
 */
public RandomAccessFile dataFile3;

public RtpControlPlayer(PlaybackSession session, DatagramSession datagramsession, SessionConfig sessionconfig, String s) throws IOException {
  super(session, datagramsession, sessionconfig, s);
  openFile(sessionconfig);
}

public void openFile(SessionConfig sessionconfig) throws IOException {
  String s = sessionconfig.name + ".rtp";
  dataFile3 = new RandomAccessFile(s, "r");
  dataPosition = startOffset;
}

/**
 * Close connection to the data file.
 */
@Override
public void stop() {
  super.stop();
  displayMessages.removeAllElements();
  chatMessages.removeAllElements();
  try{
    dataFile3.close();
  } catch (Exception e){
    System.err.println("MstarControlPlay: Error closing datafile <" + e + ">");
  }
}

/**
 * Handle seek messages.
 *
 * @param startTime timestamp playback was at (in ms)
 * @param newTime timestamp to seek to (in ms)
 */
@Override
public long seekToTime(long startTime, long newTime){
  // Wakes threads waiting in getDisplayMessages so they re-check the timeline position.
  synchronized (displayMessages) {
    displayMessages.notifyAll();
  }

  super.seekToTime(startTime, newTime);

  // Jump to first packet after seq_pos
  // and start play from there.
  // (Fast Winding and Rewind functionality not supported.)
  
  byte[] readbuf = new byte[8192];
  PacketHeader header = new PacketHeader();
  try{
    dataFile3.seek(dataPosition);
    while(newTime >= currentTime){
      
      if(dataFile3.read(readbuf, 0, PacketHeader.size()) == -1){
        throw new EOFException();
      }
      header.readFrom(readbuf, 0);

      if (header.length > 8192 || header.length <= 0) {
        System.err.println(this.label+": Warning, invalid length "+header.length);
        seek(currentTime+20000,true);
        long next = indexFile.findNext(currentTime+20000);
        if (next == -1) {
          throw new EOFException();
        }
        dataPosition = next;
        return startTime;
      }

      if(newTime < header.timeDelta){
        break;
      }
      
      if(dataFile3.read(readbuf, 0, header.length) == -1){
        throw new EOFException();
      }

      storeRecord(decrypt(readbuf, header), header, dataFile3);

      // interrupted by yet another seek
      if(isPendingSeek()){
        // Interrupted by a newer seek. The waiters are woken and the old time is returned.
        synchronized (displayMessages) {
          displayMessages.notifyAll();
          return startTime;
        }
      }

    }
  } catch (EOFException e){
    System.err.println("MstarControl handleSeek eof "+e);
    currentTime = Long.MAX_VALUE;
  } catch (Exception e){
    System.err.println("MstarControl handleSeek "+e);
  }

  synchronized (displayMessages) {
    displayMessages.notifyAll();
  }

  // resend chat messages between the old and the new time
  if(newTime > startTime){
    int pos = 0;
    for(pos = 0; pos < chatMessages.size(); pos++){
      Message msg = (Message) chatMessages.elementAt(pos);
      if (msg.timestamp > startTime) {
        if (msg.timestamp >= newTime) break;

        if(msg != null && packetBuilder != null) {     

          // Every sent message gets a fresh id from messageCount.
          msg.msgId = String.valueOf(messageCount++);

          msg.recompose();
      
          byte abc[] = msg.toBytes();

          DatagramPacket datapacket = packetBuilder.buildPacket(abc, 0, abc.length, packetType);

          if(msg.replyIndex != null) {
            // Bytes 8–11 of an RTP header hold the SSRC. The resent chat keeps the original
            // sender's ssrc.
            ByteUtils.writeInt(msg.replyIndex.intValue(), datapacket.getData(), 8);
          }
          sendRtp(datapacket.getData(), datapacket.getLength());

        } 
      }
    }
  }
  return newTime;
}

/**
 * Handle chat and display messages.
 *
 * @param msg message to send
 */
public void sendMessage(Message msg){
  if(msg != null && packetBuilder != null) {    

    msg.msgId = String.valueOf(messageCount++);

    msg.recompose();
      
    byte abc[] = msg.toBytes();

    DatagramPacket datapacket =
        packetBuilder.buildPacket(abc, 0, abc.length,packetType);

    sendRtp(datapacket.getData(), datapacket.getLength());
  }
}

/**
 * Generate and send a display message based on an existing one, but
 * with a new display.
 *
 * @param msg original message to modify
 * @param id subframe id, or null for a plain display
 * @param display new display parameter to use
 */
public void sendDisplay(Message msg, String id, String display){
  if(msg != null && display != null && packetBuilder != null) {


    Message dispMsg = null;
    try{

      // Changes are made on a clone, so the stored message is never altered.
      dispMsg = (Message) msg.clone();
    }catch(Exception e){
      System.err.println("Clone failed "+e);
      return;
    }

    if(id == null){
      dispMsg.command = "display";
      dispMsg.argument = display;
      dispMsg.parameter = null;
    }else{
 
      dispMsg.command = "display-subframe";
      dispMsg.argument = id;
      dispMsg.parameter = display;
    }

    dispMsg.msgId = String.valueOf(messageCount++);
    dispMsg.recompose();
    byte abc[] = dispMsg.toBytes();

    DatagramPacket datapacket =
        packetBuilder.buildPacket(abc, 0, abc.length,packetType);

    sendRtp(datapacket.getData(), datapacket.getLength());
  }
}

/**
 * Get the display messages valid at the given timestamp.
 *
 * @param newTime current timestamp
 */
 public Message[] getDisplayMessages(long newTime){

  // Returns nothing once the timeline has moved away from newTime, both before and after the wait.
  if(timeline.getPosition() != newTime){
    return new Message[0];
  }

  // wait until corresponding filedist records have arrived
  synchronized (displayMessages) {
    // Waits until reading reaches newTime. At end of file currentTime is Long.MAX_VALUE, which
    // also ends the wait.
    while (newTime > currentTime && timeline.getPosition() == newTime) {
      try {
        displayMessages.wait();
      } catch (Exception e) {}
    }
  }

  if(timeline.getPosition() != newTime){
    return new Message[0];
  }

  // pick up the most recent display messages
  Vector tmp = new Vector();
  // Scans backwards and stops at the latest display, which goes first, followed by the newer
  // subframes. For [display A, sub x, display B, sub y, sub z] the result is [B, z, y].
  for(int msgCount = displayMessages.size()-1; msgCount >= 0; msgCount--) {
    Message msg = (Message) displayMessages.elementAt(msgCount);
    if (msg.timestamp > newTime) {
      continue;
    }

    if("display".equals(msg.command)) {
      tmp.insertElementAt(msg, 0);
      break;
    } else if("display-subframe".equals(msg.command)) {
      tmp.addElement(msg);
    }
  }

  Message[] msgs = new Message[tmp.size()];
  tmp.copyInto(msgs);
  return msgs;
}

/**
 * Read and store current mstar packet locally.
 *
 * @param readBuf buffer containing new mstar data
 * @param header packet header for current packet
 * @param dataFile3 currently open datafile
 * @return true if packets should be forwarded to clients
 */
public boolean storeRecord(byte[] readBuf, PacketHeader header, RandomAccessFile dataFile3){
  long currentPos = 0;
  try{
    currentPos = dataFile3.getFilePointer();
  } catch(Exception e){
    System.err.println(" "+e);
  }

  // update file pos and control file pos
  boolean playMode = currentPos > dataPosition;
  if(playMode){
    dataPosition = currentPos;
    currentTime = header.timeDelta;
  }

	
  boolean send = true;
  if((header.channel & 0x7F) == 0){
    RtpPacket script = new RtpPacket();
    script.parseBytes(readBuf, header.length);

    send = storeMessage(script, header.timeDelta, playMode);
  }

  if(playMode){
    // display messages may have arrived
    synchronized (displayMessages) {
      displayMessages.notifyAll();
    }
  }
  return send;
}

@Override
public void sendPacket(byte[] readBuf, PacketHeader header) {
  if (storeRecord(readBuf, header, dataFile)) {
    super.sendPacket(readBuf, header);
  }
}

/**
 * Store display and chat messages from a control packet.
 *
 * @param script script packet
 * @param id packet id
 * @param playMode true if the message should be stored
 * @return if the packet should be forwarded to client
 */
public boolean storeMessage(RtpPacket script, long id, boolean playMode){

  try{
    Message msg
        = new Message(script.payloadStream.getBuffer(), 12, /*offset*/
                                script.payloadLength, id);
    msg.replyIndex = new Integer(script.ssrc);
    if(msg.command == null) {
      return false;
    }
    if(msg.command.equals("display") ||
       msg.command.equals("display-subframe") ||
       msg.command.equals("display-filedist")) {
      if(playMode) {
        displayMessages.addElement(msg);
      }
      // Forwarding does not depend on playMode; only storing does.
      return true;
    }
    // Private chat is neither stored nor forwarded.
    if(msg.command.equals("chat") && !msg.argument.equals("private")) {
      if(playMode) {
        chatMessages.addElement(msg);
      }
      return true;
    }
    return false;
  } catch (Exception e){
    System.err.println("MstarControlPlay: Storing message <" + e + ">");
    return false;
  }
}
}
