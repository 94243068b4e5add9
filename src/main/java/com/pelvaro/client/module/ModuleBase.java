/*
 * Base for modules that expose fixed metadata held in one ModuleDescriptor: kind, version, name,
 * file name, description, date and flags. Most getters are final and read the descriptor directly.
 * getFileName falls back to the class's simple name, and the capability accessors do nothing
 * unless a subclass overrides them.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.capability.CapabilitySet;
import java.util.Date;

public abstract class ModuleBase
{
	public static final int KIND_NONE = 0;
	public static final int KIND_BASIC = 1;
	public static final int KIND_SECURE = 2;
	public static final int KIND_SIGNED = 3;
	public static final int KIND_EXTENDED = 4;
	public static final int KIND_LEGACY = 5;
	public static final int KIND_CUSTOM = 6;
	public static final int KIND_RESERVED = 7;
	public static final int KIND_MAX = 8;

	public static final int MODE_SYNC = 0;
	public static final int MODE_ASYNC = 1;

	private final ModuleDescriptor descriptor;

	protected ModuleBase(ModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public final int getKind() {
		return descriptor.kind;
	}

	public final int getMajorVersion() {
		return descriptor.major;
	}

	public final int getMinorVersion() {
		return descriptor.minor;
	}

	public final String getName() {
		return descriptor.name;
	}

	public String getFileName()
	{
		if (descriptor.fileName != null) {
			return descriptor.fileName;
		}
		else
		{
			// Example: for a class com.a.Foo, pos finds the last dot and the result is Foo.class;
			// a class with no package keeps its whole name.
			String className = getClass().getName();
			int pos = className.lastIndexOf('.');
			if (pos > 0) {
				className = className.substring(pos + 1);
			}

			return className + ".class";
		}
	}

	public String getDescription() {
		return descriptor.description;
	}

	public final Date getDate() {
		return descriptor.date;
	}

	public final int getFlags()	{
		return descriptor.flags;
	}
	
	public CapabilitySet getCapability() {
		return null;
	}
	
	public void setCapability(CapabilitySet capability){
		
	}
	
}
