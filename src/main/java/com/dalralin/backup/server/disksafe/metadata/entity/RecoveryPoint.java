/*
 * Records one backup snapshot across many devices as a JPA entity, with each device's part stored
 * as a RecoveryPointMembership. Writing runs startAddMember, which opens a block-store recovery
 * point and returns a BlockWriter, then finishAddNewMember, which closes the writer and records
 * COMPLETE or ERROR. Reading runs through openFSPath: it finds the member whose mount point is the
 * longest prefix of a path, then opens that device's block-store recovery point as a file system
 * and caches it in deviceToFS until close(). The transient context, cipher, codec settings and
 * lock must be injected through the package setters before these methods are used.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRecoveryPoint;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.blockstore.BlockStorePool;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.DeleteProgressListener;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAOFactory;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.DeviceType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.fakefs.FakeFileSystem;
import com.dalralin.backup.server.fs.ntfs.NtfsFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import javax.crypto.Cipher;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.Index;

@Entity
public class RecoveryPoint implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Each constant is a message key passed to MetaDataException; the annotation holds its English
	 * text, and {0} takes the argument given with the exception, such as the device ID in
	 * openFSPath.
	 */
	public static final @I18NMessage("Cannot open recovery point for writing.")
	String CANNOT_OPEN_RECOVERY_POINT_FOR_WRITING = "Errors.Metadata.Cannot-open-recovery-point-for-writing";

	public static final @I18NMessage("Cannot open recovery point for reading.")
	String CANNOT_OPEN_RECOVERY_POINT_FOR_READING = "Errors.Metadata.Cannot-open-recovery-point-for-reading";

	public static final @I18NMessage("Failed to open File {0}")
	String FAILED_TO_OPEN_FILE = "Errors.Metadata.failed-to-open-file";

	public static final @I18NMessage("Block store not found for ({0})")
	String BLOCK_STORE_NOT_FOUND_FOR = "Errors.Metadata.block-store-not-found-for";

	/**
	 * clearInProcess turns the two in-progress states, BACKINGUP and DELETING, into their
	 * *_INTERRUPTED forms. LOCKED is entered only from AVAILABLE through setAsLocked and left only
	 * back to AVAILABLE through setAsUnlocked.
	 */
	public enum RecoveryPointState {
		BACKINGUP, // Currently backingup
		AVAILABLE, // Available to read
		DELETING, // During deletion phase
		DELETED, // Recovery point marked as deleted
		LOCKED, // Recovery point is locked
		BACKUP_INTERRUPTED, // Recovery point was interrupted during backup
		DELETE_INTERRUPTED
	// Recovery point was interrupted during deletion
	};

	/**
	 * The separator is what getPathSeparator returns; UNKNOWN and LINUX both use "/".
	 */
	public enum OSType {
		UNKNOWN("/"), WINDOWS("\\"), LINUX("/");

		private OSType(String pathSeparator) {
			this.pathSeparator = pathSeparator;
		}

		private String pathSeparator;

		public String getPathSeparator() {
			return pathSeparator;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored as epoch milliseconds; the getter and setter convert to and from Date.
	 */
	@Column
	private long createdOnTimestamp;

	/**
	 * Inverse side of the relation; this in-memory set is what memberComplete, deleteMembership
	 * and openFSPath search, and startAddMember adds each new member to it.
	 */
	@OneToMany(mappedBy = "recoveryPoint")
	private Set<RecoveryPointMembership> recoveryPointMemberships = new HashSet<RecoveryPointMembership>();

	@Column
	@Index(name = "stateIndex")
	private RecoveryPointState state;

	/**
	 * Not nullable, so setOsType must be called before the first save or the insert fails.
	 */
	@Column(nullable = false)
	private OSType osType;

	// Transient values
	@Transient
	private transient DBContext dbContext;

	/**
	 * Pool that lends BlockStore2 instances; every block store taken for the deviceToFS cache or
	 * for deletion is handed back with returnBlockStore.
	 */
	@Transient
	transient BlockStorePool blockStoreManager;

	@Transient
	transient EncryptionType encType;

	@Transient
	transient CompressionType compressionType;

	@Transient
	transient byte[] encryptedKey;

	/**
	 * Set by setRwLock; the lock methods use tryLock, so contention fails at once instead of
	 * waiting.
	 */
	@Transient
	transient ReadWriteLock rwLock;

	/**
	 * These two flags record which half of rwLock this instance holds, so close() unlocks only
	 * what was actually taken.
	 */
	@Transient
	transient boolean lockedForReading;

	@Transient
	transient boolean lockedForWriting;

	@Transient
	transient Cipher cipher;

	/**
	 * Keyed by device unique ID. openFSPath fills it; each entry owns a borrowed block store, an
	 * open block-store recovery point and its file system, and close() releases all three.
	 */
	@Transient
	transient Map<String, BSFileSystem> deviceToFS = new HashMap<String, BSFileSystem>();

	/**
	 * Built lazily the first time a path matches no mount point, and reused on later calls.
	 */
	@Transient
	transient FileSystem fakeRootFileSystem;

	/**
	 * Groups the three resources opened for one device, so close() can release them in order: file
	 * system, then recovery point, then block store back to the pool.
	 */
	private class BSFileSystem {
		private BlockStoreKey bsID;
		private BlockStore2 blockStore;
		private FileSystem fileSystem;
		private RecoveryPoint2 bsRecoveryPoint;

		public BSFileSystem(BlockStoreKey bsID, BlockStore2 blockStore,
				RecoveryPoint2 bsRecoveryPoint, FileSystem fileSystem) {
			super();
			this.bsID = bsID;
			this.blockStore = blockStore;
			this.bsRecoveryPoint = bsRecoveryPoint;
			this.fileSystem = fileSystem;
		}

		public BlockStoreKey getBsID() {
			return bsID;
		}

		public BlockStore2 getBlockStore() {
			return blockStore;
		}

		public FileSystem getFileSystem() {
			return fileSystem;
		}

		public RecoveryPoint2 getBsRecoveryPoint() {
			return bsRecoveryPoint;
		}
	}

	/**
	 * Result of openFSPath: the file system to search, plus the path tokens left after the
	 * mount-point prefix is removed.
	 */
	private class BSFSPath {
		private FileSystem fileSystem;
		private List<String> pathUnderFS;

		public BSFSPath(FileSystem fileSystem, List<String> pathUnderFS) {
			super();
			this.fileSystem = fileSystem;
			this.pathUnderFS = pathUnderFS;
		}

		public FileSystem getFileSystem() {
			return fileSystem;
		}

		public List<String> getPathUnderFS() {
			return pathUnderFS;
		}

	}

	void setRwLock(ReadWriteLock rwLock) {
		this.rwLock = rwLock;
	}

	/**
	 * rwLock must already be set through setRwLock. If the read lock is not free at once, this
	 * throws instead of blocking.
	 */
	public void lockForReading() throws MetaDataException {
		if (!this.rwLock.readLock().tryLock())
			throw new MetaDataException(CANNOT_OPEN_RECOVERY_POINT_FOR_READING);
		this.lockedForReading = true;
	}

	/**
	 * Same contract as lockForReading, but for the exclusive write lock.
	 */
	public void lockForWriting() throws MetaDataException {
		if (!this.rwLock.writeLock().tryLock())
			throw new MetaDataException(CANNOT_OPEN_RECOVERY_POINT_FOR_WRITING);
		this.lockedForWriting = true;
	}

	/**
	 * Maps in-progress states to their interrupted forms and leaves every other state unchanged.
	 * It does not save, so the caller must persist the result. It throws IllegalStateException
	 * when no DB context is set.
	 */
	void clearInProcess() {
		if (this.dbContext == null) {
			throw new IllegalStateException("Database context has not been set");
		}
		if (this.state == RecoveryPointState.BACKINGUP)
			this.state = RecoveryPointState.BACKUP_INTERRUPTED;
		if (this.state == RecoveryPointState.DELETING)
			this.state = RecoveryPointState.DELETE_INTERRUPTED;
	}

	/**
	 * Changes only the in-memory state; call save() to persist it.
	 */
	public void backupFinished() {
		setState(RecoveryPointState.AVAILABLE);
	}

	/**
	 * Merges this instance in its own transaction, committing on success and rolling back if merge
	 * throws. Under JPA, merge returns a managed copy, so this object stays detached.
	 */
	public void save() {
		EntityManager em = this.dbContext.getEm();

		boolean txSuccess = false;
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		try {
			em.merge(this);
			txSuccess = true;
		} finally {
			if (transaction.isActive()) {
				if (txSuccess)
					transaction.commit();
				else
					transaction.rollback();
			}
		}

	}

	/**
	 * Releases the held lock halves first, then every cached device. Each release step has its own
	 * try, so a failure on one step or device does not stop the rest; such errors are not passed
	 * to the caller.
	 */
	public void close() {
		if (this.lockedForReading) {
			rwLock.readLock().unlock();
		}
		this.lockedForReading = false;
		if (this.lockedForWriting) {
			rwLock.writeLock().unlock();
		}
		this.lockedForWriting = false;

		boolean exception = false;

		for (String uniqueID : this.deviceToFS.keySet()) {
			BSFileSystem fs = this.deviceToFS.get(uniqueID);
			try {
				fs.getFileSystem().close();
			} catch (Throwable t) {
				exception = true;
			}
			try {
				fs.getBsRecoveryPoint().close();
			} catch (Throwable t) {
				exception = true;
			}
			try {
				this.blockStoreManager.returnBlockStore(fs.getBsID(),
						fs.getBlockStore());
			} catch (Throwable t) {
				exception = true;
			}
		}
	}

	public Set<RecoveryPointMembership> getRecoveryPointMemberships() {
		return recoveryPointMemberships;
	}

	void setRecoveryPointMemberships(
			Set<RecoveryPointMembership> recoveryPointMemberships) {
		this.recoveryPointMemberships = recoveryPointMemberships;
	}

	/**
	 * Starts with the process-wide registry as the pool; setBlockStoreManager can replace it.
	 */
	public RecoveryPoint() {
		// By default, we use the global block store manager
		this.blockStoreManager = BlockStoreRegistry.getInstance();
	}

	protected void setBlockStoreManager(BlockStorePool blockStoreManager) {
		this.blockStoreManager = blockStoreManager;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedOnTimestamp() {
		return new Date(createdOnTimestamp);
	}

	public void setCreatedOnTimestamp(Date date) {
		createdOnTimestamp = date.getTime();
	}

	/**
	 * Returns true when the device is unknown, has no memberships, or none of them is COMPLETE.
	 * For example, memberships in states ERROR and INCOMPLETE give true, and one COMPLETE gives
	 * false. Memberships in every recovery point count here, including later ones.
	 */
	public boolean wouldNewDeviceBeSeed(String uniqueID) {
		Device dev = this.dbContext.getEm().find(Device.class, uniqueID);
		if (dev == null)
			return true;
		List<RecoveryPointMembership> ml = dev.getRecoveryPointMemberships();
		if (ml.size() <= 0)
			return true;
		for (RecoveryPointMembership pm : ml) {
			if (pm.getState() == MemberState.COMPLETE)
				return false;
		}
		return true;
	}

	/**
	 * Keeps the last membership, in list order, that belongs to a recovery point with a lower id
	 * than this one and is COMPLETE. With complete memberships in points 3, 5 and 8 listed in that
	 * order and this id 7, it returns point 5. Both ids are unboxed, so this point must already
	 * have an id.
	 */
	public RecoveryPointMembership getLastCompleteRecoveryPointMembership(
			String uniqueID) {
		Device dev = this.dbContext.getEm().find(Device.class, uniqueID);
		if (dev == null)
			return null;
		List<RecoveryPointMembership> ml = dev.getRecoveryPointMemberships();
		if (ml.size() <= 0)
			return null;
		RecoveryPointMembership lastMember = null;
		for (RecoveryPointMembership pm : ml) {
			if (pm.getRecoveryPoint().getId() < id
					&& pm.getState() == MemberState.COMPLETE)
				lastMember = pm;
		}
		return lastMember;
	}

	/**
	 * Works like the lookup above but ignores member state, so the chosen member may be one that
	 * memberComplete marked ERROR. That member's session key was set to null, so the result is
	 * null.
	 */
	public byte[] getLastSessionKey(String uniqueID) {
		Device dev = this.dbContext.getEm().find(Device.class, uniqueID);
		if (dev == null)
			return null;
		List<RecoveryPointMembership> ml = dev.getRecoveryPointMemberships();
		if (ml.size() <= 0)
			return null;
		RecoveryPointMembership lastMember = null;
		for (RecoveryPointMembership pm : ml) {
			if (pm.getRecoveryPoint().getId() < id)
				lastMember = pm;
		}
		if (lastMember == null)
			return null;
		return lastMember.getSessionKey();
	}

	/**
	 * Runs in one transaction. It creates or updates the Device, builds an INCOMPLETE membership,
	 * opens or creates the device's block store, starts a new block-store recovery point and
	 * persists the membership with that recovery point's id. The commit happens only when the
	 * writer is returned; any exception rolls back the database work. lastFileSystemProps must not
	 * be null, because its block size and block count are read.
	 */
	public BlockWriter startAddMember(String uniqueID,
			DeviceType deviceType, ContentType contentType, Long deviceSize,
			String devicePath, DiskInfo lastDiskInfo,
			FileSystemProperties lastFileSystemProps, BackupType backupType)
			throws BlockStoreException {

		if (this.dbContext == null) {
			throw new IllegalStateException("Database context has not been set");
		}

		EntityManager em = this.dbContext.getEm();
		boolean commit = false;
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		try {
			boolean needsToPersist = false;
			DiskSafeMetaDataEAOFactory.create(em);
			Device dev = null;

			if ((dev = em.find(Device.class, uniqueID)) == null) {
				dev = new Device();
				dev.setEnabled(true);
				dev.setDeviceType(deviceType);
				dev.setContentType(contentType);
				dev.setUniqueID(uniqueID);
				needsToPersist = true;
			}
			// These last-seen attributes are overwritten for both new and existing devices.
			dev.setLastDeviceSize(deviceSize);
			dev.setLastDevicePath(devicePath);
			dev.setLastDiskInfo(lastDiskInfo);
			dev.setLastFileSystemProperties(lastFileSystemProps);
			if (needsToPersist) {
				em.persist(dev);
			} else {
				em.merge(dev);
			}

			RecoveryPointMembership rpm = new RecoveryPointMembership(this, dev,
					deviceSize, devicePath, lastDiskInfo, lastFileSystemProps,
					MemberState.INCOMPLETE);

			// There is one block store per device, addressed by the disk-safe directory plus the
			// device's unique ID.
			BlockStoreKey blockStoreKey = new BlockStoreKey(
					this.dbContext.getDiskSafePath(), uniqueID);
			BlockStore2 bs = null;
			// A block store is created only when its file does not exist yet. It uses this
			// recovery point's encryption type and the block size of the file system being backed
			// up.
			if (!BlockStoreRegistry.getFileForBlockStore(blockStoreKey)
					.exists()) {
				bs = blockStoreManager.createBlockStoreWithDefaults(
						blockStoreKey, this.encType,
						lastFileSystemProps.getBlockSize());
			} else {
				bs = blockStoreManager.getBlockStore(blockStoreKey);
			}
			BlockStoreRecoveryPoint bsrp = bs.newRecoveryPoint(
					lastFileSystemProps.getNumberOfBlocks(),
					this.compressionType);

			// The block-store recovery point id is stored on the membership so that later readers
			// and deletion open the same recovery point.
			long blockStoreRPId = bsrp.getRecoveryPointID();
			BlockWriter bw = new BlockWriter(this, blockStoreKey, bs, bsrp,
					rpm, this.dbContext);
			rpm.setBlockStoreRPID(blockStoreRPId);
			rpm.setBackupType(backupType);
			em.persist(rpm);
			// Adding the member to the in-memory set lets memberComplete find it by unique ID on
			// this same instance.
			recoveryPointMemberships.add(rpm);
			commit = true;
			return bw;
		} finally {
			if (transaction.isActive()) {
				if (commit)
					transaction.commit();
				else
					transaction.rollback();
			}
		}
	}

	/**
	 * Picks the first membership with a matching unique ID. Success stores COMPLETE and the
	 * session key. Failure stores ERROR, clears the key and sets the recovery point id to -1, the
	 * value deleteMembership refuses to delete. The fields change before the transaction starts,
	 * so a failed merge still leaves them changed in memory.
	 */
	void memberComplete(boolean complete, String uniqueID, byte[] sessionKey) {
		if (this.dbContext == null) {
			throw new IllegalStateException("Database context has not been set");
		}
		RecoveryPointMembership member = null;
		for (RecoveryPointMembership mb : recoveryPointMemberships) {
			if (mb.getUniqueID().equals(uniqueID)) {
				member = mb;
				break;
			}
		}
		if (member == null) {
			throw new IllegalStateException("Recovery point member not found.");
		}
		if (complete) {
			member.setState(MemberState.COMPLETE);
			member.setSessionKey(sessionKey);
		} else {
			member.setState(MemberState.ERROR);
			member.setSessionKey(null);
			member.setBlockStoreRPID(-1L);
		}
		EntityManager em = this.dbContext.getEm();
		boolean commit = false;
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		try {
			em.merge(member);
			commit = true;
		} finally {
			if (transaction.isActive()) {
				if (commit)
					transaction.commit();
				else
					transaction.rollback();
			}
		}
	}

	/**
	 * Closes the writer first. If close throws, it makes a best-effort attempt to mark the member
	 * ERROR; any failure of that attempt is swallowed so the close exception propagates. When
	 * close succeeds, the member gets the outcome the caller reported.
	 */
	public void finishAddNewMember(boolean complete, String uniqueID,
			BlockWriter blockWriter, byte[] sessionKey)
			throws BlockStoreException {
		boolean throwing = true;
		try {
			blockWriter.close(complete);
			throwing = false;
		} finally {
			if (throwing) {
				try {
					memberComplete(false, uniqueID, sessionKey);
				} catch (Exception e) {
					// Don't worry, we're throwing something else
				}
			}
		}
		memberComplete(complete, uniqueID, sessionKey);
	}

	/**
	 * Opens, with the given cipher, the block-store recovery point of this device's newest earlier
	 * COMPLETE membership. Returns null when there is no such membership or the device's block
	 * store file is absent.
	 */
	public RecoveryPoint2 getLastRecoveryPointReader(String uniqueID,
			Cipher cipher) throws BlockStoreException {
		if (this.dbContext == null) {
			throw new IllegalStateException("Database context has not been set");
		}
		RecoveryPointMembership rpm = getLastCompleteRecoveryPointMembership(uniqueID);
		if (rpm == null)
			return null;
		BlockStoreKey blockStoreKey = new BlockStoreKey(
				this.dbContext.getDiskSafePath(), uniqueID);
		if (!BlockStoreRegistry.getFileForBlockStore(blockStoreKey).exists())
			return null;
		BlockStore2 bs = blockStoreManager.getBlockStore(blockStoreKey);
		return bs.openRecoveryPoint(rpm.getBlockStoreRPID(), cipher);
	}

	/**
	 * Returns false, without changing anything, when the device has no membership here, the
	 * membership is not COMPLETE, or its recovery point id is -1. Otherwise it marks the member
	 * DELETED, clears its key, deletes the block-store recovery point if it exists and commits. If
	 * deletion throws, the DELETED state is rolled back in the database but stays on the in-memory
	 * member.
	 */
	public boolean deleteMembership(String uniqueID, Cipher cipher,
			BlockStoreSignal blockStoreSignal,
			DeleteProgressListener deleteProgressListener)
			throws BlockStoreException, InterruptedException {
		if (this.dbContext == null) {
			throw new IllegalStateException("Database context has not been set");
		}
		RecoveryPointMembership targetMember = null;
		for (RecoveryPointMembership m : recoveryPointMemberships) {
			if (m.getUniqueID().equals(uniqueID)) {
				targetMember = m;
				break;
			}
		}
		if (targetMember == null)
			return false;
		if (targetMember.getState() != MemberState.COMPLETE)
			return false;
		if (targetMember.getBlockStoreRPID() == -1L)
			return false;

		BlockStoreKey blockStoreKey = new BlockStoreKey(
				this.dbContext.getDiskSafePath(), uniqueID);

		EntityManager em = this.dbContext.getEm();
		DiskSafeMetaDataEAOFactory.create(em);

		EntityTransaction transaction = em.getTransaction();
		boolean commit = false;
		transaction.begin();
		try {
			BlockStore2 blockStore = blockStoreManager
					.getBlockStore(blockStoreKey);
			// Returning here leaves commit false, so the outer finally rolls back the still-active
			// transaction.
			if (blockStore == null) {
				return false;
			}

			try {
				targetMember.setState(MemberState.DELETED);
				targetMember.setSessionKey(null);
				em.merge(targetMember);
				if (blockStore.doesRecoveryPointExist(targetMember
						.getBlockStoreRPID())) {
					blockStore.deleteRecoveryPoint(
							targetMember.getBlockStoreRPID(), cipher,
							blockStoreSignal, deleteProgressListener);
				}
			} finally {
				// The block store goes back to the pool whether deletion succeeds or throws.
				blockStoreManager.returnBlockStore(blockStoreKey, blockStore);
			}

			commit = true;
		} finally {
			if (transaction.isActive()) {
				if (commit)
					transaction.commit();
				else
					transaction.rollback();
			}
		}
		return true;
	}

	void setEncType(EncryptionType encType) {
		this.encType = encType;
	}

	void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	void setDbContext(DBContext dbContext) {
		this.dbContext = dbContext;
	}

	void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public File getDiskSafePath() {
		return this.dbContext.getDiskSafePath();
	}

	void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * Picks the readable member whose mount point is the longest token prefix of fsPath. With
	 * mount points "C:\" giving [C:] and "C:\Data" giving [C:, Data], the path [C:, Data, a.txt]
	 * selects the second member and leaves [a.txt]. When no member matches, the whole path goes to
	 * a synthetic root file system that lists the collected mount points.
	 */
	private BSFSPath openFSPath(List<String> fsPath)
			throws MetaDataException, BlockStoreException, IOException,
			FsException {
		String deviceForPath = null;
		RecoveryPointMembership rpm = null;
		// Starting at -1 lets a root mount point, which tokenizes to an empty list of length 0,
		// still count as a match.
		int tokenMatchLength = -1;
		// Collects the mount points of every readable member, including ones that don't match, to
		// build the synthetic root.
		Collection<List<String>> mountPoints = new ArrayList<List<String>>();

		for (RecoveryPointMembership member : this.recoveryPointMemberships) {
			if (!member.canReadFiles())
				continue;
			FileSystemProperties fsp = member.lastFileSystemProperties;
			Collection<String> memberMountPoints = fsp.getMountPoints();
			for (String mp : memberMountPoints) {
				List<String> mountPointTokens = tokenizePath(mp);
				mountPoints.add(mountPointTokens);
				if (isPathUnderDir(fsPath, mountPointTokens)) {
					if (mountPointTokens.size() > tokenMatchLength) {
						tokenMatchLength = mountPointTokens.size();
						rpm = member;
					}
				}

			}
		}
		FileSystem fs = null;
		List<String> pathUnderFS = null;
		if (deviceForPath != null || rpm != null) {
			String devID = rpm.getUniqueID();
			BSFileSystem bsfs = this.deviceToFS.get(devID);
			// Each device's file system is opened only once; later calls reuse the cached entry.
			if (bsfs == null) {
				BlockStoreKey blockStoreKey = new BlockStoreKey(
						this.dbContext.getDiskSafePath(), devID);
				if (!BlockStoreRegistry.getFileForBlockStore(blockStoreKey)
						.exists())
					throw new MetaDataException(BLOCK_STORE_NOT_FOUND_FOR,
							devID);
				BlockStore2 bs = blockStoreManager.getBlockStore(blockStoreKey);
				RecoveryPoint2 rp2 = null;
				boolean cached = false;
				try {
					rp2 = bs.openRecoveryPoint(
							rpm.getBlockStoreRPID(), this.cipher);
					FileSystem deviceFS = rp2.openAsFileSystem();
					bsfs = new BSFileSystem(blockStoreKey, bs, rp2, deviceFS);
					// On NTFS, the system metadata files listed in specialNtfsFiles are hidden
					// from the root.
					if (deviceFS != null && deviceFS instanceof NtfsFileSystem) {
						deviceFS.setEntriesToCleanFromRoot(specialNtfsFiles);
					}
					this.deviceToFS.put(devID, bsfs);
					cached = true;
				} finally {
					// Only what is cached is released by close().
					if (!cached) {
						if (rp2 != null)
							rp2.close();
						blockStoreManager.returnBlockStore(blockStoreKey, bs);
					}
				}
			}
			fs = bsfs.getFileSystem();
			pathUnderFS = new LinkedList<String>(fsPath);
			// Removes the matched mount point's tokens from the front of the path copy, leaving
			// the path inside the device.
			pathUnderFS.subList(0, tokenMatchLength).clear();
		} else {
			// Built once per instance, so it reflects only the mount points gathered on the first
			// call that needed it.
			if (fakeRootFileSystem == null)
				this.fakeRootFileSystem = new FakeFileSystem(mountPoints,
						getCreatedOnTimestamp());
			fs = fakeRootFileSystem;
			pathUnderFS = new LinkedList<String>(fsPath);
		}

		return new BSFSPath(fs, pathUnderFS);
	}

	/**
	 * Compares the first path token with each member's primary mount point after one trailing
	 * backslash is removed, so "C:\" matches [C:, ...]. Returns "" when nothing matches. The path
	 * must not be empty, because get(0) is called on it.
	 */
	public String getDeviceIDFromPath(List<String> path) {
		String deviceID = "";

		for (RecoveryPointMembership rpm : this.recoveryPointMemberships) {
			String mountPoint = rpm.getPrimaryMountPoint();
			if (mountPoint.endsWith("\\"))
				mountPoint = mountPoint.substring(0, mountPoint.length() - 1);

			if (mountPoint.equals(path.get(0))) {
				deviceID = rpm.getUniqueID();
				break;
			}
		}

		if (deviceID.equals("")) {
		}

		return deviceID;
	}

	/**
	 * Opens the file system for fsPath, caching it on first use, then reads the inode straight
	 * from iptr and skips the path lookup. A null iptr returns null only after the file system is
	 * opened. Every failure is wrapped in MetaDataException together with a copy of the path.
	 */
	public Inode openFSInodeFast(List<String> fsPath, InodePtr iptr)
			throws MetaDataException {
		try {
			FileSystem fs = openFSPath(fsPath).getFileSystem();

			if (iptr == null)
				return null;

			return fs.getInode(iptr);
		} catch (BlockStoreException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (FsException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (IOException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		}
	}

	/**
	 * Resolves the path inside the chosen file system and returns null when no inode pointer is
	 * found for it.
	 */
	public Inode openFSInode(List<String> fsPath) throws MetaDataException {
		try {
			BSFSPath bspath = openFSPath(fsPath);
			List<String> pathUnderFS = bspath.getPathUnderFS();
			FileSystem fs = bspath.getFileSystem();
			InodePtr iptr = fs.getInodeByPathTokens(pathUnderFS);
			if (iptr == null)
				return null;

			return fs.getInode(iptr);
		} catch (BlockStoreException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (FsException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (IOException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		}
	}

	/**
	 * Resolves like openFSInode, then loads the object through the file system's cache. For
	 * directories, it removes the "." and ".." entries from the inode-pointer map before
	 * returning.
	 */
	public FsObject openFSObject(List<String> fsPath) throws MetaDataException {
		try {
			BSFSPath bspath = openFSPath(fsPath);
			List<String> pathUnderFS = bspath.getPathUnderFS();
			FileSystem fs = bspath.getFileSystem();
			InodePtr iptr = fs.getInodeByPathTokens(pathUnderFS);
			if (iptr == null)
				return null;
			Inode inode = fs.getInode(iptr);
			if (inode == null)
				return null;
			FsObject obj = fs.getObjectUsingCache(iptr, inode);
			if (obj != null && obj instanceof Directory) {
				Directory d = (Directory) obj;
				d.getInodePtrMap().remove(".");
				d.getInodePtrMap().remove("..");
			}
			return obj;
		} catch (BlockStoreException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (FsException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		} catch (IOException e) {
			throw new MetaDataException(e, FAILED_TO_OPEN_FILE, new ArrayList<String>(
					fsPath));
		}
	}

	/**
	 * Paths that begin with "/" are split on "/"; all others are split on backslash. For example,
	 * "/home/user/" gives [home, user] because split drops trailing empty strings, and "C:\Data"
	 * gives [C:, Data]. A lone "/" gives [""], which the loop reduces to an empty list.
	 */
	public static List<String> tokenizePath(String path) {
		List<String> pathTokens = null;
		if (path.startsWith("/")) {
			String[] parts = path.substring(1).split("/");
			pathTokens = new LinkedList<String>(Arrays.asList(parts));
		} else {
			String[] parts = path.split("\\\\");
			pathTokens = new LinkedList<String>(Arrays.asList(parts));
		}
		for (int i = 0; i < pathTokens.size(); ++i) {
			if (pathTokens.get(i).equals(""))
				pathTokens.remove(i);
		}
		return pathTokens;
	}

	/**
	 * True when dir is a prefix of path. An empty dir is a prefix of everything, so a root mount
	 * point "/" matches any path.
	 */
	static boolean isPathUnderDir(List<String> path, List<String> dir) {
		// The match is case-sensitive, and it fails as soon as the path runs out before dir does.
		for (int i = 0; i < dir.size(); ++i) {
			if (i >= path.size())
				return false;
			if (!dir.get(i).equals(path.get(i)))
				return false;
		}
		return true;
	}

	public RecoveryPointState getState() {
		return state;
	}

	public void setState(RecoveryPointState state) {
		this.state = state;
	}

	/**
	 * Sets DELETED and saves at once, whatever the current state.
	 */
	public void setAsDeleted() {
		this.state = RecoveryPointState.DELETED;
		this.save();
	}

	public void setAsLocked() {
		// Recovery point must be available to be locked
		if (this.state != RecoveryPointState.AVAILABLE)
			throw new IllegalArgumentException(
					"Only available recovery points can be locked");
		// The state changes only after the check passes, so a rejected call leaves both memory and
		// database untouched.
		this.setState(RecoveryPointState.LOCKED);
		this.save();
	}

	/**
	 * The reverse of setAsLocked: LOCKED becomes AVAILABLE and is saved at once; any other state
	 * throws IllegalArgumentException.
	 */
	public void setAsUnlocked() throws IllegalStateException {
		if (this.state != RecoveryPointState.LOCKED) {
			throw new IllegalArgumentException(
					"Only locked recovery points can be unlocked");
		} else {
			this.setState(RecoveryPointState.AVAILABLE);
			this.save();
		}
	}

	public boolean hasMembership() {
		if (recoveryPointMemberships.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Stops at the first COMPLETE member; an empty set gives false.
	 */
	public boolean isAnyMemberComplete() {
		boolean complete = false;
		for (RecoveryPointMembership m : recoveryPointMemberships) {
			if (m.getState() == MemberState.COMPLETE) {
				complete = true;
				break;
			}
		}

		return complete;
	}

	/**
	 * Writes the id padded to five characters, a state code, then each member's mount points; id
	 * 42 in state AVAILABLE starts with "RP #   42 A  ". State must not be null, because switching
	 * on a null enum throws NullPointerException.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("RP #%5d ", getId()));
		switch (getState()) {
		case AVAILABLE:
			sb.append("A  ");
			break;
		case BACKINGUP:
			sb.append("BR ");
			break;
		case DELETED:
			sb.append("DD ");
			break;
		case DELETING:
			sb.append("DR ");
			break;
		case LOCKED:
			sb.append("L  ");
			break;
		case BACKUP_INTERRUPTED:
			sb.append("BI  ");
			break;
		case DELETE_INTERRUPTED:
			sb.append("DI  ");
			break;
		default:
			sb.append("?  ");
			break;
		}
		for (RecoveryPointMembership rpm : getRecoveryPointMemberships()) {
			sb.append(" " + rpm.getMountPointsAsString());
		}

		return sb.toString();
	}

	/*
	 * NTFS system files that are hidden from the root of an NTFS file system.
	 */
	static final Set<String> specialNtfsFiles = new HashSet<String>() {
		{
			add("$AttrDef");
			add("$BadClus");
			add("$Bitmap");
			add("$Boot");
			add("$Extend");
			add("$Extended");
			add("$LogFile");
			add("$MFT");
			add("$MFTfile");
			add("$MFTMirr");
			add("$Root");
			add("$Secure");
			add("$UpCase");
			add("$Volume");
			add("$ObjId");
			add("$Quota");
			add("$Reparse");
			add("$UsnJrnl");
		}
	};

	public OSType getOsType() {
		return osType;
	}

	public void setOsType(OSType osType) {
		this.osType = osType;
	}

	/**
	 * A null OS type yields "/", the same as UNKNOWN and LINUX.
	 */
	public String getPathSeparator() {
		if (this.osType == null)
			return "/"; // No OS type set; default to the UNIX separator
		else
			return this.osType.getPathSeparator();
	}

	/**
	 * Only WINDOWS counts as multi-rooted; null, UNKNOWN and LINUX give false.
	 */
	public boolean isMultiRooted() {
		if (this.osType == OSType.WINDOWS)
			return true;
		else
			return false;
	}
}
