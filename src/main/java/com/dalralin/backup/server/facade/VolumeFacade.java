package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.annotation.I18NMessage;

/**
 * Static entry points for creating, editing, importing and deleting volumes. Each one reports
 * failure as a VolumeException carrying one of the message keys below plus an optional argument
 * that fills the "{0}" placeholder.
 */
public class VolumeFacade {
    @I18NMessage("Could not create directory \"{0}\"")
	public static final String COULD_NOT_CREATE_DIRECTORY = "Errors.Volume.could-not-create-directory";

	@I18NMessage("Path must be absolute")
	public static final String PATH_MUST_BE_ABSOLUTE = "Errors.Volume.path-must-be-absolute";

	@I18NMessage("\"{0}\" is not a directory")
	public static final String PATH_IS_NOT_A_DIRECTORY = "Errors.Volume.path-is-not-a-directory";

	@I18NMessage("IO error reading \"{0}\"")
	public static final String IO_ERROR_READING_DIRECTORY = "Errors.Volume.io-error-reading-directory";

	@I18NMessage("\"{0}\" is not empty")
	public static final String DIRECTORY_IS_NOT_EMPTY = "Errors.Volume.directory-is-not-empty";

	@I18NMessage("Cannot change volume path, disk safe \"{0}\" does not exist in the new location.")
	public static final String CANNOT_CHANGE_VOLUME_PATH = "Errors.Volume.cannot-change-volume-path";

	@I18NMessage("Could not update volume \"{0}\" in object model")
	public static final String COULD_NOT_UPDATE_VOLUME_IN_OBJECT_MODEL = "Errors.Volume.could-not-update-volume-in-object-model";

	@I18NMessage("Could not save volume \"{0}\" in object model")
	public static final String COULD_NOT_SAVE_VOLUME_IN_OBJECT_MODEL = "Errors.Volume.could-not-save-volume-in-object-model";
	
	@I18NMessage("Could not delete volume \"{0}\", volume still contains disk safes")
	public static final String VOLUME_STILL_CONTAINS_DISK_SAFES = "Errors.Volume.volume-still-contains-disk-safes";
	
	@I18NMessage("Could not remove directory \"{0}\"")
	public static final String COULD_NOT_REMOVE_DIRECTORY = "Errors.Volume.could-not-remove-directory";
	
	@I18NMessage("Could not remove volume \"{0}\" from object model")
	public static final String COULD_NOT_REMOVE_VOLUME_FROM_OBJECT_MODEL = "Errors.Volume.could-not-remove-volume-from-object-model";

	//Messages for importing volumes
	@I18NMessage("Directory \"{0}\" does not exist")
	public static final String DIRECTORY_DOES_NOT_EXIST = "Errors.Volume.directory-does-not-exist";
	
	@I18NMessage("Subdirectory \"{0}\" is not a disk safe")
	public static final String SUBDIRECTORY_IS_NOT_A_DISK_SAFE = "Errors.Volume.subdirectory-is-not-a-disk-safe";
	
	@I18NMessage("Directory \"{0}\" contains content other than disk safe subdirectories")
	public static final String DIRECTORY_CONTAINS_CONTENT_OTHER_THAN_DISK_SAFES = "Errors.Volume.directory-contains-content-other-than-disk-safe-subdirectories";
	
	@I18NMessage("Could not check directory contents")
	public static final String COULD_NOT_CHECK_DIRECTORY_CONTENTS = "Errors.Volume.could-not-check-directory-contents";
	
