package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;

/**
 * Table of the configured drive mappings.  Enforces most security
 * restrictions, as well.
 */
class CdmChannel {
	/** Number of drives in the table. */
	static final int DRIVE_COUNT = 26;

	/** The mapping table maps drive letters to paths. */
	private String[] paths;

	/**
	 * Whether write access is allowed or not for each mapping table entry
	 * for the current connection.
	 */
	private boolean[] writeAllowed;
	/**
	 * Whether mounting succeeded for each mapping table entry for the
	 * current connection.
	 */
	private boolean[] mounted;
	/** Whether each table entry is removable or not. */
	private boolean[] removable;
	/**
	 * Whether read access should trigger a prompt or not for each mapping
	 * table entry for the current connection.
	 */
	private boolean[] readPromptRequired;
	/**
	 * Whether write access should trigger a prompt or not for each mapping
	 * table entry for the current connection.
	 */
	private boolean[] writePromptRequired;

	/**
	 * Whatever object interacts with the user.  Currently used only for
	 * handling security settings.
	 */
	private com.pelvaro.client.session.ConnectionContext session;

	/**
	 * Constructor, default.
	 */
	CdmChannel() {
		// All six arrays are indexed by toIndex, 0 for A through 25 for Z, and start out false or
		// null, meaning unmapped.
		paths = new String[DRIVE_COUNT];
		readPromptRequired = new boolean[DRIVE_COUNT];
		writePromptRequired = new boolean[DRIVE_COUNT];
		writeAllowed = new boolean[DRIVE_COUNT];
		mounted = new boolean[DRIVE_COUNT];
		removable = new boolean[DRIVE_COUNT];
	}

	/**
	 * Associate the starting ConnectionContext with this lookup table.
	 * @param session object for prompting the end user
	 */
	void setSession(com.pelvaro.client.session.ConnectionContext session) {
		this.session = session;
	}

	/**
	 * Get the table index for a drive letter.
	 * @throws IllegalArgumentException invalid drive letter argument
	 */
	private int toIndex(char drive) {
		// 'A' gives 0 and 'Z' gives 25. Callers pass upper-case letters; lower-case ones give
		// values above 26 and throw.
		int rv = drive - 'A';
		if (rv < 0 || rv > 26) {
			throw new IllegalArgumentException(
					"Invalid drive char: '" + drive + "'.  Error in hyperspace ether?");
		}
		return rv;
	}

	/**
	 * Initialize the table slot for the supplied <code>drive</code> with
	 * the path <code>path</code>.
	 * @param path some absolute directory path
	 * @param readPromptRequired whether or not the end user will see prompts
	 * before read access is granted or denied
	 * @param writePromptRequired whether or not the end user will see prompts
	 * before write access is granted or denied
	 * @param writeAllowed whether or not write access is allowed before
	 * prompting the end user (if enabled)
	 */
	void mapDrive(char drive, String path,
			boolean readPromptRequired, boolean writePromptRequired,
			boolean writeAllowed, boolean isRemovable) {
		int idx = toIndex(drive);
		// A null from canonicalDir marks the drive unmapped. Clearing every flag makes checkAccess
		// refuse both reads and writes.
		paths[idx] = CdmPathUtil.canonicalDir(path);
		if (paths[idx] != null) {
			this.readPromptRequired[idx] = readPromptRequired;
			this.writePromptRequired[idx] = writePromptRequired;
			// mounted also serves as read permission, as seen in isAccessDecided.
			this.mounted[idx] = true;
			this.writeAllowed[idx] = writeAllowed;
			this.removable[idx] = isRemovable;
		} else {
			this.readPromptRequired[idx] = false;
			this.writePromptRequired[idx] = false;
			this.mounted[idx] = false;
			this.writeAllowed[idx] = false;
			this.removable[idx] = false;
		}
	}

	/**
	 * Translate <code>path</code> into a native path.
	 * @param path a server path of the form <code>X:\...</code>
	 * @param enforceSecurity on Windows, verify that <code>path</code> does
	 * not lead outside the drive mapping root
	 * @return translated path, or <code>null</code> if it is prohibited due
	 * to leading outside the approved area
	 */
	String translatePath(String path, boolean enforceSecurity) {
		// Only drive-absolute server paths such as C:\dir are accepted. "C:" or "C:dir" give null.
		if (path.length() <= 2 || path.charAt(1) != ':' || path.charAt(2) != '\\') {
			return null;
		}
		String normalized = CdmPathUtil.normalizePath(path);
		if (normalized == null) {
			return null;
		}
		// driveLetterOf upper-cases the letter, so c:\x and C:\x use the same slot.
		String basePath = getPath(driveLetterOf(normalized));
		if (basePath == null) {
			return null;
		}
		// With base "/home/u/", "C:\docs\a.txt" drops "C:\" and becomes "/home/u/docs/a.txt".
		String rv = basePath
				+ normalized.substring(3).replace('\\', File.separatorChar);
		// The containment check runs only on Windows with enforceSecurity. Otherwise the joined
		// path is returned as built.
		if (enforceSecurity && com.pelvaro.client.PlatformInfo.isWindows()) {
			try {
				// Canonical forms resolve ".." and similar, so the result can be compared with the
				// base directory.
				rv = (new File(rv)).getCanonicalPath();
				String cbp = (new File(basePath)).getCanonicalPath();
				// compare whole path components so a sibling sharing the prefix is rejected
				if (!cbp.endsWith(File.separator)) {
					cbp = cbp + File.separator;
				}
				// With base D:\share\, this accepts D:\share\x and D:\share itself, and rejects
				// D:\shared\x.
				return (rv.startsWith(cbp) || (rv + File.separator).equals(cbp)) ? rv : null;
			} catch (IOException ioe) {
				// If either path cannot be canonicalized, access is denied.
				return null;
			}
		} else {
			return rv;
		}
	}

