/*
 * Asks an agent for its device list and tracks progress in a four-value state that getWorkerState
 * maps onto the generic WorkerState. fire writes an empty RequestDevices message and then moves to
 * WaitingForDevices. A message passed to acceptMessage that carries a device list is stored and
 * marks the task Complete. This request needs no authentication.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class AgentGetDevicesWorker extends BasicAgentWorker {
	@I18NMessage("Unable to request devices: {0}")
	public final static String UNABLE_TO_REQUEST_DEVICES = "Errors.Main.unable-to-request-devices";
	

	public enum GetDevicesTaskState {Inactive, WaitingForDevices, Complete,Error};
	/**
	 * Starts Inactive; fire sets WaitingForDevices and acceptMessage sets Complete.
	 */
	private GetDevicesTaskState _state = GetDevicesTaskState.Inactive;
	/**
	 * Stays null until a message with a device list is accepted, so getDevices returns null before
	 * that.
	 */
	private DeviceProto.DeviceList _devices = null;
	public GetDevicesTaskState getState() {
		return _state;
	}

	public DeviceProto.DeviceList getDevices() {
		return _devices;
	}
	
	/**
	 * Builds the worker with no task execution context, so BaseWorker skips running-status updates
	 * and interrupt checks.
	 */
	public AgentGetDevicesWorker(AgentChannel channel) {
		this(null, channel);
	}
	
	public AgentGetDevicesWorker(TaskExecutionContext ctx, AgentChannel channel) {
		super(ctx, channel);
	}

	/**
	 * A command response in place of the device list fails the request; other messages without a
	 * device list are ignored, so state stays WaitingForDevices until one arrives.
	 */
	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException {
		if (message.hasDeviceList()) {
			_devices = message.getDeviceList();
			_state = GetDevicesTaskState.Complete;
		} else if (message.hasCommandResponse()) {
			handleUnExpectedCommandResponse(message);
		}
		
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		DeviceProto.RequestDevices.Builder requestBuilder = DeviceProto.RequestDevices.newBuilder();
		DeviceProto.RequestDevices rd = requestBuilder.build();
		MasterProto.MasterMessage.Builder msgBuilder = MasterProto.MasterMessage.newBuilder();
		
		msgBuilder.setDevicesRequest(rd);
		MasterProto.MasterMessage msg = msgBuilder.build();
		try {
			getChannel().write(msg);
		} catch (IOException e) {
			// The IO error text becomes the message argument; because state is set only after the
			// write, a failed send leaves the worker still reporting INACTIVE.
			throw new AgentWorkerException(e, UNABLE_TO_REQUEST_DEVICES, e.getLocalizedMessage());
		}
		// Set only after the write succeeds, so the worker never reports PROCESSING for a request
		// that was not sent.
		_state = GetDevicesTaskState.WaitingForDevices;
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public WorkerState getWorkerState() {
		if(_state == GetDevicesTaskState.Inactive) {
			return WorkerState.INACTIVE;
		}
		if(_state == GetDevicesTaskState.Complete) {
			return WorkerState.SUCCESS;
		}
		if(_state == GetDevicesTaskState.Error) {
			return WorkerState.ERROR;
		}
		// WaitingForDevices is the only value left here, and it is reported as PROCESSING.
		return WorkerState.PROCESSING;
	}

}
