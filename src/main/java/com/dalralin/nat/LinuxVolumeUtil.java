/*
 * Pure JDK, no native library: the mount roots come from the system's mount table
 * (/proc/self/mounts), keeping those whose file store has a size (which leaves out proc, sysfs,
 * cgroup and the like).
 */
package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

public class LinuxVolumeUtil {
	private static final String MOUNT_TABLE = "/proc/self/mounts";

	private LinuxVolumeUtil() {
	}

	/**
	 * @return the mount points, in mount table order; none if the table cannot be read.
	 */
	public static String[] listRoots() {
		// Keeps table order and drops a mount point listed twice, keeping its first place.
		Set<String> roots = new LinkedHashSet<String>();
		try {
			for (String line : Files.readAllLines(Paths.get(MOUNT_TABLE))) {
				// Fields are separated by single spaces; spaces inside a path are escaped, so the
				// mount point is always field 1.
				String[] fields = line.split(" ");
				if (fields.length < 2)
					continue;
				String mountPoint = unescape(fields[1]);
				try {
					if (Files.getFileStore(Paths.get(mountPoint)).getTotalSpace() > 0)
						roots.add(mountPoint);
				} catch (IOException e) {
					// not readable by this process: left out
				}
			}
		} catch (IOException e) {
			// no mount table: no roots
		}
		return roots.toArray(new String[roots.size()]);
	}

	/**
	 * The mount table writes space, tab, newline and backslash as octal escapes (\040 ...).
	 */
	private static String unescape(String field) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < field.length(); i++) {
			char c = field.charAt(i);
			// Needs three characters after the backslash; one in the last three characters is
			// copied as is. Example: "\040" becomes a space.
			if (c == '\\' && i + 3 < field.length()) {
				sb.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
				i += 3;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