	/**
	 * Return canonical drive letter for <code>path</code>.
	 */
	private char driveLetterOf(String path) {
		return Character.toUpperCase(path.charAt(0));
	}

	/**
	 * Return the path mapped to the supplied <code>drive</code>.
	 * @param drive drive letter to look up
	 * @return mapped path, or <code>null</code> if <code>drive</code>
	 * is not mapped
	 */
	String getPath(char drive) {
		int idx = toIndex(drive);
		return paths[idx];
	}

	/**
	 * Test for whether <code>drive</code> is mapped to removable media.
	 */
	boolean isRemovable(char drive) {
		int idx = toIndex(drive);
		return removable[idx];
	}

	/**
	 * Test for whether <code>path</code> is on removable media.
	 */
	boolean isRemovablePath(String path) {
		return isRemovable(driveLetterOf(path));
	}

	/**
	 * Test for whether <code>drive</code> is flagged as allowed or
	 * denied via <code>writes</code>.
	 */
	private boolean isAccessDecided(char drive, boolean writes) {
		int idx = toIndex(drive);
		// For reads the mounted flag is the permission; for writes it is writeAllowed.
		return writes ? writeAllowed[idx] : mounted[idx];
	}

	/**
	 * Set the access flag for <code>drive</code> to <code>value</code>.
	 * Also, turn off prompting for <code>drive</code> relative to
	 * <code>writes</code>.
	 */
	private void setAccessDecision(char drive, boolean writes, boolean value) {
		int idx = toIndex(drive);
		if (writes) {
			// Clearing the prompt flag makes the user's answer stick for this drive and kind. A
			// denial also blocks all later access, since the permission flag becomes false.
			writePromptRequired[idx] = false;
			writeAllowed[idx] = value;
		} else {
			readPromptRequired[idx] = false;
			mounted[idx] = value;
		}
	}

	/**
	 * Conditionally grant access.  Prompt the end user if needed by
	 * configuration.
	 * @param path normalized path
	 * @param writes whether write access is requested or not
	 * @return <code>true</code> if access was granted, otherwise
	 * <code>false</code>
	 */
	boolean checkAccess(String path, boolean writes) {
		// Paths shorter than three characters or without a colon after the letter are refused.
		if (path.length() <= 2 || path.charAt(1) != ':') {
			return false;
		}
		char drive = driveLetterOf(path);
		// Only a drive that currently allows access is prompted for. A refused drive is never
		// prompted.
		if (isAccessDecided(drive, writes)) {
			if (needsPrompt(drive, writes)) {
				boolean decision = promptUser(drive, writes);
				// Recording the answer means the user is asked at most once per drive and access
				// kind.
				setAccessDecision(drive, writes, decision);
				return decision;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Conditionally grant write access.  Prompt the end user if needed by
	 * configuration.  Same as {@link #checkAccess checkAccess()} with
	 * <code>writes</code> set to <code>true</code>.
	 */
	boolean checkWriteAccess(String path) {
		return checkAccess(path, true);
	}

	/**
	 * Conditionally grant read access.  Prompt the end user if needed by
	 * configuration.  Same as {@link #checkAccess checkAccess()} with
	 * <code>writes</code> set to <code>false</code>.
	 */
	boolean checkReadAccess(String path) {
		return checkAccess(path, false);
	}

	/**
	 * Test for whether <code>drive</code> needs a prompt on
	 * <code>writes</code> operations.
	 */
	private boolean needsPrompt(char drive, boolean writes) {
		int idx = toIndex(drive);
		return writes ? writePromptRequired[idx] : readPromptRequired[idx];
	}

	/**
	 * Actually interact with the user.
	 */
	private boolean promptUser(char drive, boolean writes) {
		String action, defer, risk;
		if (writes) {
			action = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_TITLE_WRITE");
			defer = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_MESSAGE_WRITE");
			risk = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_RISK_HIGH");
		} else {
			action = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_TITLE_READ");
			defer = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_MESSAGE_READ");
			risk = com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_RISK_MEDIUM");
		}
		Object[] title = { action };
		// Message arguments are {0} drive letter, {1} message text, {2} mapped path, and {3} risk
		// text.
		Object[] data = { String.valueOf(drive), defer, getPath(drive), risk };
		String title_ = java.text.MessageFormat.format(
				com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_ACCESS_TITLE"), title);
		String msg = java.text.MessageFormat.format(
				com.pelvaro.client.LocaleManager.engineStrings.getString("CDM_ACCESS_MESSAGE"), data);
		AccessPromptTask task = new AccessPromptTask(this, title_, msg);
		try {
			// never returns until the end user resolves the prompt
			com.pelvaro.client.util.EventQueueInvoker.invokeAndWait(task);
		} catch (InterruptedException ie) {
		}
		// If the wait was interrupted before the dialog answered, this is false.
		return task.isGranted();
	}

	/** Accessor for the session of <code>racc</code>. */
	static com.pelvaro.client.session.ConnectionContext getSession(CdmChannel racc) {
		// Static accessor so AccessPromptTask can reach the session.
		return racc.session;
	}
}
