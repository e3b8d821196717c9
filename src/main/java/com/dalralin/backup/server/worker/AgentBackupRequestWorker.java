/*
 * Asks an agent to start a backup and collects the agent's reply, all inside run. run builds the
 * request from the AgentBackupSpec, waits for a REQUEST_OK command response, then loops reading
 * messages. Snapshot and exclusion notifications update the optional device stats and the running
 * status. The first BackupResponse fills the result fields and ends the loop. Callers read the new
 * session key, MD5 flag, block counts and default excluded paths through the getters;
 * getSuccessful tells whether they were filled. acceptMessage and fire do nothing here.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.BackupProto.BackupStateNotification;
import com.dalralin.backup.server.net.BackupProto.BackupStateNotification.BackupState;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.worker.IAgentWorker.WorkerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupRequestWorker extends BasicAgentWorker {
	@I18NMessage("Sending replication request")
	public static final String SENDING_BACKUP_REQUEST = "Messages.Main.sending-backup-request";

	@I18NMessage("Reading replication response from agent")
	public static final String READING_BACKUP_RESPONSE = "Messages.Main.reading-backup-response";

	@I18NMessage("Unable to request replication")
	public static final String UNABLE_TO_REQUEST_BACKUP_DEVICE = "Errors.Main.unable-to-request-backup-device";

	@I18NMessage("The agent encountered an error during replication")
	public static final String THE_AGENT_ENCOUNTERED_AN_ERROR_DURING_BACKUP = "Errors.Main.the-agent-encountered-an-error-during-backup";

	@I18NMessage("Taking snapshot")
	public static final String BACKUP_STATE_STARTING_SNAPSHOT = "Messages.Main.backup-state-starting-snapshot";

	@I18NMessage("Finished snapshot")
	public static final String BACKUP_STATE_FINISHED_SNAPSHOT = "Messages.Main.backup-state-finished-snapshot";

	@I18NMessage("Excluding files/folders")
	public static final String BACKUP_STATE_STARTING_EXCLUDES = "Messages.Main.backup-state-starting-excludes";

	@I18NMessage("Finished excluding files/folders")
	public static final String BACKUP_STATE_FINISHED_EXCLUDES = "Messages.Main.backup-state-finished-excludes";

	AgentBackupSpec _backupSpec;
	BackupProto.BackupRequest.BackupMode _mode;
	private byte[] _newSessionKey;
	/**
	 * These result fields keep their defaults (0, false, null) until a BackupResponse arrives.
	 */
	private long fileSystemNumBlocks = 0;
	private long fileSystemNumAllocatedBlocks = 0;
	private boolean _needMd5s;

	private boolean successful = false;
	private List<String> defaultPathsExcluded;

	/**
	 * May be null; every use in run is guarded.
	 */
	DataProtectionPolicyDeviceStats _deviceStats;

	public AgentBackupRequestWorker(AgentChannel channel, BackupProto.BackupRequest.BackupMode mode,
			AgentBackupSpec backupSpec, DataProtectionPolicyDeviceStats deviceStats) {
		this(null, channel, mode, backupSpec, deviceStats);
	}

	public AgentBackupRequestWorker(TaskExecutionContext context, AgentChannel channel,
			BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec backupSpec,
			DataProtectionPolicyDeviceStats deviceStats) {
		super(context, channel);
		_mode = mode;
		_backupSpec = backupSpec;
		_deviceStats = deviceStats;
	}

	@Override
	public void acceptMessage(MasterMessage message) throws AgentWorkerException {
	}

	@Override
	public void fire() throws AgentWorkerException {
	}

	@Override
	public WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	/**
	 * Copies each setting into a BackupRequest field by field and writes it as a MasterMessage.
	 * The running status is updated before the write.
	 */
	private void sendBackupRequest(int _compressionLevel, int _compressionType, int _encryptionType,
			boolean _encryptNet, boolean _forceMd5Check, boolean _seed, String _deviceContentId, byte[] _sessionKey,
			boolean _skipAllVssWriters, List<BackupProto.FileExclusion> _fileExclusions) throws IOException,
			InterruptedException {
		setVerboseRunningStatus(SENDING_BACKUP_REQUEST);
		BackupProto.BackupRequest.Builder backupRequest = BackupProto.BackupRequest.newBuilder();
		backupRequest.setMode(_mode);

		backupRequest.setCompressionLevel(_compressionLevel);
		backupRequest.setCompressionType(_compressionType);
		backupRequest.setEncryptionType(_encryptionType);
		backupRequest.setForceMd5Check(_forceMd5Check);
		backupRequest.setSkipAllVssWriters(_skipAllVssWriters);
		backupRequest.setIsSeed(_seed);
		backupRequest.setDeviceContentId(_deviceContentId);
		backupRequest.addAllFileExclusions(_fileExclusions);

		// Attached only when a previous key exists, because ByteString.copyFrom throws on null.
		if (_sessionKey != null)
			backupRequest.setSessionKey(ByteString.copyFrom(_sessionKey));

		MasterMessage.Builder msg = MasterMessage.newBuilder();
		msg.setBackupRequest(backupRequest);
		getChannel().write(msg.build());
	}

	/**
	 * Converts entries one for one, in list order. An empty list yields an empty list, and a null
	 * list throws NullPointerException at the loop.
	 */
	public List<BackupProto.FileExclusion> fileExcludesToMsg(List<FileExclusion> backupFileExcludes) {
		List<BackupProto.FileExclusion> result = new ArrayList<BackupProto.FileExclusion>();
		for (FileExclusion fe : backupFileExcludes) {

			BackupProto.FileExclusion.Builder b = BackupProto.FileExclusion.newBuilder();
			b.setExclusionPattern(fe.getExclusionPattern());
			b.setIsRecursive(fe.getIsRecursive());
			b.setIsAdvanced(fe.getIsAdvanced());
			result.add(b.build());
		}
		return result;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// checkInterrupt runs before each blocking step, so cancellation is noticed between
		// channel reads.
		checkInterrupt();
		try {

			// Compression and encryption types are sent as enum ordinals, so reordering either
			// enum changes the numbers the agent receives.
			sendBackupRequest(_backupSpec.getCompressionLevel(), _backupSpec.getCompressionType().ordinal(),
					_backupSpec.getEncryptionType().ordinal(), _backupSpec.getEncryptNet(), _backupSpec.getForceMD5(),
					_backupSpec.getSeed(), _backupSpec.getDeviceID(), _backupSpec.getLastSessionKey(),
					_backupSpec.getSkipAllVSSWriters(), fileExcludesToMsg(_backupSpec.getExclusions()));

			MasterMessage message = null;
			checkInterrupt();
			setVerboseRunningStatus(WAITING_FOR_AGENT_TO_ACCEPT_REQUEST);
			message = _channel.read();
			// The first reply must be a REQUEST_OK command response; it is checked before the loop
			// starts.
			this.exceptionIfNotExpectedCommandResponse(message, CommonProto.CommandResponse.eResponse.REQUEST_OK);

			while (true) {
				checkInterrupt();
				setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
				message = _channel.read();

				// Command responses inside the loop are passed to handleUnExpectedCommandResponse,
				// and reading continues.
				if (message.hasCommandResponse()) {
					this.handleUnExpectedCommandResponse(message);
					continue;
				}

				else if (message.hasBackupResponse()) {
					BackupProto.BackupResponse res = message.getBackupResponse();
					// Unset protobuf fields read as defaults, so an absent new session key gives
					// an empty array, not null.
					_newSessionKey = res.getNewSessionKey().toByteArray();
					_needMd5s = res.getNeedMd5S();
					fileSystemNumBlocks = res.getDevice().getFilesystem().getNumBlocks();
					fileSystemNumAllocatedBlocks = res.getDevice().getFilesystem().getNumAllocatedBlocks();
					// Copied into an ArrayList because protobuf repeated-field lists are
					// unmodifiable.
					this.defaultPathsExcluded = new ArrayList<String>(res.getDefaultPathsExcludedList());
					// successful is set only on this path, so a run that ends by an exception
					// leaves getSuccessful false.
					successful = true;
					return;
				}

				else if (message.hasBackupStateNotification()) {
					BackupStateNotification notify = message.getBackupStateNotification();
					BackupState state = notify.getBackupState();
					// Each state is tested on its own; a state outside these four only continues
					// the loop.
					if (state == BackupStateNotification.BackupState.StartingSnapshot) {
						if (_deviceStats != null) {
							_deviceStats.startedSnapshot();
						}
						setRunningStatusAndLogInfo(BACKUP_STATE_STARTING_SNAPSHOT);
					}
					if (state == BackupStateNotification.BackupState.FinishedSnapshot) {
						if (_deviceStats != null) {
							_deviceStats.finishedSnapshot();
						}
						setRunningStatusAndLogInfo(BACKUP_STATE_FINISHED_SNAPSHOT);
					}
					if (state == BackupStateNotification.BackupState.StartingExcludes) {
						if (_deviceStats != null) {
							_deviceStats.startedExcludes();
						}
						setRunningStatusAndLogInfo(BACKUP_STATE_STARTING_EXCLUDES);
					}
					if (state == BackupStateNotification.BackupState.FinishedExcludes) {
						if (_deviceStats != null) {
							_deviceStats.finishedExcludes();
						}
						setRunningStatusAndLogInfo(BACKUP_STATE_FINISHED_EXCLUDES);
					}
					continue;
				}

				// Any other message type is passed to unrecognizedMessageException.
				unrecognizedMessageException();
			}

		} catch (IOException e) {
			// I/O errors are wrapped with UNABLE_TO_REQUEST_BACKUP_DEVICE, while
			// InterruptedException passes through unchanged.
			throw new AgentWorkerException(e, UNABLE_TO_REQUEST_BACKUP_DEVICE);
		}
	}

	public long getFileSystemNumBlocks() {
		return fileSystemNumBlocks;
	}

	public long getFileSystemNumAllocatedBlocks() {
		return fileSystemNumAllocatedBlocks;
	}

	public byte[] getNewSessionKey() {
		return _newSessionKey;
	}

	public boolean getNeedMd5s() {
		return _needMd5s;
	}

	public boolean getSuccessful() {
		return successful;
	}

	public List<String> getDefaultPathsExcluded() {
		return defaultPathsExcluded;
	}

	public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
		this.defaultPathsExcluded = defaultPathsExcluded;
	}

}
