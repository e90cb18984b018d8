/*
 * Wraps one native audio mixer instance behind an integer handle: init obtains the handle, after
 * which callers add decoders, feed received packets to a decoder by id, pull mixed audio with
 * mixInto, convert it with convertLinearToPcm, and finally deallocate. Until init succeeds every
 * method is a no-op that returns 0, -1 or false.
 */
package unnamed;

import prineto.nativeinterface.AudioProxyNative;

public class AudioProxyWrapper {

	private int handle;
	private AudioProxyNative nativeProxy;

	private boolean initialized = false;

	public AudioProxyWrapper() {
		nativeProxy = new AudioProxyNative();
		
	}
	
	public void init() {
		handle = nativeProxy.init();
		// A negative handle means the native allocation failed; initialized stays false so later
		// calls return their defaults instead of reaching native code.
		if (handle < 0) {
			System.err.println("Cannot allocate new audioProxyNative.");
		} else {
			initialized = true;
		}
	}
	
	public int getAmplitude(int userId) {
		if (!initialized) return 0;
		return nativeProxy.getCurrentAmplitude(handle, userId);
	}

	public int addDecoder() {
		if (!initialized) return -1;
		return nativeProxy.addDecoder(handle);
	}

	public void removeDecoder(int id) {
		if (!initialized) return;
		nativeProxy.removeDecoder(handle, id);
	}

	public void receivePacket(Object buf, int payloadOffset, int payloadLength, int timestamp, int payload, int decoderId) {
		if (!initialized) return;
		nativeProxy.receive(buf, payloadOffset, payloadLength, timestamp, payload, handle, decoderId);
	}

	public boolean mixInto(byte[] buf, int offset) {
		if (!initialized) return false;
		return nativeProxy.mix(buf, offset, handle);
	}

	public void convertLinearToPcm(byte[] b1, int offset1, byte[] b2, int offset2, int length) {
		if (!initialized) return;
		nativeProxy.linear162pcm(b1, offset1, b2, offset2, length, handle);
	}
	
	public void deallocate() {
		if (!initialized) return;
		nativeProxy.deallocate(handle);
	}
	
}
