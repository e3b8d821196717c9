/*
 * Runs the server side of a block-level backup session with an agent over an AgentChannel. run
 * first checks disk and volume quotas, then loops over agent messages: MD5 requests are answered
 * from stored checksums, block data streams are inserted into the new recovery point with a quota
 * recheck every 100 MB of payload, and progress messages update the device stats. When a block
 * stream marks its end, allocation extents are read and a REQUEST_FINISHED response is required
 * before the state becomes Complete. One checksum iterator and its read-ahead entry are shared
 * across all MD5 requests in a run, so each request resumes where the previous one stopped.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.Checksum;
import com.dalralin.backup.server.disksafe.blockstore.ChecksumIterator;
import com.dalralin.backup.server.disksafe.blockstore.ChecksumReader;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.NonLocalizedByteSizeFormatter;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

/**
 * Needs no authentication and does nothing in acceptMessage or fire; all work happens in run, and
 * getWorkerState turns the internal task state into a worker state.
 */
public class AgentBackupWorker extends BasicAgentWorker {
	@I18NMessage("Failed to delete test database {0}")
	public static final String FAILED_TO_DELETE_TEST_DATABASE = "Errors.Main.failed-to-delete-test-database";
	@I18NMessage("Error while backing up blocks")
	public static final String ERROR_WHILE_BACKING_UP_BLOCKS = "Errors.Main.error-while-backing-up-blocks";
	@I18NMessage("Unable to request backup device")
	public static final String UNABLE_TO_REQUEST_BACKUP_DEVICE = "Errors.Main.unable-to-request-backup-device";
	@I18NMessage("Handshaking")
	public static final String HANDSHAKING = "Messages.Main.handshaking";
	@I18NMessage("Transmitting MD5 sums")
	public static final String TRANSMITTING_MD5_SUMS = "Messages.Main.transmitting-md5-sums";
	@I18NMessage("Waiting for agent to begin sending deltas")
	public static final String WAITING_FOR_FIRST_DELTAS_FROM_AGENT = "Messages.Main.waiting-for-first-deltas-from-agent";
	@I18NMessage("Reading deltas from network")
	public static final String READING_DELTAS_FROM_NETWORK = "Messages.Main.reading-deltas-from-network";
	@I18NMessage("Waiting for agent to confirm replication complete")
	public static final String WAITING_FOR_AGENT_TO_FINISH_REPLICATION = "Messages.Main.waiting-for-agent-to-finish-replication";
	@I18NMessage("Reading default excludes from agent")
	public static final String READING_IMPLICIT_EXCLUDES_FROM_AGENT = "Messages.Main.reading-default-excludes-from-agent";
	@I18NMessage("Waiting for the agent to send default excludes")
	public static final String WAITING_FOR_AGENT_TO_SEND_IMPLICIT_EXCLUDES = "Messages.Main.waiting-for-agent-send-implicit-excludes";
	@I18NMessage("Transmitting blocks")
	public static final String TRANSMITTING_BLOCKS = "Messages.Main.transmitting-blocks";
	@I18NMessage("Sending MD5 checksum for block #{0}")
	public static final String SENDING_MD5_SUM = "Messages.Main.sending-md5-sum";
	@I18NMessage("Last saved delta for block #{0}")
	public static final String LAST_INSERTED_BLOCK = "Messages.Main.last-inserted-block";
	@I18NMessage("Agent reported error during backup operation")
	public static final String AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL = "Errors.Main.agent-reported-backup-not-successful";
	@I18NMessage("Protocol error, expected block data stream")
	public static final String PROTOCOL_ERROR_BLOCK_DATA_STREAM = "Errors.Main.protocol-error-block-data-stream";
	@I18NMessage("Protocol error, expected extent stream")
	public static final String PROTOCOL_ERROR_EXTENT_STREAM = "Errors.Main.protocol-error-extent-stream";
	@I18NMessage("Protocol error, received command finished before end of request")
	public static final String PROTOCOL_ERROR_UNEXPECTED_COMMAND_FINISHED_BEFORE_REQUEST_END = "Errors.Main.protocol-error-unexpected-command-finished-before-request-end";
	@I18NMessage("Protocol error, expected request finished")
	public static final String PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED = "Errors.Main.protocol-error-expected-request-finished";
	@I18NMessage("Failed to insert blocks: {0}")
	public static final String FAILED_INSERT_BLOCKS = "Errors.Main.failed-insert-blocks";
	@I18NMessage("Failed to insert allocation extents: {0}")
	public static final String FAILED_INSERT_ALLOCATION_EXTENTS = "Errors.Main.failed-insert-allocation-extents";
	@I18NMessage("Failed due to hard quota check")
	public static final String FAILED_DUE_TO_HARD_QUOTA = "Errors.Main.failed-due-to-hard-quota";
	@I18NMessage("Protocol error, expected response containing list of excluded paths")
	public static final String PROTOCOL_ERROR_EXCLUDE_RESPONSE = "Errors.Main.protocol-error-exclude-response";

