/*
 * Starts the server's services on a working directory and then works through the facades on the
 * same store. It finds or creates a user, a volume, an agent, a disk safe and a data protection
 * policy, so a second run reuses what the first one made. It then launches the policy, polls until
 * it is no longer running and prints every recorded run with its alerts. The services are shut
 * down in reverse start order, even when the work fails.
 */
package com.dalralin.example;

import com.dalralin.DerbyWrapper;
import com.dalralin.DiskSafeWrapper;
import com.dalralin.GlobalConstants;
import com.dalralin.HibernateWrapper;
import com.dalralin.StorageCacheWrapper;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.Wrapper;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the web interface's part and no more: starts the services as Main starts them (database,
 * object model, storage caches, task scheduler, disk safes) on the directory given as the only
 * argument, calls a few facades and prints what they return. Run it again on the same directory
 * and it finds what the first run made.
 */
public class Example {

	/**
	 * Starts the services in Main's order, with the database under dir/data. Returns them in that
	 * order.
	 */
	public static List<Wrapper> start(File dir) throws Exception {
		// The data path has to be set before DerbyWrapper.start is called in the loop below, so
		// that the database lives under dir/data.
		DerbyWrapper.getInstance().setDataPath(new File(dir, "data").getPath());
		List<Wrapper> wrappers = new ArrayList<Wrapper>();
		wrappers.add(DerbyWrapper.getInstance());
		wrappers.add(HibernateWrapper.getInstance());
		wrappers.add(StorageCacheWrapper.getInstance());
		wrappers.add(TaskSchedulerWrapper.getInstance());
		wrappers.add(DiskSafeWrapper.getInstance());
		// Starts the services in list order; main shuts them down in the reverse of this order.
		for (Wrapper wrapper : wrappers) {
			wrapper.start();
		}
		return wrappers;
	}

	public static void main(String[] args) throws Exception {
		// With no argument the directory is "example" under the current directory, made absolute.
		// Run from /tmp, that gives /tmp/example, whose volume path /tmp/example/volume is the one
		// stored.
		File dir = new File(args.length > 0 ? args[0] : "example").getAbsoluteFile();
		List<Wrapper> wrappers = start(dir);
		try {
			run(dir);
		} finally {
			// The list is reversed in place so the disk safes stop first and the database last.
			// The finally block makes this happen even when run throws.
			Collections.reverse(wrappers);
			for (Wrapper wrapper : wrappers) {
				wrapper.shutdown();
			}
		}
	}

	private static void run(File dir) throws Exception {
		// Find-or-create: only the first run creates the user, and later runs find it by name.
		User user = UserFacade.getUser("example");
		if (user == null) {
			user = UserFacade.createUser("example", "secret");
		}
		// Checks the stored password with the same string it was created with, so a freshly
		// created user prints true.
		System.out.println("User " + user.getUsername() + ", password \"secret\" accepted: "
				+ UserFacade.testPassword(user, "secret"));

		String volumePath = new File(dir, "volume").getPath();
		// The volume is looked up by its path, so the same directory maps to the same volume on
		// every run.
		Volume volume = VolumeFacade.getVolumeForPath(volumePath);
		if (volume == null) {
			volume = new Volume();
			volume.setName("volume");
			volume.setVolumePath(volumePath);
			VolumeFacade.createVolume(volume);
		}
		System.out.println("Volume " + volume.getName() + " at " + volume.getVolumePath()
				+ ", usable by the user: " + VolumeFacade.userCanUseVolume(user, volume));

		// No facade adds agents; the web interface stores them through the object model.
		List<Agent> agents = EntityManagerFacade.findByQueryParameter(Agent.class, new QueryParameter<String>(
				"hostname", "hostname", "localhost", QueryComparisonOperator.EQUAL));
		// Only the first agent named localhost is used; any others found are ignored.
		Agent agent = agents.isEmpty() ? null : agents.get(0);
		if (agent == null) {
			// A new agent is given the default agent port.
			agent = new Agent("localhost", GlobalConstants.defaultAgentPort);
			agent.setDescription("example agent");
			EntityManagerFacade.persist(agent);
		}

		List<DiskSafePointer> pointers = DiskSafeFacade.getDiskSafePointers(agent);
		// Takes the agent's first disk safe if it has one. Otherwise it creates one on the example
		// volume at relative path "safe", with no encryption and ZLIB compression at level 6.
		DiskSafePointer pointer = pointers.isEmpty() ? null : pointers.get(0);
		if (pointer == null) {
			pointer = new DiskSafePointer();
			pointer.setAgent(agent);
			pointer.setVolume(volume);
			pointer.setDiskSafePath("safe");
			pointer.setDescription("example disk safe");
			DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 6, true);
		}
		// Reads back the disk safe's current figures, which grow once backups have run.
		DiskSafeData data = DiskSafeFacade.getDiskSafeData(pointer);
		System.out.println("Disk safe " + data.getDescription() + " at " + data.getLocation() + ": open "
				+ data.getOpen() + ", " + data.getRecoveryPointCount() + " recovery points, "
				+ data.getDeviceCount() + " devices, compression " + data.getCompressionType() + " level "
				+ data.getCompressionLevel() + ", " + data.getSize() + " bytes on disk");

