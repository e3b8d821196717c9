package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * A 128-bit identifier kept as two longs, so that it can be embedded as an id: entities map the
 * two fields to their own column pairs. The text form is the canonical one
 * ("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx").
 */
@Embeddable
public class UUID implements Serializable, Comparable<UUID> {
	private static final long serialVersionUID = 1L;

	private long mostSignificantBits;
	private long leastSignificantBits;

	/**
	 * The persistence provider uses this constructor; both halves start at 0 until it fills them.
	 */
	protected UUID() {
	}

	public UUID(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	/**
	 * Parses the canonical text form; anything else gives IllegalArgumentException.
	 */
	public UUID(String name) {
		// Parsing is handed to java.util.UUID, so any text it accepts is accepted here too.
		this(java.util.UUID.fromString(name));
	}

	private UUID(java.util.UUID uuid) {
		this(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public static UUID fromString(String name) {
		return new UUID(name);
	}

	@Override
	public String toString() {
		return new java.util.UUID(mostSignificantBits, leastSignificantBits).toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UUID)) {
			return false;
		}
		UUID other = (UUID) obj;
		return mostSignificantBits == other.mostSignificantBits
				&& leastSignificantBits == other.leastSignificantBits;
	}

	@Override
	public int hashCode() {
		long bits = mostSignificantBits ^ leastSignificantBits;
		// This is the same formula java.util.UUID uses, so both types give the same hash for the
		// same bits.
		return (int) (bits >> 32) ^ (int) bits;
	}

	/** Orders by the most significant half, then the least, each as a signed long. */
	@Override
	public int compareTo(UUID o) {
		// Because each half is compared as a signed long, the order differs from text order. A
		// most significant half starting with 8 through f is negative, so for example "8..." sorts
		// before "0...".
		int c = Long.compare(mostSignificantBits, o.mostSignificantBits);
		return c != 0 ? c : Long.compare(leastSignificantBits, o.leastSignificantBits);
	}
}