	/**
     * Persists a volume into the object model and creates the top level directory for the disk
     * safe on the filesystem.
     * 
     * @param volume The volume to be saved into the object model.
     * @throws VolumeException 
     */
    public static void createVolume(Volume volume) throws VolumeException {
    	// Validation runs before mkdirs so that a relative path, a plain file or a non-empty
    	// directory is rejected before anything is created on disk.
    	validateNewVolumePath(volume.getVolumePath());
    	File dir = new File(volume.getVolumePath());
    	
    	//If directory already exists, no need to recreate it
    	if (!dir.exists()) {
	    	// mkdirs also creates missing parents. A false result can leave some of those parents
	    	// behind, since nothing here removes them.
	    	boolean rc = dir.mkdirs();
	    	if (!rc) {
	    		throw new VolumeException(COULD_NOT_CREATE_DIRECTORY, volume.getVolumePath());
	    	}
    	}
    	// The directory is created before the entity is persisted. If persist fails, the new empty
    	// directory stays on disk.
    	try {
	    	EntityManagerFacade.persist(volume);
    	}
    	catch (PersistenceException e) {
    		throw new VolumeException(e, COULD_NOT_SAVE_VOLUME_IN_OBJECT_MODEL, volume.getName());
    	}
    }
    
    /**
     * Updates an existing volume in the object model.
     * 
     * @param volume
     * @return The merged volume.
     * @throws VolumeException 
     */
    public static Volume editVolume(Volume volume) throws VolumeException {
    	// The stored copy supplies the old path for comparison. Without it, a path change could
    	// not be detected from the edited object alone.
    	Volume existingVolume = EntityManagerFacade.find(Volume.class, volume.getId());
    	
    	if (!volume.getVolumePath().equals(existingVolume.getVolumePath())) {		
    		String newVolumePath = volume.getVolumePath();
    		
    		/*
    		 * For each disk safe stored on this volume, ensure that the new
    		 * path has a disk safe in it with the same name.
    		 */
    		Collection<DiskSafePointer> dspFromParam = volume.getDiskSafePointers(); 
    		// The pointers come from the edited object, not the stored one. The first disk safe
    		// missing under the new path aborts the edit before anything is merged.
    		for (DiskSafePointer dsp : dspFromParam) {    			    		
    			if (!doesDiskSafeExistInNewPath(existingVolume, newVolumePath, dsp)) {
    				throw new VolumeException(CANNOT_CHANGE_VOLUME_PATH, dsp.getDescription());
    			}
    		}
    	}
    	
    	try {
			return EntityManagerFacade.merge(volume);
		} catch (PersistenceException e) {
			throw new VolumeException(e, COULD_NOT_UPDATE_VOLUME_IN_OBJECT_MODEL, volume.getName());
		}
    }
    
    /**
     * A new volume path must be absolute and either absent or an empty directory. A missing path
     * passes, because createVolume makes it.
     */
    public static void validateNewVolumePath(String volumePath) throws VolumeException {
    	File dirToCheck = new File(volumePath);
    	if (!dirToCheck.isAbsolute()) {
    		throw new VolumeException(VolumeFacade.PATH_MUST_BE_ABSOLUTE, volumePath);
    	}
    	
    	//File may not exist
    	if (dirToCheck.exists()) {    		
    		if (!dirToCheck.isDirectory()) {
    			throw new VolumeException(VolumeFacade.PATH_IS_NOT_A_DIRECTORY, volumePath);
    		}
    		// list() returns null on an I/O error or when the path is not a readable directory. An
    		// empty array means the directory exists and is empty.
    		String[] fileNames = dirToCheck.list();
    		if (fileNames == null) {
    			throw new VolumeException(VolumeFacade.IO_ERROR_READING_DIRECTORY, volumePath);
    		}
    		else if (fileNames.length > 0) {
    			throw new VolumeException(VolumeFacade.DIRECTORY_IS_NOT_EMPTY, volumePath);
    		}
    	}
    }
    
