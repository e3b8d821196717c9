/*
 * Restores chosen files from a recovery point's file system to a remote agent over an
 * AgentChannel, using a request/response protocol. run fixes the source and target base paths,
 * sends a FileRestoreRequest and waits for REQUEST_OK, sets the NTFS ACL flags, and then walks
 * either the spec's condensed tree or its list of child tokens. Each object goes through
 * sendObject. sendObject opens the inode, picks a sender by the file-type bits of its mode, sends
 * a FileInfo and waits for a FileRestoreStatus; regular files then stream FileData chunks, with no
 * reply read per chunk. The outcome of each object is buffered as a RestoredFile and persisted in
 * batches, and a final REQUEST_FINISHED closes the exchange. The instance fields nextFileID,
 * errorRestoringAcls and restoredFiles are shared by every step of one run.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.fs.ext4.Ext4Inode;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.ntfs.NtfsInode;
import com.dalralin.backup.server.fs.reiserfs.StatDataItem;
import com.dalralin.backup.server.net.CommonProto.CommandResponse;
import com.dalralin.backup.server.net.CommonProto.CommandResponse.eResponse;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.net.RestoreProto.FileData;
import com.dalralin.backup.server.net.RestoreProto.FileInfo;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreRequest;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreStatus;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreStatusEnum;
import com.dalralin.backup.server.net.RestoreProto.LinuxFileDetails;
import com.dalralin.backup.server.net.RestoreProto.WindowsFileDetails;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.backup.server.worker.IAgentWorker.WorkerState;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public class AgentRestoreFilesWorker extends BasicAgentWorker {
	private RecoveryPoint recoveryPoint;
	private FileRestoreSpec fileRestoreSpec;
	private FileRestoreStats fileRestoreStats;

	private boolean connectedToWindows;
	private static Logger logger = Logger.getLogger(AgentRestoreFilesWorker.class.getName());

	/**
	 * Largest payload of one FileData message, 65536 bytes. A 150000-byte file goes out as chunks
	 * of 65536, 65536 and 18928 bytes, the last one flagged as the end.
	 */
	private final int CHUNK_SIZE = 0x10000;

	/*
	 * FileID describes a unique file that may have a variety of names (from hard
	 * links). If the server has multiple names, it can associate them with a file
	 * using this value
	 */
	private long nextFileID = 0;

	/*
	 * SourceBase describes the base directory to restore from TargetBase
	 * describes the base directory to restore to
	 */
	private String sourceBase, targetBase;

	/*
	 * SourceBaseComponents describes the path components leading up to the source
	 * directory TargetBaseComponents describes the path components leading up to
	 * the restore location
	 */
	private List<String> sourceBaseComponents, targetBaseComponents;

	private Vector<RestoredFile> restoredFiles;

	/**
	 * Created only when debug logging is on at construction, so flush timing costs nothing
	 * otherwise.
	 */
	private StopWatch watchFlushFilesOM = null;
	/**
	 * Sum of the StopWatch readings in milliseconds over every timed flush of this worker.
	 */
	private long timeSpentFlushingRestoredFiles = 0;

	/**
	 * Set by run from the spec before any object is sent, then read by getBasicFileInfoBuilder for
	 * every NTFS inode; a sender called before run would see false for both.
	 */
	private boolean restoringSacls;
	private boolean restoringDacls;

	/**
	 * One-shot latch: each ACL alert site checks it first and sets it after alerting, so at most
	 * one ACL alert group is raised per worker, however many files fail.
	 */
	private boolean errorRestoringAcls;

	/**
	 * Batch size for persisting RestoredFile records, also used as the Vector's initial capacity.
	 */
	protected static final Integer FLUSH_EVERY_X_FILES = 2000;

	/**
	 * Passes a null execution context; fileRestoreStats stays null, so every statistics update
	 * below is skipped.
	 */
	public AgentRestoreFilesWorker(final FileRestoreSpec spec, final AgentChannel channel,
			final boolean connectedToWindows, final RecoveryPoint point) {
		this(null, spec, channel, connectedToWindows, point);
	}

	public AgentRestoreFilesWorker(final TaskExecutionContext ctx, final FileRestoreSpec fileRestoreSpec,
			final AgentChannel _channel, final boolean connectedToWindows, final RecoveryPoint recoveryPoint) {
		super(ctx, _channel);
		this.recoveryPoint = recoveryPoint;
		this.fileRestoreSpec = fileRestoreSpec;
		this.connectedToWindows = connectedToWindows;

		this.errorRestoringAcls = false;

		if (logger.isDebugEnabled()) {
			watchFlushFilesOM = new StopWatch();
		}
	}

	/**
	 * The only constructor that sets fileRestoreStats, and so the only one for which
	 * processedBytes, objectRestored and objectFailed are ever called.
	 */
	public AgentRestoreFilesWorker(final TaskExecutionContext ctx, final FileRestoreSpec fileRestoreSpec,
			final FileRestoreStats fileRestoreStats, final AgentChannel _channel, final boolean connectedToWindows,
			final RecoveryPoint recoveryPoint) {
		this(ctx, fileRestoreSpec, _channel, connectedToWindows, recoveryPoint);
		this.fileRestoreStats = fileRestoreStats;
	}

	/**
	 * Returns the live pending buffer, not a history: it is null until run or sendFileList creates
	 * it, and every flush clears it, the final flush included.
	 */
	public List<RestoredFile> getRestoredFiles() {
		return restoredFiles;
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
	 * Needs targetBase from analyzeRequest, so it must run after that call. The agent must reply
	 * with a CommandResponse of REQUEST_OK, checked by exceptionIfNotExpectedCommandResponse. A
	 * null overwrite setting counts as false.
	 */
	public void sendRequest() throws AgentWorkerException, InterruptedException {

		try {
			FileRestoreRequest.Builder frrBuilder = FileRestoreRequest.newBuilder();
			frrBuilder.setBaseLocation(targetBase);
			frrBuilder.setOverwriteExisting(Boolean.TRUE.equals(fileRestoreSpec.getOverWriteExisting()));
			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setFileRestoreRequest(frrBuilder);
			this.getChannel().write(msgBuilder.build());

			MasterMessage response = _channel.read();
			exceptionIfNotExpectedCommandResponse(response, eResponse.REQUEST_OK);
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_FILE_RESTORE_REQUEST);
		}
	}

	/**
	 * Joins path components with the separator for the agent's OS. On Windows,
	 * ["Users","a","x.txt"] becomes Users\a\x.txt; otherwise ["home","a","x.txt"] becomes
	 * /home/a/x.txt. An empty list yields an empty string on Windows and "/" elsewhere.
	 */
	protected static String convertToOsPath(final List<String> inputComponents, final boolean connectedToWindows,
			final boolean relative) {

		final StringBuilder pathBuilder = new StringBuilder();
		boolean first = true;
		if (connectedToWindows) {
			for (final String component : inputComponents) {
				if (first) {
					pathBuilder.append(component);
					first = false;
				} else {
					pathBuilder.append("\\");
					pathBuilder.append(component);

				}
			}
		} else {
			if (!relative) {
				pathBuilder.append("/");
			}
			for (final String component : inputComponents) {
				if (first) {
					pathBuilder.append(component);
					first = false;
				} else {
					pathBuilder.append("/");
					pathBuilder.append(component);
				}
			}
		}
		String path = pathBuilder.toString();
		// On non-Windows agents the result always carries a leading slash here, so even a relative
		// call with ["docs","a.txt"] returns /docs/a.txt.
		if (!connectedToWindows) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
		}
		return path;
	}

	/**
	 * Masks the POSIX file-type bits of a mode. For example, mode 0x41ED (octal 040755) masked
	 * with 0xF000 gives 0x4000, which maps to FT_DIRECTORY. Any unlisted type value falls back to
	 * FT_FILE.
	 */
	@SuppressWarnings("incomplete-switch")
	FileInfo.FileType modeToFileType(int mode) {
		switch (mode & 0xF000) {
		case 0x1000:
			return FileInfo.FileType.FT_FIFO;
		case 0x2000:
			return FileInfo.FileType.FT_CHAR_DEV;
		case 0x4000:
			return FileInfo.FileType.FT_DIRECTORY;
		case 0x6000:
			return FileInfo.FileType.FT_BLOCK_DEV;
		case 0x8000:
			return FileInfo.FileType.FT_FILE;
		case 0xA000:
			return FileInfo.FileType.FT_SYMLINK;
		case 0xC000:
			return FileInfo.FileType.FT_SOCKET;
		}
		return FileInfo.FileType.FT_FILE;
	}

	/**
	 * Returns the inode's security descriptor bytes. It returns an empty ByteString when the ACL
	 * has no byte array or reading it throws, so the caller can always set the field.
	 */
	private ByteString getNtfsInodeACL(String normalizedFilePath, NtfsInode ntfsInode) {
		ByteString security = ByteString.EMPTY;
		try {
			byte[] data = ntfsInode.getAcl().getByteArray();
			if (data != null) {
				security = ByteString.copyFrom(data);
			} else {
				// A null byte array only warns, while an exception raises two errors; either way
				// the latch stops the alert from repeating for later files.
				if (!errorRestoringAcls) {
					assureAlertWarn("Errors.Main.errors-encountered-during-file-restore", ERROR_RESTORING_NTFS_ACLS,
							normalizedFilePath);
					errorRestoringAcls = true;
				}
			}
		} catch (LocalizedException e) {
			// Just catch the exceptions - this will retry for each file,
			// but that's ok.
			if (!errorRestoringAcls) {
				assureAlertErrorWithException(e, "Errors.Main.errors-encountered-during-file-restore",
						ERROR_GETTING_NTFS_ACLS, normalizedFilePath);
				assureAlertError("Errors.Main.errors-encountered-during-file-restore", ERROR_RESTORING_NTFS_ACLS,
						normalizedFilePath);
				errorRestoringAcls = true;
			}
		}
		return security;
	}

	/**
	 * Builds the FileInfo common to every object type. The relative path comes from the
	 * components, and the file ID is the current nextFileID. That counter only advances in
	 * sendObject after a successful send, so every message for one object, including its FileData
	 * chunks, carries the same ID.
	 */
	private FileInfo.Builder getBasicFileInfoBuilder(List<String> components, Inode inode) {
		String normalizedFilePath = convertToOsPath(components, connectedToWindows, true);
		FileInfo.Builder fileInfo = FileInfo.newBuilder();

		fileInfo.setFileSize(inode.getSize());
		fileInfo.setFilePath(normalizedFilePath);
		fileInfo.setFileType(modeToFileType(inode.getMode()));
		fileInfo.setFileId(nextFileID);

		// Only Ext4 inodes and ReiserFS stat data get POSIX details; other inode types send none.
		if (inode instanceof Ext4Inode || inode instanceof StatDataItem) {
			LinuxFileDetails.Builder lfd = LinuxFileDetails.newBuilder();
			lfd.setMode(inode.getMode());
			lfd.setUid((int) inode.getUserId());
			lfd.setGid((int) inode.getGroupId());
			lfd.setAccessTime(inode.getAccessTime());
			lfd.setModifyTime(inode.getModifyTime());
			lfd.setChangeTime(inode.getChangedTime());
			fileInfo.setLinuxDetails(lfd);
		}

		if (inode instanceof NtfsInode) {
			NtfsInode ntfsInode = (NtfsInode) inode;
			WindowsFileDetails.Builder wfd = WindowsFileDetails.newBuilder();

			wfd.setFileAttributes((int) ntfsInode.getStdInfo().getFileAttrFlags());
			wfd.setAccessTimeNt(ntfsInode.getStdInfo().getAccessTimeNT());
			wfd.setModifyTimeNt(ntfsInode.getStdInfo().getModifyTimeNT());
			wfd.setCreateTimeNt(ntfsInode.getStdInfo().getCreationTimeNT());
			byte[] reparseBuffer = null;
			// A reparse buffer that cannot be read is ignored, and the field is simply left unset.
			try {
				reparseBuffer = ntfsInode.getReparseBuffer();
			} catch (IOException e) {
			} catch (FsException e) {
			}
			if (reparseBuffer != null) {
				wfd.setReparseBuffer(ByteString.copyFrom(reparseBuffer));
			}

			wfd.setRestoreSacl(restoringSacls);
			wfd.setRestoreDacl(restoringDacls);

			ByteString security = ByteString.EMPTY;

			// The security field is always set. It is empty unless an ACL kind is requested and
			// $Secure was loaded.
			if (restoringSacls || restoringDacls) {
				if (ntfsInode.isSecureLoaded()) {
					security = getNtfsInodeACL(normalizedFilePath, ntfsInode);
				} else { // $Secure is not loaded - so log an error only if
					// needed
					if (!errorRestoringAcls) {
						assureAlertError("Errors.Main.errors-encountered-during-file-restore",
								ERROR_SECURE_FILE_WASNT_LOADED);
						errorRestoringAcls = true;
					}
				}
			} else { // Not restoring ACLs - so log a warning if needed
				if (!errorRestoringAcls) {
					assureAlertWarn("Errors.Main.errors-encountered-during-file-restore", NOTE_NOT_RESTORING_NTFS_ACLS);
					errorRestoringAcls = true;
				}
			}

			wfd.setSecurityDescriptor(security);
			fileInfo.setWindowsDetails(wfd);
		}
		return fileInfo;
	}

	private void sendDir(final List<String> components, final Inode inode, final Directory dir,
			boolean addChildTokens) throws AgentWorkerException, InterruptedException {

		// Skipping "." and ".." is what keeps the walk from recursing into the same directory or
		// its parent forever. Each child goes through sendObject, which catches and records its
		// own failures, so one bad child does not stop its siblings.
		if (addChildTokens) {
			for (final String key : dir.getInodePtrMap().keySet()) {
				if (key.equals(".") || key.equals("..")) {
					continue; // invisible, temporary references
				}
				checkInterrupt();
				final List<String> nextComponents = new ArrayList<String>();
				nextComponents.addAll(components);
				nextComponents.add(key);
				sendObject(nextComponents);
			}
		}

		// The directory's own FileInfo is sent after any children it expands, so the agent
		// receives the directory entry only once its contents are done.
		FileInfo.Builder fileInfo = getBasicFileInfoBuilder(components, inode);

		MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
		msgBuilder.setFileInfo(fileInfo);

		try {
			this.getChannel().write(msgBuilder.build());
			MasterMessage response = this.getChannel().read();
			if (!response.hasFileRestoreStatus()) {
				throw new IOException("Protocol Error.  Expected file restore status.");
			}
			FileRestoreStatus restoreStatus = response.getFileRestoreStatus();
			// A non-success status becomes an AgentWorkerException that carries the agent's
			// message and the relative path, and sendObject records it as a failed object.
			if (!(restoreStatus.getStatus() == FileRestoreStatusEnum.FI_SUCCESS)) {
				throw new AgentWorkerException(ERROR_SENDING_DATA, restoreStatus.getErrorMsg(),
						convertToOsPath(components, connectedToWindows, true));
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_DIRECTORY);
		}
	}

	/**
	 * Two phases: a FileInfo exchange that must return FI_SUCCESS, then a stream of FileData
	 * chunks that are written without waiting for any reply.
	 */
	private void sendFile(final List<String> components, final Inode inode, final File file)
			throws IOException, AgentWorkerException, InterruptedException {
		try {
			FileInfo.Builder fileInfo = getBasicFileInfoBuilder(components, inode);

			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setFileInfo(fileInfo);

			this.getChannel().write(msgBuilder.build());
			MasterMessage response = this.getChannel().read();
			if (!response.hasFileRestoreStatus()) {
				throw new IOException("Protocol Error.  Expected file restore status.");
			}
			FileRestoreStatus restoreStatus = response.getFileRestoreStatus();
			if (!(restoreStatus.getStatus() == FileRestoreStatusEnum.FI_SUCCESS)) {
				throw new AgentWorkerException(ERROR_SENDING_DATA, restoreStatus.getErrorMsg(),
						convertToOsPath(components, connectedToWindows, true));
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_FILE_DATA);
		}

		// fileSize counts down the bytes still to send, and filePos counts up the bytes already
		// sent for the progress status.
		BlockPointerInputStream in = file.getData();
		byte[] data = new byte[CHUNK_SIZE];
		long fileSize = inode.getSize();
		long filePos = 0;
		boolean isEnd = false;

		while (!isEnd) {

			// The interrupt check and the progress update run once per chunk, so a large file can
			// be cancelled between chunks.
			checkInterrupt();
			setVerboseRunningStatus(VERBOSE_FILE_TRANSFER_RUNNING_STATUS,
					NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(filePos)),
					NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(inode.getSize())));
			// For a zero-size file toRead is 0, the inner loop is skipped, and a single empty
			// chunk with isEnd set is still sent.
			long toRead = Math.min(fileSize, CHUNK_SIZE);
			int offset = 0;
			while (toRead > 0) {
				int nread = in.read(data, offset, data.length - offset);
				// End of stream ends the file early; whatever bytes were already in the buffer
				// still go out, flagged as the end.
				if (nread < 0) {
					isEnd = true;
					break;
				}
				toRead -= nread;
				offset += nread;
			}
			fileSize -= offset;

			if (fileSize <= 0) {
				isEnd = true;
			}

			FileData.Builder fileData = FileData.newBuilder();
			fileData.setFileId(nextFileID);
			// Only the filled part of the reused buffer is copied, so stale bytes from an earlier
			// chunk are never sent.
			ByteString bstring = ByteString.copyFrom(data, 0, offset);
			fileData.setData(bstring);

			fileData.setIsEnd(isEnd);
			try {

				MasterMessage.Builder fileDataMsgBuilder = MasterMessage.newBuilder();
				fileDataMsgBuilder.setFileData(fileData);
				MasterMessage fdMessage = fileDataMsgBuilder.build();
				fdMessage.getSerializedSize();
				this.getChannel().write(fdMessage);
				// Bytes are counted only after the write succeeds.
				if (fileRestoreStats != null) {
					fileRestoreStats.processedBytes(offset);
				}
				filePos += offset;
			} catch (IOException e) {
				throw new AgentWorkerException(e, ERROR_SENDING_FILE_DATA);
			}

		}
	}

	/**
	 * Same single FileInfo exchange as the other senders, plus the link target text.
	 */
	private void sendSymLink(final List<String> components, final Inode inode, final SymLink link)
			throws AgentWorkerException, InterruptedException {
		try {
			FileInfo.Builder fileInfo = getBasicFileInfoBuilder(components, inode);
			fileInfo.setSymlinkPath(link.getLink());

			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setFileInfo(fileInfo);

			this.getChannel().write(msgBuilder.build());
			MasterMessage response = this.getChannel().read();
			if (!response.hasFileRestoreStatus()) {
				throw new IOException("Protocol Error.  Expected file restore status.");
			}
			FileRestoreStatus restoreStatus = response.getFileRestoreStatus();
			if (!(restoreStatus.getStatus() == FileRestoreStatusEnum.FI_SUCCESS)) {
				throw new AgentWorkerException(ERROR_SENDING_DATA, restoreStatus.getErrorMsg(),
						convertToOsPath(components, connectedToWindows, true));
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_FILE_DATA);
		}
	}

	/**
	 * Adds the device major and minor numbers to the FileInfo; there is no data stream.
	 */
	private void sendDevice(final List<String> components, final Inode inode, final Device device)
			throws AgentWorkerException, InterruptedException {
		try {
			FileInfo.Builder fileInfo = getBasicFileInfoBuilder(components, inode);
			fileInfo.setDevMajor(device.getMajor());
			fileInfo.setDevMinor(device.getMinor());

			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setFileInfo(fileInfo);
			this.getChannel().write(msgBuilder.build());
			MasterMessage response = this.getChannel().read();
			if (!response.hasFileRestoreStatus()) {
				throw new IOException("Protocol Error.  Expected file restore status.");
			}
			FileRestoreStatus restoreStatus = response.getFileRestoreStatus();
			if (!(restoreStatus.getStatus() == FileRestoreStatusEnum.FI_SUCCESS)) {
				throw new AgentWorkerException(ERROR_SENDING_DATA, restoreStatus.getErrorMsg(),
						convertToOsPath(components, connectedToWindows, true));
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_FILE_DATA);
		}
	}

	/**
	 * Used for FIFOs and sockets. Unlike the other senders, a failure status here drops the
	 * agent's error message and path.
	 */
	private void sendFileInfo(FileInfo.Builder fileInfo) throws AgentWorkerException, InterruptedException {
		try {
			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setFileInfo(fileInfo);

			this.getChannel().write(msgBuilder.build());
			MasterMessage response;
			response = this.getChannel().read();
			if (!response.hasFileRestoreStatus()) {
				throw new IOException("Protocol Error.  Expected file restore status.");
			}
			FileRestoreStatus restoreStatus = response.getFileRestoreStatus();
			if (!(restoreStatus.getStatus() == FileRestoreStatusEnum.FI_SUCCESS)) {
				throw new AgentWorkerException(ERROR_SENDING_FILE_DATA);
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_SENDING_FILE_DATA);
		}
	}

	/**
	 * Sends one object, given relative to the source base, and records its outcome. Source paths
	 * are absolute. The target path is built only for an alternate location and is otherwise
	 * recorded as null. restoredFiles must already exist.
	 */
	private void sendObject(final List<String> locationInfo) throws AgentWorkerException, InterruptedException {
		final List<String> sourceFileLocationInfo = new ArrayList<String>(sourceBaseComponents);
		sourceFileLocationInfo.addAll(locationInfo);
		final String normalizedSourceFilePath = convertToOsPath(sourceFileLocationInfo, connectedToWindows, false);

		final String normalizedTargetFilePath;
		if (Boolean.TRUE.equals(fileRestoreSpec.getUseAlternateLocation())) {
			final List<String> targetFileLocationInfo = new ArrayList<String>(targetBaseComponents);
			targetFileLocationInfo.addAll(locationInfo);
			normalizedTargetFilePath = convertToOsPath(targetFileLocationInfo, connectedToWindows, false);
			setRunningStatus(RESTORING_TO_ALTERNATE_LOCATION, normalizedSourceFilePath, normalizedTargetFilePath);
		} else {
			normalizedTargetFilePath = null;
			setRunningStatus(RESTORING, normalizedSourceFilePath, normalizedTargetFilePath);
		}

		Inode inode;
		try {
			// If the inode cannot be opened, the object is recorded as failed with no file type,
			// and objectFailed is not called.
			inode = recoveryPoint.openFSInode(sourceFileLocationInfo);
		} catch (MetaDataException e) {
			logWarn(e.getMsgKey(), e.getVarArgs());
			addRestoredFile(normalizedSourceFilePath, null, Boolean.valueOf(false), e.getMsgKey(), e.getVarArgs());
			return;
		}

		setVerboseRunningStatus(SENDING_INFO_FOR_OBJECT, normalizedSourceFilePath);
		try {
			// Picks the sender by the file-type bits of the mode. A type outside the seven listed
			// sends nothing, yet still reaches the success bookkeeping below.
			switch (inode.getMode() & 0xF000) {

			// For these types, we lie a little bit and just send an empty
			// stream
			case 0x1000:
			case 0xC000:
				FileInfo.Builder fileInfo = getBasicFileInfoBuilder(locationInfo, inode);
				sendFileInfo(fileInfo);
				break;

			case 0x2000:
			case 0x6000:
				Device device = (Device) recoveryPoint.openFSObject(sourceFileLocationInfo);
				sendDevice(locationInfo, inode, device);
				break;
			case 0xA000:
				SymLink link = (SymLink) recoveryPoint.openFSObject(sourceFileLocationInfo);
				sendSymLink(locationInfo, inode, link);
				break;
			case 0x8000:
				File file = (File) recoveryPoint.openFSObject(sourceFileLocationInfo);
				sendFile(locationInfo, inode, file);
				break;
			case 0x4000:
				Directory dir = (Directory) recoveryPoint.openFSObject(sourceFileLocationInfo);
				sendDir(locationInfo, inode, dir, true);
				break;
			}
		} catch (MetaDataException e) {
			logWarn(e.getMsgKey(), e.getVarArgs());
			if (fileRestoreStats != null) {
				fileRestoreStats.objectFailed();
			}
			addRestoredFile(normalizedSourceFilePath, normalizedTargetFilePath, inode.getMode() & 0xf000,
					Boolean.valueOf(false), e.getMsgKey(), e.getVarArgs());
			return;
		} catch (IOException e) {
			logWarn(IO_ERROR_WHILE_SENDING_DATA, e.getMessage());
			if (fileRestoreStats != null) {
				fileRestoreStats.objectFailed();
			}
			addRestoredFile(normalizedSourceFilePath, normalizedTargetFilePath, inode.getMode() & 0xf000,
					Boolean.valueOf(false), IO_ERROR_WHILE_SENDING_DATA, e.getMessage());
			return;
		} catch (AgentWorkerException e) {
			logWarn(e.getMsgKey(), e.getVarArgs());
			if (fileRestoreStats != null) {
				fileRestoreStats.objectFailed();
			}
			addRestoredFile(normalizedSourceFilePath, normalizedTargetFilePath, inode.getMode() & 0xf000,
					Boolean.valueOf(false), e.getMsgKey(), e.getVarArgs());
			return;
		}

		// FIXME this is not quite correct - we might
		// take 3 file IDs when we only send 2 files
		// (i.e. for hardlinks)
		nextFileID++;
		// For a directory this success record is added after the records of all its children.
		addRestoredFile(normalizedSourceFilePath, normalizedTargetFilePath, inode.getMode() & 0xf000);
		if (fileRestoreStats != null) {
			fileRestoreStats.objectRestored();
		}
	}

	/**
	 * Walks a condensed selection tree. A node's value is appended as one path component, and the
	 * root's null value appends nothing. A directory reached here is sent straight through
	 * sendDir, so it gets no RestoredFile record and no stats update, does not advance nextFileID,
	 * and its send errors propagate out of this method.
	 */
	public void sendFileTree(final Tree<String> tree, final List<String> locationInfo)
			throws AgentWorkerException, MetaDataException, InterruptedException {
		final List<String> nextLocationInfo = new ArrayList<String>(locationInfo);

		if (tree.getValue() != null) {
			nextLocationInfo.add(tree.getValue());
			// go ahead and send the directory
			final Inode inode = recoveryPoint.openFSInode(nextLocationInfo);
			final Directory directory = (Directory) recoveryPoint.openFSObject(nextLocationInfo);
			// When the tree reports no children, sendDir expands and sends every entry of the
			// directory before the directory itself. Otherwise the directory is sent first,
			// followed by only the listed subtrees and nodes.
			final boolean addChildTokens = tree.getChildCount().intValue() == 0;
			sendDir(nextLocationInfo, inode, directory, addChildTokens);
		}
		// recurse down to each subtree
		for (final Tree<String> subTree : tree.getChildTrees()) {
			try {
				sendFileTree(subTree, nextLocationInfo);
			} catch (MetaDataException e) {
				e.printStackTrace();
				logWarn(e.getMessage());
			}

		}
		for (final TreeNode<String> node : tree.getNodes()) {
			final List<String> nextNodeLocationInfo = new ArrayList<String>(nextLocationInfo);
			nextNodeLocationInfo.add(node.getValue());
			sendObject(nextNodeLocationInfo);
		}
	}

	/**
	 * Restores each named entry under locationInfo, one sendObject call per name. The buffer is
	 * recreated on every call, and the flush in finally persists partial results even when an
	 * interrupt or exception cuts the loop short.
	 */
	public void sendFileList(final List<String> baseNames, final List<String> locationInfo)
			throws AgentWorkerException, MetaDataException, InterruptedException {

		checkInterrupt();
		restoredFiles = new Vector<RestoredFile>(FLUSH_EVERY_X_FILES);
		info(RESTORING_SELECTED_ITEMS);
		try {
			for (final String baseName : baseNames) {
				checkInterrupt();
				final List<String> objectLocationInfo = new ArrayList<String>(locationInfo);
				objectLocationInfo.add(baseName);
				sendObject(objectLocationInfo);
			}
		} finally {
			flushFilesToOM();
		}
		info(RESTORE_COMPLETE);
	}

	/**
	 * Writes REQUEST_FINISHED and reads no reply.
	 */
	private void sendRequestFinished() throws AgentWorkerException, InterruptedException {
		try {
			CommandResponse.Builder cmd = CommandResponse.newBuilder();
			cmd.setResponse(eResponse.REQUEST_FINISHED);
			MasterMessage.Builder msgBuilder = MasterMessage.newBuilder();
			msgBuilder.setCommandResponse(cmd);
			this.getChannel().write(msgBuilder.build());
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_FINISHING_FILE_RESTORE);
		}
	}

	/**
	 * Without an alternate location the target base equals the source base, so files are restored
	 * in place.
	 */
	void analyzeRequest() {
		sourceBase = fileRestoreSpec.getBasePath();
		if (Boolean.TRUE.equals(fileRestoreSpec.getUseAlternateLocation())) {
			targetBase = fileRestoreSpec.getAlternateLocation();
		} else {
			targetBase = fileRestoreSpec.getBasePath();
		}
		sourceBaseComponents = RecoveryPoint.tokenizePath(sourceBase);
		targetBaseComponents = RecoveryPoint.tokenizePath(targetBase);
	}

	/**
	 * The order matters: the channel is opened first, the base paths must be set before
	 * sendRequest uses targetBase, and the ACL flags must be set before the first object is sent.
	 * REQUEST_FINISHED is sent only when no exception escaped.
	 */
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		_channel.openIfClosed();

		analyzeRequest();
		sendRequest();

		// Analyze the restore request, setting the correct ACL settings
		if (Boolean.TRUE.equals(fileRestoreSpec.isRestoringNTFSACLs())) {
			restoringSacls = true;
			restoringDacls = true;
		} else {
			restoringSacls = Boolean.TRUE.equals(fileRestoreSpec.isRestoringNTFSSACLs());
			restoringDacls = Boolean.TRUE.equals(fileRestoreSpec.isRestoringNTFSDACLs());
		}

		// Only Windows agents get this run-level note; NTFS inodes on other agents may still
		// trigger the one-time warning in getBasicFileInfoBuilder.
		if (connectedToWindows) {
			if (!restoringDacls && !restoringSacls) {
				info(NOTE_NOT_RESTORING_NTFS_ACLS);
			}
		}

		Tree<String> condensedFilePaths = fileRestoreSpec.getCondensedFilePaths();
		if (condensedFilePaths != null) {
			// The tree branch creates the buffer itself, while the list branch relies on
			// sendFileList to do it.
			restoredFiles = new Vector<RestoredFile>(FLUSH_EVERY_X_FILES);
			try {
				sendFileTree(condensedFilePaths, new ArrayList<String>());
			} catch (MetaDataException e) {
				throw new AgentWorkerException(e, FAILED_TO_READ_FILE_SYSTEM);
			} finally {
				flushFilesToOM();
			}
		} else {
			final List<String> childTokens = fileRestoreSpec.getChildTokens();
			final List<String> locationInfo = new ArrayList<String>();
			try {
				sendFileList(childTokens, locationInfo);
			} catch (MetaDataException e) {
				throw new AgentWorkerException(e, FAILED_TO_READ_FILE_SYSTEM);
			}
		}
		sendRequestFinished();
	}

	/**
	 * Short overloads default to a successful record with no error key.
	 */
	protected void addRestoredFile(final String sourcePath, final Integer fileType) {
		addRestoredFile(sourcePath, fileType, Boolean.valueOf(true));
	}

	protected void addRestoredFile(final String sourcePath, final String targetPath, final Integer fileType) {
		addRestoredFile(sourcePath, targetPath, fileType, Boolean.valueOf(true), null, (Serializable[]) null);
	}

	protected void addRestoredFile(final String sourcePath, final Integer fileType, final Boolean successful) {
		addRestoredFile(sourcePath, fileType, successful, null);
	}

	/**
	 * Appends a record and flushes once the buffer reaches 2000 entries. With that size, the
	 * 2000th record triggers a persist, and the buffer is empty again for the 2001st.
	 */
	protected void addRestoredFile(final String sourcePath, final Integer fileType, final Boolean successful,
			final String errorMessageKey, final Serializable... errorMessageArgs) {
		restoredFiles.add(new RestoredFile(this.ctx, sourcePath, fileType, successful, errorMessageKey, errorMessageArgs));
		if (restoredFiles.size() >= FLUSH_EVERY_X_FILES) {
			flushFilesToOM();
		}
	}

	protected void addRestoredFile(final String sourcePath, final String targetPath, final Integer fileType,
			final Boolean successful, final String errorMessageKey, final Serializable... errorMessageArgs) {
		restoredFiles.add(
				new RestoredFile(this.ctx, sourcePath, targetPath, fileType, successful, errorMessageKey, errorMessageArgs));
		if (restoredFiles.size() >= FLUSH_EVERY_X_FILES) {
			flushFilesToOM();
		}
	}

	/**
	 * Persists and clears the pending records; an empty buffer returns at once. A
	 * PersistenceException is only printed, and the buffer is still cleared, so that batch is not
	 * retried.
	 */
	protected void flushFilesToOM() {
		if (restoredFiles.isEmpty()) {
			return;
		}
		if (logger.isDebugEnabled() && watchFlushFilesOM != null) {
			watchFlushFilesOM.reset();
			watchFlushFilesOM.start();
		}
		try {
			EntityManagerFacade.persistAll(restoredFiles);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		if (logger.isDebugEnabled() && watchFlushFilesOM != null) {
			watchFlushFilesOM.stop();
			timeSpentFlushingRestoredFiles += watchFlushFilesOM.getTime();
			logger.debug("Time to flush Files To OM: " + watchFlushFilesOM.getTime());
		}
		restoredFiles.clear();
	}

	/**
	 * Built with the agent's message as {0} and the relative path as {1}; for example, a message
	 * "denied" and the path /a.txt render as "Error restoring object (/a.txt) denied".
	 */
	@I18NMessage("Error restoring object ({1}) {0}")
	public static final String ERROR_SENDING_DATA = "Errors.Main.error-sending-data";

	@I18NMessage("Error sending file restore request")
	public static final String ERROR_SENDING_FILE_RESTORE_REQUEST = "Errors.Main.error-sending-file-restore-request";

	@I18NMessage("Error sending file data")
	public static final String ERROR_SENDING_FILE_DATA = "Errors.Main.error-sending-file-data";

	@I18NMessage("Error sending directory")
	public static final String ERROR_SENDING_DIRECTORY = "Errors.Main.error-sending-directory";

	@I18NMessage("Error finishing file restore")
	public static final String ERROR_FINISHING_FILE_RESTORE = "Errors.Main.error-finishing-file-restore";

	@I18NMessage("Failed to read file system")
	public static final String FAILED_TO_READ_FILE_SYSTEM = "Errors.Main.failed-to-read-file-system";

	@I18NMessage("IO error while sending data: {0}")
	public static final String IO_ERROR_WHILE_SENDING_DATA = "Errors.Main.io-error-while-sending-data";

	@I18NMessage("Restoring selected items")
	public static final String RESTORING_SELECTED_ITEMS = "Messages.Main.restoring-selected-items";

	@I18NMessage("Restore complete")
	public static final String RESTORE_COMPLETE = "Messages.Main.restore-complete";

	@I18NMessage("Restoring {0}")
	public static final String RESTORING = "Messages.Main.restoring";

	/**
	 * {0} is the absolute source path and {1} is the absolute target path under the alternate
	 * location.
	 */
	@I18NMessage("Restoring {0} to {1}")
	public static final String RESTORING_TO_ALTERNATE_LOCATION = "Messages.Main.restoring-to-alternate-location";

	/**
	 * Both values are byte counts formatted by NonLocalizedByteSizeFormatter: bytes sent so far
	 * for the current file, and its full size.
	 */
	@I18NMessage("Transferred {0} out of {1}")
	public static final String VERBOSE_FILE_TRANSFER_RUNNING_STATUS = "Messages.Main.transferred-x-out-of-y";

	@I18NMessage("Sending info for {0}")
	public static final String SENDING_INFO_FOR_OBJECT = "Messages.Main.sending-info-for-object";

	/**
	 * The single argument is the relative path of the first file whose ACL could not be restored.
	 */
	@I18NMessage("Error restoring NTFS ACL for object {0} - the security ID could not be located in $Secure. "
			+ "Please double check all restored file ACLs")
	public static final String ERROR_RESTORING_NTFS_ACLS = "Messages.Main.error-restoring-ntfs-acls";

	@I18NMessage("No ACLs will be restored, because the $Secure file could not be loaded. Please check your logs")
	public static final String ERROR_SECURE_FILE_WASNT_LOADED = "Messages.Main.error-secure-file-wasnt-loaded";

	@I18NMessage("Error retrieving NTFS ACL data: {0}")
	public static final String ERROR_GETTING_NTFS_ACLS = "Errors.Main.error-getting-ntfs-acl-info";

	@I18NMessage("Note - not restoring NTFS ACLs")
	public static final String NOTE_NOT_RESTORING_NTFS_ACLS = "Notice.Main.note-not-restoring-ntfs-acls";

}