	/**
	 * The status text for the last inserted block is refreshed when the running block total is a
	 * multiple of this value, 25.
	 */
	public static final int UPDATE_RUNNING_STATUS_EVERY_X_INSERTED_BLOCKS = 0x19;

	AgentBackupSpec _backupSpec;
	/**
	 * Recovery point that receives the changed blocks and allocated extents sent by the agent.
	 */
	RecoveryPoint _recoveryPoint;
	BackupProto.BackupRequest.BackupMode _mode;
	/**
	 * Left null by the constructor; run sets only Complete, and getWorkerState reports PROCESSING
	 * for null as well as for every state other than Inactive, Complete and Error.
	 */
	BackupTaskState _state;
	RecoveryPointMembership.BackupType _backupType;
	/**
	 * Source of the stored checksums; run casts it to ChecksumReader to build the iterator, so the
	 * object passed in must be one.
	 */
	RecoveryPoint2 _md5Reader;
	/**
	 * Collects timings, block counts and agent-reported progress for this device; run's finally
	 * block ends its timing on every exit path.
	 */
	DataProtectionPolicyDeviceStats _deviceStats;

	private enum BackupTaskState {
		Inactive, Handshaking, TransmittingMd5Sums, TransmittingBlocks, Complete, Error
	};

	BackupTaskState getState() {
		return _state;
	}

	/**
	 * Byte units used for the quota recheck interval and for reporting free space in MB and
	 * capacity in GB.
	 */
	private static final Long MB = (1024 * 1024l);
	private static final Long GB = (MB * 1024l);
	/**
	 * Amount of block payload inserted within one block data stream message between quota
	 * rechecks.
	 */
	private static final Long QUOTA_CHECK_BYTES = (100 * MB);

	public AgentBackupWorker(AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec backupSpec, RecoveryPoint recoveryPoint, RecoveryPoint2 md5Reader,
			DataProtectionPolicyDeviceStats deviceStats) {
		// Delegates with a null execution context.
		this(null, channel, mode, backupSpec, recoveryPoint, md5Reader, deviceStats);
	}

