/*
 * Checks the conversions between protocol messages and server entities made by DiskSafeFacade and
 * AgentFacade. It converts a device list holding one GPT disk and one ext3 volume, and round-trips
 * every content type, OS type and agent OS type. It also converts a file exclusion in both
 * directions. No layers are started, since the converters are called as plain static methods.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto.SystemVersionInfo.OsFlags;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ProtocolConvertersTest {

	@Test
	public void convertsDevicesSystemsAndExclusions() {
		// "/" is added twice; the converted mount points compare equal to a two-element set, so
		// the duplicate collapses.
		DeviceProto.FileSystemProperties fs = DeviceProto.FileSystemProperties.newBuilder().setBlockSize(4096)
				.setNumBlocks(100).setNumAllocatedBlocks(40).addMountPoints("/").addMountPoints("/").addMountPoints("/boot").build();
		// The disk carries DiskInfo and no filesystem, and the volume the reverse; the asserts
		// check that each lands only in its own field.
		DeviceProto.DeviceList list = DeviceProto.DeviceList.newBuilder()
				.addDevices(DeviceProto.DeviceInfo.newBuilder().setContentId("disk").setDeviceType(DeviceProto.DeviceType.DeviceTypeDisk)
						.setContentType(DeviceProto.ContentType.ContentGpt).setDevicePath("/dev/sda").setDeviceSize(1L << 40)
						.setDiskInfo(DeviceProto.DiskInfo.newBuilder().setSerialNumber("S1").setSectorSize(512).setNumSectors(1L << 31)))
				.addDevices(DeviceProto.DeviceInfo.newBuilder().setContentId("root").setDeviceType(DeviceProto.DeviceType.DeviceTypeVolume)
						.setContentType(DeviceProto.ContentType.ContentExt3).setDevicePath("/dev/sda1").setDeviceSize(4096 * 100L)
						.setFilesystem(fs))
				.build();
		List<Device> devices = DiskSafeFacade.convertDeviceList(list);
		Device disk = devices.get(0), root = devices.get(1);
		assertEquals(Device.DeviceType.DISK, disk.getDeviceType());
		assertEquals(Device.ContentType.GPT, disk.getContentType());
		// 1L << 40 is past int range, so the size has to come through as a long.
		assertEquals(Long.valueOf(1L << 40), disk.getLastDeviceSize());
		assertNotNull(disk.getLastDiskInfo());
		assertNull(disk.getLastFileSystemProperties());
		assertEquals("root", root.getUniqueID());
		assertNull(root.getLastDiskInfo());
		assertEquals(new HashSet<String>(Arrays.asList("/", "/boot")), root.getLastFileSystemProperties().getMountPoints());
		assertEquals(Integer.valueOf(4096), root.getLastFileSystemProperties().getBlockSize());
		// A null list converts to an empty list, not null.
		assertTrue(DiskSafeFacade.convertDeviceList(null).isEmpty());

		for (Device.ContentType type : Device.ContentType.values()) {
			// Each content type converted to the protocol and back gives itself, so no two content
			// types share a protocol value.
			assertEquals(type, DiskSafeFacade.convertContentType(DiskSafeFacade.convertContentType(type)));
		}
		assertEquals(DeviceProto.DeviceType.DeviceTypeVolume, DiskSafeFacade.convertDeviceType(Device.DeviceType.VOLUME));
		// UNKNOWN has no protocol device type and converts to null.
		assertNull(DiskSafeFacade.convertDeviceType(Device.DeviceType.UNKNOWN));

		for (RecoveryPoint.OSType type : RecoveryPoint.OSType.values()) {
			assertEquals(type, DiskSafeFacade.convertOSType(DiskSafeFacade.convertOSType(type)));
		}
		for (Agent.AgentOSType type : Agent.AgentOSType.values()) {
			assertEquals(type, AgentFacade.convertOSType(AgentFacade.convertOSType(type)));
		}
		// The agent's Linux OS flag maps to LINUX.
		assertEquals(Agent.AgentOSType.LINUX, AgentFacade.convertOSType(OsFlags.Linux));

		FileExclusion exclusion = AgentFacade.convertFileExclusion(BackupProto.FileExclusion.newBuilder()
				.setExclusionPattern("*.tmp").setIsRecursive(true).setIsAdvanced(true).build());
		// The pattern and both flags from the message carry over into the FileExclusion.
		assertEquals(new FileExclusion("*.tmp", true, true), exclusion);
		// Converting back yields a message with the same pattern and flags.
		BackupProto.FileExclusion sent = AgentFacade.convertFileExclusion(exclusion);
		assertEquals("*.tmp", sent.getExclusionPattern());
		assertTrue(sent.getIsRecursive());
		assertTrue(sent.getIsAdvanced());
	}
}
