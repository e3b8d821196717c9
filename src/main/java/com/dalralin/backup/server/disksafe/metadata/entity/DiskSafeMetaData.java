/*
 * Persists one disk safe's settings as a JPA entity and is the entry point for its recovery
 * points, devices, encryption key and compression settings. The static create and open methods
 * check the directory and look up an EntityManagerFactory for its metadata subdirectory. They then
 * bind the object to a DBContext holding the path and an EntityManager; close() clears that
 * context, after which most methods throw IllegalStateException. Nearly every change runs in its
 * own transaction on that shared EntityManager, committed only when a flag is set at the end and
 * rolled back otherwise. Starting a recovery point, opening one for deletion and starting a vacuum
 * first take a non-blocking one-writer lock per disk safe path, and each recovery point also gets
 * its own read/write lock from the lock holder.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.AbstractBlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStorePool;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.PasswordCrypto;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAO;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAOFactory;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.IDiskSafeLockHolder;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataManagerImpl;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.DeviceType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;

import java.io.File;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.Query;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.CollectionOfElements;

/**
 * A disk safe has a directory structure that looks like:
 *
 * diskSafePath/ metadata/ blockstore/
 *
 * You must handle your own locking / concurrency. If one thread is doing
 * something with it and you try to use it in another thread, the outcome is
 * indeterminate.
 *
 */
@Entity
public class DiskSafeMetaData implements Serializable {
	/**
	 * Stamped into each new disk safe by the constructor and compared against the stored version
	 * in open: anything above it is refused as too new, and version 1 is refused as too old.
	 */
	public static final int CURRENT_VERSION = 2;

	static final long serialVersionUID = 1L;

	@Id
	private String uuid;

	@Column
	private int version;

	@Column
	private EncryptionType encType;

	/**
	 * The disk safe's secret key as wrapped by PasswordCrypto under the user's password; null
	 * until encryptionInit runs, and rewrapped by changePassword. newRecoveryPoint copies this
	 * value into each new recovery point.
	 */
	@Column
	private byte[] encryptedKey;

	/**
	 * MD5 digest of the unwrapped secret key, written once by encryptionInit. checkPassword
	 * unwraps encryptedKey and compares its digest with this, so a password is accepted only when
	 * it yields the very same key bytes.
	 */
	@Column
	private byte[] backupKeyMD5;

	/**
	 * Compression applied to recovery points begun from now on; newRecoveryPoint copies it into
	 * each one, so changing it through setCompression leaves earlier points as they were.
	 */
	@Column
	private CompressionType compType;

	/**
	 * Every compression type that newRecoveryPoint has handed to a recovery point, kept as a set
	 * so repeats collapse; the constructor starts it empty.
	 */
	@Column
	@CollectionOfElements
	private Set<CompressionType> usedCompTypes;

	/**
	 * Compression level stored beside compType; setCompression stores 0 when given null.
	 */
	@Column
	private int compLevel;

	/**
	 * When true, shouldBackupDevice answers true for any device and allSelectedDevicesDisabled
	 * answers false, without reading per-device enabled flags; the constructor starts it at true.
	 */
	@Column
	private boolean backupAllFoundDevices;

	/**
	 * Holds the disk safe path and the EntityManager every transaction here runs on. Null means
	 * closed: it is null after the Hibernate constructor alone and after close(), and most methods
	 * then throw IllegalStateException.
	 */
	@Transient
	private transient DBContext dbContext;

	/**
	 * Source of the shared locks: the one-writer lock keyed by disk safe path and the per-point
	 * read/write lock keyed by path plus recovery point id; set by create and open.
	 */
	@Transient
	private transient IDiskSafeLockHolder dsLockHolder;

	/**
	 * Records that this instance holds the one-writer lock, so lockOneWriterLock takes it at most
	 * once and close() knows to release it.
	 */
	@Transient
	private transient boolean lockedWithOneWriterLock = false;

	@Transient
	private transient boolean lockedBigDiskSafeLockForReading = false;

	@Transient
	private transient boolean lockedBigDiskSafeLockForWriting = false;

	/**
	 * Blowfish decryption cipher built by decryptUsingPassword; openRecoveryPointForReading hands
	 * this same instance to each recovery point it opens, and it stays null until a correct
	 * password has been given.
	 */
	@Transient
	private transient Cipher cipher;

	/**
	 * Message keys thrown with MetaDataException; the annotation carries the English text, and
	 * where that text has {0}, the throw site passes one extra argument such as the disk safe path
	 * or a device id.
	 */
	@I18NMessage("Cannot create disk safe at {0} because it is not a directory")
	public static final String CAN_NOT_CREATE_PATH_IS_NOT_A_DIRECTORY = "Errors.Metadata.cannot-create-disk-safe-because-it-is-not-a-directory";

	@I18NMessage("Cannot create disk safe at {0} because the path does not exist")
	public static final String CAN_NOT_CREATE_PATH_DOES_NOT_EXIST = "Errors.Metadata.cannot-create-disk-safe-because-path-does-not-exist";

	@I18NMessage("Cannot open disk safe at {0} because it is not a directory")
	public static final String CAN_NOT_OPEN_PATH_IS_NOT_A_DIRECTORY = "Errors.Metadata.cannot-open-disk-safe-because-it-is-not-a-directory";

	@I18NMessage("Cannot open disk safe at {0} because the path does not exist")
	public static final String CAN_NOT_OPEN_PATH_DOES_NOT_EXIST = "Errors.Metadata.cannot-open-disk-safe-because-path-does-not-exist";

	@I18NMessage("Cannot create disk safe at {0} because the directory is not empty")
	public static final String DIRECTORY_IS_NOT_EMPTY = "Errors.Metadata.cannot-create-disk-safe-because-the-directory-is-not-empty";