	/**
	 * The backup type is read from the spec at once, so backupSpec must not be null.
	 */
	public AgentBackupWorker(TaskExecutionContext ctx, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec backupSpec, RecoveryPoint recoveryPoint,
			RecoveryPoint2 md5Reader, DataProtectionPolicyDeviceStats deviceStats) {
		super(ctx, channel);
		_mode = mode;
		_backupSpec = backupSpec;
		_backupType = _backupSpec.getBackupType();
		_recoveryPoint = recoveryPoint;
		_md5Reader = md5Reader;
		_deviceStats = deviceStats;
		
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException {

	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		if (_state == BackupTaskState.Inactive) {
			return WorkerState.INACTIVE;
		} else if (_state == BackupTaskState.Complete) {
			return WorkerState.SUCCESS;
		} else if (_state == BackupTaskState.Error) {
			return WorkerState.ERROR;
		}
		return WorkerState.PROCESSING;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {

	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// Quotas are checked before the channel is opened, so a full disk or volume fails the task
		// without any exchange with the agent; HardQuotaException is wrapped so callers only see
		// AgentWorkerException.
		try {
			checkQuotas();
		} catch (HardQuotaException e) {
			throw new AgentWorkerException(e, FAILED_DUE_TO_HARD_QUOTA);
		}
		_channel.openIfClosed();
		// Created lazily by the first MD5 request and kept for the whole session; lastChecksum
		// holds the entry already read ahead but not yet sent.
		ChecksumIterator changedChecksums = null;
		Checksum lastChecksum = null;
		try {
			int totalBlocksSent = 0;

			// Every inserted block carries this flag, while compression is chosen per block from
			// the agent's compressed flag.
			boolean enableEncryption = _backupSpec.getEncryptionType() != EncryptionType.NONE;
			
			setVerboseRunningStatus(WAITING_FOR_FIRST_DELTAS_FROM_AGENT);

			// Leaves only through the return after the final block stream or through an exception.
			while (true) {
				// Checked before each blocking read so an interrupted task stops between messages.
				checkInterrupt();
				_deviceStats.startNetworkRead();
				MasterProto.MasterMessage masterMessage = _channel.read();
				_deviceStats.finishNetworkRead();
				// Parse the raw control message
				if (masterMessage.hasMd5Request()) {
					_deviceStats.startReadMD5Sums();
					BackupProto.Md5Request request = masterMessage.getMd5Request();

					long startingBlock = request.getStartingBlock();
					int numSums = request.getNumMd5S();
					BackupProto.BlockDataStream.Builder blockDataStreamBuilder = BackupProto.BlockDataStream.newBuilder();
					BackupProto.BlockData.Builder blockBuilder = BackupProto.BlockData.newBuilder();

					ChecksumReader md5s = (ChecksumReader) _md5Reader;
					if (changedChecksums == null) {
						changedChecksums = new ChecksumIterator(md5s);
					}
					if (lastChecksum == null) {
						lastChecksum = changedChecksums.next();
					}
					while (changedChecksums.next_block() < startingBlock) {
						if (changedChecksums.finished()) {
							break;
						}
						lastChecksum = changedChecksums.next();
					}

					int transferedChecksums = 0;
					// Each pass sends the read-ahead lastChecksum and then reads the next one, so
					// the unsent entry carries over to the following request.
					while (numSums > 0 && !changedChecksums.finished()) {
						blockBuilder.clear();

						if (changedChecksums.finished()) {
							break;
						}
						blockBuilder.setBlockNum(lastChecksum.getBlockNum());

						blockBuilder.setMd5Bytes(ByteString.copyFrom(lastChecksum.getCheckSum()));
						blockDataStreamBuilder.addBlocks(blockBuilder);

						numSums--;
						transferedChecksums++;
						lastChecksum = changedChecksums.next();
					}

					blockDataStreamBuilder.setIsEndOfStream(!changedChecksums.finished());

					MasterProto.MasterMessage.Builder response = MasterProto.MasterMessage.newBuilder();
					response.setBlockDataStream(blockDataStreamBuilder);

					if (lastChecksum != null) {
						setVerboseRunningStatus(SENDING_MD5_SUM, lastChecksum.getBlockNum());
					}
					// The stats calls bracket the checksum reading and the network write as
					// separate phases, so disk and network time are counted apart.
					_deviceStats.processedMD5Request(transferedChecksums);
					_deviceStats.finishReadMD5Sums();
					_deviceStats.startWriteMD5SumsToNetwork();
					getChannel().write(response.build());
					_deviceStats.finishWriteMD5SumsToNetwork();
				} else if (masterMessage.hasMd5Request2()) {
					_deviceStats.startReadMD5Sums();
					int transferedChecksums = 0;
					BackupProto.Md5Response2.Builder response = BackupProto.Md5Response2.newBuilder();

					BackupProto.Md5Request2 request = masterMessage.getMd5Request2();
					int numSums = request.getBlockListCount();

					ChecksumReader md5s = (ChecksumReader) _md5Reader;
					if (changedChecksums == null) {
						changedChecksums = new ChecksumIterator(md5s);
					}
					// If the stored checksums are already used up, lastChecksum stays null and the
					// loop below does not run, so the response is empty and marked exhausted.
					if (lastChecksum == null) {
						if (changedChecksums.finished()) {

						} else {
							lastChecksum = changedChecksums.next();
						}
					}
					int i = 0;
					while (i < numSums && !changedChecksums.finished()) {
						long blockNum = request.getBlockList(i);
						if (lastChecksum.getBlockNum() == blockNum) {
							response.addBlockNums(lastChecksum.getBlockNum());
							response.addChecksums(ByteString.copyFrom(lastChecksum.getCheckSum()));
							transferedChecksums++;
							lastChecksum = changedChecksums.next();
							i++;
						} else if (lastChecksum.getBlockNum() < blockNum) {
							lastChecksum = changedChecksums.next();
						} else {
							i++;
						}
					}
					// Tells the agent whether any stored checksums remain for later requests.
					response.setExhausted(changedChecksums.finished());
					MasterProto.MasterMessage.Builder responseMessage = MasterProto.MasterMessage.newBuilder();
					responseMessage.setMd5Response2(response);
					_deviceStats.processedMD5Request(transferedChecksums);
					_deviceStats.finishReadMD5Sums();
					_deviceStats.startWriteMD5SumsToNetwork();
					getChannel().write(responseMessage.build());
					_deviceStats.finishWriteMD5SumsToNetwork();
				} else if (masterMessage.hasBlockDataStream()) {
					_deviceStats.startInsertBlocks();
					BackupProto.BlockDataStream blockDataStream = masterMessage.getBlockDataStream();
					List<BackupProto.BlockData> blockDatas = blockDataStream.getBlocksList();
					// The counter starts at zero for each message, so data split across many
					// messages under 100 MB each never triggers the recheck.
					Long bytesSinceQuotaCheck = 0L;
					for (BackupProto.BlockData blockData : blockDatas) {
						// The spec's compression type applies only when the agent marks the block
						// compressed; the agent's MD5 bytes are stored with the block.
						Block block = new Block(blockData.getBlockNum(), blockData.getCompressed() ? _backupSpec.getCompressionType() : CompressionType.NONE, enableEncryption, blockData
								.getBlockBytes().toByteArray(), blockData.getMd5Bytes().toByteArray());

						/*
						 * Perform a quota check to ensure the amount of data
						 * we are writing isnt going to exceed any configured
						 * limits every 100MB
						 */
						_recoveryPoint.insertChangedBlock(block);
						// Counts the block in the stats and may refresh the status text.
						updateRunningStatusForInsertedBlock(block);

						// Adds the payload size as sent, which is the compressed size for
						// compressed blocks. Example: four 30 MB payloads reach 120 MB on the
						// fourth block, which is at least 100 MB, so quotas are rechecked and the
						// counter resets to zero.
						bytesSinceQuotaCheck = bytesSinceQuotaCheck + blockData.getBlockBytes().size();
						if (bytesSinceQuotaCheck >= QUOTA_CHECK_BYTES) {
							try {
								checkQuotas();
							} catch (HardQuotaException e) {
								throw new AgentWorkerException(e, FAILED_DUE_TO_HARD_QUOTA);
							}
							bytesSinceQuotaCheck = 0L;
						}
					}
					_deviceStats.finishInsertBlocks();
					

					// The last block stream is followed by the extent stream and then a command
					// response; anything other than REQUEST_FINISHED fails the task.
					if (blockDataStream.getIsEndOfStream()) {
						_deviceStats.endTiming();
						receiveAllocationExtents();
						masterMessage = _channel.read();
						if (!masterMessage.hasCommandResponse()) {
							throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED);
						}
						CommonProto.CommandResponse resp = masterMessage.getCommandResponse();
						if (resp.getResponse() != CommonProto.CommandResponse.eResponse.REQUEST_FINISHED) {
							throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED);
						}
						_state = BackupTaskState.Complete;
						return;
					}
				} else {
					// Progress messages may arrive between requests; any command response before
					// the final block stream fails the task, whether it reports finished, error or
					// anything else, and any other message is a protocol error.
					if (masterMessage.hasBackupProgress()) {
						handleBackupProgressMsg(masterMessage);
					} else if (masterMessage.hasCommandResponse()) {
						CommonProto.CommandResponse commandResponse = masterMessage.getCommandResponse();
						if (commandResponse.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_FINISHED) {
							throw new AgentWorkerException(PROTOCOL_ERROR_UNEXPECTED_COMMAND_FINISHED_BEFORE_REQUEST_END);
						} else if (commandResponse.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_ERROR) {
							throw new AgentWorkerException(AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL);
						} else {
							throw new AgentWorkerException(AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL);
						}
					} else {
						throw new AgentWorkerException(PROTOCOL_ERROR_BLOCK_DATA_STREAM);
					}
				}
			}
		} catch (IOException e) {
			// IOException from the channel is reported as a socket read failure, and
			// BlockStoreException from block insertion as an insert failure; extent insert
			// failures are already wrapped in receiveAllocationExtents.
			throw new AgentWorkerException(e, COULD_NOT_READ_FROM_SOCKET_CHANNEL, e.getLocalizedMessage());
		} catch (BlockStoreException e) {
			throw new AgentWorkerException(e, FAILED_INSERT_BLOCKS, e.getLocalizedMessage());
		} finally {
			// Closes the iterator on every exit, including quota failures, protocol errors and
			// interrupts.
			if (changedChecksums != null) {
				changedChecksums.close();
			}
			_deviceStats.endTiming();
		}
	}

