/*
 * Sends one block of bytes as a stream of paced packets, or receives such streams, depending on
 * which constructor is used. The sending constructors check the range, build a Transfer and start
 * run, either at once or later through startSending. run pushes a name packet and then one chunk
 * per loop to output, sleeping to match a rate, and calls the listener once every byte is out. The
 * receiving constructor sets up a GapTable of Transfers keyed by ssrc and id, plus a ControlBus.
 * combine feeds packets into their Transfer, reports finished or aborted transfers, and aborts a
 * source's transfers when its member callback arrives.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Transfers files.
 */
public class FileDistributor implements Combiner, Runnable
{

	// common
	public byte data[];
	public int dataOffset;
	public int dataLength;
	public String text;
	public String mimeType;
	public byte bytesInput[];
	public Transfer transfer;
	public int type;
	public Mailbox output;
	public Mailbox queueOutput;
	public QueueWorker queue;
	public Combiner listener;
	public Object listenerArg;
	public int sessionId;
	public volatile Thread thread = null;
	public Object lock;

	// sender
	public int chunkSize;
	public FileDistPacket codec;
	public boolean stopped = false;

	// receiver
	public GapTable transferMap;
	public int timeoutMs;
	public boolean noTimeout;
	public String senderId;
    public static BoundedBuffer pool;

    public ControlBus receiver;
    private static final String CALLBACK_TAG = "CB-callback";
    private static final String MEMBER_PREFIX = "member_";

    private static final boolean DEBUG = false;

    public FileDistributor(
        final byte[] data, final int dataOffset, final int dataLength, final byte[] bytes, final String mimeType,
        final int type, final Mailbox output, final int timeoutMs, final Combiner listener, final Object listenerArg, boolean stream, String senderId
    ) {
        this.data         = data;
        this.dataOffset   = dataOffset;
        this.dataLength   = dataLength;

        bytesInput = bytes;
        if(bytesInput != null)
            text = new String(bytesInput);
        else
        {
            bytesInput = new byte[0];
            text = "";
        }
        this.mimeType     = mimeType;
        // If data is null or too short, the offset is out of range or the length is negative,
        // construction stops here. In that case output, listener and transfer stay unset and no
        // thread starts.
        if((data == null) || (data.length < dataLength))
            return;
        if(dataOffset > data.length || dataOffset < 0)
            return;
        if(dataLength < 0)
            return;
        if(mimeType == null)
            this.mimeType = "text/plain";
        this.type         = type;
        this.output       = output;
        // Integer.MIN_VALUE means no rate was given, so run takes the rate from the bandwidth
        // manager. Otherwise the seconds value times 1000 becomes the divisor in run's pacing.
        if(timeoutMs == Integer.MIN_VALUE)
            noTimeout = true;
        else
        {
            noTimeout = false;
            this.timeoutMs = timeoutMs * 1000;
        }
        this.listener     = listener;
        this.listenerArg  = listenerArg;
        this.senderId	  = senderId;
        transfer = new Transfer(data, bytesInput, this.mimeType);
        transfer.setComplete(false);
        transfer.size = dataLength;
        transfer.receivedBytes = 0L;
        transfer.stopped = true;
        if(stream)
        {
            if(thread == null)
            {
                thread = ThreadUtil.createThread(this,"mStar - FileDist");
                thread.start();
            }
        } else
        {
            // Without streaming, thread holds the caller's thread, so startSending starts a real
            // worker unless the caller's thread already has the worker's name.
            thread = Thread.currentThread();
        }
    }

    @SuppressWarnings("unchecked")
    public static void pushByte(byte b)
    {
        // Returns a seed to the shared pool; pool must already exist, which pollByte ensures when
        // run starts.
        pool.push(new Byte(b));
    }

    public static byte pollByte()
    {
        // lazily fills the pool with all 256 byte values starting at a random offset
        synchronized(FileDistributor.class)
        {
            if(pool == null)
            {
                pool = new BoundedBuffer(12);
                int i = (int)(Math.random() * 256D);
                for(int j = 0; j < 256; j++)
                    pool.push(new Byte((byte)((i + j) % 256)));
            }
        }
        // Each run keeps the byte it takes until its finally block pushes it back.
        return ((Byte)pool.take()).byteValue();
    }
	
    public FileDistributor(byte data[], int dataOffset, int dataLength, String text, String mimeType, int type, Mailbox output)
    {
        this(data, dataOffset, dataLength, text, mimeType, type, output, Integer.MIN_VALUE, null, null);
    }

    public FileDistributor(byte data[], int dataOffset, int dataLength, String text, String mimeType, int type, Mailbox output, int timeoutSeconds, Combiner listener, Object listenerArg)
    {
        this(data, dataOffset, dataLength, text, mimeType, type, output, timeoutSeconds, listener, listenerArg, true, RtpConstants.MEDIA_WEB);
    }
    
