package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Plays back media blocks from a recorded file. This player supports the
 * following vcr operations: play, pause and seek.
 */

public class RtpFilePlayer extends VcrPlayer {

/**
 * Not read anywhere in this class.
 */
private final static boolean debugEnabled = false;

/** Current data file position. */
public long dataPosition;

/** Current file time. */
public long currentTime;

/**
 * Datafile.
 */
public RandomAccessFile dataFile2;

/* Pipeline key for media block data */
public final static String fdKey = "fd";

/* List of active blocks. Indexed by packet ssrc and block mstar id. */
public final GapTable activeChunks = new GapTable();

/* List of blocks starts and ends. Indexed by ssrc+block_id+timestamp.
 * Used while decoding through a file before a seek. 
 */
public final Hashtable pendingStreams = new Hashtable();

/* List of all media blocks in stream */
public final Hashtable mediaBlocks = new Hashtable();

/* Media block sequence numbers used when reading through file 
 * before a seek.
 */
public final GapTable seqCache = new GapTable();

/** Stored sequence numbers to ensure increasing order.
 *  Hashtable with Integer ssrc as key and Byte sequence number as value.
 */
public final Hashtable byteCounters = new Hashtable();

/**
 * Pipeline used to distribute file media blocks to clients.
 */
public Mailbox pipeline = new Mailbox();

/** 
 * Used when searching for references to media blocks.
 */
public HtmlResourceCrawler chunkLoader;

public boolean reliable;
public RtpControlPlayer controlPlayer;
public int bufferSize;

public RtpFilePlayer(PlaybackSession session, DatagramSession datagramsession, SessionConfig sessionconfig, String s) throws IOException {
  super(session, datagramsession, sessionconfig, s);
  openFile(sessionconfig);
}

public void openFile(SessionConfig sessionconfig) throws IOException {
  String s = sessionconfig.name + ".rtp";
  dataFile2 = new RandomAccessFile(s, "r");
  dataPosition = startOffset;

  pipeline.setListener(this, RtpFilePlayer.fdKey);
  pipeline.setDirectMode(true);
  chunkLoader = new HtmlResourceCrawler(mediaBlocks);
  reliable = sessionconfig.encrypted;
  bufferSize = sessionconfig.port;
  return;
}

/**
 * Close connection to the data file.
 */
@Override
public void stop() {
  super.stop();

  activeChunks.clear();
  mediaBlocks.clear();

  try{
    dataFile2.close();
  } catch (Exception e){
    System.err.println("WebPlay: Error closing datafile <" +
                       e + ">");
  }
}

/**
 * Set control player associated with this file player.
 */
public void setControlPlayer(RtpControlPlayer controlPlayer){
  this.controlPlayer = controlPlayer;
}


/**
 * Handle seek messages.
 *
 * @param playbackStartTime timestamp playback was at (in ms)
 * @param newPlaybackTimestamp timestamp to seek to (in ms)
 */
@Override
public long seekToTime(long playbackStartTime, long newPlaybackTimestamp) {

  super.seekToTime(playbackStartTime, newPlaybackTimestamp);

  // end transfer of blocks that no longer can be used
  Enumeration elements = pendingStreams.elements();
  while(elements.hasMoreElements()){
    PacketTrack stream = (PacketTrack) elements.nextElement();
    // A stream that covered the old playback time and has sent chunks gets an end packet, so
    // clients drop the block. It reuses the stream's stored sequence number (incr false) rather
    // than taking a new one.
    if(stream.containsTime(playbackStartTime) &&
       !stream.starts.isEmpty()){
      
      // last chunk in stream may still be active,
      // so the stream is ended right away
      byte seq = nextSeq(stream.kind, stream.channel, false);
      FileDistPacket fdPack = new FileDistPacket(seq);
      byte[] buf = fdPack.encodeEnd();
      
      RtpComposer packetBuilder = 
      new RtpComposer(RtpConstants.MEDIA_WEB,
                      stream.channel);
      packetBuilder.setDestination(transport.address,transport.port);
      DatagramPacket packet = packetBuilder.buildPacket(buf, 0, buf.length, RtpControlPlayer.packetType);
      sendRtp(packet.getData(), packet.getLength());

      
      // remove all stored sequence data
      seqCache.remove(stream.channel, stream.kind);
      

      // A finished block is removed from the active table. An unfinished one stays there so later
      // packets can continue it.
      if(stream.range.isComplete()){ 
        activeChunks.remove(stream.channel, stream.kind);
      }
    }  
  }
  
  /* Jump to first packet after seq_pos
   * and start play from there.
   * (Fast Winding and Rewind functionality not supported.)
   */

  // Skip packets until time of chunks passed by in file
  byte[] readbuf = new byte[8192];	
  PacketHeader header = new PacketHeader();

  try{
    dataFile2.seek(dataPosition);
    // Reads forward from dataPosition until a record's time passes the target. The loop only moves
    // forward, and dataPosition advances inside storeRecord or past a damaged record.
    while(newPlaybackTimestamp >= currentTime){

      if(dataFile2.read(readbuf, 0,
                        PacketHeader.size()) == -1){
        throw new EOFException();
      }
      header.readFrom(readbuf, 0);

      // readbuf holds 8192 bytes, so only lengths in 1..8192 can be read. Anything else is taken
      // as a damaged record: this asks to jump 20000 ms past currentTime, moves dataPosition to
      // the indexed record after that time and leaves the rest to that seek.
      if (header.length > 8192 || header.length <= 0) {
        System.err.println(super.label+": Warning, invalid length "+header.length);
        seek(currentTime+20000,true);
        long next = indexFile.findNext(currentTime+20000);
        if (next == -1) {
          throw new EOFException();
        }
        dataPosition = next;
        return playbackStartTime;
      }

      // The header just read is left unstored and dataPosition is not advanced, so the next read
      // from dataPosition starts at this record again.
      if(newPlaybackTimestamp < header.timeDelta){
        break;
      }

      if(dataFile2.read(readbuf, 0,
                        header.length) == -1){
        throw new EOFException();
      }

      storeRecord(decrypt(readbuf, header), header, dataFile2);

      if(isPendingSeek()){  // new seek already in progress...
        // Returning the old time leaves the replay below to the newer seek.
        return playbackStartTime;
      }
    }
  } catch (EOFException e){
    System.err.println("WebPlay handleSeek eof"+e);
    // Long.MAX_VALUE stops every later forward loop at once and ends the wait in
    // RtpControlPlayer.getDisplayMessages.
    currentTime = Long.MAX_VALUE;
  } catch (Exception e){
    System.err.println("WebPlay handleSeek "+e);
    
  }

  // send display messages before stream
  // switches to normal mode
  if(controlPlayer != null){
    Message[] msgs = controlPlayer.getDisplayMessages(newPlaybackTimestamp);

    for(int m = 0; m < msgs.length; m++){

      String display = null;

      // plain display
      if("display".equals(msgs[m].command)){
        display = msgs[m].argument.trim();
      }else if("display-subframe".equals(msgs[m].command)){
        display = msgs[m].parameter.trim();
      }
      if(display == null){
        continue;
      }

      String[] fileNames = chunkLoader.findReferencedUrls(display);

      // Blocks referenced by the display are pushed before the display message itself. When
      // reliable is set, finished blocks are also put in ObjectRegistry by storeChunk.
      if(!reliable){
        sendMediaBlocks(fileNames);
      }
      controlPlayer.sendMessage(msgs[m]);

      String[][] frames =
        chunkLoader.findFrames(display);

      if(frames == null || frames.length == 0){
        continue;
      }

      // frames[0] holds subframe ids and frames[1] their displays. A synthetic display-subframe is
      // sent only for ids that no message in msgs already covers.
      for(int fr = 0; fr < frames[0].length; fr++){

        boolean found = false;
        for(int pos = 0; pos < msgs.length; pos++){
          if("display-subframe".equals(msgs[pos].command) &&
             frames[0][fr].equals(msgs[pos].argument)){
            found = true;
            break;
          }
        }
        if(!found){
          controlPlayer.sendDisplay(msgs[m],
                                    frames[0][fr], frames[1][fr]);
        }
      }
    }
    // send media block data from filedist records
    elements = pendingStreams.elements();
    while(elements.hasMoreElements()){
      PacketTrack stream = (PacketTrack) elements.nextElement();

      if(stream.containsTime(newPlaybackTimestamp)){

        if(!stream.starts.isEmpty()){
          // A replayed stream takes a fresh sequence number, so clients see it as a new transfer.
          byte seq = nextSeq(stream.kind, stream.channel, true);
          FileDistPacket packet = new FileDistPacket(seq);

          RtpComposer packetBuilder =
          new RtpComposer(RtpConstants.MEDIA_WEB,
                          stream.channel);
          packetBuilder.setDestination(transport.address,transport.port);
          // calc stream pause in ms
          // math.ceil is used since intervals lower than 1 msec
          // makes no sense
          double maxBW = BandwidthManager2.getInstance().getMaxSdpBandwidth(RtpConstants.MEDIA_WEB)/1000;
          double dataAmount = stream.range.chunkSize + packet.headerSize();
          // The pause is 8 * bytes / maxBW. For example, a maximum of 64000 gives maxBW 64, and a
          // 1000 byte chunk then gives ceil(8000 / 64) = 125 ms between chunks.
          int sendInterval = (int) Math.ceil(
              (1.0/((maxBW*1.0)/(1.0*8*(dataAmount)))));

          // send chunks that appeared up to the new time in the original
          for(int pos = 0; pos < stream.starts.size() &&
              ((Long)stream.ends.elementAt(pos)).longValue() <= newPlaybackTimestamp; pos++){

            // send name packet if offset is -1 (=offset of name)
            int offset = ((Long)stream.starts.elementAt(pos)).intValue();
            if(offset == -1){
              byte[] chunk = packet.encodeName(stream.range.nameBytes,
                                               stream.range.mimeType,
                                               stream.range.size,
                                               stream.range.chunkSize);
              DatagramPacket dp = packetBuilder.
                  buildPacket(chunk, 0, chunk.length,
                              RtpControlPlayer.packetType);
              sendRtp(dp.getData(), dp.getLength());
            }else{
              // The last chunk may be short. With 2500 bytes of data, chunkSize 1000 and offset
              // 2000, 500 bytes are sent.
              int size = Math.min(stream.range.chunkSize,
                                  stream.range.data.length - offset);
              byte[] chunk = new byte[size+packet.headerSize()];
              packet.writeData(
                  stream.range.data,
                  offset, chunk, 0, size, offset);

              DatagramPacket dp = packetBuilder.
                  buildPacket(chunk, 0, chunk.length, RtpControlPlayer.packetType);
              sendRtp(dp.getData(), dp.getLength());
            }
            if(sendInterval > 0){
              try{
                Thread.sleep(sendInterval);
              } catch(InterruptedException e){}
            }
          }
        }
        // stream still active, put it to active table
        activeChunks.put(stream.channel, stream.kind, stream.range);
      }
    }
  }
  return newPlaybackTimestamp;
}

public void sendMediaBlocks(String[] fileNames){

  if(fileNames == null){
    return;
  }
  for(int i = 0; i < fileNames.length; i++){
    Transfer chunk = (Transfer) mediaBlocks.get(fileNames[i]);
    if(chunk != null){
      // Runs on the calling thread. Its output reaches combine through the pipeline under fdKey.
      new FileDistributor(chunk.data, 0, chunk.data.length,// size
                          fileNames[i],
                          chunk.mimeType,
                          RtpControlPlayer.packetType,
                          pipeline,
                          Integer.MIN_VALUE, // local ssrc
                          null, // split destination
                          null, // recv socket
                          false,
                          RtpConstants.MEDIA_WEB).run();
    }
  }
}


/**
 * Read and store current mstar packet locally.
 *
 * @param readBuf buffer containing new mstar data
 * @param header packet header for current packet
 * @param dataFile currently open datafile
 */
public void storeRecord(byte[] readBuf,
                                PacketHeader header,
                                RandomAccessFile dataFile){
  long currentPos = 0;
  try{
    currentPos = dataFile.getFilePointer();
  } catch(Exception e){
    System.err.println("WebPlay "+e);
  }

  // Position and time only move forward. Re-reading an earlier record never moves them back.
  if(currentPos > dataPosition){
    // update file pos and control file pos
    dataPosition = currentPos;
    currentTime = header.timeDelta;
  }

  // Only the low 7 bits select the channel. The high bit is ignored.
  if((header.channel & 0x7F) == 0){
    // mstar channel

    RtpPacket script = new RtpPacket();
    // Keeps its own copy of the payload, since storeChunk writes a sequence byte into it.
    script.copyPayload = true;
    script.parseBytes(readBuf, header.length);

    storeChunk(script, header.timeDelta);
  }
  return;
}

@Override
public void sendPacket(byte[] readBuf, PacketHeader header) {
  storeRecord(readBuf, header, dataFile);
  super.sendPacket(readBuf, header);
}

/**
 * Tell us how far up in the hashed mstar stream we are.
 *
 * @param chunkId mstar id of currently handled media block
 * @param channel ssrc of currently handled media block
 * @param incr true if a new sequence number should be taken
 */
public byte nextSeq(byte chunkId, int channel, boolean incr){

  Byte old = (Byte) seqCache.get(channel, chunkId);

  // If incr is false we only want the stored number
  // if present, but make sure there is one.
  if(incr || old == null){
    // Counters are per ssrc and shared by all block ids of that ssrc. seqCache remembers the
    // number given to each ssrc and id pair.
    Byte last = (Byte) byteCounters.get(new Integer(channel));
    if(last == null){
      // start the sequence at a random number
      last = new Byte((byte) (Math.random()*(1+Byte.MAX_VALUE-Byte.MIN_VALUE)));
    }
    // Wraps within a byte. A last value of 127 gives 128, stored as -128. A value of -1 gives 0.
    last = new Byte((byte)((last.byteValue()+1)%(1+Byte.MAX_VALUE-Byte.MIN_VALUE)));

    byteCounters.put(new Integer(channel), last);
    seqCache.put(channel, chunkId, last);
    old = last;
  }

  return old.byteValue();
}

/**
 * Update collection of media blocks using an incoming status packet.
 *
 * @param script script packet
 * @param id packet id
 */
public void storeChunk(RtpPacket script, long id){
  // The instanceof test also makes a null packet return here. Type 90 is the same value as
  // RtpControlPlayer.packetType.
  if(!(script instanceof RtpPacket) ||
     script.payloadType != 90){
    // not a filedist packet
    return;
  }

  FileDistPacket info = new FileDistPacket(script);
  String propertyKey = info.ssrc+":"+info.id; 
  byte id2 = info.id;

  Transfer file;
  PacketTrack props;

  // a new sequence number is taken when the packet carries the name
  byte ch = nextSeq(id2, script.ssrc, info.hasName);
  // write the sequence number into the payload
  int pos =script.payloadStream.getPosition();
  // Overwrites the recorded sequence byte, so forwarded packets carry this player's numbering.
  script.payloadStream.getBuffer()[pos] = ch;
  // unique key for blocks and streams

  String key = info.ssrc+":"+info.id+":"+id;
  if((file = (Transfer)
      activeChunks.get(info.ssrc,info.id)) == null){ 
    /* no active transfer for this ssrc and id */

    if((props = (PacketTrack) pendingStreams.get(key)) != null){
      /* continue a known transfer */
      file = props.range;

      activeChunks.put(info.ssrc,info.id, file);

      if(file.isComplete()){ 
        return;
      }

    }else{
      /* Start of 'fresh' (unknown) transfer */
      file = new Transfer();

      activeChunks.put(info.ssrc,info.id, file);

      props = new PacketTrack(file, script.ssrc, id2);
      pendingStreams.put(key, props);
    }
  }else if(file.isComplete()){
    // block with same ssrc and id has already been received
    return;
  }else{ 
    /* update existing transfer */
    String tmpKey = propertyKey+":"+file.startTime;
    props = (PacketTrack) pendingStreams.get(tmpKey);
  }

  // update data structures
  props.addRange(info.fileOffset, id);

  file.handleMessage(info);

  if(file.isComplete()){
    // put block both in stream hash and globaly
    if(reliable){
      ObjectRegistry.register(file.fileName,file);
    }
    mediaBlocks.put(file.fileName, file);

    // Dropping the active entry and the sequence makes the next packet with this ssrc and id start
    // a new transfer. A later block with the same file name replaces this one in mediaBlocks.
    activeChunks.remove(info.ssrc,info.id);
    seqCache.remove(info.ssrc,info.id);
    file.finishTime = id;
  }
}

@Override
public Object combine(Object target, Object source) {

  // Packets from the pipeline are only sent once packetBuilder exists. Otherwise they are passed
  // to the superclass.
  if (RtpFilePlayer.fdKey.equals(source) && packetBuilder != null) {
    byte[] chunk = (byte[]) target;

    DatagramPacket dp = 
        packetBuilder.buildPacket(chunk, 0
                                  , chunk.length
                                  , RtpControlPlayer.packetType);
    sendRtp(dp.getData(), dp.getLength());
    return null;
  } else {
    return super.combine(target, source);
  }
}

}
