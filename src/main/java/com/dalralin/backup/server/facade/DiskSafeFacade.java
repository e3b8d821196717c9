/*
 * Static entry points that let server code work with disk safes, their devices and their recovery
 * points without using the metadata layer directly. Most operations check that the pointer is
 * marked open, borrow the metadata for the pointer's file from the DiskSafeManager singleton, do
 * one read or change, and hand the instance back with returnDiskSafe in a finally block. Each
 * successful openDiskSafe or createDiskSafe in this class is paired with a returnDiskSafe, even
 * when the step fails. Recovery point browsing adds a second layer: the point is opened for
 * reading and closed before the metadata is returned. Whether a safe is open is stored on the
 * DiskSafePointer entity and saved through EntityManagerFacade. The remaining methods translate
 * between wire protocol enums and the metadata entities.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * All members are static and the class keeps no per-call state; what outlives a call lives in the
 * DiskSafeManager singleton and in the persisted pointer entities.
 */
public class DiskSafeFacade {

	private final static Logger logger = LoggerFactory
			.getLogger(DiskSafeFacade.class);
	protected static EntityManagerFacade emf = null;

	/**
	 * Each key below is what DiskSafeException or the logger receives. The annotation carries its
	 * English text, and {0} and {1} are filled from the extra arguments passed with the key; for
	 * this key that argument is the disk safe path.
	 */
	@I18NMessage("Could not read disk safe meta data for Disk Safe ''{0}''")
	public final static String COULD_NOT_READ_DISK_SAFE_METADATA = "Errors.Main.could-not-read-disk-safe-metadata";
	@I18NMessage("Could not create disk safe")
	public final static String COULD_NOT_CREATE_DISK_SAFE = "Errors.Main.could-not-create-disk-safe";
	@I18NMessage("Could not open disk safe")
	public final static String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe";
	@I18NMessage("Could not delete disk safe")
	public final static String COULD_NOT_DELETE_DISK_SAFE = "Errors.Main.could-not-delete-disk-safe";
	@I18NMessage("Could not add device to disk safe")
	public final static String COULD_NOT_ADD_DEVICE_TO_DISK_SAFE = "Errors.Main.could-not-add-device-to-disk-safe";
	@I18NMessage("Could not disable device")
	public final static String COULD_NOT_DISABLE_DEVICE = "Errors.Main.could-not-disable-device";
	@I18NMessage("Could not close disk safe")
	public final static String COULD_NOT_CLOSE_DISK_SAFE = "Errors.Main.could-not-close-disk-safe";
	@I18NMessage("Device already exists in disk safe")
	public static final String DEVICE_ALREADY_EXISTS_IN_DISK_SAFE = "Errors.Main.device-already-exists-in-disk-safe";
	@I18NMessage("Could not change compression settings")
	public final static String COULD_NOT_CHANGE_COMPRESSION_SETTINGS = "Errors.Main.could-not-change-compression-settings";
	@I18NMessage("Could not remove device from disk safe")
	public final static String COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE = "Errors.Main.could-not-remove-device-from-disk-safe";
	@I18NMessage("Disk safe is closed")
	public final static String DISK_SAFE_IS_CLOSED = "Errors.Main.disk-safe-is-closed";
	@I18NMessage("Could not read recovery point")
	public final static String COULD_NOT_READ_RECOVERY_POINT = "Errors.Main.could-not-read-recovery-point";
	@I18NMessage("Could not get file system")
	public final static String COULD_NOT_GET_FILESYSTEM = "Errors.Main.could-not-get-filesystem";
	@I18NMessage("{0} is not a directory")
	public final static String PATH_IS_NOT_A_DIRECTORY = "Errors.Main.path-is-not-a-directory";
	@I18NMessage("Could not read inode for file ({0})")
	public final static String COULD_NOT_READ_INODE_FOR_FILE = "Errors.Main.could-not-read-inode-for-file";
	@I18NMessage("Could not read inode for file ({0}) in directory ({1})")
	public final static String COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY = "Errors.Main.could-not-read-inode-for-file-in-directory";
	@I18NMessage("Could not remove disk safe")
	public final static String COULD_NOT_REMOVE_DISK_SAFE = "Errors.Main.could-not-remove-disk-safe";
	@I18NMessage("Could not merge recovery points")
	public final static String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";
	@I18NMessage("Cannot remove last recovery point")
	public final static String CANNOT_REMOVE_LAST_RECOVERY_POINT = "Errors.Main.cannot-remove-last-recovery-point";
	/**
	 * Filled with the recovery point id and the pointer's description, so point 7 in a safe
	 * described as Nightly reads "Could not lock recovery point #7 in disk safe (Nightly)".
	 */
	@I18NMessage("Could not lock recovery point #{0} in disk safe ({1})")
	public final static String COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-lock-recovery-point-in-disk-safe";
	@I18NMessage("Could not unlock recovery point #{0} in disk safe ({1})")
	public final static String COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-unlock-recovery-point-in-disk-safe";
	@I18NMessage("Could not open recovery point #{0} in disk safe ({1})")
	public final static String COULD_NOT_OPEN_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-open-recovery-point-in-disk-safe";
	/**
	 * Unlike the other keys, this one sits under Errors.DiskSafe; isDiskSafeDirectory raises it
	 * when File.list returns null.
	 */
	@I18NMessage("IO error reading directory \"{0}\"")
	public final static String IO_ERROR_READING_DIRECTORY = "Errors.DiskSafe.io-error-reading-directory";
	@I18NMessage("Could not read size stats from disk safe")
	public final static String COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE = "Errors.Main.could-not-read-size-stats-from-disk-safe";