    /**
     * An imported volume path must exist, be absolute, and hold only disk safe subdirectories. An
     * empty existing directory passes.
     */
    public static void validateExistingVolumePath(String volumePath) throws VolumeException {
    	File dirToCheck = new File(volumePath);
    	if (!dirToCheck.isAbsolute()) {
    		throw new VolumeException(VolumeFacade.PATH_MUST_BE_ABSOLUTE, volumePath);
    	}
    	
    	//File must exist
    	if (dirToCheck.exists()) {    		
    		if (!dirToCheck.isDirectory()) {
    			throw new VolumeException(VolumeFacade.PATH_IS_NOT_A_DIRECTORY, volumePath);
    		}
    		String[] fileNames = dirToCheck.list();
    		if (fileNames == null) {
    			throw new VolumeException(VolumeFacade.IO_ERROR_READING_DIRECTORY, volumePath);
    		}
    		else if (fileNames.length > 0) {
    			for (int i = 0; i < fileNames.length; i++) {    					
    				File file = new File(dirToCheck, fileNames[i]);
    				boolean isDiskSafe;
					try {
						// isDirectory is checked first, so the disk safe probe runs only on
						// directories. A plain file fails the check without calling it.
						isDiskSafe = file.isDirectory() && DiskSafeFacade.isDiskSafeDirectory(file);
					} catch (DiskSafeException e1) {
						throw new VolumeException(e1, COULD_NOT_CHECK_DIRECTORY_CONTENTS);
					}
    				if (!isDiskSafe) {
    					throw new VolumeException(VolumeFacade.DIRECTORY_CONTAINS_CONTENT_OTHER_THAN_DISK_SAFES);
    				}
    			}
    		}
    	}
    	else {
    		throw new VolumeException(VolumeFacade.DIRECTORY_DOES_NOT_EXIST, volumePath);
    	}
    }
    
    public static void importVolume(Volume volume) throws VolumeException {
    	validateExistingVolumePath(volume.getVolumePath());
    	// The listing is taken again after validation. Every entry becomes one pointer, so
    	// validation has to have rejected anything that is not a disk safe.
    	String[] fileNames = new File(volume.getVolumePath()).list();
    	
    	//Add a disk safe pointer for each disk safe in the volume
    	for (int i = 0; i < fileNames.length; i++) {    					
    		String diskSafeName = fileNames[i];
    		
    		// The description is volume name plus entry name, for example a volume "vol1" holding
    		// "safeA" gives "vol1/safeA". The stored disk safe path is the bare entry name,
    		// relative to the volume.
    		String dspDescription = volume.getName() + "/" + diskSafeName;
    		
    		DiskSafePointer dsp = new DiskSafePointer();
    		dsp.setDescription(dspDescription);
    		dsp.setVolume(volume);
    		dsp.setDiskSafePath(diskSafeName);
    		
    		volume.getDiskSafePointers().add(dsp);
    	}
    	
    	try {
	    	EntityManagerFacade.persist(volume);
    	}
    	catch (PersistenceException e) {
    		throw new VolumeException(e, COULD_NOT_SAVE_VOLUME_IN_OBJECT_MODEL, volume.getName());
    	}
    }
    
    /**
     * Builds newVolumePath plus the pointer's relative disk safe path, adding a separator only if
     * one is missing. For example "/data" or "/data/" with "safeA" both give "/data/safeA". The
     * reloaded volume is never read.
     */
    public static boolean doesDiskSafeExistInNewPath(Volume existingVolume, String newVolumePath, DiskSafePointer dsp) {
    	//Reload the volume entity from the object model
    	Volume reloadedVolume = EntityManagerFacade.find(Volume.class, existingVolume.getId());
    	
    	//Does a disk safe exist in the same location under newVolumePath?
    	String separator = File.separator;
    	
    	StringBuilder dspDestinationPath = new StringBuilder(newVolumePath);
    	
    	if (!newVolumePath.endsWith(separator)) {
    		dspDestinationPath.append(separator);
    	}
    	dspDestinationPath.append(dsp.getDiskSafePath());
    	
    	File f = new File(dspDestinationPath.toString());
    	return f.exists();
    }
    
