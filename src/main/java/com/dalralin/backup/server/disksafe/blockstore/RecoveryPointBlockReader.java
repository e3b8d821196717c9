/*
 * Serves fixed-size blocks from a recovery point to file system readers, decrypting and inflating
 * stored blocks as needed. The size it serves can differ from the recovery point's own block size;
 * getBlockFromStorage then joins several stored blocks or slices one. Results are kept in an LRU
 * map keyed by block number in the reader's current size, so setBlockSize clears it. One Inflater
 * is reused for every read and is ended by close.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * FSBlockReader implementation tied to a recovery point.
 * 
 */
public class RecoveryPointBlockReader implements FSBlockReader {
	private static Logger log = Logger.getLogger(RecoveryPointBlockReader.class.getName());
	@I18NMessage("Failed to read block {0}")
	public static final String FAILED_TO_READ_BLOCK = "Errors.Blockstore.failed-to-read-block";
	@I18NMessage("Can't find cipher to decrypt block")
	public static final String CANT_FIND_CIPHER = "Errors.Blockstore.cant-find-cipher-to-decrypt-block";
	@I18NMessage("Decompressed block data ({0}) did not match block size {1}")
	public static final String DECOMPRESSED_SIZE_MISMATCH = "Errors.Blockstore.decompressed-block-data-did-not-match-block-size";
	@I18NMessage("Failed to decrypt block {0}")
	public static final String FAILED_TO_DECRYPT_BLOCK = "Errors.Blockstore.failed-to-decrypt-block";
	@I18NMessage("Failed to decompress block {0}")
	public static final String FAILED_TO_DECOMPRESS_BLOCK = "Errors.Blockstore.failed-to-decompress-block";
	RecoveryPoint2 recoveryPoint;
	/**
	 * Block size handed to callers; it starts equal to the recovery point's size but setBlockSize
	 * can change it.
	 */
	int blockSize;
	Map<Long, byte[]> blockCache;
	/** Approximate number of bytes of block data kept in the cache. */
	private static final long CACHE_SIZE_BYTES = 5*1024*1024;
	long cacheHits;
	long cacheMisses;
	Inflater inflater;
	Cipher cipher;
	protected RecoveryPointBlockReader(RecoveryPoint2 recoveryPoint) {
		this(recoveryPoint, null);
	}
	
	protected RecoveryPointBlockReader(RecoveryPoint2 recoveryPoint, Cipher cipher) {
		this.recoveryPoint = recoveryPoint;
		blockSize = recoveryPoint.getBlockSize();
		// With 4096-byte blocks this gives 5242880 / 4096 = 1280 entries; the count is fixed here,
		// and setBlockSize clears the map without changing it.
		final int cacheEntries = (int) (CACHE_SIZE_BYTES / blockSize);
		blockCache = new LRUMap(cacheEntries);
		inflater = new Inflater();
		this.cipher = cipher;
	}

	@Override
	public synchronized byte[] getBlock(long blockNum) throws IOException {
		// Cached arrays are returned as they are, without a copy.
		byte[] block = getBlockFromCache(blockNum);
		if (block != null) {
			cacheHits++;
			if (log.isTraceEnabled()) {
				log.trace("RecoveryPointFSBlockReader Cache Hit : " + blockNum);
			}
		} else {
			cacheMisses++;
			if (log.isTraceEnabled()) {
				log.trace("RecoveryPointFSBlockReader Cache Miss : " + blockNum);
			}
		}
		if (block == null) {
			try {
				block = getBlockFromStorage(blockNum);
			} catch (BlockStoreException e) {
				throw new IOException("Failed to read block " + blockNum, e);
			}
		}
		return block;
	}

	private byte[] getBlockFromCache(long block) {
		return blockCache.get(block);
	}

