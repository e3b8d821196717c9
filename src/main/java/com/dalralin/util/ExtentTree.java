/*
 * Stores a set of long positions within a range as a TreeSet of extents, each a start and a
 * length, so a long run of set positions costs one entry. set adds a run and folds it into any
 * extent it overlaps or touches, keeping extents disjoint. Lookups find the extent at or before a
 * position by probing with a zero-length extent. Negate, or and and rebuild or extend the extents
 * in place, and or and and also widen the range to cover both trees.
 */
package com.dalralin.util;

import java.util.Iterator;
import java.util.TreeSet;

public class ExtentTree implements Iterable<Extent>
{

	private TreeSet<Extent> extents;
	/**
	 * First position and number of positions covered; set rejects runs outside them, and largest
	 * is rangeStart + rangeCount - 1.
	 */
	private long rangeStart;
	private long rangeCount;
	
	public ExtentTree(final long smallest, final long range)
	{
		if( range < 0 ) throw new IllegalArgumentException();

		this.extents = new TreeSet<Extent>();
		this.rangeStart = smallest;
		this.rangeCount = range;
	}
	
	/**
	 * Treats both runs as closed intervals and returns their shared part, or null if they are
	 * disjoint. Example: start 5 with length 10 (5..14) and start 12 with length 10 (12..21)
	 * overlap at 12 with length 3.
	 */
	private Extent calculateIntervalOverlap(
		final long ch1Start, final long ch1Length,
		final long ch2Start, final long ch2Length)
	{
		final long ch1LargestLong = ch1Start + ch1Length - 1;
		final long ch2LargestLong = ch2Start + ch2Length - 1;

		if( ch1LargestLong < ch2Start
			|| ch2LargestLong < ch1Start ) return null;

		final long overlapStart = Math.max(ch1Start, ch2Start);
		final long overlapEnd = Math.min(ch1LargestLong, ch2LargestLong);
		return new Extent(overlapStart, this.intervalLength(overlapStart, overlapEnd));
	}
	
	private Extent intervalNext(final Extent e)
	{
		return this.extents.higher(new Extent(e.start, 0));
	}

	private Extent findNodeContaining( final long position )
	{
		final Extent floorOfLongIn = this.extents.floor( new Extent(position, 0) );
		return floorOfLongIn.intervalContains(position) ? floorOfLongIn : null;
	}
	
	/**
	 * Absorbs n2 into n1 when n2 starts no later than one past n1's end, so touching runs merge
	 * too, then recurses on the extent after n2 before removing n2. Example: n1 10..17 and n2
	 * 18..20 become 10..20, while an n2 starting at 19 stays separate.
	 */
	private void mergeOverlappingIntervals(Extent n1, Extent n2)
	{
		if( n2 == null ) return;

		if( n1.intervalEnd() < n2.start - 1 ) return;

		n1.length = this.intervalLength( n1.start, Math.max(n2.intervalEnd(), n1.intervalEnd()) );
		mergeOverlappingIntervals(n1, this.intervalNext(n2));
		this.extents.remove(n2);
	}
	
	private long intervalLength(final long start, final long end)
	{
		return end - start + 1;
	}
	
	public long smallest()
	{
		return this.rangeStart;
	}

	public long largest()
	{
		return this.rangeStart + this.rangeCount - 1;
	}
	
	public void reset() {
		reset(this.rangeStart, this.rangeCount);
	}
	
	public void reset(final long smallest, final long range) {
		this.extents.clear();
		this.rangeStart = smallest;
		this.rangeCount = range;
	}

	public boolean isSet(final long index)
	{
		if( !this.isRepresented(index) ) throw new ArrayIndexOutOfBoundsException();
		
		if( this.extents.isEmpty() ) return false;
		
		final Extent floorInterval = this.extents.floor( new Extent(index, 0) );
		if( floorInterval == null ) return false;

		return floorInterval.intervalContains(index);
	}
	
	/**
	 * A zero length does nothing; a negative length, a start below the range or an end past it
	 * throws.
	 */
	public void set(final long fstart, final long flength)
	{
		if( flength < 0 ) throw new IllegalArgumentException();
		if( flength == 0 ) return;

		if( fstart < this.smallest() )
		{
			throw new ArrayIndexOutOfBoundsException("start: " + fstart);
		}

		if( fstart + flength > this.rangeStart + this.rangeCount )
		{
			throw new ArrayIndexOutOfBoundsException("largest:" + (fstart + flength - 1));
		}

		// Add it if nothing is there. We know that the range must be valid.
		if( this.extents.isEmpty() )
		{
			this.extents.add( new Extent(fstart, flength) );
			return;
		}

		// Extends the extent that contains fstart or ends just before it; otherwise inserts a new
		// one. Example: with 10..14 stored, set(15, 3) grows it to 10..17.
		Extent nodeOn = this.extents.floor( new Extent(fstart, 0) );
		if( nodeOn != null && (nodeOn.intervalContains(fstart) || nodeOn.intervalEnd() + 1 == fstart) )
		{
			nodeOn.length = this.intervalLength(nodeOn.start, Math.max(nodeOn.intervalEnd(), fstart + flength - 1));
		}
		else
		{
			this.extents.add( new Extent(fstart, flength) );
			nodeOn = this.findNodeContaining(fstart);
		}
		
		// Either way the grown or new extent may now reach its successors, which are merged in.
		this.mergeOverlappingIntervals(nodeOn, this.intervalNext(nodeOn) );
	}
	
