/*
 * Builds small groups of related rows in the shared test database, removes one entity through
 * EntityManagerFacade and reloads the rest to see which rows were deleted and which only lost
 * their reference. It also checks that persisting a schedule stores its next run time, and that a
 * composite key's text finds its row. Each test then removes whatever the removal under test left
 * behind.
 */
package com.dalralin.backup.server.om.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;

import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The om facades' own overrides: the removes that detach or delete what refers to the removed
 * entity, the schedule's persist, and the composite key's text form.
 */
public class OMFacadeTest {

	/** Only its name is stored in the task class columns. */
	static abstract class SomeTask implements Task {
		private static final long serialVersionUID = 1L;
	}

	@BeforeClass
	public static void startDatabase() throws Exception {
		// Shares the one database started for every test class.
		OMTestDatabase.start();
	}

	/**
	 * The path doubles as the description.
	 */
	private static DiskSafePointer pointer(Agent agent, String path) {
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setAgent(agent);
		pointer.setDiskSafePath(path);
		pointer.setDescription(path);
		return pointer;
	}

	@Test
	public void removingAgentDetachesItsPointersTasksAndContexts() throws Exception {
		Agent agent = new Agent("cascade-host", 1167);
		agent.setDescription("cascade agent");
		EntityManagerFacade.persist(agent);
		DiskSafePointer pointer = pointer(agent, "/safes/agent");
		EntityManagerFacade.persist(pointer);
		AgentTaskInstance task = new AgentTaskInstance();
		task.setAgent(agent);
		task.setTaskClass(SomeTask.class);
		EntityManagerFacade.persist(task);
		TaskExecutionContext context = new TaskExecutionContext();
		context.setAgent(agent);
		EntityManagerFacade.persist(context);
		User user = new User("cascade-user", null);
		EntityManagerFacade.persist(user);
		UserAgentPermission permission = new UserAgentPermission(user, agent);
		EntityManagerFacade.persist(permission);

		// The single remove under test; the checks below reload every related row.
		EntityManagerFacade.remove(agent);

		assertNull(EntityManagerFacade.find(Agent.class, (Object) agent.getId()));
		// The pointer, task and context survive with their agent cleared; only the permission is
		// deleted.
		assertNull(EntityManagerFacade.find(DiskSafePointer.class, (Object) pointer.getId()).getAgent());
		assertNull(EntityManagerFacade.find(AgentTaskInstance.class, (Object) task.getId()).getAgent());
		assertNull(EntityManagerFacade.find(TaskExecutionContext.class, (Object) context.getId()).getAgent());
		assertNull(EntityManagerFacade.find(UserAgentPermission.class, (Object) permission.getId()));

		// The rows that survived are removed by hand.
		EntityManagerFacade.remove(context);
		EntityManagerFacade.remove(task);
		EntityManagerFacade.remove(pointer);
		EntityManagerFacade.remove(user);
	}

	@Test
	public void removingPointerDetachesItsTasks() throws Exception {
		// A pointer may have no agent.
		DiskSafePointer pointer = pointer(null, "/safes/pointer");
		EntityManagerFacade.persist(pointer);
		DiskSafeTaskInstance task = new DiskSafeTaskInstance();
		task.setDiskSafePointer(pointer);
		task.setTaskClass(SomeTask.class);
		EntityManagerFacade.persist(task);

		EntityManagerFacade.remove(pointer);

		assertNull(EntityManagerFacade.find(DiskSafePointer.class, (Object) pointer.getId()));
		// The task survives with its pointer cleared.
		assertNull(EntityManagerFacade.find(DiskSafeTaskInstance.class, (Object) task.getId()).getDiskSafePointer());
		EntityManagerFacade.remove(task);
	}

