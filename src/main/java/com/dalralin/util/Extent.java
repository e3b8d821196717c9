package com.dalralin.util;

/**
 * A run of positions from start to start + length - 1.
 * 
 * Extents order by start only: ExtentTree looks them up with zero-length probes and changes the
 * length of extents while they sit in its sorted set.
 */
public class Extent implements Comparable<Extent> {
	public long start;
	public long length;

	public Extent(long start, long length) {
		this.start = start;
		this.length = length;
	}

	/** The last position in the extent. */
	public long intervalEnd() {
		// Example: start 10, length 5 gives 14; length 0 gives start - 1, so nothing is contained.
		return start + length - 1;
	}

	public boolean intervalContains(long position) {
		return position >= start && position <= intervalEnd();
	}

	@Override
	public int compareTo(Extent o) {
		// Length is ignored, so two extents with the same start compare equal.
		return Long.compare(start, o.start);
	}

	@Override
	public String toString() {
		return "[" + start + ".." + intervalEnd() + "]";
	}
}
