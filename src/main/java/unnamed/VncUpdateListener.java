/*
 * Forwards a VNCServer's RFB traffic into whiteboard operations and back. Messages given to
 * onMessage are encoded by RfbMessageCodec and go out as an Operation both to the local OpHandler
 * and through the Whiteboard queue, while incoming whiteboard bytes reach the server through
 * onDataSet and onDataClear. onStart must run before the other callbacks, since it sets screenInfo
 * and encoder. onStop, called from onStart and after each framebuffer update, reports any size or
 * position change held in the last* fields, sends the server a bounds record, and sleeps so
 * successive calls end at least FRAME_INTERVAL ms apart.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;

import prineto.app.vnc.VNCServer;

public class VncUpdateListener implements StreamListener
{
 private static final int FRAME_INTERVAL = 100;
 public VNCServer server;
 public VncImage connection;
 public Key localUser;
 public Key remoteUser;
 public OpHandler sender;
 public Whiteboard messageQueue;
 public VncSession screenInfo;
 public RfbMessageCodec encoder;
 public MediaBandwidthManager rateLimiter;
 public long lastUpdateTime;
 public int lastX;
 public int lastY;
 public int lastWidth;
 public int lastHeight;
 public Deflater deflater;
 public byte[] compressBuffer;
 /**
  * Compression is on when the system property mstar.compress_vnc is set to any value, read once
  * when the class loads.
  */
 private static final boolean COMPRESS_ENABLED = System.getProperty("mstar.compress_vnc") != null;

 public VncUpdateListener(VncImage connection, VNCServer server, OpHandler sender, Whiteboard messageQueue)
 {
  this.connection = connection;
  localUser = connection.board;
  remoteUser = connection.parent.board;
  this.server = server;
  this.sender = sender;
  this.messageQueue = messageQueue;
  BandwidthManager2 registry = BandwidthManager2.getInstance();
  // Every forwarded framebuffer update is paced by the limiter registered under the reliable
  // whiteboard name.
  rateLimiter = registry.getOrCreateManager(RtpConstants.MEDIA_WB_RELIABLE);
  if(COMPRESS_ENABLED)
  {
   deflater = new Deflater(Deflater.BEST_COMPRESSION);
   // The 64 KiB starting buffer grows in onMessage when an update does not fit.
   compressBuffer = new byte[65536];
  }
 }  // end constructor

 public void onStart()
 {
  screenInfo = server.getSession();
  // When the server reports a window, its size replaces the session's width and height and its
  // corner becomes the connection origin.
  Rectangle rectangle = server.getWindowRect();
  if(rectangle != null)
  {
   screenInfo.width = rectangle.width;
   screenInfo.height = rectangle.height;
   connection.setOrigin(rectangle.x, rectangle.y);
  }
  connection.setPixelFormat(screenInfo);
  encoder = new RfbMessageCodec(this.screenInfo);
  // The server is told to use exactly the session's own pixel format, the same one the encoder and
  // connection were set up with.
  SetPixelFormat format = new SetPixelFormat();
  format.bigEndian = this.screenInfo.bigEndian;
  format.trueColour = this.screenInfo.trueColour;
  format.bitsPerPixel = this.screenInfo.bitsPerPixel;
  format.depth = this.screenInfo.depth;
  format.redMax = this.screenInfo.redMax;
  format.greenMax = this.screenInfo.greenMax;
  format.blueMax = this.screenInfo.blueMax;
  format.redShift = this.screenInfo.redShift;
  format.greenShift = this.screenInfo.greenShift;
  format.blueShift = this.screenInfo.blueShift;
  server.sendMessage(format);
  // Calling onStop here sends the first bounds record to the server.
  this.onStop();
 }  // end onStart

 public void onMessage(Header2 message)
 {
  switch(message.kind)
  {
   case 0:
   {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FramebufferUpdate update = (FramebufferUpdate) message;
    try
    {
     encoder.writeMessage(update, new DataOutputStream(out));
     out.flush();
    }
    catch(IOException io)
    {
     System.err.println("VNCWBClient: Error writing update message. <" + io + ">");
     return;
    }
    byte[] message2 = out.toByteArray();
    // The update is encoded once; the same Operation goes to the local handler first and then,
    // possibly compressed, to the whiteboard queue.
    Operation opInfo = new Operation((byte) 76, localUser, remoteUser, message2, false);
    sender.handleOperation(opInfo);

    if(COMPRESS_ENABLED)
    {
     // Grow the buffer until the whole update fits, then use the
     // compressed form only if it is smaller.
     boolean compressed = false;
     while(!compressed)
     {
      deflater.reset();
      deflater.setInput(message2);
      deflater.finish();
      int nrOfBytes = deflater.deflate(compressBuffer);
      // If the output did not fit, the buffer grows by the message length and the whole deflate is
      // redone; a 100,000-byte update first tried in 65,536 bytes retries with 165,536.
      if(!deflater.finished())
       compressBuffer = new byte[compressBuffer.length + message2.length];
      else
      {
       // The compressed bytes replace the payload, and the opcode becomes 85, only when they are
       // smaller; handleOperation was already called before this swap.
       if(nrOfBytes < message2.length)
       {
        byte[] buf = new byte[nrOfBytes];
        System.arraycopy(compressBuffer, 0, buf, 0, nrOfBytes);
        opInfo.payload = buf;
        opInfo.opcode = (byte) 85;
       }
       compressed = true;
      }
     }
    }

    messageQueue.sendOperation(opInfo, 1);

    try
    {
     // The sleep is sized from the uncompressed length, so compression does not shorten the pause.
     long timeToSleep = rateLimiter.toMillisAllocated(message2.length);
     if(timeToSleep > 0)
      Thread.sleep(timeToSleep);
    }
    catch(Exception e)
    {
     System.out.println("VNCWBClient error: " + e);
    }
    onStop();
    break;
   }
   case 1:
   {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
     encoder.writeMessage(message, new DataOutputStream(out));
     out.flush();
    }
    catch(IOException io)
    {
     System.err.println("VNCWBClient: Error writing colour map message. <" + io + ">");
     return;
    }
    byte[] message2 = out.toByteArray();
    // Colour-map messages go out as opcode 78 with false as the last Operation argument, with no
    // compression or sleep.
    Operation opInfo = new Operation((byte) 78, localUser, remoteUser, message2, false);
    sender.handleOperation(opInfo);
    messageQueue.sendOperation(opInfo, 1);
    break;
   }
   // Message kinds 2 and 3 share opcode 83 and pass true as the last Operation argument.
   case 2:
   case 3:
   {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
     encoder.writeMessage(message, new DataOutputStream(out));
     out.flush();
    }
    catch(IOException io)
    {
     System.err.println("VNCWBClient: Error writing message. <" + io + ">");
     return;
    }
    byte[] message2 = out.toByteArray();
    Operation opInfo = new Operation((byte) 83, localUser, remoteUser, message2, true);
    sender.handleOperation(opInfo);
    messageQueue.sendOperation(opInfo, 1);
    break;
   }
   default:
    System.err.println("VNCWBClient: Unknown RFB message type " + message.kind);
  }  // end switch
 }  // end onMessage

 private boolean positionChanged(int x, int y)
 {
  return x != lastX || y != lastY;
 }  // end positionChanged

 private boolean sizeChanged(int i, int j)
 {
  return i != lastWidth || j != lastHeight;
 }  // end sizeChanged

 public void onStop()
 {
  // flag stays true unless a size or position change was just sent.
  boolean flag = true;
  Rectangle dummy = VncManager.getInstance().getController().getServerBounds();
  // Without server bounds nothing is compared, and the record covers the whole screen from 0,0.
  if(dummy != null)
  {
   if(sizeChanged(dummy.width, dummy.height))
   {
    sendViewport(dummy.width, dummy.height);
    flag = false;
   }
   int i = dummy.x;
   int j = dummy.y;
   if(positionChanged(i, j))
   {
    sendSetSize(i, j);
    flag = false;
   }
  }
  else
   dummy = new Rectangle(0, 0, screenInfo.width, screenInfo.height);
  BooleanIntRecord request = new BooleanIntRecord();
  request.enabled = flag;
  request.valueB = dummy.x;
  request.valueC = dummy.y;
  request.valueD = dummy.width;
  request.valueE = dummy.height;
  server.sendMessage(request);
  // timeToWait is 100 ms minus the time since the last call ended, so a call 30 ms later sleeps 70
  // ms; the first call, with lastUpdateTime 0, never sleeps.
  if(FRAME_INTERVAL > 0)
  {
   long timeToWait = FRAME_INTERVAL - (System.currentTimeMillis() - lastUpdateTime);
   if(timeToWait > 0)
   {
    try
    {
     Thread.sleep(timeToWait);
    }
    catch(InterruptedException i)
    {
    }
   }
   lastUpdateTime = System.currentTimeMillis();
  }  // end if FRAME_INTERVAL
 }  // end onStop

 public void onDataSet(byte[] message)
 {
  try
  {
   ByteArrayInputStream arraystream = new ByteArrayInputStream(message);
   // The bytes are decoded as one RFB client message and handed to the server; a decode error is
   // only printed.
   Header2 clientMessage = encoder.readClientMessage(new DataInputStream(arraystream));
   server.sendMessage(clientMessage);
   return;
  }
  catch(IOException e)
  {
   e.printStackTrace();
  }
 }  // end onDataSet

 public void onDataClear(byte[] message)
 {
  // A null result from createEditOps sends nothing.
  Header2[] array = VncImage.createEditOps(message);
  if(array != null)
   for(int z = 0; z < array.length; z++)
    server.sendMessage(array[z]);
 }  // end onDataClear

 public void onIntegerSet(Integer i)
 {
  // The participant value is mapped back to its key, written as a 4-byte big-endian int and sent
  // as opcode 79.
  int key = ParticipantNames.getInstance().findKeyByValue(i.intValue());
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(bytes);
  try
  {
   dos.writeInt(key);
   dos.close();
  }
  catch(Exception e)
  {
   System.out.println("VNCWBClient, error creating operation: " + e);
  }
  byte[] data = bytes.toByteArray();
  Operation operation = new Operation((byte) 79, localUser, remoteUser, data, true);
  sender.handleOperation(operation);
  messageQueue.sendOperation(operation, 1);
 }  // end onIntegerSet


 public void onIntegerClear(Integer i)
 {
  int key = ParticipantNames.getInstance().findKeyByValue(i.intValue());
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(bytes);
  try
  {
   dos.writeInt(key);
   dos.close();
  }
  catch(Exception e)
  {
   System.out.println("VNCWBClient, error creating operation: " + e);
  }
  byte[] data = bytes.toByteArray();
  Operation operation = new Operation((byte) 80, localUser, remoteUser, data, true);
  sender.handleOperation(operation);
  messageQueue.sendOperation(operation, 1);

  Vector vector = new Vector();
  // After opcode 80 is sent, the messages KeyEventUtil.releaseModifiers adds to the vector go to
  // the server in order.
  KeyEventUtil.releaseModifiers(vector);
  for(int j = 0; j < vector.size(); j++)
   server.sendMessage((Header2) vector.elementAt(j));

  return;
 }  // end onIntegerClear


 /**
  * Records the position in lastX and lastY and sends it as two 16-bit values under opcode 82;
  * writeShort keeps only the low 16 bits, so 70000 would go out as 4464.
  */
 public void sendSetSize(int i, int j)
 {
  lastX = i;
  lastY = j;
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(bytes);
  try
  {
   dos.writeShort((short) i);
   dos.writeShort((short) j);
   dos.close();
  }
  catch(Exception e)
  {
   System.out.println("VNCWBClient, error creating operation: " + e);
  }
  byte[] data = bytes.toByteArray();
  Operation operation = new Operation((byte) 82, localUser, remoteUser, data, false);
  sender.handleOperation(operation);
  messageQueue.sendOperation(operation, 1);
 }


 /**
  * Sends the connection origin and the origin plus size as four 16-bit values under opcode 60;
  * origin (10, 20) with size 800 by 600 gives 10, 20, 810, 620.
  */
 public void sendViewport(int i, int j)
 {
  Point point = connection.getOrigin();
  lastWidth = i;
  lastHeight = j;
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(bytes);
  try
  {
   dos.writeShort((short) point.x);
   dos.writeShort((short) point.y);
   dos.writeShort((short) (point.x + i));
   dos.writeShort((short) (point.y + j));
   dos.close();
  }
  catch(Exception e)
  {
   System.out.println("VNCWBClient, error creating operation: " + e);
  }
  byte[] data = bytes.toByteArray();
  Operation operation = new Operation((byte) 60, localUser, remoteUser, data, false);
  sender.handleOperation(operation);
  messageQueue.sendOperation(operation, 1);
 }


}
