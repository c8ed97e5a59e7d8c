package com.talromex.eap.util;

/**
 * Time-based long ids: milliseconds since 2015-01-01 UTC shifted left 12 bits, plus a sequence
 * of up to 4096 ids per millisecond. State is shared by all instances, so ids are unique within
 * one JVM across threads.
 */
public class IDGenerator {

	private static final long EPOCH = 1420070400000L;
	private static final int SEQUENCE_BITS = 12;
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

	private static long lastTimestamp = -1L;
	private static long sequence = 0L;

	/**
	 * The next id; always greater than the previous one in this JVM.
	 */
	public long nextId() {
		// Locks the class, not this, because the state is static and shared by all instances.
		synchronized (IDGenerator.class) {
			long timestamp = System.currentTimeMillis();
			// When the clock is behind the last timestamp used (clock set back, or a busy
			// millisecond ran over), ids keep counting on the last timestamp.
			if (timestamp < lastTimestamp) {
				timestamp = lastTimestamp;
			}
			// Within one millisecond the sequence goes up; a new millisecond starts again at 0.
			if (timestamp == lastTimestamp) {
				sequence = (sequence + 1) & SEQUENCE_MASK;
				if (sequence == 0) {
					// Sequence used up in this millisecond: count on in the next one.
					timestamp = lastTimestamp + 1;
				}
			} else {
				sequence = 0L;
			}
			lastTimestamp = timestamp;
			// Example: at 1420070400001 with sequence 3 the id is (1 << 12) | 3 = 4099.
			return ((timestamp - EPOCH) << SEQUENCE_BITS) | sequence;
		}
	}
}
