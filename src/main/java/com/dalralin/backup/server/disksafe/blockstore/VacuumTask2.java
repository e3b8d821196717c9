package com.dalralin.backup.server.disksafe.blockstore;

/**
 * An interface provided by BlockStore instances that allows the application to 
 * update a progress dialog for a BlockStore vacuum task.
 * <br>
 * A BlockStore instance will either provide this object itself, or implement an 
 * interface that extends this one.
 *
 */
public interface VacuumTask2 
{
	/**
	 * Performs the next step in the vacuum task. Returns true
	 * if there is still more processing to be done otherwise
	 * false. Once this method returns false, the method close
	 * must then be called.
	 * @return true if there is more work to be done.
	 * @throws BlockStoreException
	 */
	public boolean continueVacuum() throws BlockStoreException;
		
	/**
	 * Closes the vacuum task. This must be called once the continueVacuum
	 * method returns false, or the task will never be properly closed.
	 * 
	 * @throws BlockStoreException
	 */
	public void close() throws BlockStoreException;
}