	/**
	 * Reads messages until an extent stream marks its end, recording each extent's start and
	 * length in the recovery point. Progress messages may be interleaved; any other message is a
	 * protocol error. Each read blocks on the channel and there is no limit on the number of
	 * messages.
	 */
	private void receiveAllocationExtents() throws AgentWorkerException, InterruptedException, IOException, BlockStoreException {
		try {
			boolean isEndOfStream = false;
			do {
				MasterProto.MasterMessage message = _channel.read();
				if (message.hasBackupProgress()) {
					handleBackupProgressMsg(message);
				} else if (message.hasExtentStream()) {
					BackupProto.ExtentStream extentStream = message.getExtentStream();
					List<BackupProto.Extent> extents = extentStream.getExtentsList();
					for (BackupProto.Extent extent : extents) {
						_recoveryPoint.insertAllocatedExtent(extent.getStart(), extent.getLength());
					}
					isEndOfStream = extentStream.getIsEndOfStream();
				} else {
					throw new AgentWorkerException(PROTOCOL_ERROR_EXTENT_STREAM);
				}
			} while (!isEndOfStream);
		} catch (BlockStoreException e) {
			throw new AgentWorkerException(e, FAILED_INSERT_ALLOCATION_EXTENTS, e.getLocalizedMessage());
		}
	}