	@I18NMessage("Cannot create disk safe at {0} "
			+ "because the directory already exists and an IO error occured reading the directory")
	public static final String DIRECTORY_IO_ERROR = "Errors.Metadata.cannot-create-disk-safe-because-the-directory-is-exists-and-io-error";

	@I18NMessage("Disk Safe is already closed")
	public static final String DISK_SAFE_IS_ALREADY_CLOSED = "Errors.Metadata.disk-safe-is-already-closed";

	@I18NMessage("Disk Safe is closed")
	public static final String DISK_SAFE_IS_CLOSED = "Errors.Metadata.disk-safe-is-closed";

	@I18NMessage("Encryption has not been initialized")
	public static final String ENCRYPTION_HAS_NOT_BEEN_INITIALIZED = "Errors.Metadata.Encryption-has-not-been-initialized";

	@I18NMessage("Encryption has already been initialized")
	public static final String ENCRYPTION_HAS_ALREADY_BEEN_INITIALIZED = "Errors.Metadata.Encryption-has-already-been-initialized";

	@I18NMessage("Disk Safe is not encrypted")
	public static final String DISK_SAFE_IS_NOT_ENCRYPTED = "Errors.Metadata.Disk-Safe-is-not-encrypted";

	@I18NMessage("Disk Safe does not contain device ({0})")
	public static final String DISK_SAFE_DOES_NOT_CONTAIN_DEVICE = "Errors.Metadata.disk-safe-does-not-contain-device";

	@I18NMessage("Cannot open disk safe for writing")
	public static final String CANNOT_OPEN_DISK_SAFE_FOR_WRITING = "Errors.Metadata.Cannot-open-disk-safe-for-writing";

	@I18NMessage("Failed to delete file ({0})")
	public static final String FAILED_TO_DELETE_FILE = "Errors.Metadata.Failed-to-delete-file";

	@I18NMessage("Incorrect password")
	public static final String INCORRECT_PASSWORD = "Errors.Metadata.Incorrect-password";

	@I18NMessage("Could not create metadata directory at {0}")
	public static final String COULD_NOT_CREATE_METADATA_DIR = "Errors.Metadata.could-not-create-metadata-directory";

	@I18NMessage("Could not create disk safe directory at {0}")
	public static final String COULD_NOT_CREATE_DISKSAFE_DIR = "Errors.Metadata.could-not-create-disksafe-directory";

	@I18NMessage("Path must be absolute")
	public static final String PATH_MUST_BE_ABSOLUTE = "Errors.Metadata.path-must-be-absolute";

	@I18NMessage("Failed to clean up recovery point {0}")
	public static final String FAILED_TO_CLEAN_UP_RECOVERY_POINT = "Errors.Metadata.failed-to-clean-up-recovery-point";

	@I18NMessage("The disk safe version is too new.  Please upgrade your CDP Server.")
	public static final String DISK_SAFE_TOO_NEW = "Errors.Metadata.disk-safe-is-too-new";

	@I18NMessage("The disk safe version is too old.")
	public static final String DISK_SAFE_TOO_OLD = "Errors.Metadata.disk-safe-is-too-old";

	@I18NMessage("Could not check data for device ''{0}''")
	public static final String COULD_NOT_CHECK_DATA_FOR_DEVICE = "Errors.Metadata.could-not-check-data-for-device";

	@I18NMessage("Could not return block store")
	public static final String COULD_NOT_RETURN_BLOCK_STORE = "Errors.Metadata.could-not-return-block-store";

	/**
	 * Subdirectory of the disk safe path that holds the metadata database; create, open, destroy
	 * and close all derive it the same way, so they look up or tear down the same
	 * EntityManagerFactory.
	 */
	public static final String METADATA_DIR = "metadata";

