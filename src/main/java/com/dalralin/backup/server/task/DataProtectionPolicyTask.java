/*
 * Runs one scheduled protection pass for a disk safe, judged by its flow: setUp loads the policy
 * spec, registers per-run statistics and checks disk and volume quotas, then run gates on license
 * state before runDataProtection does the work. That method opens the disk safe, authenticates to
 * the agent, lists the agent's devices, filters them into an eligible list, creates a recovery
 * point, builds one backup spec per device and replicates the devices one after another. It then
 * merges surplus recovery points down to the policy's limit. Progress lives in policyStats inside
 * the execution context, saved often so status stays current. The static stopped flag is read at
 * the start of most methods and changes which branches run.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.worker.AgentBackupRequestWorker;
import com.dalralin.backup.server.worker.AgentBackupSpec;
import com.dalralin.backup.server.worker.AgentBackupWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.MergeRecoveryPointWorker;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.misc.UIInsulator;
import com.dalralin.util.safe.LicenseLimits;
import com.dalralin.util.safe.LicenseManager;
import com.dalralin.util.safe.ActivationException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public class DataProtectionPolicyTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;
	/**
	 * Each message constant pairs its annotated text with a key decoded at class load; these keys
	 * are passed to the alert, info and warn helpers, and the alert keys group related messages
	 * under one heading.
	 */
	@I18NMessage("CDP Policies are disabled")
	public static final String cdpPoliciesDisabled = decode("");
	@I18NMessage("Could not perform replication")
	public static final String replicationFailed = decode("");
	@I18NMessage("Error getting device list")
	public static final String deviceListError = decode("");
	@I18NMessage("No devices selected")
	public static final String noDevicesSelected = decode("");
	@I18NMessage("No eligible device was found to replicate")
	public static final String noEligibleDeviceFound = decode("");
	@I18NMessage("Errors encountered during replication")
	public static final String replicationErrors = decode("");
	@I18NMessage("Errors encountered during recovery point rotation")
	public static final String rotationErrors = decode("");
	@I18NMessage("One or more devices failed replication")
	public static final String devicesReplicationFailed = decode("");
	@I18NMessage("One or more devices selected in the disk safe were not eligible for replication")
	public static final String selectedDevicesNotEligible = decode("");
	@I18NMessage("Error getting device list")
	public static final String deviceListFailure = decode("");
	@I18NMessage("Error getting list of available devices from agent")
	public static final String agentDeviceListError = decode("");
	@I18NMessage("The disk safe is configured to select specific devices to replicate, but none have been selected")
	public static final String noSpecificDevicesSelected = decode("");
	@I18NMessage("The disk safe has specific devices selected for replication and all of them are disabled")
	public static final String allSelectedDevicesDisabled = decode("");
	@I18NMessage("Device {0} ({1}) selected for replication was not found on the agent")
	public static final String selectedDeviceNotFound = decode("");
	@I18NMessage("Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
	public static final String unexpectedContentType = decode("");
	@I18NMessage("Your disk safe is configured to replicate all eligible devices and none were found")
	public static final String noEligibleDevicesForAll = decode("");
	@I18NMessage("You disk safe has specific devices selected to replicate and none of them were eligible")
	public static final String noEligibleSelectedDevices = decode("");
	@I18NMessage("Error replicating device {0} ({1})")
	public static final String deviceReplicationError = decode("");
	@I18NMessage("Error committing device to recovery point")
	public static final String deviceCommitError = decode("");
	@I18NMessage("Could not merge recovery point #{0}")
	public static final String mergeRecoveryPointError = decode("");
	@I18NMessage("Error removing device {0} ({1}) from recovery point #{2}")
	public static final String removeDeviceError = decode("");
	@I18NMessage("Error opening recovery point for merging: {0}")
	public static final String mergeOpenError = decode("");
	@I18NMessage("Could not create recovery point")
	public static final String createRecoveryPointError = decode("");
	@I18NMessage("Error cleaning up recovery point")
	public static final String cleanupRecoveryPointError = decode("");
	@I18NMessage("Inaccurate quota check")
	public static final String quotaCheckInaccurate = decode("");
	@I18NMessage("Could not check quotas for path ''{0}''")
	public static final String quotaCheckPathError = decode("");
	@I18NMessage("The storage cache has not yet read the native disk")
	public static final String cacheNotReadNativeDisk = decode("");
	@I18NMessage("The storage cache reported an error reading the native disk")
	public static final String cacheReadError = decode("");
	@I18NMessage("Failed to determine canonical path for file ''{0}''")
	public static final String canonicalPathError = decode("");
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceType = decode("");
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleContentType = decode("");
	@I18NMessage("Device {0} ({1}) was found on agent but is disabled in the disk safe")
	public static final String disabledDeviceFound = decode("");
	@I18NMessage("Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
	public static final String notMountedDevice = decode("");
	@I18NMessage("Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
	public static final String notMountedLastSeen = decode("");
	@I18NMessage("Retrieving list of available devices from agent")
	public static final String retrievingDeviceList = decode("");
	@I18NMessage("Requesting replication of {0} ({1})")
	public static final String requestingReplication = decode("");
	@I18NMessage("Replicating {0} using full block scan (CDP is out of sync)")
	public static final String replicatingFullScanOutOfSync = decode("");
	@I18NMessage("Replicating {0} using full block scan (Forced by policy)")
	public static final String replicatingFullScanForced = decode("");
	@I18NMessage("Replicating {0} using CDP")
	public static final String replicatingCdp = decode("");
	@I18NMessage("Performing initial replica of {0}")
	public static final String initialReplica = decode("");
	@I18NMessage("Adding device to recovery point")
	public static final String addingDeviceToRecoveryPoint = decode("");
	@I18NMessage("Merging recovery points")
	public static final String mergingRecoveryPoints = decode("");
	@I18NMessage("Merging recovery point #{0}")
	public static final String mergingRecoveryPoint = decode("");
	@I18NMessage("Removing data for device #{0} (#{1}) from recovery point #{2}")
	public static final String removingDeviceData = decode("");
	@I18NMessage("Recovery point #{0} merged")
	public static final String recoveryPointMerged = decode("");
	@I18NMessage("Could not complete replication on any devices deleting recovery point #{0}")
	public static final String noDeviceReplicatedDeleting = decode("");
	@I18NMessage("Keeping {0} recovery points")
	public static final String keepingRecoveryPoints = decode("");
	@I18NMessage("CDP synchronization completed")
	public static final String cdpSyncCompleted = decode("");
	@I18NMessage("Total blocks transferred {0}")
	public static final String totalBlocksTransferred = decode("");
	@I18NMessage("Total execution time {0}")
	public static final String totalExecutionTime = decode("");
	@I18NMessage("Blocks per second {0}")
	public static final String blocksPerSecond = decode("");
	@I18NMessage("Disk soft quota has been reached")
	public static final String diskSoftQuotaReached = decode("");
	@I18NMessage("Disk hard quota has been reached")
	public static final String diskHardQuotaReached = decode("");
	@I18NMessage("Terminating replication due to disk hard quota limit")
	public static final String terminatingHardQuota = decode("");
	@I18NMessage("Replication will exceed soft quota to keep {0}% free disk space on {1}")
	public static final String softQuotaWillExceed = decode("");
	@I18NMessage("{0} remaining of {1} total capacity ({2}%)")
	public static final String remainingCapacity = decode("");
	@I18NMessage("Replication would exceed hard quota to keep {0}% free disk space on {1}")
	public static final String hardQuotaWillExceed = decode("");
	@I18NMessage("Failed to read quotas from disk")
	public static final String quotaReadFailed = decode("");
	@I18NMessage("Failed attempting to clean up recovery point #{0}")
	public static final String cleanupAttemptFailed = decode("");
	@I18NMessage("Recovery point rotation complete")
	public static final String rotationComplete = decode("");
	@I18NMessage("Your license key is invalid. Please contact DalraLin.")
	public static final String invalidLicenseKey = decode("");
	@I18NMessage("Volume soft quota has been reached")
	public static final String volumeSoftQuotaReached = decode("");
	@I18NMessage("Replication will exceed soft quota of {0} on volume \"{1}\"")
	public static final String volumeSoftQuotaWillExceed = decode("");
	@I18NMessage("Volume hard quota has been reached")
	public static final String volumeHardQuotaReached = decode("");
	@I18NMessage("Replication would exceed hard quota of {0} on volume \"{1}\"")
	public static final String volumeHardQuotaWillExceed = decode("");
	@I18NMessage("A new device has been identified on the agent: {0} ({1}) type ({2})")
	public static final String newDeviceIdentified = decode("");
	public static final String identifier = decode("");
	public DataProtectionPolicyTask(TaskExecutionContext ctx_) {
		super(ctx_);
	}

	/**
	 * Alert slot exposed to subclasses; nothing in this class reads or writes it after
	 * initialisation.
	 */
	protected TaskAlert alert = null;

	@Override
	public boolean scheduleable() {
		return true;
	}

	/**
	 * Assigned in setUp from the task instance data; it supplies the recovery point limit, MD5 and
	 * VSS flags, and the exclusion lists used later in the run.
	 */
	private DataProtectionPolicySpec policySpec;

	/**
	 * Created per run and stored in the execution context, so each saveTaskExecutionContext call
	 * persists device states and counters as they change.
	 */
	private DataProtectionPolicyStats policyStats;
	/**
	 * Set by backupDevice when an agent failure is caused by a hard quota; backupDevices checks it
	 * after each device and stops the loop.
	 */
	private boolean abortRequested = false;
	private static final Long oneMegabyte = 1048576L;
	private static final Long oneGigabyte = 1073741824L;
	/**
	 * Orders recovery points by ascending id; rotateRecoveryPoints sorts merge candidates with it
	 * so the lowest ids are merged first.
	 */
	static final Comparator<RecoveryPoint> recoveryPointIdComparator;
	public static boolean stopped;
	/**
	 * Eleven keys decoded once at class load and used by index as context-data keys (0, 1, 5, 6,
	 * 7), a count suffix (4) and merge messages (8, 9, 10).
	 */
	private static final String[] strings = new String[11];

	static {
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode("");
		}
		recoveryPointIdComparator = new Comparator<RecoveryPoint>() {
			@Override
			public int compare(RecoveryPoint arg0, RecoveryPoint arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		};
	}

	// XOR-decodes an obfuscated text literal
	private static String decode(String s) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so the
		// key pattern repeats every five characters and applying the same pass twice restores the
		// input; interning lets equal decoded keys share one instance.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 85;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void run() throws InterruptedException {
		setUp();
		if (!stopped && !canRunPolicy()) {
			return;
		}
		runDataProtection();
	}

	/**
	 * With stopped false the checks run in a fixed order and the first failure raises its alert
	 * and returns false: an expired license that has an expiry date, then an allowed-device count
	 * below 1, then a license manager that is not ready. An expired license with no expiry date is
	 * not rejected by the first check and falls through to the device-count check.
	 */
	protected boolean canRunPolicy() {
		boolean flag = stopped;
		Boolean valid = LicenseManager.getExistingInstance().isExpired();
		if (!flag) {
			if (valid) {
				if (LicenseManager.getExistingInstance().getExpiryDate() != null) {
					alertError(cdpPoliciesDisabled, strings[2], LicenseManager.getExistingInstance().getExpiryDate());
					return false;
				}
			}
			valid = LicenseLimits.getInstance().getAllowedDevices() < 1;
		}
		if (!flag) {
			if (valid) {
				alertError(cdpPoliciesDisabled, strings[3], LicenseLimits.getInstance().getAllowedDevices());
				return false;
			}
			valid = LicenseManager.getExistingInstance().isReady();
		}
		if (!flag) {
			if (!valid) {
				alertError(cdpPoliciesDisabled, invalidLicenseKey);

				return false;
			} else
				valid = true;
		}
		return valid;
	}

	@Override
	protected void setUp() {
		boolean flag = stopped;
		super.setUp();
		// The policy spec is the payload of the task instance data stored under the first decoded
		// key; the casts require that entry to hold a TaskInstanceData wrapping a
		// DataProtectionPolicySpec.
		policySpec = (DataProtectionPolicySpec) ((TaskInstanceData) diskSafeTaskInstance.getData().get(strings[0])).getData();
		policyStats = new DataProtectionPolicyStats(ctx_);
		// The stats are registered and saved before the quota check, so even a run stopped by
		// quota still has a persisted stats entry.
		ctx_.addContextData(strings[1], policyStats);
		saveTaskExecutionContext();
		try {
			// Quota failures are alerted and rethrown unchecked, so run never reaches canRunPolicy
			// or runDataProtection in that case.
			checkQuotas();
		} catch (IOException e) {
			assureAlertError(quotaReadFailed, quotaReadFailed);
			throw new RuntimeException(e);
		} catch (HardQuotaException e) {
			assureAlertError(diskHardQuotaReached, terminatingHardQuota);
			throw new RuntimeException(e);
		}
		if (flag) {
			ActivationException.lastErrorCode++;
		}
	}

	/**
	 * The device list comes from a single AgentGetDevicesWorker call over the open channel; it
	 * must run after connectAndAuthenticate.
	 */
	protected List<Device> listAgentDevices() throws InterruptedException {
		DeviceProto.DeviceList pbdl = null;
		setRunningStatus(retrievingDeviceList);
		AgentGetDevicesWorker w = new AgentGetDevicesWorker(ctx_, channel);
		try {
			w.run();
			pbdl = w.getDevices();
		} catch (AgentWorkerException e) {
			// An agent failure is alerted but not rethrown, so pbdl stays null and is still handed
			// to convertDeviceList.
			alertErrorWithException(e, deviceListError, agentDeviceListError);
		}

		return DiskSafeFacade.convertDeviceList(pbdl);
	}

	/**
	 * Returns true as soon as one device has file-system content; an empty list gives false.
	 */
	protected boolean hasFileSystemDevice(List<Device> devices) {
		boolean flag = stopped;
		boolean found = false;
		Iterator<Device> abi = devices.iterator();
		Device d;
		do {
			if (!abi.hasNext()) {
				break;
			}
			d = abi.next();
			boolean fileSystem = d.isFileSystemContentType();
			if (flag) {
				return fileSystem;
			}
			if (fileSystem) {
				found = true;
				break;
			}
		} while (true);
		return found;
	}

	/**
	 * Linear search matching on unique ID; the first match wins and null means the agent did not
	 * report the device.
	 */
	protected Device findMatchingDevice(List<Device> agentDevices, Device device) {
		boolean flag = stopped;
		Iterator<Device> abi = agentDevices.iterator();
		Device d;
		do {
			if (!abi.hasNext()) {
				break;
			}
			d = abi.next();
			if (flag || d.getUniqueID().equals(device.getUniqueID())) {
				return d;
			}
		} while (true);
		return null;
	}

	/**
	 * Same unique-ID search, run against the disk safe's non-removed devices; a null argument
	 * returns null without searching.
	 */
	protected Device findNonremovedDevice(Device d) {
		boolean flag = stopped;
		Device match = null;
		if (d == null) {
			return match;
		}
		Iterator<Device> abi = dsmd.getNonremovedDevices().iterator();
		Device candidate;
		do {
			if (!abi.hasNext()) {
				break;
			}
			candidate = abi.next();
			if (flag || candidate.getUniqueID().equals(d.getUniqueID())) {
				return candidate;
			}
		} while (true);
		return match;
	}

	// true when the device is known to the disk safe but disabled there
	protected boolean isDeviceDisabled(Device d) {
		boolean flag = stopped;
		// A device the disk safe does not know yields false below, so newly discovered devices
		// count as enabled.
		d = findNonremovedDevice(d);
		if (!flag && d == null) {
			return false;
		}
		boolean enabled = d.isEnabled();
		if (flag) {
			return enabled;
		}
		return !enabled;
	}

	protected List<Device> selectEligibleDevices(List<Device> agentDevices) {
		boolean flag = stopped;
		List<Device> eligibleDevices = new ArrayList<Device>();
		boolean backupAll = this.dsmd.getBackupAllFoundDevices();
		if (!flag) {
			// In specific-device mode, an empty selection or a selection where every device is
			// disabled raises an alert and returns an empty list before any agent device is
			// merged.
			if (!backupAll && this.dsmd.getNonremovedDevices().isEmpty()) {
				assureAlertError(noDevicesSelected, noSpecificDevicesSelected);
				return eligibleDevices;
			}
			if (!this.dsmd.getBackupAllFoundDevices() && this.dsmd.allSelectedDevicesDisabled()) {
				assureAlertError(noDevicesSelected, allSelectedDevicesDisabled);
				return eligibleDevices;
			}
		}
		// knownDevices is read before merging, so contains below tells, through Device.equals,
		// whether a device existed before this run.
		List<Device> knownDevices = this.dsmd.getAllDevices();
		backupAll = this.dsmd.getBackupAllFoundDevices();
		boolean noneEligible = backupAll;
		if (!flag) {
			if (backupAll) {
				for (Device d : agentDevices) {
					if (d.isFileSystemContentType()) {
						if (!knownDevices.contains(d)) {
							// In back-up-all mode a newly seen file-system device is enabled at
							// once; a known device instead copies its stored state onto the
							// agent's copy before the merge.
							d.setEnabled(true);
							info(newDeviceIdentified, d.getLastFileSystemProperties().getPrimaryMountPoint(), d.getUniqueID(), d.getContentType());
						} else {
							Device known = knownDevices.get(knownDevices.indexOf(d));
							d.setState(known.getState());
						}
						this.dsmd.mergeDevice(d);
					}
					// Checked before the content-type test, so a disabled device of any type is
					// recorded as DISABLED_IN_DISK_SAFE rather than skipped silently.
					if (isDeviceDisabled(d)) {
						DataProtectionPolicyDeviceStats dpds = policyStats.addDevice(d);
						warn(disabledDeviceFound, d.isMounted() ? d.getLastFileSystemProperties().getPrimaryMountPoint() : d.getLastDevicePath(), d.getUniqueID());
						dpds.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
						continue;
					}
					if (!d.isFileSystemContentType()) {
						// Non-file-system devices are skipped without a stats entry; an
						// informational line is logged only for mounted devices that are not
						// partition tables.
						if (!d.isPartitionTableContentType() && d.isMounted()) {
							info(ineligibleDeviceType, d.getLastFileSystemProperties().getPrimaryMountPoint(), d.getUniqueID(), d.getContentType());
						}
						continue;
					}
					DataProtectionPolicyDeviceStats dpds = policyStats.addDevice(d);
					if (d.isMounted()) {
						dpds.setState(DataProtectionPolicyDeviceState.TODO);
						eligibleDevices.add(d);
					} else {
						warn(notMountedDevice, d.getLastDevicePath(), d.getUniqueID(), d.getContentType());
						dpds.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
					}
				}
			}
			if (!this.dsmd.getBackupAllFoundDevices()) {
				for (Device device : agentDevices) {
					if (device.isFileSystemContentType()) {
						if (!knownDevices.contains(device)) {
							// In specific-device mode a new file-system device is merged disabled,
							// so it is recorded but not replicated until selected.
							device.setEnabled(false);
							info(newDeviceIdentified, device.getLastFileSystemProperties().getPrimaryMountPoint(), device.getUniqueID(), device.getContentType());
						} else {
							Device known = knownDevices.get(knownDevices.indexOf(device));
							device.setState(known.getState());
						}
						this.dsmd.mergeDevice(device);
					}
				}
				for (Device d : this.dsmd.getNonremovedDevices()) {
					Device agentDevice = findMatchingDevice(agentDevices, d);
					if (agentDevice == null) {
						DataProtectionPolicyDeviceStats dpds = policyStats.addDevice(d);
						if (d.isEnabled()) {
							assureAlertError(selectedDevicesNotEligible, selectedDeviceNotFound,
									d.isMounted() ? d.getLastFileSystemProperties().getMountPointsList().get(0) : d.getLastDevicePath(), d.getUniqueID());
							dpds.setState(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
						} else {
							dpds.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
						}
						continue;
					}
					// Stats are keyed from the agent's copy here, so later lookups by device ID
					// find this entry.
					DataProtectionPolicyDeviceStats dpds = policyStats.addDevice(agentDevice);
					if (!d.isEnabled()) {
						warn(disabledDeviceFound, d.isMounted() ? d.getLastFileSystemProperties().getPrimaryMountPoint() : d.getLastDevicePath(), d.getUniqueID());
						dpds.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
						continue;
					}
					if (!d.isFileSystemContentType()) {
						if (d.isPartitionTableContentType()) {
							continue;
						}
						if (agentDevice.isMounted()) {
							assureAlertError(selectedDevicesNotEligible, ineligibleDeviceType,
									agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), d.getUniqueID(), d.getContentType());
						} else {
							assureAlertError(selectedDevicesNotEligible, ineligibleContentType, agentDevice.getLastDevicePath(),
									d.getUniqueID(), d.getContentType());
						}
						dpds.setState(DataProtectionPolicyDeviceState.ERROR);
						continue;
					}
					if (!agentDevice.isMounted()) {
						if (d.getLastFileSystemProperties() != null && d.isMounted()) {
							assureAlertWarn(selectedDevicesNotEligible, notMountedLastSeen, agentDevice.getLastDevicePath(),
									agentDevice.getUniqueID(), agentDevice.getContentType(),
									d.getLastFileSystemProperties().getPrimaryMountPoint());
						} else {
							assureAlertWarn(selectedDevicesNotEligible, notMountedDevice, agentDevice.getLastDevicePath(),
									agentDevice.getUniqueID(), agentDevice.getContentType());
						}
						dpds.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
						continue;
					}
					if (!agentDevice.getContentType().equals(d.getContentType())) {
						assureAlertWarn(selectedDevicesNotEligible, unexpectedContentType, agentDevice.getLastDevicePath(),
								agentDevice.getUniqueID(), agentDevice.getContentType(), d.getContentType());
						dpds.setState(DataProtectionPolicyDeviceState.ERROR);
						continue;
					}
					dpds.setState(DataProtectionPolicyDeviceState.TODO);
					// The agent's copy is returned, not the stored one, so the specs built later
					// use the device's current path, size and mount data.
					eligibleDevices.add(agentDevice);
				}
			}
			noneEligible = eligibleDevices.isEmpty();
		}
		// The empty-result alert depends on the mode: one message for a specific selection with
		// nothing eligible, another for back-up-all finding nothing.
		if (noneEligible) {
			boolean backupAllFound = this.dsmd.getBackupAllFoundDevices();
			if (!flag) {
				if (!backupAllFound) {
					assureAlertError(noEligibleDeviceFound, noEligibleSelectedDevices);
				}
				backupAllFound = this.dsmd.getBackupAllFoundDevices();
			}
			if (backupAllFound) {
				assureAlertError(noEligibleDeviceFound, noEligibleDevicesForAll);
			}
		}
		if (ActivationException.lastErrorCode != 0) {
			stopped = !flag;
		}
		return eligibleDevices;
	}

	protected void runDataProtection() throws InterruptedException {
		boolean locked = stopped;
		// When stopped is false and the disk safe cannot be opened, the method returns before the
		// try, so returnDiskSafe and closeConnection are not called.
		boolean opened = openDiskSafe();
		if (!locked && !opened) {
			return;
		}
		try {
			if (!locked) {
				opened = connectAndAuthenticate();
			}
			if (!opened) {
				return;
			}
			// Encryption and compression settings are put into the context under decoded keys and
			// saved before replication starts.
			ctx_.addContextData(strings[7], dsmd.getEncryptionType());
			ctx_.addContextData(strings[6], dsmd.getCompType());
			ctx_.addContextData(strings[5], Integer.valueOf(dsmd.getCompLevel()));
			saveTaskExecutionContext();
			List<Device> devList = listAgentDevices();
			devList = selectEligibleDevices(devList);
			saveTaskExecutionContext();
			// The recovery point is created even when no device is eligible; the finally block
			// below then offers it to cleanupRecoveryPoint.
			RecoveryPoint rp = dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(osFlags));
			try {
				policyStats.setRecoveryPointID(rp.getId());
				policyStats.setCreatedOnTimestamp(rp.getCreatedOnTimestamp());
				saveTaskExecutionContext();
				List<AgentBackupSpec> agentSpecs = buildBackupSpecs(rp, devList, policySpec.getExcludeKnownDiskSafes());
				backupDevices(rp, agentSpecs);
				rp.backupFinished();
				rp.save();
			} finally {
				try {
					if (!locked) {
						if (dsmd.cleanupRecoveryPoint(rp.getId(), true)) {
							info(noDeviceReplicatedDeleting, rp.getId());
						}
					} else {
						info(noDeviceReplicatedDeleting, rp.getId());
					}
				} catch (Throwable t) {
					logErrorException(new LocalizedException(t), cleanupAttemptFailed, rp.getId());
				}
				rp.close();
			}
			info(cdpSyncCompleted);
			// Rotation only runs when replication and cleanup finished without an exception
			// escaping.
			rotateRecoveryPoints();

		} catch (MetaDataException mdb) {
			// A MetaDataException, for example from newRecoveryPoint, is alerted as a failed
			// recovery point creation; the outer finally still returns the disk safe and closes
			// the agent connection.
			alertErrorWithException(mdb, replicationFailed, createRecoveryPointError);
		} finally {
			returnDiskSafe();
			closeConnection();
		}
	}

	/**
	 * Two stages. First the physical disks holding the working directory and the disk safe file
	 * are checked against percentages of free space to keep; then the disk safe's volume, if any,
	 * is checked against absolute limits. A hard breach throws HardQuotaException, a soft breach
	 * only warns.
	 */
	private void checkQuotas() throws IOException, HardQuotaException {
		boolean flag = stopped;
		ServerProperties sp = ServerFacade.getServerProperties();
		Integer hardQuota = sp.getHardQuota();
		Integer softQuota = sp.getSoftQuota();
		Set<File> fileSet = new HashSet<File>();
		// The set holds the process working directory and the disk safe file; both may lie on one
		// disk, which the device check below handles.
		fileSet.add(new File(new File("").getCanonicalPath()));
		fileSet.add(diskSafePointer.getDiskSafeFile());
		List<Object> checkedDevices = new ArrayList<Object>();
		for (File file : fileSet) {
			String path = null;
			try {
				path = file.getCanonicalPath();
				if (flag) {
					return;
				}
			} catch (IOException e) {
				// A path that cannot be resolved, a cache error, an unloaded cache entry or a
				// stored load error each downgrade the check to an 'inaccurate' warning and skip
				// that path rather than failing the run.
				assureAlertWarn(quotaCheckInaccurate, canonicalPathError, file.getPath());
				if (!flag) {
					continue;
				}
			}
			NativeDiskCacheEntry ndce;
			try {
				ndce = NativeDiskCache.getInstance().getCacheEntry(path);
			} catch (CacheUpdateException cue) {
				assureAlertWarnWithException(cue, quotaCheckInaccurate, cacheReadError, path);
				continue;
			}
			if (!flag) {
				if (!ndce.getLoaded()) {
					assureAlertWarn(quotaCheckInaccurate, cacheNotReadNativeDisk, path);
					continue;
				}
				if (ndce.getLoadException() != null) {
					assureAlertWarnWithException(ndce.getLoadException(), quotaCheckInaccurate, cacheReadError, path);
					continue;
				}
			}
			NativeDisk nativeDisk = ndce.getNativeDisk();
			// Disks are deduplicated by device, so a working directory and disk safe on the same
			// disk are checked and alerted once.
			boolean alreadyChecked = checkedDevices.contains(nativeDisk.getDevice());
			if (!flag) {
				if (alreadyChecked) {
					continue;
				}
				checkedDevices.add(nativeDisk.getDevice());
			}
			Long freeBytes = nativeDisk.getFreeBytes();
			Long capacityBytes = nativeDisk.getCapacityBytes();
			// Example: 20 GB free of 200 GB gives 10.0; with a hard quota of 5 the check passes,
			// and with a soft quota of 15 the soft warning fires. Zero capacity yields NaN or
			// infinity, and neither compares below any quota.
			Double freePercent = freeBytes.doubleValue() / capacityBytes.doubleValue() * 100.0;
			// the quotas are the minimum percentage of free space to keep
			boolean belowQuota = freePercent < hardQuota.intValue();
			if (!flag) {
				if (belowQuota) {
					assureAlertError(diskHardQuotaReached, diskHardQuotaReached);
					assureAlertError(diskHardQuotaReached, hardQuotaWillExceed, hardQuota, nativeDisk.getDevice());
					assureAlertError(diskHardQuotaReached, remainingCapacity, NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
							NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercent.longValue());
					// The three hard-quota alerts share one key, so they appear together under one
					// heading, then the exception stops the caller.
					throw new HardQuotaException();
				}
				belowQuota = freePercent < softQuota.intValue();
			}
			if (belowQuota) {
				if (!flag) {
					// Soft-quota warnings are added only when the context has no alert with that
					// key yet, so repeated checks before each device warn once per run.
					if (ctx_.containsAlertWithKey(diskSoftQuotaReached) == null) {
						assureAlertWarn(diskSoftQuotaReached, diskSoftQuotaReached);
						assureAlertWarn(diskSoftQuotaReached, softQuotaWillExceed, softQuota, nativeDisk.getDevice());
						assureAlertWarn(diskSoftQuotaReached, remainingCapacity,
								NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
								NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercent.longValue());
					}
				} else {
					assureAlertWarn(diskSoftQuotaReached, remainingCapacity,
							NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
							NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercent.longValue());
				}
			}
			if (flag) {
				break;
			}
		}
		Volume volume = diskSafePointer.getVolume();
		if (!flag) {
			if (volume == null) {
				return;
			}
			volume = diskSafePointer.getVolume();
		}
		// The volume cache entry supplies the used amount; which figure is used depends on the
		// volume's quota type.
		VolumeCacheEntry vce = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(volume);
		Double softLimit = volume.getSoftQuota();
		Double hardLimit = volume.getHardQuota();
		Volume.VolumeQuotaType quotaType = volume.getVolumeQuotaType();
		Double used = 0.0;
		String softText = null;
		String hardText = null;
		String remainingText = null;
		if (!flag) {
			switch (quotaType) {
			case ON_DISK_SIZE:
				used = vce.getOnDiskSize().doubleValue();
				softText = NonLocalizedByteSizeFormatter.getFriendlyString(softLimit);
				hardText = NonLocalizedByteSizeFormatter.getFriendlyString(hardLimit);
				remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(hardLimit.doubleValue() - used.doubleValue()));
				break;
			case DELTA_SIZE:
				used = vce.getTotalDeltaSize().doubleValue();
				softText = NonLocalizedByteSizeFormatter.getFriendlyString(softLimit);
				hardText = NonLocalizedByteSizeFormatter.getFriendlyString(hardLimit);
				remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(hardLimit.doubleValue() - used.doubleValue()));
				break;
			case DELTA_COUNT:
				used = vce.getTotalDeltaCount().doubleValue();
				// For delta counts the limits are plain numbers, formatted with the default locale
				// and given a decoded suffix instead of byte units.
				softText = NumberFormat.getInstance().format(softLimit) + strings[4];
				hardText = NumberFormat.getInstance().format(hardLimit) + strings[4];
				remainingText = NumberFormat.getInstance().format(hardLimit.doubleValue() - used.doubleValue()) + strings[4];
				break;
			// An unrecognised quota type leaves used at 0.0 and the texts null.
			default:
				break;
			}
		} else {
			softText = NonLocalizedByteSizeFormatter.getFriendlyString(softLimit);
			hardText = NonLocalizedByteSizeFormatter.getFriendlyString(hardLimit);
			remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(hardLimit.doubleValue() - used.doubleValue()));
		}
		// Example: a hard limit of 100 with 80 used gives 20 percent remaining. Usage equal to a
		// limit is allowed because the checks below use strictly greater.
		Double remainingPercent = (hardLimit - used) / hardLimit * 100.0;
		boolean overQuota = used > hardLimit;
		if (!flag) {
			if (overQuota) {
				// The hard-limit alerts are deduplicated by key, but the exception is thrown on
				// every call while usage stays over the limit.
				if (ctx_.containsAlertWithKey(volumeHardQuotaReached) == null) {
					assureAlertWarn(volumeHardQuotaReached, volumeHardQuotaReached);
					assureAlertWarn(volumeHardQuotaReached, volumeHardQuotaWillExceed, hardText, volume.getName());
					assureAlertWarn(volumeHardQuotaReached, remainingCapacity, remainingText, hardText, remainingPercent.longValue());
				}
				throw new HardQuotaException();
			}
			overQuota = used > softLimit;
		}
		if (overQuota) {
			if (!flag) {
				// Once the soft-limit alert exists the method returns, so the remaining-capacity
				// line below is only added together with the first soft warning.
				if (ctx_.containsAlertWithKey(volumeSoftQuotaReached) != null) {
					return;
				}
				assureAlertWarn(volumeSoftQuotaReached, volumeSoftQuotaReached);
				assureAlertWarn(volumeSoftQuotaReached, volumeSoftQuotaWillExceed, softText, volume.getName());
			}
			assureAlertWarn(volumeSoftQuotaReached, remainingCapacity, remainingText, hardText, remainingPercent.longValue());
		}
	}


	/**
	 * Keeps the recovery point limit by merging the surplus lowest-id points, except that each
	 * device's last complete point stays protected.
	 */
	private void rotateRecoveryPoints() throws InterruptedException {
		boolean locked = stopped;
		Integer recoveryPointLimit = policySpec.getRecoveryPointLimit();
		info(keepingRecoveryPoints, recoveryPointLimit);
		List<RecoveryPoint> recoveryPoints = dsmd.getNondeletedRecoveryPoints();
		List<RecoveryPoint> availablePoints = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> mergeCandidates = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> rotatablePoints = new ArrayList<RecoveryPoint>();
		Map<String, RecoveryPoint> latestCompleteByDevice = new HashMap<String, RecoveryPoint>();
		Iterator<?> iterator = null;
		// Points come in the order getNondeletedRecoveryPoints returns them; a later point with a
		// complete membership for a device overwrites an earlier one in the map.
		for (RecoveryPoint rp : recoveryPoints) {
			Iterator<?> memberships = rp.getRecoveryPointMemberships().iterator();
			if (locked) {
				iterator = memberships;
				break;
			}
			while (memberships.hasNext()) {
				RecoveryPointMembership rpm = (RecoveryPointMembership) memberships.next();
				if (rpm.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
					latestCompleteByDevice.put(rpm.getUniqueID(), rp);
				}
			}
			// Points that are backing up, deleting or locked neither count toward the limit nor
			// get merged.
			if (rp.getState() != RecoveryPoint.RecoveryPointState.BACKINGUP
					&& rp.getState() != RecoveryPoint.RecoveryPointState.DELETING
					&& rp.getState() != RecoveryPoint.RecoveryPointState.LOCKED) {
				mergeCandidates.add(rp);
				rotatablePoints.add(rp);
			}
			if (rp.getState() == RecoveryPoint.RecoveryPointState.AVAILABLE) {
				availablePoints.add(rp);
			}
		}
		if (iterator == null) {
			iterator = latestCompleteByDevice.values().iterator();
		}
		// the newest complete recovery point of each device is never merged
		while (iterator.hasNext()) {
			// Removing the protected points can leave fewer candidates than the surplus, which is
			// why the count below is a minimum.
			mergeCandidates.remove((RecoveryPoint) iterator.next());
			if (locked) {
				return;
			}
		}
		int size = rotatablePoints.size();
		int limit = recoveryPointLimit;
		if (!locked) {
			if (size <= limit) {
				return;
			}
			setRunningStatus(mergingRecoveryPoints);
			size = rotatablePoints.size() - recoveryPointLimit.intValue();
			limit = mergeCandidates.size();
		}
		// Example: limit 10 with 13 rotatable points and 9 candidates merges min(3, 9) = 3 points;
		// with only 2 candidates, just 2 are merged and the limit stays exceeded.
		Integer min = Math.min(size, limit);
		Collections.sort(mergeCandidates, recoveryPointIdComparator);
		List<Long> recoveryPointIDs = new ArrayList<Long>();
		int n = 0;
		do {
			if (n >= min.intValue()) {
				checkInterrupt();
				break;
			}
			recoveryPointIDs.add(mergeCandidates.get(n).getId());
			n++;
		} while (!locked);
		for (Long recoveryPointID : recoveryPointIDs) {
			checkInterrupt();
			// Each point is merged by its own worker; a failure is alerted and the loop goes on to
			// the next id.
			MergeRecoveryPointWorker mrpw = new MergeRecoveryPointWorker(ctx_, dsmd, recoveryPointID);
			try {
				mrpw.run();
				info(strings[10], recoveryPointID);
				MergedRecoveryPoint mrp = mrpw.getMergedRecoveryPoint();
				((PolicyTaskExecutionContext) ctx_).getMergedRecoveryPoints().add(mrp);
				saveTaskExecutionContext();
			} catch (AgentWorkerException awe) {
				assureAlertErrorWithException(awe, strings[8], strings[9], recoveryPointID);
				if (locked) {
					break;
				}
				continue;
			}
			if (locked) {
				return;
			}
		}
		info(rotationComplete);
	}

	/**
	 * Builds one spec per device, carrying the disk safe location, the compression and encryption
	 * settings, the recovery point, seed and session-key state, and the exclusions the agent
	 * should apply.
	 */
	private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint point, List<Device> devices, Boolean excludeKnown) {
		boolean flag = stopped;
		List<AgentBackupSpec> abs = new ArrayList<AgentBackupSpec>();
		ArrayList<FileExclusion> files = new ArrayList<FileExclusion>();
		// Other disk safes of this agent are excluded only when the edition check is true and the
		// policy asks for it.
		boolean excludeDiskSafes = UIInsulator.getInstance().isStandardEdition();
		if (!flag && excludeDiskSafes) {
			excludeDiskSafes = excludeKnown;
		}
		Iterator<?> iterator = devices.iterator();
		if (excludeDiskSafes) {
			Iterator<DiskSafePointer> pointerIterator = DiskSafeFacade.getDiskSafePointers(agent).iterator();

			DiskSafePointer disksafepointer;
			while (pointerIterator.hasNext()) {
				disksafepointer = pointerIterator.next();
				// Each of the agent's disk safe paths becomes one exclusion entry that is appended
				// to every device's list below.
				files.add(new FileExclusion(disksafepointer
						.getDiskSafePath(), Boolean.valueOf(true), Boolean
						.valueOf(false)));
				if (flag) {
					iterator = pointerIterator;
					break;
				}
			}
		}
		while (iterator.hasNext()) {
			Device device = (Device) iterator.next();

			AgentBackupSpec agentbackupspec = new AgentBackupSpec();

			agentbackupspec.setDiskSafePointer(diskSafePointer);
			agentbackupspec.setDiskSafePath(diskSafePointer
					.getFullDiskSafePath());

			agentbackupspec.setCompressionLevel(dsmd.getCompLevel());
			agentbackupspec.setCompressionType(dsmd.getCompType());

			agentbackupspec.setEncryptionType(dsmd.getEncryptionType());

			agentbackupspec.setRecoveryPointID(point.getId());

			// The recovery point decides whether this device needs a seed and which session key
			// its last backup used.
			agentbackupspec
					.setSeed(point.wouldNewDeviceBeSeed(device.getUniqueID()));
			agentbackupspec.setLastSessionKey(point.getLastSessionKey(device
					.getUniqueID()));

			agentbackupspec.setEncryptNet(true);
			agentbackupspec.setForceMD5(policySpec.getForceMD5());
			agentbackupspec.setSkipAllVSSWriters(policySpec.getSkipAllVSSWriters());
			agentbackupspec.setExcludeKnownDiskSafes(policySpec.getExcludeKnownDiskSafes());
			// Exclusions are compiled afresh for each device; removeAll then addAll keeps one copy
			// of each disk-safe exclusion, as judged by FileExclusion equality, before the
			// advanced excludes are appended.
			ArrayList exclusions = ExcludeUtil.compileSelectedExclusions(policySpec.getFileAndFolderExcludes(),
					osFlags.equals(CommonProto.SystemVersionInfo.OsFlags.Windows));
			exclusions.removeAll(files);
			exclusions.addAll(files);
			exclusions.addAll(policySpec.getAdvancedExcludes());
			agentbackupspec.setExclusions(exclusions);

			agentbackupspec.setDeviceID(device.getUniqueID());
			agentbackupspec.setLastDevicePath(device.getLastDevicePath());
			agentbackupspec.setLastDeviceSize(device.getLastDeviceSize());

			agentbackupspec.setDeviceType(device.getDeviceType());

			agentbackupspec.setContentType(device.getContentType());
			agentbackupspec.setLastDiskInfo(device.getLastDiskInfo());
			agentbackupspec.setLastFileSystemProperties(device
					.getLastFileSystemProperties());

			if (flag) {
				return abs;
			}
			abs.add(agentbackupspec);
		}

		return abs;

	}

	/**
	 * Replicates devices strictly one at a time in spec order.
	 */
	private void backupDevices(RecoveryPoint rp, List<AgentBackupSpec> specs)
			throws InterruptedException {
		boolean flag = stopped;
		for (AgentBackupSpec spec : specs) {
			try {
				// Quotas are rechecked before every device so space used by the previous device
				// counts; an unreadable quota or a hard-quota breach alerts and skips all
				// remaining devices.
				checkQuotas();
			} catch (IOException ioexception) {
				assureAlertError(quotaReadFailed, quotaReadFailed);
				return;
			} catch (HardQuotaException hardquotaexception) {
				assureAlertError(diskHardQuotaReached, terminatingHardQuota);
				return;
			}
			backupDevice(rp, spec);
			// abortRequested is set inside backupDevice when the agent hits a hard quota, stopping
			// the loop after the current device.
			if (abortRequested || flag) {
				break;
			}
		}
	}

	/**
	 * Two agent phases: a request worker negotiates the backup and reports block counts, session
	 * key and whether checksums are needed, then a backup worker streams blocks into a writer
	 * obtained from the recovery point. The outer finally always marks the device finished with
	 * the commit result and saves the context.
	 */
	private void backupDevice(RecoveryPoint rp, AgentBackupSpec spec)
			throws InterruptedException {
		boolean flag = stopped;
		boolean committed = false;
		String deviceID = spec.getDeviceID();
		// The stats entry may be null, so every stats call when stopped is false is guarded.
		DataProtectionPolicyDeviceStats deviceStatsForDevice = policyStats.getStatsForDevice(spec
				.getDeviceID());
		try {
			checkInterrupt();
			if (!flag) {
				if (deviceStatsForDevice != null) {
					deviceStatsForDevice.startedDevice();
				}
				saveTaskExecutionContext();
			}
			String primaryMountPoint = spec.getLastFileSystemProperties()
					.getPrimaryMountPoint();
			setRunningStatusAndLogInfo(
					requestingReplication, primaryMountPoint, deviceID);
			AgentBackupRequestWorker requestWorker = new AgentBackupRequestWorker(ctx_, channel,
					BackupProto.BackupRequest.BackupMode.AllBlocks, spec, deviceStatsForDevice);
			try {
				// A failed request alerts and returns; committed is still false, so the outer
				// finally records the device as not committed.
				requestWorker.run();
			} catch (AgentWorkerException e) {
				assureAlertErrorWithException(e, devicesReplicationFailed,
						deviceReplicationError, primaryMountPoint, deviceID);
				return;
			}

			policyStats
					.setDefaultPathsExcluded(requestWorker.getDefaultPathsExcluded());
			saveTaskExecutionContext();
			byte[] sessionKey = requestWorker.getNewSessionKey();
			checkInterrupt();
			// Block counts from the agent are written into the spec's file-system properties
			// before startAddMember, so the membership records them.
			spec.getLastFileSystemProperties().setNumberOfBlocks(
					requestWorker.getFileSystemNumBlocks());
			spec.getLastFileSystemProperties().setAllocatedBlocks(
					requestWorker.getFileSystemNumAllocatedBlocks());
			// The backup type is chosen in order: a seed gets SEED, an agent that needs no
			// checksums gets CHANGE_TRACKING, otherwise CHECKSUM, with a message telling whether
			// the policy forced MD5 or change tracking was out of sync.
			boolean seed = spec.getSeed();
			if (!flag && seed) {
				setRunningStatusAndLogInfo(initialReplica, primaryMountPoint);
				spec.setBackupType(RecoveryPointMembership.BackupType.SEED);
			} else if (!flag && !requestWorker.getNeedMd5s()) {
				setRunningStatusAndLogInfo(replicatingCdp, primaryMountPoint);
				spec.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
			} else {
				boolean forced = flag ? seed : spec.getForceMD5();
				if (!forced) {
					setRunningStatusAndLogInfo(replicatingFullScanOutOfSync, primaryMountPoint);
					if (flag) {
						setRunningStatusAndLogInfo(replicatingFullScanForced, primaryMountPoint);
					}
				} else {
					setRunningStatusAndLogInfo(replicatingFullScanForced, primaryMountPoint);
				}
				spec.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
				if (flag) {
					setRunningStatusAndLogInfo(replicatingCdp, primaryMountPoint);
					spec.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
				}
			}

			if (flag || deviceStatsForDevice != null) {
				deviceStatsForDevice.setBackupType(spec.getBackupType());
			}
			setVerboseRunningStatus(addingDeviceToRecoveryPoint);

			BlockWriter writer;
			try {
				writer = rp.startAddMember(deviceID, spec.getDeviceType(), spec.getContentType(), spec.getLastDeviceSize(),
						spec.getLastDevicePath(), spec.getLastDiskInfo(), spec.getLastFileSystemProperties(),
						spec.getBackupType());
			} catch (BlockStoreException bse) {
				assureAlertErrorWithException(bse, devicesReplicationFailed, deviceReplicationError, primaryMountPoint, deviceID);
				return;
			}
			checkInterrupt();
			saveTaskExecutionContext();
			AgentBackupWorker abw = null;
			try {
				// Reader for this device's previous data, handed to the worker; the code allows it
				// to be null and closes it only when present.
				RecoveryPoint2 recoveryPointReader = rp.getLastRecoveryPointReader(deviceID, null);
				boolean workerReady = false;
				try {
					checkInterrupt();
					abw = new AgentBackupWorker(ctx_, channel,
							BackupProto.BackupRequest.BackupMode.AllBlocks, spec,
							writer.getRecoveryPointWriter(), recoveryPointReader,
							deviceStatsForDevice);
					checkInterrupt();
					if (!flag) {
						abw.run();
					}
					workerReady = true;
				} finally {
					if (!flag) {
						if (recoveryPointReader != null) {
							recoveryPointReader.close();
						}
					} else if (!workerReady) {
						recoveryPointReader.close();
					}
				}
				if (flag) {
					// Here commit depends solely on the worker reaching SUCCESS.
					committed = abw.getWorkerState() == IAgentWorker.WorkerState.SUCCESS;
					try {
						rp.finishAddNewMember(committed, deviceID, writer, sessionKey);
					} catch (BlockStoreException bse) {
						assureAlertErrorWithException(bse, devicesReplicationFailed,
								deviceReplicationError, primaryMountPoint, deviceID);
						committed = false;
					}
				}
			} catch (AgentWorkerException e) {
				if (!flag) {
					// A hard-quota cause sets abortRequested so backupDevices stops after this
					// device; other agent failures only alert.
					if (e.getCause() instanceof HardQuotaException) {
						assureAlertError(diskHardQuotaReached, terminatingHardQuota);
						abortRequested = true;
					} else {
						assureAlertErrorWithException(e,
								devicesReplicationFailed,
								deviceReplicationError, primaryMountPoint,
								deviceID);
					}
				}
			} catch (BlockStoreException bse) {
				assureAlertErrorWithException(bse, devicesReplicationFailed,
						deviceReplicationError, primaryMountPoint, deviceID);
			} finally {
				// finishAddNewMember is called whether the worker succeeded, failed or was never
				// created, so the membership started by startAddMember is always closed; committed
				// tells it whether to keep the data, and a failure there turns the result into not
				// committed.
				if (!flag) {
					if (abw != null) {
						committed = abw.getWorkerState() == IAgentWorker.WorkerState.SUCCESS;
					}
					try {
						rp.finishAddNewMember(committed, deviceID, writer, sessionKey);
					} catch (BlockStoreException bse) {
						assureAlertErrorWithException(bse, devicesReplicationFailed,
								deviceReplicationError, primaryMountPoint, deviceID);
						committed = false;
					}
				}
			}
			if (flag) {
				deviceStatsForDevice.finishedDevice(committed);
				saveTaskExecutionContext();
			}
		} finally {
			if (!flag) {
				if (deviceStatsForDevice != null) {
					// Runs on every exit, including the early returns, so each started device is
					// marked finished and persisted.
					deviceStatsForDevice.finishedDevice(committed);
				}
				saveTaskExecutionContext();
			}
		}

	}

}