		// Reuses the agent's first existing policy by wrapping its task instance in a DPPInfo.
		// Only when the agent has none is a daily policy created.
		List<TaskInstance> policies = AgentFacade.getDataProtectionPolicies(agent);
		DPPInfo policy;
		if (policies.isEmpty()) {
			DPPInfo info = new DPPInfo();
			info.setName("example policy");
			info.setDescription("nightly backup of the example agent");
			info.setAgent(agent);
			info.setPointer(pointer);
			info.setEnabled(true);
			info.setForceMD5(false);
			info.setSkipAllVSSWriters(false);
			info.setExcludeKnownDiskSafes(true);
			info.setRecoveryPointLimit(10);
			info.setFrequencyType(FrequencyType.DAILY);
			// In standard cron fields (minute, hour, day of month, month, day of week), "0 2 * *
			// *" runs at 02:00 every day.
			info.setCrontabEntry(new CrontabEntry("0 2 * * *"));
			policy = TaskFacade.createDataProtectionPolicy(info, user, null, null);
		} else {
			policy = new DPPInfo(policies.get(0));
		}
		System.out.println("Policy " + policy.getName() + " (" + policy.getCrontabEntry().getCronExpression()
				+ "), enabled " + policy.getEnabled() + ", next run " + policy.getNextExecutionTime());

		// Run it now. The run ends in ERROR with no backup: the policy task stops at its hidden
		// spec key before its licence check, which with no licence key refuses every policy.
		TaskFacade.launchTask(policy.getTaskScheduleID());
		// Loads the policy's task instance by its ID so it can be passed to the running check and
		// to the query for its runs.
		TaskInstance instance = EntityManagerFacade.find(TaskInstance.class, policy.getTaskInstanceID());
		// Polls in 500 ms steps, checking only after the first sleep, until isTaskRunning reports
		// false.
		do {
			Thread.sleep(500);
		} while (TaskFacade.isTaskRunning(instance));
		// Finds every execution context of this task instance, including runs from earlier program
		// runs. The printout therefore grows by one line each time the program runs.
		List<TaskExecutionContext> runs = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class,
				new QueryParameter<TaskInstance>("taskInstance", "taskInstance", instance, QueryComparisonOperator.EQUAL));
		for (TaskExecutionContext run : runs) {
			System.out.print("Policy run at " + run.getExecutionTime() + ": " + run.getState());
			for (TaskAlert alert : run.getTaskAlertCollection()) {
				System.out.print(", alert " + alert.getAlertKey());
			}
			System.out.println();
		}
	}
}