	/**
	 * Creates the metadata for the pointer's file with the given encryption, then applies
	 * compression and the backup-all flag. The pointer row is persisted only after that, so a
	 * metadata failure leaves no pointer saved. Both kinds of failure become the same create
	 * error.
	 */
	public static void createDiskSafe(DiskSafePointer diskSafePointer,
			EncryptionType encType, CompressionType compressionType,
			Integer compressionLevel, Boolean backupAllFoundDevices)
			throws DiskSafeException {
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.createDiskSafe(f, encType);
			diskSafeMetaData.setCompression(compressionType, compressionLevel);
			diskSafeMetaData.setBackupAllFoundDevices(backupAllFoundDevices);
			// The pointer is saved last, after the metadata exists and carries its settings.
			EntityManagerFacade.persist(diskSafePointer);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_CREATE_DISK_SAFE);
		} catch (PersistenceException e) {
			throw new DiskSafeException(e, COULD_NOT_CREATE_DISK_SAFE);
		} finally {
			// Null only when createDiskSafe itself threw, in which case there is nothing to hand
			// back.
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}

	}

	/**
	 * Requires the pointer to be marked open. It returns the devices the metadata does not mark as
	 * removed, read while the instance is borrowed.
	 */
	public static List<Device> getDevicesForDiskSafe(
			DiskSafePointer diskSafePointer) throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			// The list is taken while the instance is held and reaches the caller after
			// returnDiskSafe has run in the finally block.
			return diskSafeMetaData.getNonremovedDevices();
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_READ_DISK_SAFE_METADATA,
					diskSafePointer.getDiskSafePath());
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}

	}

	/**
	 * Returns the stored backupAllFoundDevices setting of an open safe, read under the same open
	 * check and borrow-and-return pattern as the device list.
	 */
	public static Boolean backupAllDevices(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			return diskSafeMetaData.getBackupAllFoundDevices();
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_READ_DISK_SAFE_METADATA,
					diskSafePointer.getDiskSafePath());
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Wire-level entry point. It converts the protocol device and content enums, so unmapped
	 * values become UNKNOWN, and passes the protocol content id as the device id to the overload
	 * below.
	 */
	public static void addDeviceToDiskSafe(DiskSafePointer diskSafePointer,
			DeviceProto.DeviceInfo device, Boolean backupAllFoundDevices)
			throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		Device.DeviceType dev = DiskSafeFacade.convertDeviceType(device.getDeviceType());
		Device.ContentType content = DiskSafeFacade.convertContentType(device
				.getContentType());
		addDeviceToDiskSafe(diskSafePointer, device.getContentId(), dev,
				content, backupAllFoundDevices);
	}

	/**
	 * Hands a whole Device entity, such as one built by convertDeviceInfo, to the metadata's
	 * mergeDevice. Failures report the add-device message.
	 */
	public static void mergeDevice(DiskSafePointer diskSafePointer,
			Device device) throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.mergeDevice(device);

		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Registers a device by id and types in the metadata of an open safe. The
	 * backupAllFoundDevices argument goes through unchanged to DiskSafeMetaData.addDevice.
	 */
	public static void addDeviceToDiskSafe(DiskSafePointer diskSafePointer,
			String deviceId, Device.DeviceType devType, Device.ContentType contentType,
			Boolean backupAllFoundDevices) throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.addDevice(deviceId, devType, contentType,
					backupAllFoundDevices);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Removes by the device's unique id, so only getUniqueID of the passed Device matters here.
	 */
	public static void removeDeviceFromDiskSafe(
			DiskSafePointer diskSafePointer, Device device)
			throws DiskSafeException {

		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}

		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.removeDevice(device.getUniqueID());
		} catch (MetaDataException e) {
			throw new DiskSafeException(e,
					COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}

	}

	/**
	 * The disable and enable overloads reduce to setDeviceState with false or true, keyed by the
	 * device's unique id.
	 */
	public static void disableDevice(DiskSafePointer diskSafePointer,
			Device device) throws DiskSafeException {
		String uniqueID = device.getUniqueID();
		disableDevice(diskSafePointer, uniqueID);

	}

	public static void disableDevice(DiskSafePointer diskSafePointer,
			String deviceId) throws DiskSafeException {
		setDeviceState(diskSafePointer, deviceId, false);
	}

	public static void enableDevice(DiskSafePointer diskSafePointer,
			Device device) throws DiskSafeException {
		String uniqueID = device.getUniqueID();
		enableDevice(diskSafePointer, uniqueID);
	}

	public static void enableDevice(DiskSafePointer diskSafePointer,
			String deviceId) throws DiskSafeException {
		setDeviceState(diskSafePointer, deviceId, true);

	}

	/**
	 * Writes the enabled flag for one device id in an open safe. The pointer's open flag is
	 * checked before any metadata is touched.
	 */
	public static void setDeviceState(DiskSafePointer diskSafePointer,
			String deviceId, Boolean enabled) throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.setDeviceState(deviceId, enabled);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_DISABLE_DEVICE);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Loads metadata by default; pass false to the overload to get only the pointer fields without
	 * opening the safe.
	 */
	public static DiskSafeData getDiskSafeData(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		return getDiskSafeData(diskSafePointer, true);

	}

	/**
	 * A null pointer yields an empty DiskSafeData. For a non-null pointer its own fields are
	 * copied first. Metadata fields such as counts, encryption, compression, size and stored
	 * devices are added only when the pointer is open and loadMetaData is true, so a closed safe
	 * comes back with them unset.
	 */
	public static DiskSafeData getDiskSafeData(DiskSafePointer diskSafePointer,
			boolean loadMetaData) throws DiskSafeException {
		DiskSafeData ds = new DiskSafeData();
		// Fill in Disk Safe data
		if (diskSafePointer != null) {
			ds.setAgent(diskSafePointer.getAgent());
			ds.setVolume(diskSafePointer.getVolume());
			ds.setDescription(diskSafePointer.getDescription());
			ds.setId(diskSafePointer.getId());
			ds.setLocation(diskSafePointer.getFullDiskSafePath());
			ds.setOpen(diskSafePointer.getOpen());
		}
		if (diskSafePointer != null && diskSafePointer.getOpen() && loadMetaData) {
			File f = diskSafePointer.getDiskSafeFile();
			DiskSafeManager manager = DiskSafeManager.getInstance();
			DiskSafeMetaData diskSafeMetaData = null;
			try {
				diskSafeMetaData = manager.openDiskSafe(f);
				// The recovery point count uses getRecoveryPoints, not the
				// getNondeletedRecoveryPoints list that mergeRecoveryPoints checks against, while
				// the device count leaves out removed devices.
				ds.setRecoveryPointCount(diskSafeMetaData.getRecoveryPoints()
						.size());
				ds.setDeviceCount(diskSafeMetaData.getNonremovedDevices()
						.size());
				ds.setEncryptionType(diskSafeMetaData.getEncryptionType());
				ds.setCompressionType(diskSafeMetaData.getCompType());
				ds.setEncryptedKey(diskSafeMetaData.getEncryptedKey());
				ds.setCompressionLevel(diskSafeMetaData.getCompLevel());
				ds.setSize(diskSafeMetaData.getSizeInBytes());
				ds.setStoredDevices(diskSafeMetaData.getNonremovedDevices());
				ds.setBackupAllDevices(diskSafeMetaData
						.getBackupAllFoundDevices());
				ds.setDiskSafeSizeStats(diskSafeMetaData.getSizeStats());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_OPEN_DISK_SAFE);
			} finally {
				if (diskSafeMetaData != null) {
					manager.returnDiskSafe(f, diskSafeMetaData);
				}
			}
		}
		return ds;
	}

	/**
	 * Returns the metadata's size statistics. A closed pointer raises IllegalStateException here
	 * rather than the DiskSafeException that the sibling methods use.
	 */
	public static DiskSafeSizeStats getSizeData(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		if (!diskSafePointer.getOpen()) {
			throw new IllegalStateException("Disk safe is closed");
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			return diskSafeMetaData.getSizeStats();
		} catch (MetaDataException e) {
			throw new DiskSafeException(
					COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE, e);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}

	}

	/**
	 * Opens the path inside one recovery point and returns how many names its directory map holds.
	 * The path text is split by RecoveryPoint.tokenizePath before anything is opened, and the
	 * pointer's open flag is not consulted.
	 */
	public static Integer getDirectoryChildCount(
			DiskSafePointer diskSafePointer, Long recoveryPointId, String path)
			throws DiskSafeException {
		List<String> pathElements = RecoveryPoint.tokenizePath(path);
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		RecoveryPoint recoveryPoint = null;
		FsObject fsObject = null;
		Directory directory;
		Map<String, InodePtr> inodePtrs;
		try {
			// The nested try blocks give each stage its own message, while the outer finally still
			// releases whatever was opened: the recovery point first, then the metadata.
			try {
				diskSafeMetaData = manager.openDiskSafe(diskSafePointer
						.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e,
						COULD_NOT_READ_DISK_SAFE_METADATA,
						diskSafePointer.getDiskSafePath());
			}

			try {
				recoveryPoint = diskSafeMetaData
						.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}

			try {
				fsObject = recoveryPoint.openFSObject(pathElements);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_GET_FILESYSTEM);
			}

			// A null from openFSObject would also fail this instanceof test, so a missing object
			// and a plain file both report the not-a-directory message.
			if (!(fsObject instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, path);
			}

			directory = (Directory) fsObject;
			// getInodePtrMap maps each child name to its InodePtr; only the number of keys is used
			// here.
			inodePtrs = directory.getInodePtrMap();
		} finally {
			if (recoveryPoint != null) {
				recoveryPoint.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(diskSafePointer.getDiskSafeFile(),
						diskSafeMetaData);
			}
		}
		// Counted after the finally block, from the map taken while the recovery point was open.
		return inodePtrs.keySet().size();
	}

	/**
	 * Builds entries for names the caller already has, such as the map from
	 * getDirectoryEntriesFast, by calling openFSInodeFast with the parent path and each InodePtr.
	 * An entry whose inode cannot be read is logged and skipped, so the result may be shorter than
	 * the map: 10 names with 2 failures give 8 entries.
	 */
	public static List<FileSystemEntry> getFileSystemEntries(
			DiskSafePointer diskSafePointer, Long recoveryPointId, String path,
			Map<String, InodePtr> entries) throws DiskSafeException {

		// Sized to the map up front because at most one entry is added per name.
		List<FileSystemEntry> fsInfoList = new ArrayList<FileSystemEntry>(
				entries.size());

		List<String> pathElements = RecoveryPoint.tokenizePath(path);
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		RecoveryPoint recoveryPoint = null;

		try {
			try {
				diskSafeMetaData = manager.openDiskSafe(diskSafePointer
						.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e,
						COULD_NOT_READ_DISK_SAFE_METADATA,
						diskSafePointer.getDiskSafePath());
			}

			try {
				recoveryPoint = diskSafeMetaData
						.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}

			// Iteration follows the key order of the caller's map, so the list comes out in that
			// order.
			for (String entryName : entries.keySet()) {
				InodePtr inodePtr = entries.get(entryName);
				try {
					Inode inode = recoveryPoint.openFSInodeFast(pathElements,
							inodePtr);
					FileSystemEntry fsInfo = new FileSystemEntry(entryName,
							inode);
					fsInfoList.add(fsInfo);
				} catch (MetaDataException e) {
					// The message gets the entry name and the directory path, and the loop goes on
					// with the next name.
					logger.error(e,
							COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY,
							entryName, path);
				}
			}
		} finally {
			if (recoveryPoint != null) {
				recoveryPoint.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(diskSafePointer.getDiskSafeFile(),
						diskSafeMetaData);
			}
		}

		return fsInfoList;

	}

	/**
	 * Walks the directory and opens each child by its full path with openFSInode. Unlike
	 * getFileSystemEntries, one unreadable child aborts the whole call, with that child's name in
	 * the error.
	 */
	public static List<FileSystemEntry> getDirectoryEntries(
			DiskSafePointer diskSafePointer, Long recoveryPointId, String path)
			throws DiskSafeException {
		List<String> pathElements = RecoveryPoint.tokenizePath(path);
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		List<FileSystemEntry> fsInfoList = new ArrayList<FileSystemEntry>();
		RecoveryPoint recoveryPoint = null;
		FsObject fsObject = null;
		try {

			try {
				diskSafeMetaData = manager.openDiskSafe(diskSafePointer
						.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e,
						COULD_NOT_READ_DISK_SAFE_METADATA,
						diskSafePointer.getDiskSafePath());
			}
			try {
				recoveryPoint = diskSafeMetaData
						.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}
			try {
				fsObject = recoveryPoint.openFSObject(pathElements);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_GET_FILESYSTEM);
			}
			if (!(fsObject instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, path);
			}
			Directory directory = (Directory) fsObject;
			Map<String, InodePtr> inodePtrs = directory.getInodePtrMap();
			for (String entryName : inodePtrs.keySet()) {
				// A fresh list per child keeps pathElements intact: for parent elements [a, b] and
				// child c, the lookup path is [a, b, c].
				List<String> pElements = new ArrayList<String>();
				pElements.addAll(pathElements);
				pElements.add(entryName);
				try {
					Inode inode = recoveryPoint.openFSInode(pElements);
					FileSystemEntry fsInfo = new FileSystemEntry(entryName,
							inode);
					fsInfoList.add(fsInfo);
				} catch (MetaDataException e) {
					throw new DiskSafeException(e,
							COULD_NOT_READ_INODE_FOR_FILE, entryName);
				}
			}
		} finally {
			if (recoveryPoint != null) {
				recoveryPoint.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(diskSafePointer.getDiskSafeFile(),
						diskSafeMetaData);
			}
		}

		return fsInfoList;
	}

	/**
	 * Returns the directory's map from names to InodePtr without reading any child inode. The map
	 * can be passed to getFileSystemEntries to build entries from it.
	 */
	public static Map<String, InodePtr> getDirectoryEntriesFast(
			DiskSafePointer diskSafePointer, Long recoveryPointId, String path)
			throws DiskSafeException {
		List<String> pathElements = RecoveryPoint.tokenizePath(path);

		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		RecoveryPoint recoveryPoint = null;
		FsObject fsObject = null;
		try {
			try {
				diskSafeMetaData = manager.openDiskSafe(diskSafePointer
						.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e,
						COULD_NOT_READ_DISK_SAFE_METADATA,
						diskSafePointer.getDiskSafePath());
			}
			try {
				recoveryPoint = diskSafeMetaData
						.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}
			try {
				fsObject = recoveryPoint.openFSObject(pathElements);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_GET_FILESYSTEM);
			}
			if (!(fsObject instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, path);
			}
			Directory directory = (Directory) fsObject;
			// The return value is computed before the finally block runs, so the recovery point
			// and metadata are released after the map is obtained but before the caller uses it.
			return directory.getInodePtrMap();
		} finally {
			if (recoveryPoint != null) {
				recoveryPoint.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(diskSafePointer.getDiskSafeFile(),
						diskSafeMetaData);
			}
		}

	}

	/**
	 * Returns whatever object sits at the path, directory or not. Like the other browsing methods,
	 * it releases the recovery point and metadata before returning, so the caller gets the object
	 * after both are closed.
	 */
	public static FsObject getFsObject(DiskSafePointer diskSafePointer,
			Long recoveryPointId, String path) throws DiskSafeException {
		List<String> pathElements = RecoveryPoint.tokenizePath(path);

		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		RecoveryPoint recoveryPoint = null;
		FsObject fsObject;
		try {
			try {
				diskSafeMetaData = manager.openDiskSafe(diskSafePointer
						.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new DiskSafeException(e,
						COULD_NOT_READ_DISK_SAFE_METADATA,
						diskSafePointer.getDiskSafePath());
			}
			try {
				recoveryPoint = diskSafeMetaData
						.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}
			try {
				fsObject = recoveryPoint.openFSObject(pathElements);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_GET_FILESYSTEM);
			}
		} finally {
			if (recoveryPoint != null) {
				recoveryPoint.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(diskSafePointer.getDiskSafeFile(),
						diskSafeMetaData);
			}
		}
		return fsObject;
	}

	/**
	 * Loads full metadata for each safe; see the two-argument form.
	 */
	public static List<DiskSafeData> getDiskSafes(Agent agent)
			throws DiskSafeException {
		return getDiskSafes(agent, true);
	}

	/**
	 * Reads the agent again by id through EntityManagerFacade, so the pointer collection comes
	 * from the persistence layer rather than from the passed object. It produces one DiskSafeData
	 * per pointer, and an exception from any open safe ends the whole call.
	 */
	public static List<DiskSafeData> getDiskSafes(Agent agent,
			boolean loadMetaData) throws DiskSafeException {
		Agent ag = EntityManagerFacade.getReference(Agent.class, agent.getId());
		List<DiskSafeData> ret = new ArrayList<DiskSafeData>();
		for (DiskSafePointer p : ag.getDiskSafePointerCollection()) {
			DiskSafeData ds = getDiskSafeData(p, loadMetaData);
			ret.add(ds);
		}
		return ret;
	}

	/**
	 * Copies the persisted collection into a new list, so adding or removing items in the result
	 * does not change the agent's collection.
	 */
	public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
		Agent ag = EntityManagerFacade.getReference(Agent.class, agent.getId());
		return new ArrayList<DiskSafePointer>(
				ag.getDiskSafePointerCollection());
	}

	/**
	 * Marks a safe open only after its metadata opens successfully, then saves the flag; the
	 * metadata instance itself is handed back before returning. Either kind of failure gives the
	 * open error.
	 */
	public static void open(DiskSafePointer diskSafePointer)
			throws DiskSafeException {

		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			// If openDiskSafe throws, this line is never reached and the stored flag keeps its old
			// value.
			diskSafePointer.setOpen(true);
			EntityManagerFacade.merge(diskSafePointer);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_OPEN_DISK_SAFE);
		} catch (PersistenceException e) {
			throw new DiskSafeException(e, COULD_NOT_OPEN_DISK_SAFE);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Destroys the safe's files, removes the pointer row and drops the native cache entry, in that
	 * order. If destroying fails, neither the row nor the cache entry is touched; if removing the
	 * row fails, the cache entry stays.
	 */
	public static void delete(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		String canonicalPath;
		try {
			// The native disk cache is keyed by canonical path, taken while the files still exist.
			canonicalPath = diskSafePointer.getDiskSafeFile().getCanonicalPath();
			manager.destroyDiskSafe(diskSafePointer.getDiskSafeFile());
		} catch (IOException e) {
			throw new DiskSafeException(e, COULD_NOT_DELETE_DISK_SAFE);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_DELETE_DISK_SAFE);
		}
		// Runs only after destroyDiskSafe returned; a failure here surfaces as the
		// remove-disk-safe message.
		remove(diskSafePointer);
		NativeDiskCache.getInstance().removeCacheEntry(canonicalPath);

	}

	/**
	 * True when the manager's reference count for the file is above zero: a count of 1 gives true,
	 * and 0 gives false.
	 */
	public static Boolean isInUse(DiskSafePointer diskSafePointer) {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		Integer count = manager.getReferenceCount(diskSafePointer
				.getDiskSafeFile());
		return count > 0;
	}

	/**
	 * Closes in the manager first. The pointer is flagged closed and saved only if that succeeds,
	 * so a failed close leaves the stored flag at open.
	 */
	public static void close(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		try {
			manager.closeDiskSafe(diskSafePointer.getDiskSafeFile());
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_CLOSE_DISK_SAFE);
		}
		try {
			diskSafePointer.setOpen(false);
			EntityManagerFacade.merge(diskSafePointer);
		} catch (PersistenceException e) {
			throw new DiskSafeException(e, COULD_NOT_CLOSE_DISK_SAFE);
		}
	}

	/**
	 * Deletes only the pointer row; unlike delete, it leaves the safe's files alone.
	 */
	public static void remove(DiskSafePointer diskSafePointer)
			throws DiskSafeException {
		try {
			EntityManagerFacade.remove(diskSafePointer);
		} catch (PersistenceException e) {
			throw new DiskSafeException(e, COULD_NOT_REMOVE_DISK_SAFE);
		}
	}

	/**
	 * Changes compression type and level on an open safe. The new values are stored in the
	 * metadata, not on the pointer.
	 */
	public static void setCompression(DiskSafePointer diskSafePointer,
			CompressionType compressionType, Integer compressionLevel)
			throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.setCompression(compressionType, compressionLevel);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Stores the backupAllFoundDevices setting in the metadata of an open safe.
	 */
	public static void setBackupAllFoundDevices(
			DiskSafePointer diskSafePointer, Boolean backupAllFoundDevices)
			throws DiskSafeException {
		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		File f = diskSafePointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			diskSafeMetaData.setBackupAllFoundDevices(backupAllFoundDevices);
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Protocol to entity: disk and volume map directly, and any other protocol value becomes
	 * UNKNOWN.
	 */
	public static Device.DeviceType convertDeviceType(
			com.dalralin.backup.server.net.DeviceProto.DeviceType value) {
		Device.DeviceType ret;

		switch (value) {
		case DeviceTypeDisk:
			ret = Device.DeviceType.DISK;
			break;
		case DeviceTypeVolume:
			ret = Device.DeviceType.VOLUME;
			break;
		default:
			ret = Device.DeviceType.UNKNOWN;
		}
		return ret;
	}

	/**
	 * Entity to protocol: only DISK and VOLUME have a match, so UNKNOWN or any other value returns
	 * null, which callers must handle.
	 */
	public static com.dalralin.backup.server.net.DeviceProto.DeviceType convertDeviceType(
			Device.DeviceType value) {
		com.dalralin.backup.server.net.DeviceProto.DeviceType ret = null;

		switch (value) {
		case DISK:
			ret = com.dalralin.backup.server.net.DeviceProto.DeviceType.DeviceTypeDisk;
			break;
		case VOLUME:
			ret = com.dalralin.backup.server.net.DeviceProto.DeviceType.DeviceTypeVolume;
			break;
		default:
			ret = null;
		}
		return ret;
	}

	/**
	 * Maps EXT3, NTFS, ReiserFS, GPT and MBR one to one; anything else, including ContentUnknown,
	 * becomes UNKNOWN.
	 */
	public static Device.ContentType convertContentType(DeviceProto.ContentType value) {
		Device.ContentType ret;
		switch (value) {
		case ContentExt3:
			ret = Device.ContentType.EXT3;
			break;
		case ContentNtfs:
			ret = Device.ContentType.NTFS;
			break;
		case ContentReiser:
			ret = Device.ContentType.REISERFS;
			break;
		case ContentGpt:
			ret = Device.ContentType.GPT;
			break;
		case ContentMbr:
			ret = Device.ContentType.MBR;
			break;
		default:
			ret = Device.ContentType.UNKNOWN;
		}
		return ret;
	}

	/**
	 * Reverse of the mapping above. Unlike convertDeviceType, an unmatched value gives
	 * ContentUnknown instead of null.
	 */
	public static DeviceProto.ContentType convertContentType(Device.ContentType value) {
		DeviceProto.ContentType ret;
		switch (value) {
		case EXT3:
			ret = DeviceProto.ContentType.ContentExt3;
			break;
		case NTFS:
			ret = DeviceProto.ContentType.ContentNtfs;
			break;
		case REISERFS:
			ret = DeviceProto.ContentType.ContentReiser;
			break;
		case GPT:
			ret = DeviceProto.ContentType.ContentGpt;
			break;
		case MBR:
			ret = DeviceProto.ContentType.ContentMbr;
			break;
		default:
			ret = DeviceProto.ContentType.ContentUnknown;
		}
		return ret;
	}

	/**
	 * Builds a Device from its protocol description. Disk details are converted only for disk
	 * devices, and file system properties only when the content is not a GPT or MBR partition
	 * table. A volume with NTFS content gets file system properties and null disk info; a disk
	 * with MBR content gets disk info and null file system properties.
	 */
	public static Device convertDeviceInfo(DeviceProto.DeviceInfo value) {
		DiskInfo diskInfo = null;
		if (value.getDeviceType().equals(DeviceProto.DeviceType.DeviceTypeDisk)) {
			diskInfo = convertDiskInfo(value.getDiskInfo());
		}
		FileSystemProperties fsProps = null;
		if (!value.getContentType().equals(DeviceProto.ContentType.ContentGpt)
				&& !value.getContentType().equals(DeviceProto.ContentType.ContentMbr)) {
			fsProps = convertFileSystemProperties(value.getFilesystem());
		}

		Device dev = new Device();
		dev.setContentType(DiskSafeFacade.convertContentType(value
				.getContentType()));
		dev.setDeviceType(DiskSafeFacade
				.convertDeviceType(value.getDeviceType()));
		// The protocol content id becomes the unique id that removeDeviceFromDiskSafe,
		// disableDevice and enableDevice later key on.
		dev.setUniqueID(value.getContentId());
		dev.setLastDevicePath(value.getDevicePath());
		dev.setLastDeviceSize(value.getDeviceSize());
		dev.setLastDiskInfo(diskInfo);
		dev.setLastFileSystemProperties(fsProps);
		return dev;
	}

	/**
	 * Copies serial number, sector size and sector count into a new DiskInfo.
	 */
	public static DiskInfo convertDiskInfo(
			com.dalralin.backup.server.net.DeviceProto.DiskInfo value) {
		return new DiskInfo(value.getSerialNumber(),
				value.getSectorSize(), value.getNumSectors());
	}

	/**
	 * A null list gives an empty result; otherwise the result holds one Device per entry, in
	 * protocol order.
	 */
	public static List<Device> convertDeviceList(DeviceProto.DeviceList deviceList) {
		List<Device> list = new ArrayList<Device>();
		if (deviceList == null)
			return list;
		for (DeviceProto.DeviceInfo deviceInfo : deviceList.getDevicesList()) {
			Device d = convertDeviceInfo(deviceInfo);
			list.add(d);
		}
		return list;
	}

	/**
	 * Mount points go into a HashSet, so repeated entries collapse and the original order is lost.
	 */
	public static FileSystemProperties convertFileSystemProperties(
			com.dalralin.backup.server.net.DeviceProto.FileSystemProperties value) {
		HashSet<String> mountPoints = new HashSet<String>();
		for (String s : value.getMountPointsList()) {
			mountPoints.add(s);
		}
		return new FileSystemProperties(
				value.getBlockSize(), value.getNumBlocks(),
				value.getNumAllocatedBlocks(), mountPoints);
	}

	/**
	 * Linux and Windows map directly; Unknown and any other flag give UNKNOWN.
	 */
	public static RecoveryPoint.OSType convertOSType(
			com.dalralin.backup.server.net.CommonProto.SystemVersionInfo.OsFlags value) {
		RecoveryPoint.OSType ret;

		switch (value) {
		case Linux:
			ret = RecoveryPoint.OSType.LINUX;
			break;
		case Windows:
			ret = RecoveryPoint.OSType.WINDOWS;
			break;
		case Unknown:
			ret = RecoveryPoint.OSType.UNKNOWN;
			break;
		default:
			ret = RecoveryPoint.OSType.UNKNOWN;
			break;
		}
		return ret;
	}

	/**
	 * Inverse mapping, again falling back to Unknown for anything unmatched.
	 */
	public static CommonProto.SystemVersionInfo.OsFlags convertOSType(RecoveryPoint.OSType value) {
		CommonProto.SystemVersionInfo.OsFlags ret;
		switch (value) {
		case LINUX:
			ret = CommonProto.SystemVersionInfo.OsFlags.Linux;
			break;
		case WINDOWS:
			ret = CommonProto.SystemVersionInfo.OsFlags.Windows;
			break;
		case UNKNOWN:
			ret = CommonProto.SystemVersionInfo.OsFlags.Unknown;
			break;
		default:
			ret = CommonProto.SystemVersionInfo.OsFlags.Unknown;
			break;
		}
		return ret;
	}

	/**
	 * Asks the metadata whether the open safe is encrypted. Metadata read failures carry the
	 * safe's path in the message.
	 */
	public static boolean isEncrypted(DiskSafePointer pointer)
			throws DiskSafeException {
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		File f = pointer.getDiskSafeFile();
		try {
			diskSafeMetaData = manager.openDiskSafe(f);
			return diskSafeMetaData.isEncrypted();
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_READ_DISK_SAFE_METADATA,
					pointer.getDiskSafePath());
		} finally {
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * At least one recovery point must survive. With 5 points, merging 4 IDs passes (5 - 4 = 1),
	 * but merging 5 fails. The ids are counted but not checked against the points that exist, so a
	 * duplicate or unknown id lowers the margin. The check runs on a metadata instance that is
	 * returned before the task runs. Only live points count: those earlier merges deleted do not.
	 */
	public static TaskInstance mergeRecoveryPoints(DiskSafePointer dsp,
			List<Long> recoveryPointIds) throws DiskSafeException {
		// Ensure we have enough recovery points before starting the task
		DiskSafeMetaData meta = null;
		File f = dsp.getDiskSafeFile();
		try {
			DiskSafeManager manager = DiskSafeManager.getInstance();
			meta = manager.openDiskSafe(f);
			List<RecoveryPoint> recoveryPoints = meta.getNondeletedRecoveryPoints();
			// The size == 1 clause rejects even an empty id list when only one point is left,
			// because 1 - 0 = 1 would otherwise pass the second test.
			if (recoveryPoints.size() == 1
					|| (recoveryPoints.size() - recoveryPointIds.size()) <= 0) {
				throw new DiskSafeException(CANNOT_REMOVE_LAST_RECOVERY_POINT);
			}
		} catch (MetaDataException e) {
			throw new DiskSafeException(e, COULD_NOT_MERGE_RECOVERY_POINTS);
		} finally {
			if (meta != null) {
				DiskSafeManager manager = DiskSafeManager.getInstance();
				manager.returnDiskSafe(f, meta);
			}
		}

		// Persist Task instance
		DiskSafeTaskInstance delTask = new DiskSafeTaskInstance();
		// Built as an enabled task, bound to this pointer and its agent, that runs
		// MergeRecoveryPointsTask.
		delTask.setAgent(dsp.getAgent());
		delTask.setDiskSafePointer(dsp);
		delTask.setEnabled(true);
		delTask.setTaskClass(MergeRecoveryPointsTask.class);
		// The NOW schedule is linked both ways, to the task and into the task's schedule
		// collection, before either is persisted.
		TaskSchedule sched = TaskSchedule.getNOWSchedule();
		sched.setTaskInstance(delTask);
		delTask.getTaskScheduleCollection().add(sched);
		Map<String, TaskInstanceData> data = new HashMap<String, TaskInstanceData>();

		// The ids travel to the task under the key recoveryPointIDs as a copied list, so later
		// changes to the caller's list do not reach the stored data.
		data.put("recoveryPointIDs",
				new TaskInstanceData(delTask,
						"recoveryPointIDs",
						new ArrayList<Long>(recoveryPointIds)));
		delTask.setData(data);

		try {
			EntityManagerFacade.persist(delTask);
		} catch (PersistenceException e) {
			throw new DiskSafeException(e, COULD_NOT_MERGE_RECOVERY_POINTS);
		}

		// Queued only after persisting succeeds; if persist throws, nothing is queued. The task is
		// returned at once and the merge runs later, so a returned task does not mean the points
		// are merged yet.
		TaskSchedulerWrapper.getInstance().getTaskScheduler()
				.queueTask(sched);
		return delTask;
	}

	/**
	 * Opens the recovery point through openRecoveryPointForReading and marks it locked. The point
	 * is closed before the metadata is handed back, and failures name the point id and the safe's
	 * description.
	 */
	public static void lockRecoveryPoint(DiskSafePointer diskSafePointer,
			Long recoveryPointId) throws DiskSafeException {

		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}

		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		File f = diskSafePointer.getDiskSafeFile();
		RecoveryPoint rp = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);

			rp = diskSafeMetaData.openRecoveryPointForReading(recoveryPointId);
			rp.setAsLocked();

		} catch (MetaDataException e) {
			throw new DiskSafeException(e,
					COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE,
					recoveryPointId, diskSafePointer.getDescription());
		} finally {
			if (rp != null) {
				rp.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Mirror of lockRecoveryPoint that clears the lock with setAsUnlocked.
	 */
	public static void unlockRecoveryPoint(DiskSafePointer diskSafePointer,
			Long recoveryPointId) throws DiskSafeException {

		if (!diskSafePointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}

		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData diskSafeMetaData = null;
		File f = diskSafePointer.getDiskSafeFile();
		RecoveryPoint rp = null;
		try {
			diskSafeMetaData = manager.openDiskSafe(f);

			rp = diskSafeMetaData.openRecoveryPointForReading(recoveryPointId);
			rp.setAsUnlocked();

		} catch (MetaDataException e) {
			throw new DiskSafeException(e,
					COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE,
					recoveryPointId, diskSafePointer.getDescription());
		} finally {
			if (rp != null) {
				rp.close();
			}
			if (diskSafeMetaData != null) {
				manager.returnDiskSafe(f, diskSafeMetaData);
			}
		}
	}

	/**
	 * Checks if a given directory represents a Disk Safe directory
	 * 
	 * @param f
	 * @return true if the directory holds a metadata file and only disk safe files
	 */
	public static boolean isDiskSafeDirectory(File f) throws DiskSafeException {
		// Null, missing and non-directory paths all give false without an error.
		if (f == null) {
			return false;
		}
		if (!f.exists()) {
			return false;
		}
		if (!f.isDirectory()) {
			return false;
		}
		String[] files = f.list();
		// File.list returns null on an I/O error; that case is raised as an exception instead of
		// being read as an empty directory.
		if (files == null) {
			throw new DiskSafeException(IO_ERROR_READING_DIRECTORY, f.getPath());
		}
		// An empty directory is not a disk safe, since it cannot contain the metadata file.
		if (files.length == 0) {
			return false;
		}
		boolean hasDatabaseStartFile = false;
		for (int i = 0; i < files.length; i++) {
			// Check to be sure the directory has the metadata file.
			if (files[i].matches("metadata$")) {
				hasDatabaseStartFile = true;
			}
			// No need to check the files any more if this signature is
			// different
			if (!files[i]
					.matches("^(metadata|.*\\.db(-journal)?)$")) {
				// Allowed names are exactly metadata or any name ending in .db or .db-journal.
				// With metadata, a.db and a.db-journal the loop finishes, but one stray notes.txt
				// returns false even if metadata was already seen.
				return false;
			}
		}
		// A directory holding only .db files and no metadata file gives false.
		return hasDatabaseStartFile;
	}
}
