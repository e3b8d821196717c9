package com.dalralin.backup.server.task;

public enum DataProtectionPolicyDeviceState
{
	TODO("TODO"),
	STARTED("STARTED"),
	SNAPSHOT("SNAPSHOT"),
	EXCLUDES("EXCLUDES"),
	TRANSFER("TRANSFER"),
	TRANSFER_ENDED("TRANSFER ENDED"),
	ERROR("ERROR"),
	FINISHED("FINISHED"),
	
	/**
	 * Not enabled in disk safe.
	 */
	DISABLED_IN_DISK_SAFE("DISABLED"),
	
	/**
	 * Device is expected but was not found.
	 */
	EXPECTED_AND_NOT_FOUND("NOT FOUND"),
	
	/**
	 * Device is not mounted.
	 */
	NOT_MOUNTED("NOT MOUNTED");
	
	/**
	 * Labels can differ from the constant names; TRANSFER_ENDED shows as "TRANSFER ENDED" and
	 * NOT_MOUNTED as "NOT MOUNTED".
	 */
	private String label;

	private DataProtectionPolicyDeviceState(String label) {
		this.label = label;
	}
	
	public String getLabel()
	{
		return label;
	}

	/**
	 * Generate list for comparison in isFinished()
	 */
	public static final DataProtectionPolicyDeviceState[] FinishedStates = new DataProtectionPolicyDeviceState[] {
			FINISHED,
			ERROR,
			DISABLED_IN_DISK_SAFE,
			EXPECTED_AND_NOT_FOUND,
			NOT_MOUNTED
	};
	
	/**
	 * A null state matches no entry, so the result is false rather than an exception.
	 */
	public static Boolean isFinished(DataProtectionPolicyDeviceState state) {
		for(DataProtectionPolicyDeviceState s : FinishedStates) {
			if(state == s) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generate list for comparison in isHasDetails()
	 */
	public static final DataProtectionPolicyDeviceState[] HasDetailsStates = new DataProtectionPolicyDeviceState[] {
			STARTED,
			SNAPSHOT,
			EXCLUDES,
			TRANSFER,
			TRANSFER_ENDED,
			FINISHED,
			ERROR
	};
	
	public static Boolean isHasDetails(DataProtectionPolicyDeviceState state) {
		for(DataProtectionPolicyDeviceState s : HasDetailsStates) {
			if(state == s) {
				return true;
			}
		}
		return false;
	}
	
	
}
