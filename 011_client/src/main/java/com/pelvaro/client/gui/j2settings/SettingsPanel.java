package com.pelvaro.client.gui.j2settings;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base for the settings tabs. The constructor calls buildUi and then loadValues before the
 * subclass constructor body runs. Subclass fields they set must therefore have no initializers, or
 * those initializers would overwrite them.
 */
abstract class SettingsPanel extends JPanel
{
	protected static ResourceBundle messages;
	protected static ResourceBundle commonMessages;
	protected IcaProfile profile;
	private final String profileName;

	protected SettingsPanel(IcaProfile profile, String profileName)
	{
		this.profile = profile;
		this.profileName = profileName;
		// The static bundles are reassigned on every construction.
		messages = Bundles.bundle;
		commonMessages = Bundles.commonBundle;
		this.buildUi();
		this.loadValues();
	}


	protected abstract void buildUi();

	/**
	 * Loads fields from the profile values.
	 */
	protected abstract void loadValues();
	
	/**
	 * Saves to the profile.
	 */
	protected abstract void saveValues();

	/**
	 * Replaces the profile and reloads the values from it.
	 * @param profile new profile
	 */
	protected final void setProfile(IcaProfile profile)
	{
		// Changes made in the fields but not yet saved are discarded by the reload.
		this.profile = profile;
		this.loadValues();
	}
	
	/**
	 * 
	 * @return key for error string if it is impossible
	 * to save settings. If no errors the function returns null.
	 */
	protected String getErrorKey()
	{
		return null;
	}
	
	protected final String getProfileName()
	{
		return profileName;
	}
	
	
}
