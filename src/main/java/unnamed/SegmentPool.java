/*
 * Reuses javax.swing.text.Segment objects through one shared pool. obtain pops the most recently
 * recycled segment or creates a new one, and recycle clears a segment's array and count before
 * pushing it back.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

public class SegmentPool {

	private static SegmentPool INSTANCE = new SegmentPool();

	private List segments = new ArrayList(11);

	public static SegmentPool getInstance() {
		return INSTANCE;
	}

	public static Segment acquire() {
		return getInstance().obtain();
	}

	public static void release(Segment s) {
		getInstance().recycle(s);
	}

	public Segment obtain() {
		synchronized (this) {
			int size = segments.size();
			if (size > 0) {
				return (Segment) segments.remove(size-1);
			}
		}
		return new PooledSegment();
	}

	public void recycle(Segment s) {
		// Only segments this pool created are kept; any other Segment is ignored.
		if (s instanceof PooledSegment) {
			synchronized (this) {
				s.array = null;
				s.count = 0;
				segments.add(s);
			}
		}
	}

	/**
	 * Internal Segment implementation for pooling.
	 */
	private static class PooledSegment extends Segment {

		private PooledSegment() {
			super();
		}
	}
}
