/*
 * States of a vacuum run, each with a display label. The two arrays group them as finished or as
 * having details, and the two static checks test membership by identity, returning false for null.
 */
package com.dalralin.backup.server.task;

public enum VacuumDeviceState {
	TODO("TODO"), STARTED("STARTED"), ERROR("ERROR"), FINISHED("FINISHED"), EXPECTED_AND_NOT_FOUND("NOT FOUND");
	
	private String label;

	VacuumDeviceState(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public static final VacuumDeviceState[] FinishedStates = { FINISHED, ERROR, EXPECTED_AND_NOT_FOUND };
	public static final VacuumDeviceState[] HasDetailsStates = { STARTED, FINISHED, ERROR };

	public static Boolean isFinished(VacuumDeviceState state) {
		for (VacuumDeviceState tmp : FinishedStates) {
			if (state == tmp)
				return true;
		}
		return false;
	}

	public static Boolean isHasDetails(VacuumDeviceState state) {
		for (VacuumDeviceState tmp : HasDetailsStates) {
			if (state == tmp)
				return true;
		}
		return false;
	}

}
