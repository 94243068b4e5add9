/*
 * Loads the settings of a CustomConnection into this page's widgets when the page is built, and
 * saveSettings writes the widget values back and then saves the connection. keyboardPanel,
 * sizeSettings and the colour accessors are not declared here, so they come from
 * ConnectionSettingsPage. The SOCKS settings are edited on a clone, so the connection's own
 * SocksConfig object is left alone until saveSettings hands the edited copy back.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;

import java.awt.Checkbox;
import java.awt.Component;

public abstract class AbstractSettingsPanel extends ConnectionSettingsPage
{
    private CustomConnection settings;
    private SocksConfig clonedSettings;
    
    protected Checkbox soundCheckbox = new Checkbox();
    
    public AbstractSettingsPanel( Component parent, CustomConnection settings )
    {
        super(parent);
        soundCheckbox.setLabel(WizardDialog.resources.getString("ENABLE_SOUND"));
        this.settings = settings;
        // settings must be assigned before this call, because loadSettings reads every value from
        // it.
        loadSettings();
    }
            
    protected void loadSettings()
    {
         keyboardPanel.setServerGroups( settings.getServerGroupNames() );
         keyboardPanel.setBrowserAddresses( settings.getEffectiveTcpBrowserAddresses() );    
         keyboardPanel.setAlternateAddress( settings.isUseAlternateAddress() );
         
         soundCheckbox.setState(settings.isClientAudio());
         
         setColorsValue( settings.getDesiredColor() );
         sizeSettings.selectMode( settings.getDesiredWinType() );    
         sizeSettings.setWidthText( String.valueOf( settings.getDesiredHRes() ) );
         sizeSettings.setHeightText( String.valueOf( settings.getDesiredVRes() ) );
         sizeSettings.setPercentText( String.valueOf( settings.getScreenPercent() ) );
	     
         // The clone gives keyboardPanel its own copy to edit, so cancelling the page leaves the
         // connection's SOCKS object untouched.
         clonedSettings = (SocksConfig)settings.getSocksSettings().clone();
         keyboardPanel.setSocksConfig( clonedSettings );
    }

    protected void saveSettings()
    {
        settings.setServerGroupNames( keyboardPanel.getServerGroups() );
        settings.setTcpBrowserAddresses( keyboardPanel.getBrowserAddresses() );
        settings.setUseAlternateAddress( keyboardPanel.isAlternateAddress() );
        settings.setSocksSettings( keyboardPanel.getSocksConfig() );
        
        settings.setClientAudio(soundCheckbox.getState());
        
        settings.setDesiredColor( getColorsValue() );
        settings.setDesiredWinType( sizeSettings.getSelectedMode() );
        settings.setDesiredHRes( sizeSettings.getWidthValue() );
        settings.setDesiredVRes( sizeSettings.getHeightValue() );
        settings.setScreenPercent( sizeSettings.getPercent() );
        settings.setSocksSettings( keyboardPanel.getSocksConfig() );
        
        // save runs only after every setter above, so the persisted state holds the whole page at
        // once.
        settings.save();
    }
}