    public FileDistributor(Combiner theListener, Object theListenerArg, Mailbox theQueueOutput, int thePayloadType, String senderId)
    {
        listener = theListener;
        listenerArg = theListenerArg;
        queueOutput = theQueueOutput;
        sessionId = thePayloadType;
        this.senderId = senderId;
        queue = new QueueWorker(this, "Queue", theQueueOutput);
        queue.setPriority(1);
        transferMap = new GapTable();
        receiver = new ControlBus(this, "CB", "FileDist", hashCode(), "Receiver of distributed files");
        FilterChain filter = new FilterChain();
        filter.addFilter(new FilterRule(1, "CB-callback", "member_"+senderId, "left"));
        filter.addFilter(new FilterRule(1, "CB-callback", "member_"+senderId, "dead"));
        receiver.setFilter(filter);
    }

    public FileDistributor(byte data[], int dataOffset, int dataLength, String text, String mimeType, int type, Mailbox output, int timeoutSeconds, Combiner listener, Object listenerArg, boolean stream, String senderId)
    {
    	this(data, dataOffset, dataLength, text.getBytes(),mimeType,type,output,timeoutSeconds,listener,listenerArg,stream,senderId);
    }
    
    public void startSending(Object l)
    {
        lock = l;
        // Starts a worker unless the current thread field already names one. The lock, when given,
        // is held around each push to output.
        if(thread == null || !"mStar - FileDist".equals(thread.getName()))
        {
            thread = ThreadUtil.createThread(this,"mStar - FileDist");
            thread.start();
        }
	}

    public void run(){
    	byte seed = pollByte();
    	try{
    		codec = new FileDistPacket(seed);
    		// The chunk size comes from the MTU for senderId, not from chunkSizeFor.
    		chunkSize = BandwidthManager2.getMtu(senderId);
    	    
    	    // The first packet pushed encodes the name bytes, mime type, total length and chunk
    	    // size; data chunks follow it.
    	    byte[] bytes = codec.encodeName(bytesInput, mimeType, dataLength, chunkSize);
    	    MediaBandwidthManager manager = null;
    	    if(noTimeout)
            {
                manager = BandwidthManager2.getInstance().getOrCreateManager(senderId);
                timeoutMs = manager.getBandwidth();
            }
    	    if(lock != null)
    	        synchronized(lock)
    	        {
    	            output.push(bytes);
    	        }
            else
                output.push(bytes);
    	        
    	    SleepTimer sleepTimer = new SleepTimer();
            int chunkIndex = 0;
            int sleepMs = -1;
            // The loop ends after the last chunk, or when stopThread clears thread. In the second
            // case transfer is still marked complete below, but the listener is not called.
            while(thread != null) 
            {
                if(noTimeout)
                    timeoutMs = manager.recalculate();
                // The budget is 8000 times the packet size over the rate. A 1000-byte packet,
                // header included, at a rate of 64000 gives 125, and takeTicks turns that into
                // this round's sleep; with noTimeout the rate is refreshed first.
                sleepMs = (int)sleepTimer.takeTicks(8000.0 * (chunkSize + codec.headerSize()) / timeoutMs);
                int len = chunkSize;
                // The last chunk is cut to what is left: with dataLength 2500 and chunkSize 1000
                // the chunks are 1000, 1000 and 500. With dataLength 0, one header-only packet is
                // sent and the transfer completes at once.
                int rest = dataLength - (chunkIndex * chunkSize);
                if(rest < len)
                    len = rest;
                bytes = new byte[len + codec.headerSize()];
                // The chunk's position within the block is computed in long, so large blocks do
                // not overflow int.
                codec.writeData(data, dataOffset + chunkIndex * chunkSize, bytes, 0, len, (long)chunkIndex * (long)chunkSize);
                if(lock != null)
                    synchronized(lock)
                    {
                        output.push(bytes);
                    }
                else
                    output.push(bytes);
    	        // On the sending side receivedBytes counts bytes sent, and reaching dataLength
    	        // ends the loop.
    	        transfer.receivedBytes += len;
                chunkIndex++;
                if(transfer.receivedBytes >= (long)dataLength)
                {
                    transfer.setComplete(true);
                    if(listener != null)
                        listener.combine(this, listenerArg);
                    return;

	            }
                if(sleepMs > 0)
                    try
                    {
                        Thread.sleep(sleepMs);
                    }
                    catch(Exception _ex) { }
	        }
            transfer.setComplete(true);
    	}catch(Throwable t){
    		System.err.println("FileDist error");
    		t.printStackTrace();
    	}finally{
    		// The seed goes back to the pool, and any receiver is shut down, whether sending ended
    		// normally, was stopped or threw.
    		pushByte(seed);
    		if(receiver!=null)receiver.shutdown();
    	}
    }