	@Test
	public void removingTaskInstanceKeepsContextsAndDropsDataAndSchedules() throws Exception {
		TaskInstance task = new TaskInstance();
		task.setName("cascade task");
		task.setTaskClass(SomeTask.class);
		// The data entry's key is what the query below looks for.
		task.getData().put("cascade-key", new TaskInstanceData(task, "cascade-key", "value"));
		TaskSchedule schedule = TaskSchedule.getNOWSchedule();
		schedule.setTaskInstance(task);
		// The schedule is linked both ways so that persisting the task also stores it.
		task.getTaskScheduleCollection().add(schedule);
		EntityManagerFacade.persist(task);
		// The context copies the instance's data, as the scheduler's runs do.
		TaskExecutionContext context = new TaskExecutionContext(task, schedule);
		EntityManagerFacade.persist(context);

		// Deletes the instance's schedules and data rows, while the context stays with both links
		// cleared.
		EntityManagerFacade.remove(task);

		assertNull(EntityManagerFacade.find(TaskInstance.class, (Object) task.getId()));
		assertNull(EntityManagerFacade.find(TaskSchedule.class, (Object) schedule.getId()));
		// No data row with this key remains.
		assertEquals(0, EntityManagerFacade.findByQuery("SELECT x FROM TaskInstanceData AS x WHERE x.mapKey = :key",
				Collections.<String, Object> singletonMap("key", "cascade-key")).size());
		TaskExecutionContext kept = EntityManagerFacade.find(TaskExecutionContext.class, (Object) context.getId());
		assertNull(kept.getTaskInstance());
		assertNull(kept.getTaskSchedule());
		// The context's own copy of the data survives.
		assertEquals("value", kept.getContextData("cascade-key"));
		assertEquals(Integer.valueOf(0), kept.getTaskPriority());
	}

	@Test
	public void scheduleGetsNextRunTimeFromCrontabWhenSaved() throws Exception {
		TaskSchedule daily = new TaskSchedule();
		daily.setName("daily");
		daily.setFrequencyType(FrequencyType.DAILY);
		// Runs daily at 02:30.
		CrontabEntry entry = new CrontabEntry("30 2 * * *");
		daily.setCrontabEntry(entry);
		TaskSchedule now = TaskSchedule.getNOWSchedule();
		now.setName("now");

		// Taken before the persist, so unless 02:30 falls between the two, the run computed from
		// it matches the stored one.
		Date before = new Date();
		EntityManagerFacade.persist(daily);
		EntityManagerFacade.persist(now);

		// The stored column, which the scheduler's scan queries; the getter would recompute it.
		String query = "SELECT x.nextExecutionTime FROM TaskSchedule AS x WHERE x.name = :name";
		Date stored = EntityManagerFacade.getSingleResultForQuery(query, Collections.<String, Object> singletonMap("name", "daily"));
		assertEquals(entry.getNextRunTime(before), stored);
		// A NOW schedule stores no next run time.
		assertNull(EntityManagerFacade.getSingleResultForQuery(query, Collections.<String, Object> singletonMap("name", "now")));
		// The expression reloads as its text.
		assertEquals("30 2 * * *", EntityManagerFacade.find(TaskSchedule.class, (Object) daily.getId()).getCrontabEntry().getCronExpression());
		EntityManagerFacade.remove(daily);
		EntityManagerFacade.remove(now);
	}

	@Test
	public void findMergedRecoveryPointByIdText() throws Exception {
		TaskExecutionContext context = new TaskExecutionContext();
		EntityManagerFacade.persist(context);
		MergedRecoveryPoint point = new MergedRecoveryPoint(context, 42L, new Date());
		EntityManagerFacade.persist(point);

		// The composite key's text form is accepted as a key and yields the same key.
		MergedRecoveryPoint found = EntityManagerFacade.find(MergedRecoveryPoint.class, point.getId().toString());
		assertEquals(point.getId(), found.getId());
		assertEquals(context, found.getId().getTaskExecutionContext());
		// The point is removed before the context its key refers to.
		EntityManagerFacade.remove(found);
		EntityManagerFacade.remove(context);
	}
}
