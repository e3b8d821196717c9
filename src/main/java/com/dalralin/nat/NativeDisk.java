/*
 * Pure JDK, no native library: a host volume is the java.nio.file.FileStore holding a path.
 */
package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * The volume (file store) holding a path: its device name, free and total bytes, read when the
 * object is made. Ordered and compared by device name.
 */
public class NativeDisk implements Comparable<NativeDisk> {
	private final String device;
	private final Long freeBytes;
	private final Long capacityBytes;

	/**
	 * Sizes are read once here; later changes on the volume are not seen.
	 */
	private NativeDisk(String device, long freeBytes, long capacityBytes) {
		this.device = device;
		this.freeBytes = freeBytes;
		this.capacityBytes = capacityBytes;
	}

	/**
	 * @throws VolumeNotFoundException if the path does not exist
	 * @throws NativeException if the volume cannot be read
	 */
	public static NativeDisk getVolume(String path) throws NativeException, VolumeNotFoundException {
		try {
			FileStore store = Files.getFileStore(Paths.get(path));
			return new NativeDisk(store.name(), store.getUsableSpace(), store.getTotalSpace());
		} catch (NoSuchFileException e) {
			throw new VolumeNotFoundException("No volume holds " + path, e);
		} catch (IOException e) {
			throw new NativeException("Could not read the volume of " + path, e);
		}
	}

	public String getDevice() {
		return device;
	}

	/**
	 * Bytes free for this process to use.
	 */
	public Long getFreeBytes() {
		return freeBytes;
	}

	public Long getCapacityBytes() {
		return capacityBytes;
	}

	@Override
	public int compareTo(NativeDisk other) {
		return device.compareTo(other.device);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the device name only, so two disks read at different times are equal
		// despite differing byte counts.
		return obj instanceof NativeDisk && ((NativeDisk) obj).device.equals(device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
