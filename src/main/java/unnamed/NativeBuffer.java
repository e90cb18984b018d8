package unnamed;

import prineto.nativeinterface.Buffer;

/**
 * Adds extra fields to the BufferOutputStream to be able to handle the
 * Raw data included in the streaming interface
 */
public class NativeBuffer extends BufferOutputStream {
	private long timestamp;
	private boolean keyFrame;
	private long duration;
	private boolean eos;

	private boolean ready; // indicates whether or not the buffer is ready
	/**
	 * MIN_VALUE means no sequence has been set. A channel of -1 means none has been set.
	 */
	private int sequence = Integer.MIN_VALUE;

	private boolean buffered; // indicates whether or not the buffer contains
						// information about the native memory buffer
	private prineto.nativeinterface.Buffer nativeBuffer;

	private ExtensionHeader header;
	private int channel = -1;
	
	public NativeBuffer(int size) {
		super(size);
	}

	public NativeBuffer(byte[] buffer) {
		super(buffer);
	}

	public NativeBuffer(int size, int limit) {
		super(size, limit);
	}

	public NativeBuffer(byte[] buffer, int offset) {
		super(buffer, offset);
	}

	/**
	 * Mark the buffer as ready to be used
	 */
	public void setReady(boolean ready){
		this.ready = ready;
	}

	/**
	 * Is the buffer ready to be used?
	 */
	public boolean isReady(){
		return this.ready;
	}

	/**
	 * Set the native buffer and change the buffer to be managed by
	 * the NativeBuffer
	 */
	public void setNativeBuffer(prineto.nativeinterface.Buffer nativeBuffer){
		this.nativeBuffer  = nativeBuffer;
		// Replaces the inherited array with the native buffer's array and marks it buffered. A
		// null argument throws here.
		this.buffer = nativeBuffer.getBuffer();
		this.buffered = true;
	}

	public prineto.nativeinterface.Buffer getNativeBuffer(){
		return this.nativeBuffer;
	}

	/**
	 * Mark the buffer as copied or not
	 */
	public void setBuffered(boolean buffered){
		this.buffered = buffered;
	}

	/**
	 * Is the buffer stored in unmanaged java memory or not?
	 */
	public boolean isBuffered(){
		return this.buffered;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return this.duration;
	}

	public void setEos(boolean eos) {
		this.eos = eos;
	}

	public boolean isEos() {
		return eos;
	}

	public void setChannel(int channel){
		this.channel = channel;
	}

	public int getChannel(){
		return this.channel;
	}

	public void setSequence(int sequence){
		this.sequence = sequence;
	}

	public int getSequence(){
		return this.sequence;
	}

	/**
	 * Excludes the first 12 bytes. When ready, this is the bytes written so far, so position 172
	 * gives 160. Otherwise it is the whole array length minus 12.
	 */
	public int getPayloadLength() {
		if (isReady())
			return getPosition()-12;
		else
			return buffer.length-12;
	}

	public void setHeader(ExtensionHeader header){
		this.header = header;
	}

	public ExtensionHeader getHeader(){
		return this.header;
	}
}