    /**
     * Deletes the specified volume provided it has no disk safes assigned to it.
     * @param volume
     * @throws VolumeException
     */
    public static void deleteVolume(Volume volume) throws VolumeException {
    	//Reload volume from the DB in case it's out of date.
    	Volume volumeToDelete = EntityManagerFacade.find(Volume.class, volume.getId());
    	
    	// The count comes from the freshly loaded entity, so pointers added since the caller's
    	// copy was loaded still block deletion.
    	if (!volumeToDelete.getDiskSafePointers().isEmpty()) {
    		throw new VolumeException(VOLUME_STILL_CONTAINS_DISK_SAFES, volumeToDelete.getName());
    	}
    	
    	File dir = new File(volumeToDelete.getVolumePath());
    	
    	// The directory must exist and be empty. delete() cannot remove a non-empty directory, and
    	// a missing one makes list() return null here.
    	String[] fileNames = dir.list();
		if (fileNames == null) {
			throw new VolumeException(VolumeFacade.IO_ERROR_READING_DIRECTORY, volumeToDelete.getVolumePath());
		}
		else if (fileNames.length > 0) {
			throw new VolumeException(VolumeFacade.DIRECTORY_IS_NOT_EMPTY, volumeToDelete.getVolumePath());
		}
    	
    	// The directory is removed before the entity. If remove then fails, the volume record
    	// stays while its directory is gone.
    	boolean rc = dir.delete();
    	if (!rc) {
    		throw new VolumeException(COULD_NOT_REMOVE_DIRECTORY, volumeToDelete.getVolumePath());
    	}
    	
    	try {
			EntityManagerFacade.remove(volumeToDelete);
		} catch (PersistenceException e) {
			throw new VolumeException(COULD_NOT_REMOVE_VOLUME_FROM_OBJECT_MODEL, volumeToDelete.getName());
		}
    }
    
    /**
     * Prefix match on whole path elements with the first volume found, so "/a" takes "/a/x" but not
     * "/ab/x". When one volume lies inside another, the result depends on findAll order. Returns
     * null if no volume matches.
     */
    public static Volume getVolumeForPath(String diskSafePath) {
    	List<Volume> volumes = EntityManagerFacade.findAll(Volume.class);
    	Volume volumeForPath = null;
    	for (Volume volume : volumes) {
    		if (new File(diskSafePath).toPath().startsWith(volume.getVolumePath())) {
    			volumeForPath = volume;
    			break;
    		}
    	}
    	return volumeForPath;
    }
    
    public static boolean pathIsUniqueForVolume(String newVolumeRelativePath, Volume volume) {
    	String volumePath = volume.getVolumePath();
    	int flags = Pattern.LITERAL;
    	// LITERAL makes path characters such as "." or "\" match themselves rather than act as
    	// regex syntax.
    	Pattern pattern = Pattern.compile(volumePath, flags);
    	Matcher matcher = pattern.matcher(newVolumeRelativePath);
    	// Only a leading volume path is removed. For example "/vol" with "/vol/safeA" leaves
    	// "/safeA", and the single leading slash or backslash is then dropped to give "safeA".
    	String diskSafePath = matcher.lookingAt() ? newVolumeRelativePath.substring(matcher.end()) : newVolumeRelativePath;
    	if (diskSafePath.matches("^[\\\\/].*")) {
    		diskSafePath = diskSafePath.substring(1);
    	}
    	
    	List<QueryParameter<?>> qparams = new ArrayList<QueryParameter<?>>();
    	qparams.add(new QueryParameter("diskSafePath", "diskSafePath", diskSafePath, QueryComparisonOperator.EQUAL));
    	
    	// The path is unique when no pointer, on any volume, already has the same relative path:
    	// the diskSafePath column is unique across all rows.
    	List<DiskSafePointer> dspList = EntityManagerFacade.findByQueryParameters(DiskSafePointer.class, QueryLogicalOperator.AND, qparams);
    	
		return dspList.isEmpty();
    }
    
    /**
     * Returns true if the specified user can access the specified volume
     * through a direct relationship, through a group that they belong to,
     * or by being a super user.
     * 
     * @param user
     * @param volume
     */
    public static boolean userCanUseVolume(User user, Volume volume) {
    	// A super user is always allowed. Otherwise a direct grant is checked first, then each of
    	// the user's groups.
    	if (!user.isSuperUser()) {
	    	if (user.getVolumes().contains(volume)) {
	    		return true;
	    	}
	    	else {
	    		for (Group group : user.getGroups()) {
	    			if (group.getVolumes().contains(volume)) {
	    				return true;
	    			}
	    		}
	    	}
    	}
    	else {
    		return true;
    	}
    	return false;
    }
}