	/**
	 * Creates a disk safe at diskSafePath using encType
	 * 
	 * @throws MetaDataException
	 *             when the specified diskSafePath cannot be created as a new
	 *             disk safe.
	 */
	public static DiskSafeMetaData create(File diskSafePath, EncryptionType encType, IDiskSafeLockHolder dsLockHolder)
			throws MetaDataException {
		// Checked before the path is touched, so a null type leaves the file system unchanged.
		if (encType == null) {
			throw new IllegalArgumentException("Encryption type is null");
		}
		// 1. Create new metadata directory
		if (!diskSafePath.isAbsolute()) {
			throw new MetaDataException(PATH_MUST_BE_ABSOLUTE, diskSafePath);
		} else if (diskSafePath.exists()) {
			// An existing path is accepted only as an empty, readable directory; for example a
			// directory holding one file fails with DIRECTORY_IS_NOT_EMPTY, and a directory whose
			// listing returns null fails with DIRECTORY_IO_ERROR.
			if (!diskSafePath.isDirectory()) {
				throw new MetaDataException(CAN_NOT_CREATE_PATH_IS_NOT_A_DIRECTORY, diskSafePath);
			} else if (diskSafePath.list() == null) {
				throw new MetaDataException(DIRECTORY_IO_ERROR, diskSafePath);
			} else if (diskSafePath.list().length > 0) {
				throw new MetaDataException(DIRECTORY_IS_NOT_EMPTY, diskSafePath);
			}
		} else {
			// A missing path is created together with any missing parents; a false return from
			// mkdirs stops creation before any metadata is written.
			if (!diskSafePath.mkdirs()) {
				throw new MetaDataException(COULD_NOT_CREATE_DISKSAFE_DIR, diskSafePath);
			}
		}

		final File metaDataDir = new File(diskSafePath, METADATA_DIR);

		// The factory is looked up by the metadata directory, and the EntityManager made from it
		// is kept in the DBContext for the whole life of the returned object.
		final EntityManagerFactory emf = MetaDataManagerImpl.getEntityManagerFactory(metaDataDir);

		final EntityManager em = emf.createEntityManager();

		DiskSafeMetaDataEAO diskSafeMetaDataEAO;
		DiskSafeMetaData diskSafeMetaData;

		// The commit flag is set only after createMetaData returns; if anything throws first, the
		// finally block rolls back so no half-made metadata row is committed. The isActive check
		// keeps the finally from acting on a transaction that is no longer running.
		boolean commit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			diskSafeMetaDataEAO = DiskSafeMetaDataEAOFactory.create(em);
			diskSafeMetaData = new DiskSafeMetaData();
			diskSafeMetaData.setDbContext(new DBContext(diskSafePath, metaDataDir, emf, em));
			diskSafeMetaData.setDiskSafeLockHolder(dsLockHolder);
			diskSafeMetaData.setEncryptionType(encType);
			// Type, lock holder and context are set before the row is created, so the stored row
			// carries the chosen encryption type along with the constructor's defaults.
			diskSafeMetaDataEAO.createMetaData(diskSafeMetaData);
			commit = true;
		} finally {
			if (tx.isActive()) {
				if (commit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}

		return diskSafeMetaData;
	}

	public static DiskSafeMetaData open(File diskSafePath, IDiskSafeLockHolder dsLockHolder) throws MetaDataException {
		// Opens an existing disk safe by checking the path, reading the stored metadata version
		// and loading the metadata row into an object bound to a fresh DBContext. A version above
		// CURRENT_VERSION or equal to 1 throws inside the transaction, which is then rolled back;
		// with CURRENT_VERSION at 2, a stored version of 2 goes on to openMetaData.
		if (!diskSafePath.exists()) {
			throw new MetaDataException(CAN_NOT_OPEN_PATH_DOES_NOT_EXIST, diskSafePath);
		} else if (!diskSafePath.isDirectory()) {
			throw new MetaDataException(CAN_NOT_OPEN_PATH_IS_NOT_A_DIRECTORY, diskSafePath);
		}

		final File metaDataDir = new File(diskSafePath, METADATA_DIR);

		final EntityManagerFactory emf = MetaDataManagerImpl.getEntityManagerFactory(metaDataDir);

		final EntityManager em = emf.createEntityManager();

		DiskSafeMetaData diskSafeMetaData;

		boolean commit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			DiskSafeMetaDataEAO diskSafeMetaDataEAO = DiskSafeMetaDataEAOFactory.create(em);
			if (diskSafeMetaDataEAO.getMetaDataVersion() > CURRENT_VERSION)
				throw new MetaDataException(DISK_SAFE_TOO_NEW);
			if (diskSafeMetaDataEAO.getMetaDataVersion() == 1)
				throw new MetaDataException(DISK_SAFE_TOO_OLD);
			diskSafeMetaData = diskSafeMetaDataEAO.openMetaData();
			diskSafeMetaData.setDbContext(new DBContext(diskSafePath, metaDataDir, emf, em));
			diskSafeMetaData.setDiskSafeLockHolder(dsLockHolder);
			commit = true;
		} finally {
			if (tx.isActive()) {
				if (commit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}

		return diskSafeMetaData;
	}

	/**
	 * Some recovery points may have been left in a bad state because CDP server
	 * was shutdown mid-backup. Recovery points that are still backing up or
	 * deleting are cleaned up here.
	 * 
	 * @return the number of recovery points cleaned up
	 * @throws MetaDataException
	 */
	public int cleanupRunningRecoveryPoints() throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		// Counts every point the query finds, whether cleanupRecoveryPoint then removes it or
		// keeps it; for example two BACKINGUP points and one DELETING point give 3.
		int result = 0; // Number of recovery points cleaned up

		{
			// Find running recovery points
			final Query query = dbContext.getEm()
					.createQuery("FROM RecoveryPoint AS x WHERE x.state = ? or x.state = ?");
			query.setParameter(1, RecoveryPointState.BACKINGUP);
			query.setParameter(2, RecoveryPointState.DELETING);

			@SuppressWarnings("unchecked")
			final List<RecoveryPoint> runningRecoveryPoints = query.getResultList();
			result = runningRecoveryPoints.size();
			for (RecoveryPoint rp : runningRecoveryPoints) {
				rp.setDbContext(dbContext);
				// A point caught while BACKINGUP has its unfinished memberships dropped outright
				// (assumeBad true), while one caught while DELETING keeps them marked DELETED; in
				// both cases memberships whose data the block store already holds become COMPLETE.
				final boolean assumeBad = rp.getState() == RecoveryPointState.BACKINGUP;
				cleanupRecoveryPoint(rp.getId(), assumeBad);
			}
		}

		return result;
	}

	public String getUuid() {
		return uuid;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * You must
	 * 
	 * SecretKeySpec key = new SecretKeySpec(keyBts, "BLOWFISH") Cipher cipher =
	 * Cipher.getInstance("BLOWFISH");
	 * 
	 * @param secretKey
	 * @param password
	 * @throws MetaDataException
	 */
	public void encryptionInit(byte[] secretKey, String password) throws MetaDataException {
		// Wraps the secret key once under the password and records its MD5 digest in one
		// transaction. It refuses an unencrypted safe and any repeat call, since either stored
		// field being non-null counts as already initialized.
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		if (encType == EncryptionType.NONE) {
			throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
		}

		if (encryptedKey != null || backupKeyMD5 != null) {
			throw new MetaDataException(ENCRYPTION_HAS_ALREADY_BEEN_INITIALIZED);
		}

		EntityManager em = dbContext.getEm();

		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			// The fields are assigned between begin and commit, so they reach the database at
			// commit while this object is managed by the context's EntityManager.
			encryptedKey = PasswordCrypto.encrypt(secretKey, password);

			final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			backupKeyMD5 = md5Digest.digest(secretKey);
			shouldCommit = true;
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider is raised as an Error rather than a MetaDataException, so
			// callers do not handle it as an ordinary failure.
			throw new Error("No MD5 algorithm found");
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	public void changePassword(String oldPassword, String newPassword) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		if (encType == EncryptionType.NONE) {
			throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
		}

		if (encryptedKey == null) {
			throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
		}

		EntityManager em = dbContext.getEm();

		// The old password is applied by unwrapping the key before any transaction begins; a
		// GeneralSecurityException from that step becomes INCORRECT_PASSWORD with nothing changed.
		// Only encryptedKey is rewritten, and backupKeyMD5 is left as it was.
		byte[] backupKey = null;
		try {
			backupKey = PasswordCrypto.decrypt(encryptedKey, oldPassword);
		} catch (GeneralSecurityException e) {
			throw new MetaDataException(INCORRECT_PASSWORD);
		}

		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			encryptedKey = PasswordCrypto.encrypt(backupKey, newPassword);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	public boolean checkPassword(String password) throws MetaDataException {
		// Needs no open DBContext, since it reads only stored fields. A password is accepted only
		// when unwrapping succeeds and the MD5 of the result equals backupKeyMD5; any
		// GeneralSecurityException while unwrapping is reported as false rather than thrown.
		if (encType == EncryptionType.NONE) {
			throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
		}

		if (encryptedKey == null) {
			throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
		}

		try {
			byte[] backupKey = PasswordCrypto.decrypt(encryptedKey, password);
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			byte[] keyMD5 = md5Digest.digest(backupKey);
			return Arrays.equals(backupKeyMD5, keyMD5);
		} catch (NoSuchAlgorithmException e) {
			throw new Error("Couldn't find MD5 algorithm");
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public void decryptUsingPassword(String password) throws MetaDataException {
		// The password is checked first, then the key is unwrapped a second time to build the
		// cipher, set up to decrypt Blowfish in ECB mode with PKCS5 padding. Recovery points
		// opened for reading after this call receive it.
		if (!this.checkPassword(password)) {
			throw new MetaDataException(INCORRECT_PASSWORD);
		}

		try {
			byte[] backupKey = PasswordCrypto.decrypt(encryptedKey, password);
			SecretKeySpec keySpec = new SecretKeySpec(backupKey, "BLOWFISH");
			cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (GeneralSecurityException e) {
			throw new MetaDataException(INCORRECT_PASSWORD);
		}
	}

	/**
	 * @param diskSafePath
	 *            the disk safe to destroy
	 */
	public static void destroy(File diskSafePath) {
		// The EntityManagerFactory for the metadata directory is torn down before its files are
		// removed, then the whole directory tree is deleted depth-first.
		MetaDataManagerImpl.destroyEntityManagerFactory(new File(diskSafePath, METADATA_DIR));
		deleteDir(diskSafePath);
	}

	public static void close(File diskSafePath) {
		// Tears down only the EntityManagerFactory for this path; the files and any instance's
		// close() state are left as they are.
		MetaDataManagerImpl.destroyEntityManagerFactory(new File(diskSafePath, METADATA_DIR));
		return;
	}

	private static boolean deleteDir(File dir) {
		// Deletes children before their directory, since File.delete removes only empty
		// directories. The first child that cannot be deleted stops the walk and returns false,
		// leaving the remaining entries in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String element : children) {
				boolean success = deleteDir(new File(dir, element));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public File getDiskSafePath() {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}
		return dbContext.getDiskSafePath();
	}

	public void setDbContext(DBContext dbContext) {
		this.dbContext = dbContext;
	}

	private DBContext getDbContext() {
		return dbContext;
	}

	/**
	 * You should use create(...) instead. Default constructor is provided for
	 * hibernate. If you use this directly, dbContext will be null.
	 * 
	 * If you need to hold onto a handle to this object while the server runs,
	 * consider making the fields that are needed in memory a separate immutable
	 * class.
	 */
	@SuppressWarnings("unused")
	protected DiskSafeMetaData() {
		// Defaults for a brand-new disk safe: a fresh random UUID as key, the current version, no
		// encryption or compression, and all found devices backed up. When Hibernate loads a
		// stored row through this constructor, these values are replaced by the stored ones.
		uuid = UUID.randomUUID().toString();
		version = CURRENT_VERSION;

		encType = EncryptionType.NONE;
		compType = CompressionType.NONE;
		backupAllFoundDevices = true;
		usedCompTypes = new HashSet<CompressionType>();
	}

	public boolean isOpen() {
		return dbContext != null;
	}

	public boolean isEncrypted() {
		return encType != EncryptionType.NONE;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public byte[] getBackupKeyMD5() {
		return backupKeyMD5;
	}

	/**
	 * Usage note: This metadata object cannot be used after it is closed
	 */
	public void close() {
		// Only the one-writer lock is released here, and only if this instance took it. Clearing
		// dbContext marks the object closed; isOpen then returns false, most methods throw
		// IllegalStateException, and a second close throws.
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is already closed");
		}
		if (lockedWithOneWriterLock) {
			dsLockHolder.getDiskSafeOneWriterLock(dbContext.getDiskSafePath()).unlock();
			lockedWithOneWriterLock = false;
		}
		dbContext = null;
		return;
	}

	/* some operations are allowed concurrently, others are not */
	private void lockOneWriterLock() throws MetaDataException {
		// The lock is shared by all metadata objects for the same disk safe path. tryLock does not
		// wait, so if another holder has it the caller gets CANNOT_OPEN_DISK_SAFE_FOR_WRITING at
		// once; once held, later calls on this instance do nothing until close() releases it.
		if (!lockedWithOneWriterLock) {
			if (!dsLockHolder.getDiskSafeOneWriterLock(dbContext.getDiskSafePath()).tryLock()) {
				throw new MetaDataException(CANNOT_OPEN_DISK_SAFE_FOR_WRITING);
			}
			lockedWithOneWriterLock = true;
		}
	}

	private void lockBigDiskSafeLockForReading() throws MetaDataException {
		lockedBigDiskSafeLockForReading = true;
		if (!dsLockHolder.getDiskSafeBigReadWriteLock(dbContext.getDiskSafePath()).readLock().tryLock()) {
			throw new MetaDataException(CANNOT_OPEN_DISK_SAFE_FOR_WRITING);
		}
	}

	private void lockBigDiskSafeLockForWriting() throws MetaDataException {
		lockedBigDiskSafeLockForWriting = true;
		if (!dsLockHolder.getDiskSafeBigReadWriteLock(dbContext.getDiskSafePath()).writeLock().tryLock()) {
			throw new MetaDataException(CANNOT_OPEN_DISK_SAFE_FOR_WRITING);
		}
	}

	/**
	 * Begins a new recovery point. The returned RecoveryPoint object can be
	 * modified to reflect data in the recovery point such as addMemembership().
	 * 
	 * Once you are finished with the returned object, you should call
	 * RecoveryPoint.close() on it.
	 * 
	 * @throws MetaDataException
	 */
	public RecoveryPoint newRecoveryPoint(RecoveryPoint.OSType osType) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		if (encType != EncryptionType.NONE && encryptedKey == null) {
			/*
			 * The metadata is encrypted, but the password has not been used to
			 * encrypt the key. New recovery points will not be encrypted and
			 * decryptable until this is done.
			 */
			throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
		}

		// The point is created and filled inside one transaction. The writer lock is taken after
		// the point exists, so if tryLock fails the exception leaves shouldCommit false and the
		// new point is rolled back. The per-point lock is looked up by rp.getId(), so it needs the
		// id that createRecoveryPoint produced.
		boolean shouldCommit = false;
		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			RecoveryPoint rp = DiskSafeMetaDataEAOFactory.create(em).createRecoveryPoint();
			rp.setDbContext(dbContext);
			rp.setEncType(encType);
			rp.setEncryptedKey(encryptedKey);
			rp.setCompressionType(compType);
			rp.setState(RecoveryPointState.BACKINGUP);
			rp.setOsType(osType);
			// Recording the type here keeps a list of every compression type handed to a point,
			// even after setCompression later changes compType.
			usedCompTypes.add(compType);

			lockOneWriterLock();

			rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
			// The point is returned locked for writing and in state BACKINGUP; if the process
			// stops before it leaves that state, cleanupRunningRecoveryPoints later treats it as
			// bad.
			rp.lockForWriting();
			shouldCommit = true;
			return rp;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	/**
	 * Opens a recovery point for reading. Requests a lock on the RPLock
	 * corresponding to this recoveryPointId.
	 * 
	 * @param recoveryPointId
	 * 
	 * @return A newly opened RecoveryPoint object that is now locked for
	 *         reading. When you are finished with this object, you MUST call
	 *         open() on it.
	 * @throws MetaDataException
	 */
	public RecoveryPoint openRecoveryPointForReading(long recoveryPointId) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		RecoveryPoint rp;
		boolean shouldCommit = false;
		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			// An unknown id throws inside the transaction, which is rolled back. A found point is
			// bound to this safe's context, given the per-point lock for its id, locked for
			// reading and handed the cipher, which is null unless decryptUsingPassword has run.
			rp = DiskSafeMetaDataEAOFactory.create(em).findRecoveryPoint(recoveryPointId);
			if (rp == null) {
				throw new MetaDataException("Failed to open recovery point");
			}
			rp.setDbContext(getDbContext());
			rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
			rp.lockForReading();
			rp.setCipher(cipher);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}

		return rp;
	}

	public RecoveryPoint openRecoveryPointForDeleting(long recoveryPointId) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		RecoveryPoint rp;
		boolean shouldCommit = false;
		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			// Takes the safe-wide writer lock before the per-point write lock, the same order
			// newRecoveryPoint uses. State DELETING is merged and committed, so if deletion is cut
			// short cleanupRunningRecoveryPoints finds the point and cleans it with assumeBad
			// false.
			rp = DiskSafeMetaDataEAOFactory.create(em).findRecoveryPoint(recoveryPointId);
			if (rp == null) {
				throw new MetaDataException("Failed to open recovery point");
			}
			rp.setDbContext(getDbContext());
			lockOneWriterLock();
			rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
			rp.lockForWriting();
			rp.setState(RecoveryPointState.DELETING);
			em.merge(rp);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
		return rp;
	}

	/**
	 * Gets the most recent available recovery point. 'Most recent' is based on
	 * the ID of the recovery point.
	 * 
	 * We assume that the most recent recovery point is the one with the largest
	 * ID. IDs are monotonically increasing.
	 * 
	 * @return The available RecoveryPoint with the largest ID, or null if there
	 *         is none.
	 */
	public RecoveryPoint getLatestRecoveryPoint() {
		// Sorts by id, largest first, then returns the first AVAILABLE point. For ids 3, 7 and 5
		// where 7 is DELETING and 5 is AVAILABLE, the order becomes 7, 5, 3 and 5 is returned;
		// null comes back when the list is empty or no point is AVAILABLE.
		List<RecoveryPoint> recoveryPoints = getRecoveryPoints();
		if (recoveryPoints.isEmpty()) {
			return null;
		}
		Collections.sort(recoveryPoints, new Comparator<RecoveryPoint>() {
			public int compare(RecoveryPoint rp1, RecoveryPoint rp2) {
				// Comparing rp2 to rp1 reverses the natural id order, giving descending ids.
				return rp2.getId().compareTo(rp1.getId());
			}
		});
		for (RecoveryPoint r : recoveryPoints) {
			if (r.getState() == RecoveryPointState.AVAILABLE) {
				return r;
			}
		}
		return null;
	}

	public List<RecoveryPoint> getRecoveryPoints() {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		final EntityManager em = dbContext.getEm();
		List<RecoveryPoint> ret;

		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			// The list comes straight from the EAO and is committed at once;
			// getLatestRecoveryPoint sorts it in place.
			ret = DiskSafeMetaDataEAOFactory.create(em).getRecoveryPoints();
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
		return ret;
	}

	public List<RecoveryPoint> getNondeletedRecoveryPoints() {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		final EntityManager em = dbContext.getEm();
		List<RecoveryPoint> ret;

		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			// Same transaction pattern as getRecoveryPoints; which points count as deleted is
			// decided by the EAO query.
			ret = DiskSafeMetaDataEAOFactory.create(em).getNondeletedRecoveryPoints();
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
		return ret;
	}

	/**
	 * Settles the unfinished memberships of a recovery point and removes the
	 * recovery point if no membership is left.
	 * 
	 * @param recoveryPointId
	 * @throws MetaDataException
	 * @return true if the recovery point was removed
	 */
	public boolean cleanupRecoveryPoint(long recoveryPointId, boolean assumeBad) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		boolean shouldCommit = false;
		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			RecoveryPoint rp = DiskSafeMetaDataEAOFactory.create(em).findRecoveryPoint(recoveryPointId);
			// An unknown id rolls back and returns false at once; the isActive check in the
			// finally then finds nothing left to do.
			if (rp == null) {
				tx.rollback();
				return false;
			}

			final BlockStorePool bsp = BlockStoreRegistry.getInstance();

			if (rp.hasMembership()) {
				final Iterator<RecoveryPointMembership> iter = rp.getRecoveryPointMemberships().iterator();
				while (iter.hasNext()) {
					final RecoveryPointMembership rpMembership = iter.next();

					// Only INCOMPLETE and DELETING memberships are settled; memberships in any
					// other state are left alone.
					if (rpMembership.getState() == RecoveryPointMembership.MemberState.INCOMPLETE
							|| rpMembership.getState() == RecoveryPointMembership.MemberState.DELETING) {
						final String uniqueID = rpMembership.getUniqueID();

						// The block store for a membership is keyed by the disk safe path and the
						// membership's unique id. It is borrowed only if its file exists, and
						// handed back to the pool in the finally even when the lookup throws.
						final BlockStoreKey blockStoreKey = new BlockStoreKey(dbContext.getDiskSafePath(), uniqueID);

						boolean blockStoreContainsRecoveryPointAndBlockStoreExists = false;
						if (BlockStoreRegistry.getFileForBlockStore(blockStoreKey).exists()) {
							final BlockStore2 bs = bsp.getBlockStore(blockStoreKey);
							try {
								if (bs.doesRecoveryPointExist(rpMembership.getBlockStoreRPID())) {
									// devices may have a half-finished membership
									// which is actually complete in the blockstore.
									blockStoreContainsRecoveryPointAndBlockStoreExists = true;
								}
							} finally {
								bsp.returnBlockStore(blockStoreKey, bs);
							}
						}
						// Three outcomes: data found in the block store marks the membership
						// COMPLETE; otherwise, with assumeBad, it is deleted from the database and
						// from the point's collection; otherwise it is kept and marked DELETED.
						// Example: an INCOMPLETE membership whose block store file is missing,
						// with assumeBad true, is removed.
						if (blockStoreContainsRecoveryPointAndBlockStoreExists) {
							rpMembership.setState(RecoveryPointMembership.MemberState.COMPLETE);
							em.merge(rpMembership);
						} else if (assumeBad) {
							// remove recovery point membership
							em.remove(rpMembership);
							// Removing through the iterator lets the loop continue over the same
							// collection while dropping this entry from it.
							iter.remove();
							continue;
						} else {
							rpMembership.setState(RecoveryPointMembership.MemberState.DELETED);
							em.merge(rpMembership);
						}
					}
				}
			}

			// A point left with no membership is deleted and true returned; otherwise
			// clearInProcess is called on it and false returned. The commit flag is set before
			// each return so the finally commits.
			if (!rp.hasMembership()) {
				em.remove(rp);
				shouldCommit = true;
				return true;
			} else {
				rp.clearInProcess();
				shouldCommit = true;
				return false;
			}
		} catch (BlockStoreException e) {
			// A block store failure is rethrown with the recovery point id, and the transaction is
			// rolled back.
			throw new MetaDataException(e, FAILED_TO_CLEAN_UP_RECOVERY_POINT, recoveryPointId);
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	/**
	 * Delete a recovery point that does not have any membership associated with
	 * it.
	 * 
	 * @param recoveryPointId
	 * @throws MetaDataException
	 */
	public boolean deleteEmptyRecoveryPoint(long recoveryPointId) throws MetaDataException {
		// Returns false for an unknown id and throws if the point still has memberships, in which
		// case nothing is removed; true means the removal was committed.
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		boolean shouldCommit = false;
		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			RecoveryPoint rp = DiskSafeMetaDataEAOFactory.create(em).findRecoveryPoint(recoveryPointId);
			if (rp == null) {
				tx.rollback();
				return false;
			}

			if (rp.hasMembership()) {
				throw new MetaDataException("Cannot delete recovery point that is not empty");
			}

			em.remove(rp);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
		return shouldCommit;
	}

	public EncryptionType getEncryptionType() {
		return encType;
	}

	/**
	 * This should only be done when the disk safe is being created.
	 */
	public void setEncryptionType(EncryptionType encType) {
		// Sets the field with no transaction of its own, so it is stored when called before the
		// row is created, as create does.
		this.encType = encType;
	}

	/**
	 * @param uniqueId
	 *            should be String form of UUID.
	 */
	public void addDevice(String uniqueId, DeviceType devType, ContentType contentType, boolean enabled) {
		// Merges a new Device built from the arguments. removeDevice finds devices by this id
		// through em.find, so the id acts as the entity key and merging an id already present
		// updates that stored device rather than adding another.
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		EntityManager em = dbContext.getEm();

		EntityTransaction tx = em.getTransaction();
		boolean shouldCommit = false;
		tx.begin();
		try {
			DiskSafeMetaDataEAOFactory.create(em);
			Device di = new Device();
			di.setEnabled(enabled);
			di.setDeviceType(devType);
			di.setContentType(contentType);
			di.setUniqueID(uniqueId);
			em.merge(di);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	/**
	 * Writes the given device's state back in its own transaction; merge copies the state onto the
	 * managed entity rather than attaching the argument.
	 */
	public void mergeDevice(Device device) {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();

		boolean shouldCommit = false;
		tx.begin();
		try {
			em.merge(device);
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	public void removeDevice(String uniqueID) throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();

		boolean shouldCommit = false;
		tx.begin();
		try {
			// A device that is not found is skipped, but its block store file is still deleted
			// below.
			Device device = em.find(Device.class, uniqueID);
			if (device != null) {
				for (RecoveryPointMembership rpBridge : device.getRecoveryPointMemberships()) {
					// Each of the device's memberships is marked REMOVED first, so it no longer
					// counts when the loop below looks for other live memberships of the same
					// point.
					rpBridge.setState(RecoveryPointMembership.MemberState.REMOVED);

					RecoveryPoint rp = rpBridge.getRecoveryPoint();
					if (rp.getState() != RecoveryPointState.DELETED) {
						// Check if other devices have a membership
						boolean otherMembership = false;
						// A point becomes DELETED only when none of its memberships is in a state
						// other than DELETED or REMOVED. Example: a point with this device's
						// membership, now REMOVED, and another device's DELETED membership becomes
						// DELETED; were the other COMPLETE, the point would keep its state.
						for (RecoveryPointMembership rpMem : rp.getRecoveryPointMemberships()) {
							if (rpMem.getState() != RecoveryPointMembership.MemberState.DELETED
									&& rpMem.getState() != RecoveryPointMembership.MemberState.REMOVED) {
								otherMembership = true;
								break;
							}
						}
						if (!otherMembership) {
							rp.setState(RecoveryPointState.DELETED);
						}
					}
				}
				device.setRemoved();
			}

			// The block store file is deleted inside the transaction; if it is still there
			// afterwards, the exception rolls back all state changes above, so the metadata still
			// lists the device as present.
			File blockstoreFile = BlockStoreRegistry
					.getFileForBlockStore(new BlockStoreKey(dbContext.getDiskSafePath(), uniqueID));
			if (blockstoreFile.exists()) {
				blockstoreFile.delete();
			}
			if (blockstoreFile.exists()) {
				throw new MetaDataException(FAILED_TO_DELETE_FILE, blockstoreFile.toString());
			}

			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}

		// A second delete after the commit; if the file is already gone, File.delete just returns
		// false.
		File blockStoreFile = BlockStoreRegistry
				.getFileForBlockStore(new BlockStoreKey(dbContext.getDiskSafePath(), uniqueID));
		blockStoreFile.delete();
	}

	public VacuumHandle startVacuum(String uniqueID) throws MetaDataException {
		// Takes the safe-wide writer lock, which close() later releases, and returns a handle over
		// the shared block store pool for this device's store.
		final BlockStoreKey blockStoreKey = new BlockStoreKey(dbContext.getDiskSafePath(), uniqueID);
		lockOneWriterLock();
		return new VacuumHandle(BlockStoreRegistry.getInstance(), blockStoreKey);
	}

	public void disableDevice(String uniqueID) throws MetaDataException {
		setDeviceState(uniqueID, false);
	}

	public void enableDevice(String uniqueID) throws MetaDataException {
		setDeviceState(uniqueID, true);
	}

	@SuppressWarnings("deprecation")
	public void setDeviceState(String uniqueID, Boolean enabled) throws MetaDataException {
		// An unknown id throws DISK_SAFE_DOES_NOT_CONTAIN_DEVICE and the transaction rolls back;
		// otherwise the new flag is merged and committed. The flag is what shouldBackupDevice and
		// allSelectedDevicesDisabled read when backupAllFoundDevices is false.
		if (dbContext == null) {
			throw new IllegalStateException("Disk Safe is closed");
		}

		EntityManager em = dbContext.getEm();
		EntityTransaction tx = em.getTransaction();

		boolean shouldCommit = false;
		tx.begin();
		try {
			final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(em);

			final Device dev = eao.findDevice(uniqueID);

			if (dev == null) {
				throw new MetaDataException(DISK_SAFE_DOES_NOT_CONTAIN_DEVICE, uniqueID);
			}

			dev.setEnabled(enabled);

			em.merge(dev);

			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	public boolean getBackupAllFoundDevices() {
		return this.backupAllFoundDevices;
	}

	public void setBackupAllFoundDevices(boolean value) {
		// Same pattern as setCompression: the field is assigned between begin and commit so the
		// change is written with the managed metadata row.
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		EntityManager em = dbContext.getEm();
		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			this.backupAllFoundDevices = value;
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}

	}

	public boolean shouldBackupDevice(String uniqueID) {
		// When all found devices are backed up the answer is true even on a closed object, since
		// the closed check comes after. Otherwise an unknown device gives false and a known one
		// gives its enabled flag; the lookup runs with no transaction begun here.
		if (this.backupAllFoundDevices) {
			return true;
		}

		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

		Device dev = eao.findDevice(uniqueID);
		if (dev == null) {
			return false;
		} else {
			return dev.isEnabled();
		}
	}

	public Device getDevice(String uniqueID) {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
		return eao.findDevice(uniqueID);
	}

	/**
	 * Includes removed devices; getNonremovedDevices below leaves them out through its EAO query.
	 */
	public List<Device> getAllDevices() {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
		return eao.getAllDevices();
	}

	public List<Device> getNonremovedDevices() {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
		return eao.getNonremovedDevices();
	}

	/**
	 * Checks to see if all selected devices are marked disabled.
	 * 
	 * @return true if and only if not all found devices are backed up, there
	 *         is at least one non-removed device and all non-removed devices
	 *         are DISABLED.
	 */
	public boolean allSelectedDevicesDisabled() {

		// Example: with backupAllFoundDevices false and two non-removed devices both disabled, the
		// loop finds no enabled one and returns true; one enabled device, or no non-removed
		// devices at all, gives false.
		if (this.backupAllFoundDevices) {
			return false;
		}

		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

		List<Device> devices = eao.getNonremovedDevices();

		if (devices.isEmpty()) {
			return false;
		}

		for (Device device : devices) {
			if (device.isEnabled()) {
				return false;
			}
		}

		return true;
	}

	public CompressionType getCompType() {
		return compType;
	}

	public int getCompLevel() {
		return compLevel;
	}

	public void setCompression(CompressionType ct, Integer clvl) {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		EntityManager em = dbContext.getEm();
		boolean shouldCommit = false;
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			this.compType = ct;
			// A null level is stored as 0. The new type and level apply to recovery points started
			// after the commit, since newRecoveryPoint copies compType at creation.
			this.compLevel = (clvl != null) ? clvl : 0;
			shouldCommit = true;
		} finally {
			if (tx.isActive()) {
				if (shouldCommit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		}
	}

	public long getSizeInBytes() {
		if (dbContext == null) {
			throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
		}

		// Size on disk of the whole disk safe tree, metadata and block stores alike.
		return getSizeInBytesForPath(dbContext.getDiskSafePath());
	}

	private long getSizeInBytesForPath(File f) {
		long sz = 0;

		// Directories are walked recursively and every plain file adds its length; a directory's
		// own entry adds nothing.
		if (f.isDirectory()) {
			for (String file : f.list()) {
				sz += getSizeInBytesForPath(new File(f, file));
			}
		} else {
			sz += f.length();
		}

		return sz;
	}

	/**
	 * Collects the size statistics of the block stores of all devices.
	 * 
	 * @return a DiskSafeSizeStats
	 * @throws MetaDataException
	 */
	public DiskSafeSizeStats getSizeStats() throws MetaDataException {
		if (dbContext == null) {
			throw new IllegalStateException("Disk safe is closed.");
		}

		// Every device from getAllDevices is visited, removed ones included.
		final DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

		// sum the used and allocated counts for all blockstores
		long blocksAllocated = 0;
		long blockBytesAllocated = 0;
		long blocksUsed = 0;
		long blockBytesUsed = 0;

		long pageCount = 0;
		long pageCountBytes = 0;

		for (Device device : eao.getAllDevices()) {
			final BlockStoreKey blockStoreKey = new BlockStoreKey(dbContext.getDiskSafePath(), device.getUniqueID());
			BlockStore2 bs = null;
			try {
				// Free-list counts and bytes feed the allocated totals, header stats feed the used
				// totals, and page counts are summed on their own. If getBlockStore throws, bs
				// stays null and nothing is returned to the pool.
				bs = BlockStoreRegistry.getInstance().getBlockStore(blockStoreKey);
				blocksAllocated += bs.getFreeListCount();
				blockBytesAllocated += bs.getFreeListBytes();
				pageCount += bs.getPageCount();
				pageCountBytes += bs.getPageCountBytes();
				AbstractBlockStore.StoreSize ss = bs.getHeaderStats();
				blockBytesUsed += ss.getBlockBytesInStore();
				blocksUsed += ss.getBlocksInStore();
			} catch (BlockStoreException e) {
				/*
				 * For the purpose of these statistics, a blockstore that
				 * cannot be read counts as having no blocks.
				 */
			} finally {
				if (bs != null) {
					try {
						// A failure while handing a store back aborts the whole call, unlike a
						// failure while reading, which only drops that store's figures.
						BlockStoreRegistry.getInstance().returnBlockStore(blockStoreKey, bs);
					} catch (BlockStoreException e) {
						throw new MetaDataException(e, COULD_NOT_RETURN_BLOCK_STORE);
					}
				}
			}
		}
		// The byte size comes from walking the files on disk, not from the block store figures.
		return new DiskSafeSizeStats(Long.valueOf(getSizeInBytes()), Long.valueOf(blocksUsed),
				Long.valueOf(blockBytesUsed), Long.valueOf(blocksAllocated), Long.valueOf(blockBytesAllocated),
				Long.valueOf(pageCount), Long.valueOf(pageCountBytes));
	}

	private void setDiskSafeLockHolder(IDiskSafeLockHolder dsLockHolder) {
		this.dsLockHolder = dsLockHolder;
	}

	public String toString() {
		// One line per recovery point from getRecoveryPoints, each ending in a newline; each call
		// runs a transaction, and on a closed object it throws IllegalStateException as
		// getRecoveryPoints does.
		StringBuffer sb = new StringBuffer();

		for (RecoveryPoint recoveryPoint : getRecoveryPoints()) {
			sb.append(recoveryPoint.toString());
			sb.append("\n");
		}

		return sb.toString();
	}

}