	/**
	 * Receiver entry point for an RtpPacket or a Message; every path returns null.
	 */
	public Object combine(Object in, Object state) {
		
	    if(in instanceof RtpPacket)
	    {
	    	RtpPacket packet = (RtpPacket)in;
	    	Transfer transfer = null;
	    	// Packets with any other payload type are ignored.
	    	if(packet.payloadType == sessionId){
	    		FileDistPacket dp = new FileDistPacket((RtpPacket)in);
	    		transfer = null;
	    		// Lookup, creation, message handling and removal all run under the transferMap
	    		// lock, so a callback that aborts a source's transfers cannot interleave with that
	    		// source's packets.
	    		synchronized(transferMap){
	    			transfer = (Transfer)transferMap.get(dp.ssrc, dp.id);
	    			if(transfer == null){
	    				transfer = new Transfer();
	    				transferMap.put(dp.ssrc, dp.id, transfer);
	    			}
	    			
	    			// A result of 1 asks the listener whether to drop the rest. On Boolean true
	    			// the decoder marks the remaining sequence numbers ignored; for example, size
	    			// 2500 and chunkSize 1000 give 3 chunks, passed along with the count already
	    			// received. The transfer is removed only if markIgnored returns true.
	    			if(transfer.handleMessage(dp) == 1){		    					
	    				Object obj = listener.combine(transfer, listenerArg);
	    				if(obj instanceof Boolean){
	    					if((Boolean)obj){
	    						int chunks = (int) Math.ceil((double)dp.size/dp.chunkSize);
	    						SrmController decoder = packet.decoderState;
	    						if(decoder!=null){
		    						if(decoder.markIgnored(packet.sequenceNumber+1, chunks,(int) Math.ceil((double)transfer.receivedBytes/transfer.chunkSize),packet.ssrc)){
		    							transferMap.remove(dp.ssrc, dp.id);
		    						}
	    						}
		    					// Returning here skips the completion notice below for this
		    					// packet.
		    					return null;
	    					}
	    				}
	    					
	    			}	
	    			if(transfer.isComplete() || transfer.isAborted()){
	    			    transferMap.remove(dp.ssrc, dp.id);
	    			}
	    		}
	    		// The listener hears of completion or abort only after the lock is released.
	    		if(transfer.isComplete() || transfer.isAborted()){
	    			listener.combine(transfer, listenerArg);
	    		}
	    	}
	    }else if(in instanceof Message && CALLBACK_TAG.equals(state)){
	        Message message = (Message)in;
	        if(message != null && message.parameter != null){
	        	Vector removeElements = new Vector();
	        	// The parameter must begin with the numeric source id followed by a space; that id
	        	// is matched against the ssrc keys.
	        	int sourceId = Integer.parseInt(message.parameter.substring(0,message.parameter.indexOf(' ')));
		        synchronized(transferMap){
		        int[] indexes = transferMap.keys();	        
			        // keys returns flat ssrc and id pairs, so the loop steps by two and ignores a
			        // trailing odd entry.
			        for(int i=0;i+1<indexes.length;i=i+2){
			        	if(sourceId == indexes[i]){
			        		Transfer t = (Transfer) transferMap.remove(indexes[i],indexes[i+1]);
			        		t.setAborted(true);
			        		removeElements.addElement(t);
			        	}
			        }
		        }
		        // Listeners are notified outside the lock, and a failure for one transfer does not
		        // stop the notices for the rest.
		        Enumeration iter = removeElements.elements();
                while(iter.hasMoreElements())
                    try
                    {
                        listener.combine(iter.nextElement(), listenerArg);
                    }
                    catch(Exception exp)
                    {
                        System.err.println("FileDist: Error notifying callbackee that sender quit!");
                        exp.printStackTrace();
                }
	        }
	    }
        return null;
	}
	
	public void stopThread()
    {
        // run checks thread before each chunk, so sending stops after the chunk in progress.
        thread = null;
    }

    public void dispose()
    {
        stopThread();
        if(queue != null)
        {
            queue.stop();
            queue = null;
        }
        if(receiver != null)
            receiver.shutdown();
    }


    public void clearTransfers(){
    	// Drops every partly received transfer without notifying the listener; on a sending
    	// instance transferMap is null and nothing happens.
    	if(transferMap!=null)transferMap.clear();
    }

    public static int chunkSizeFor(int density){
    	return chunkSizeFor(density, RtpConstants.MEDIA_WEB);
    }
    
    /**
     * Uses the maximum SDP bandwidth divided by 1000. Only if that throws or gives less than 1 does density
     * decide: up to 4 (including 0) gives 1024, up to 16 gives 256, up to 32 gives 128, and above
     * that 64.
     */
    public static int chunkSizeFor(int density, String mediaType)
    {
        int chunkSize = -1;
        
        try{
        	// For example, a maximum SDP bandwidth of 512000 gives chunks of 512. Anything under
        	// 1000 gives 0 and falls through to density.
        	chunkSize = BandwidthManager2.getInstance().getMaxSdpBandwidth( mediaType ) / 1000; 
        }catch(Exception e){
        	chunkSize = - 1;
        }
        
        if(chunkSize < 1){
        	if(density == 0)
        		chunkSize = 1024;
        	else
        		if(density <= 4)
	        		chunkSize = 1024;
	        	else
	        		if(density <= 16)
	        			chunkSize  = 256;
	        		else
	        			if(density <= 32)
	        				chunkSize = 128;
	        			else
	        				chunkSize = 64;
        }
        
        return chunkSize;
    }

}
