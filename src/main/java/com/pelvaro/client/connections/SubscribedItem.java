/*
 * Represents one folder level inside an application set's tree and remembers the set it belongs to
 * and its backslash path from that set. The path is computed once, at construction. The folder's
 * program entry is fetched from the set only when first asked for.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileWriter;


import com.pelvaro.client.module.vd.ProgramNeighborhood.ApplicationList;

// Folder node below an application set.
public final class SubscribedItem extends ConfigNode
{
	private ApplicationList programEntry;
	private PNDriverLoader handle;
	private boolean resolved = false;
	private FarmListener manager;

	private ProgramNeighborhoodFarm parentSet;

	// Cached path from the application set down to this item.
	private String path;

	public SubscribedItem(String name, ConfigNode parent, IcaProfileWriter p, ProgramNeighborhoodFarm parentSet)
	{
		super(name, TYPE_SET_FOLDER);
		this.parentSet = parentSet;
		setParent(parent);
		setProfile(p);
		// setParent must come first, because computePath walks up from the parent.
		computePath();
	}

	/**
	 * Builds the path by prepending "\" and each ancestor's name until parentSet is reached, so
	 * folder B under folder A under the set gives "\A\B". parentSet must be an ancestor, otherwise
	 * the loop reaches a null parent and fails.
	 */
	protected void computePath()
	{
		ConfigNode parent = getParent();
		path = new StringBuffer().append('\\').append(getName()).toString();
		while(parent!=parentSet)
		{
			path = new StringBuffer().append('\\').append(parent.getName()).append(path).toString();
			parent = parent.getParent();
		}
	}

	public void setManager(FarmListener m)
	{
		manager = m;
	}

	public String getPath()
	{
		return path;
	}
	public ProgramNeighborhoodFarm getParentSet()
	{
		return parentSet;
	}

	// Returns the program entry object for that application.
	public ApplicationList getProgramEntry()
    {
		// If refreshApplications returns null, the next call tries again.
		if (programEntry == null)
		{
			loadProgramEntry();
		}

        return programEntry;
    }

	public void loadProgramEntry()
	{
		programEntry = parentSet.refreshApplications(this);
	}
}