	/**
	 * Counts positions from position through the end of its run, set or unset. Example: with
	 * 10..17 stored in range 0..99, position 5 gives 5 (up to 9), 12 gives 6 and 20 gives 80.
	 */
	public long runLength(final long position)
	{
		// Get the interval whose start is not after the position
		final Extent ch = this.extents.floor( new Extent(position, 0) );

		// Not inside an interval: the run reaches the next interval or the end of the range.
		if( ch == null || !ch.intervalContains(position) )
		{
			final Extent greaterNeighbor = this.extents.higher( new Extent(position, 0) );
			return this.intervalLength(position, greaterNeighbor == null ? this.largest() : greaterNeighbor.start - 1);
		}
		// Otherwise, this must mean we are inside an interval
		else
		{
			final long end = ch.intervalEnd();
			return this.intervalLength(position, end);
		}

	}
	
	/**
	 * Builds the gaps between extents, in order, into a fresh tree and takes its extents; a gap of
	 * length zero, as when an extent starts at rangeStart, is skipped by set. Example: range 0..99
	 * holding 10..17 becomes 0..9 and 18..99.
	 */
	public void inPlaceBitwiseNegate()
	{
		long nextStart = this.rangeStart;

		ExtentTree exclusionTree = new ExtentTree(this.rangeStart, this.rangeCount);
		for( Extent colNode : this.extents )
		{
			exclusionTree.set( nextStart, this.intervalLength(nextStart, colNode.start-1) );
			nextStart = colNode.start + colNode.length;
		}
		
		if( nextStart-1 < this.largest() )
		{
			exclusionTree.set( nextStart, this.intervalLength(nextStart, this.largest()) );
		}
		
		this.extents = exclusionTree.extents;
	}
	
	/**
	 * A null tree leaves this one unchanged; otherwise the range first widens to span both trees,
	 * so every extent of t fits, then each one is set here.
	 */
	public void inPlaceBitwiseOr(final ExtentTree t)
	{
		if(t == null) {
			return;
		}
		
		long newSmallest = Math.min(this.smallest(), t.smallest());
		long newLargest = Math.max(this.largest(), t.largest());
		
		this.rangeStart = newSmallest;
		this.rangeCount = this.intervalLength(newSmallest, newLargest);

		for( Extent oNode : t.extents ){
			this.set(oNode.start, oNode.length);
		}
	}

	/**
	 * Walks both extent lists in order, adding each overlap to a fresh tree and advancing
	 * whichever extent ends first, or both when they end together, and stops once either list runs
	 * out. The range widens to span both trees.
	 */
	public void inPlaceBitwiseAnd(final ExtentTree t)
	{
		long newSmallest = Math.min(this.smallest(), t.smallest());
		long newLargest = Math.max(this.largest(), t.largest());
		
		this.rangeStart = newSmallest;
		this.rangeCount = this.intervalLength(newSmallest, newLargest);
		ExtentTree retTree = new ExtentTree(rangeStart, rangeCount);
		
		Iterator<Extent> otherIter = t.extents.iterator();
		Iterator<Extent> selfIter = this.extents.iterator();
		
		// If either are empty, the result will be empty.
		if( !otherIter.hasNext() || !selfIter.hasNext() )
		{
			this.extents = retTree.extents;
			return;
		}

		Extent curOther = otherIter.next();
		Extent curSelf = selfIter.next();

		while( true )
		{
			Extent intervalsOverlap = this.calculateIntervalOverlap(
				curOther.start, curOther.length,
				curSelf.start, curSelf.length);
			
			// If we no longer overlap...
			if( intervalsOverlap == null )
			{
				// If the current node occurs before the other...
				if( curSelf.start < curOther.start )
				{
					if( !selfIter.hasNext() ) break;

					curSelf = selfIter.next();
				}
				// If it occurs after the other...
				else
				{
					if( !otherIter.hasNext() ) break;

					curOther = otherIter.next();
				}
			}
			// If we still overlap...
			else
			{
				retTree.set( intervalsOverlap.start, intervalsOverlap.length );

				long otherNodeEnd = curOther.start + curOther.length - 1;
				long myNodeEnd = curSelf.start + curSelf.length - 1;

				// If our node ends first, we'll need to fetch another of ours.
				if( myNodeEnd <= otherNodeEnd )
				{
					// If we don't have more tree, we are definitely finished
					if( !selfIter.hasNext() ) break;

					curSelf = selfIter.next();
				}

				// If the other's node ends first, we want to get a new other node if we have one.
				if( otherNodeEnd <= myNodeEnd )
				{
					// If we don't have another node, we are finished.
					if( !otherIter.hasNext() ) break;

					curOther = otherIter.next();
				}
			}
		}
		
		this.extents = retTree.extents;
	}

	public long countSetBits()
	{
		long total = 0;

		for( Extent e : this.extents )
		{
			total += e.length;
		}

		return total;
	}

	public boolean isRepresented(final long position)
	{
		return position >= this.smallest() && position <= this.largest();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(new Extent(rangeStart, rangeCount));
		
		sb.append(":[");
		boolean first = true;
		for( Extent e : this.extents )
		{
			if( first )
			{
				first = false;
			}
			else
			{
				sb.append(',');
			}

			
			sb.append(e);
		}
		sb.append(']');
		
		return sb.toString();
	}

	protected int numExtents() { return this.extents.size(); }

	@Override
	public Iterator<Extent> iterator()
	{
		return this.extents.iterator();
	}
}