	/**
	 * Copies the agent's counts into the stats as reported, with no checks on their values.
	 */
	private void handleBackupProgressMsg(MasterProto.MasterMessage masterMessage) {
		BackupProto.BackupProgress backupProgress = masterMessage.getBackupProgress();
		_deviceStats.setProgressTotalBlocksProcessed(backupProgress.getTotalBlocksProcessed());
		_deviceStats.setProgressTotalBlocksToProcess(backupProgress.getTotalBlocksToProcess());
	}

	/**
	 * Checks in two stages: the free-space percentage of the filesystems holding the working
	 * directory and the disk safe path, then, when the disk safe sits on a Volume, that volume's
	 * configured quota. Hard limits raise HardQuotaException after recording alerts; soft limits
	 * only warn. Cache problems only warn and skip the path, so the check can pass without
	 * inspecting any disk.
	 */
	private void checkQuotas() throws AgentWorkerException, HardQuotaException {
		ServerProperties serverProperties;
		try {
			serverProperties = ServerFacade.getServerProperties();
		} catch (IOException e) {
			throw new AgentWorkerException(e, "Messages.Main.failed-to-read-quotas-from-disk");
		}
		Integer hardQuota = serverProperties.getHardQuota();
		Integer softQuota = serverProperties.getSoftQuota();
		// The working directory is made canonical before it is added, but the disk safe path is
		// not, so the set may hold two names for one place; the device list below keeps one device
		// from being checked twice.
		Set<File> files = new HashSet<File>();
		File f;
		try {
			f = new File(new File(".").getCanonicalPath());
		} catch (IOException e) {
			throw new AgentWorkerException(e, "Messages.Main.failed-to-read-quotas-from-disk");
		}
		files.add(f);
		f = new File(_backupSpec.getDiskSafePath());
		files.add(f);
		List<String> checked = new ArrayList<String>();
		for (File file : files) {
			NativeDiskCacheEntry entry = null;
			String path = null;
			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				assureAlertWarn("Errors.Main.inaccurate-quota-check", "Errors.Main.failed-to-determing-canonical-path-for-file", file.getPath());
				continue;
			}

			try {
				entry = NativeDiskCache.getInstance().getCacheEntry(path);
			} catch (CacheUpdateException e) {
				assureAlertWarnWithException(e, "Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-reported-an-error-reading-the-native-disk", path);
				continue;
			}

			if (!entry.getLoaded()) {
				assureAlertWarn("Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-has-not-yet-read-the-native-disk", path);
				continue;
			}

			if (entry.getLoadException() != null) {
				assureAlertWarnWithException(entry.getLoadException(), "Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-reported-an-error-reading-the-native-disk", path);
				continue;
			}

			NativeDisk nd = entry.getNativeDisk();
			// Two paths on the same device give only one set of alerts.
			if (checked.contains(nd.getDevice())) {
				// Already checked this device.
				continue;
			}
			checked.add(nd.getDevice());
			Long freeBytes = nd.getFreeBytes();
			Long totalBytes = nd.getCapacityBytes();
			// Quotas are minimum free percentages. Example: 5 GB free of 100 GB gives 5.0, which
			// is below a hard quota of 10, so the backup fails. A zero capacity yields NaN or
			// infinity, which is never below either threshold.
			Double freePercent = (freeBytes.doubleValue() / totalBytes.doubleValue()) * 100d;

			if (freePercent < hardQuota) {
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.hard-quota-has-been-reached");
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.backup-would-exceed-hard-quota", hardQuota, nd.getDevice());
				// Reports free space in whole MB, capacity in whole GB and the percentage
				// truncated toward zero.
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", (freeBytes / MB), (totalBytes / GB), freePercent.longValue());
				throw new HardQuotaException();
			} else if (freePercent < softQuota) {
				// Soft quota warnings are added once per context, keyed by the summary alert; the
				// hard quota alerts above have no such guard.
				if (ctx.containsAlertWithKey("Messages.Main.soft-quota-has-been-reached") == null) {
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.soft-quota-has-been-reached");
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.backup-will-exceed-soft-quota", softQuota, nd.getDevice());
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", (freeBytes / MB), (totalBytes / GB), freePercent.longValue());
				}
			}
		}

