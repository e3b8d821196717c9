/*
 * Fetches a directory listing from an agent synchronously. run sends a FileListRequest for
 * absolutePath, then reads replies until a batch marked as the end arrives, adding every FileInfo
 * to one list. acceptMessage and fire do nothing, so all the work happens inside run. An IO
 * failure in either step sets ERROR and is rethrown as AgentWorkerException; a reply without a
 * file list goes to unrecognizedMessageException. This request requires authentication.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class AgentGetFileListWorker extends BasicAgentWorker {
	@I18NMessage("Unable to get file list from agent")
	public final static String UNABLE_TO_GET_FILE_LIST_FROM_AGENT = "Errors.Main.unable-to-get-file-list-from-agent";
	
	public enum GetFileListTaskState {INACTIVE,WAITING,COMPLETE,ERROR}
	protected GetFileListTaskState state = GetFileListTaskState.INACTIVE;
	
	/**
	 * Collects the files from every batch; the constructor creates it empty, so it stays empty
	 * until run reads files.
	 */
	protected List<RestoreProto.FileInfo> fileList;
	
	/**
	 * Sent as the request's parent directory.
	 */
	protected String absolutePath = null;
	public GetFileListTaskState getFileInfoTaskState() {
		return state;
	}

	public List<RestoreProto.FileInfo> getFileList() {
		return fileList;
	}

	public AgentGetFileListWorker(AgentChannel channel, String absolutePath) {
		this(null, channel, absolutePath);
	}
	
	public AgentGetFileListWorker(TaskExecutionContext ctx, AgentChannel channel, String absolutePath) {
		super(ctx, channel);
		this.absolutePath = absolutePath;
		this.fileList = new ArrayList<RestoreProto.FileInfo>();
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException {

		//nothing to do

	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {

	}

	private void sendListRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.FileListRequest.Builder builder = RestoreProto.FileListRequest.newBuilder();
		builder.setParentDirectory(this.absolutePath);
		RestoreProto.FileListRequest listRequest = builder.build();
		
		MasterProto.MasterMessage.Builder msgBuilder = MasterProto.MasterMessage.newBuilder();
		msgBuilder.setFileListRequest(listRequest);
		
		MasterProto.MasterMessage msg = msgBuilder.build();
		try {
			getChannel().write(msg);
		} catch (IOException e) {
			state = GetFileListTaskState.ERROR;
			throw new AgentWorkerException(e, UNABLE_TO_GET_FILE_LIST_FROM_AGENT);
		}
	}
	
	private void receiveFileList() throws AgentWorkerException, InterruptedException {
		// The flag starts true so at least one message is read, and it is cleared before each
		// read, so it stays true only for a file-list batch not marked as the end.
		MasterProto.MasterMessage msg = null;
		RestoreProto.FileInfoCollection batch = null;
		List<RestoreProto.FileInfo> files = null;
		boolean fileListReceived = true;
		while(fileListReceived) {
			fileListReceived = false;
			try {
				msg = _channel.read();
				if(msg.hasFileList()) {
					
					batch = msg.getFileList();
					files = msg.getFileList().getFilesList();
					// A batch with no files adds nothing but can still end the loop through its
					// end flag.
					if(files != null) {
						this.fileList.addAll(files);
					}
					// Example: batches with isEnd false, false, true give three reads, and the
					// loop stops after the third.
					fileListReceived = (batch.getIsEnd() != true);
				}else {
					// If this returns instead of throwing, the flag is still false and the loop
					// ends.
					this.unrecognizedMessageException();
				}
				
			} catch (IOException e) {
				state = GetFileListTaskState.ERROR;
				throw new AgentWorkerException(e, UNABLE_TO_GET_FILE_LIST_FROM_AGENT );
			}
		}
		
	}
	
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		sendListRequest();
		receiveFileList();
		// Reached only when both steps return without an exception.
		state = GetFileListTaskState.COMPLETE;
	}

	@Override
	public WorkerState getWorkerState() {
		switch(state) {
		case COMPLETE:
			return WorkerState.SUCCESS;
		case ERROR:
			return WorkerState.ERROR;
		case INACTIVE:
			return WorkerState.INACTIVE;
		default:
			return WorkerState.PROCESSING;
		}
	}
	
	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}