	private byte[] getBlockFromStorage(long block) throws BlockStoreException {
		byte[] data;
		if (blockSize == recoveryPoint.getBlockSize()) {
			// If our sizes match, go ahead and just read the block.
			data = readBlockData(block);
		} else if (blockSize > recoveryPoint.getBlockSize()) {
			// If our blockSize is larger than the underlying store, loop
			data = new byte[blockSize];
			// Larger reader blocks join consecutive stored blocks, e.g. a reader size of 8192 over
			// 4096-byte stored blocks turns block 3 into stored blocks 6 and 7 copied at offsets 0
			// and 4096.
			for (int i = 0; i < blockSize / recoveryPoint.getBlockSize(); i++) {
				final byte[] blockData = readBlockData(block * (blockSize / recoveryPoint.getBlockSize()) + i);
				System.arraycopy(blockData, 0, data, recoveryPoint.getBlockSize() * i, recoveryPoint.getBlockSize());
			}
		} else {
			// Otherwise, chop down.
			final byte[] bigBlock = readBlockData(block / (recoveryPoint.getBlockSize() / blockSize));
			data = new byte[blockSize];
			// Smaller reader blocks slice one stored block, e.g. a reader size of 1024 over 4096:
			// block 9 reads stored block 9 / 4 = 2 and copies from offset (9 % 4) * 1024 = 1024.
			System.arraycopy(bigBlock, (int) (block % (recoveryPoint.getBlockSize() / blockSize)) * blockSize, data, 0, blockSize);
		}
		// Only results read from storage are cached, under the reader-sized block number.
		blockCache.put(block, data);
		return data;
	}

	/**
	 * Read the data associated with a block.
	 */
	public byte[] readBlockData(long blockNumber) throws BlockStoreException {
		final Block block = recoveryPoint.readBlock(blockNumber);
		if (block == null) {
			// A missing block is an error here, unlike the null returned by the store's readBlock.
			throw new BlockStoreException(FAILED_TO_READ_BLOCK, blockNumber);
		}
		byte[] result = block.getBlockData();

		try {
			if (block.isEncrypted() && cipher == null)
				throw new BlockStoreException(CANT_FIND_CIPHER);
			// Decryption runs before inflation, so a compressed block is expected to be compressed
			// inside the ciphertext.
			if (block.isEncrypted())
				result = cipher.doFinal(result);

			if (block.getCompressionType() == CompressionType.ZLIB) {
				final byte[] decompressedValue = new byte[recoveryPoint.getBlockSize()];
				// reset clears state left from the previous block, since the same Inflater is
				// reused.
				inflater.reset();
				inflater.setInput(result);
				final int bufferUsed = inflater.inflate(decompressedValue);
				// A block that inflates to zero bytes is treated as corrupt and reported as a
				// decompression failure; any other size that is not exactly one recovery point
				// block is reported as a size mismatch.
				if (bufferUsed == 0) {
					throw new DataFormatException();
				} else if (bufferUsed != recoveryPoint.getBlockSize()) {
					throw new BlockStoreException(DECOMPRESSED_SIZE_MISMATCH, bufferUsed, recoveryPoint.getBlockSize());
				}
				result = decompressedValue;
			}
		} catch (GeneralSecurityException e) {
			throw new BlockStoreException(e, FAILED_TO_DECRYPT_BLOCK, blockNumber);
		} catch (DataFormatException e) {
			throw new BlockStoreException(e, FAILED_TO_DECOMPRESS_BLOCK, blockNumber);
		}

		return result;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public synchronized void setBlockSize(int bytes) {
		// Cached entries are keyed by block numbers in the old size, so they would be wrong after
		// the size changes.
		blockCache.clear();
		this.blockSize = bytes;
	}

	@Override
	public synchronized void close() {
		blockCache.clear();
		// Ending the Inflater frees its native resources; a later read after close cannot inflate.
		inflater.end();

		if (log.isDebugEnabled()) {
			System.out.println("RecoveryPointFSBlockReader cache hits = "
					+ cacheHits);
			System.out.println("RecoveryPointFSBlockReader cache misses = "
					+ cacheMisses);
		}
	}
}