		// Volume quotas are absolute limits on the volume's own usage, not on the free space of a
		// disk.
		if (_backupSpec.getDiskSafePointer().getVolume() != null) {
			Volume v = _backupSpec.getDiskSafePointer().getVolume();
			VolumeCacheEntry vce = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(v);
			Double volumeSoftQuota = v.getSoftQuota();
			Double volumeHardQuota = v.getHardQuota();
			Volume.VolumeQuotaType quotaType = v.getVolumeQuotaType();
			Double currentVolumeValue = 0D;
			String volumeHardQuotaStr = null;
			String volumeSoftQuotaStr = null;
			String spaceRemainingStr = null;
			// The quota type chooses the measure: both size types format values as readable byte
			// sizes, while the count type uses a localized number followed by "deltas".
			switch (quotaType) {
			case ON_DISK_SIZE:
				currentVolumeValue = vce.getOnDiskSize().doubleValue();
				volumeSoftQuotaStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
				volumeHardQuotaStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
				// The remaining figure is negative once usage is past the hard quota.
				spaceRemainingStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota - currentVolumeValue);
				break;
			case DELTA_SIZE:
				currentVolumeValue = vce.getTotalDeltaSize().doubleValue();
				volumeSoftQuotaStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
				volumeHardQuotaStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
				spaceRemainingStr = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota - currentVolumeValue);
				break;
			case DELTA_COUNT:
				currentVolumeValue = vce.getTotalDeltaCount().doubleValue();
				volumeSoftQuotaStr = NumberFormat.getInstance().format(volumeSoftQuota) + " deltas";
				volumeHardQuotaStr = NumberFormat.getInstance().format(volumeHardQuota) + " deltas";
				spaceRemainingStr = NumberFormat.getInstance().format(volumeHardQuota - currentVolumeValue) + " deltas";
			}
			// Both comparisons are strict, so usage exactly equal to a quota passes.
			if (currentVolumeValue > volumeHardQuota) {
				// The usage ratio to the limit. Example: 120 deltas against a hard quota of 100
				// gives 1.2, reported as 1.
				Double usageRatio = currentVolumeValue / volumeHardQuota;

                if (ctx.containsAlertWithKey("Messages.Main.volume-hard-quota-has-been-reached") == null) {
                    assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.volume-hard-quota-has-been-reached");
                    assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.backup-would-exceed-volume-hard-quota", volumeHardQuotaStr, v.getName());
                    assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", spaceRemainingStr, volumeHardQuotaStr, usageRatio.longValue());
                }
				throw new HardQuotaException();
			} else if (currentVolumeValue > volumeSoftQuota) {
				// The ratio is against the soft quota, while the remaining figure reported with it
				// is measured against the hard quota.
				Double usageRatio = currentVolumeValue / volumeSoftQuota;

				if (ctx.containsAlertWithKey("Errors.Main.volume-soft-quota-has-been-reached") == null) {
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Errors.Main.volume-soft-quota-has-been-reached");
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Messages.Main.backup-will-exceed-volume-soft-quota", volumeSoftQuotaStr, v.getName());
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", spaceRemainingStr, volumeHardQuotaStr, usageRatio.longValue());
				}
			}
		}
	}

	/**
	 * Whether the status is refreshed depends on the stats' running total after this block is
	 * recorded; for example the 25th and 50th blocks refresh it, while the 26th does not.
	 */
	void updateRunningStatusForInsertedBlock(Block b) {
		_deviceStats.processedBlock(b);

		if (_deviceStats.getCurrentTotalBlocks() % UPDATE_RUNNING_STATUS_EVERY_X_INSERTED_BLOCKS == 0) {
			setVerboseRunningStatus(LAST_INSERTED_BLOCK, b.getBlockNum());
		}
	}


}
