package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Hands out block stores by key. Every store taken with getBlockStore or
 * createBlockStoreWithDefaults is given back with returnBlockStore.
 */
public interface BlockStorePool {
	public BlockStore2 getBlockStore(BlockStoreKey key) throws BlockStoreException;

	/**
	 * Give back once per take. BlockStoreRegistry throws if a store comes back more often than it
	 * was taken.
	 */
	public void returnBlockStore(BlockStoreKey key, BlockStore2 blockStore) throws BlockStoreException;

	public BlockStore2 createBlockStoreWithDefaults(BlockStoreKey key, EncryptionType encryptionType, Integer fileSystemBlockSize)
			throws BlockStoreException;
}
