package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;

import java.awt.Component;

/*
 * Base page that loads, validates and saves the connection settings of a
 * ProgramNeighborhoodFarm.
 */
abstract class AppSetPanel extends ConnectionSettingsPage {
   protected ProgramNeighborhoodFarm settings;

   // working copy of the SOCKS settings
   protected SocksConfig workingSettings;

   private static final String logPrefix = "AWTAppsetUI> ";

   // characters that are not allowed in description or server
   private static final String invalidCharsText = "\\/;:*?<>|[]{}=";
   /**
    * Built once from invalidCharsText, so both must list the same characters.
    */
   private static char[] invalidChars = invalidCharsText.toCharArray();

   // text for using the server default
   private static String defaultServerText;

   /**
    * Constructor used for creating a representation of {@link ProgramNeighborhoodFarm}
    * objects.
    *
    * @param container
    *       reference to the component that is used for launching new dialogs.
    * @param settings
    *       the ProgramNeighborhoodFarm object to represent.
    */
   AppSetPanel(Component container, ProgramNeighborhoodFarm settings) {
      super(container);
      this.settings = settings;
      loadSettings();
   }

   public ProgramNeighborhoodFarm getSettings() {
      return settings;
   }

   /**
    * used to load fields from the {@link ProgramNeighborhoodFarm} object
    */
   protected void loadSettings() {
      // A null settings object means the page was cancelled or never bound; fields keep their
      // current values.
      if (settings == null) {
         return; // nothing to load without settings
      }
      // description
      hostField.setText(settings.getName());
      // server
      nameChooser.setValue(settings.getPNName());
      // connect type
      setNetworkValue(settings.getConnectType());
      // server groups
      keyboardPanel.setServerGroups(settings.getServerGroupNames());
      // TCP browser addresses
      keyboardPanel.setBrowserAddresses(settings.getEffectiveTcpBrowserAddresses());
      // alternate address
      keyboardPanel.setAlternateAddress(settings.isUseAlternateAddress());
      // compression
      compressionCheck.setState(settings.isCompress());
      // queue
      queueEventsCheck.setState((settings.getMouseTimer() + settings.getKeyboardTimer() > 0));
      // sounds
      soundOption.setSecondCheckBoxState(settings.isClientAudio());
      soundOption.setCheckBoxState(settings.isUseDefaultSound());
      // encryption
      setEncryptionValue(settings.getEncryptionLevelSession());
      // colors
      setColorsValue(settings.getDesiredColor());
      colorsOption.setCheckBoxState(settings.isUseDefaultWinColor());
      // winsize
      sizeSettings.selectMode(settings.getDesiredWinType());
      sizeOption.setCheckBoxState(settings.isUseDefaultWinSize());
      sizeSettings.setWidthText(String.valueOf(settings.getDesiredHRes()));
      sizeSettings.setHeightText(String.valueOf(settings.getDesiredVRes()));
      sizeSettings.setPercentText(String.valueOf(settings.getScreenPercent()));
      // credentials
      userField.setText(settings.getUsername());
      domainField.setText(settings.getDomain());
      passwordField.setText(settings.getPassword());		
      credentialsGroup.setPasswordEnabled(settings.isSavePassword());
      credentialsGroup.setToggleVisible(!settings.isPasswordSavingDisabled());		
      // Must run after the fields are filled and before setSocksConfig, which receives this copy.
      cloneWorkingSettings();		
      // the working copy must exist before it is handed over
      keyboardPanel.setSocksConfig(workingSettings);
   }

   /**
    * Used to save the contents of the dialog's fields into the {@link ProgramNeighborhoodFarm} object
    */
   protected void saveSettings() {
      // Null after onCancel, so a cancelled page never writes back or saves.
      if (settings == null) return; // nothing to save without settings
      // description
      settings.setName(hostField.getText());
      // server
      settings.setPNName(nameChooser.getValue());
      // connect type
      settings.setConnectType(getNetworkValue());
      // server groups
      settings.setServerGroupNames(keyboardPanel.getServerGroups());
      // TCP browser addresses
      settings.setTcpBrowserAddresses(keyboardPanel.getBrowserAddresses());
      // alternate address
      settings.setUseAlternateAddress(keyboardPanel.isAlternateAddress());
      // compression
      settings.setCompress(compressionCheck.getState());
      // queue
      settings.setMouseTimer(queueEventsCheck.getState() ? 100 : 0);
      settings.setKeyboardTimer(queueEventsCheck.getState() ? 50 : 0);
      // sounds
      settings.setClientAudio(soundOption.isSecondCheckBoxState());
      settings.setUseDefaultSound(soundOption.isCheckBoxState());
      // encryption
      settings.setEncryptionLevelSession(getEncryptionValue());
      // winColor
      settings.setUseDefaultWinColor(colorsOption.isCheckBoxState());
      settings.setDesiredColor(getColorsValue());
      // winsize
      settings.setUseDefaultWinSize(sizeOption.isCheckBoxState());
      settings.setDesiredWinType(sizeSettings.getSelectedMode());
      settings.setDesiredHRes(sizeSettings.getWidthValue());
      settings.setDesiredVRes(sizeSettings.getHeightValue());
      settings.setScreenPercent(sizeSettings.getPercent());
      // credentials
      settings.setUsername(userField.getText());
      settings.setPassword(passwordField.getText());
      settings.setDomain(domainField.getText());
      settings.setSavePassword(savePasswordCheck.getState());
      //Socks, too!
      settings.setSocksSettings(keyboardPanel.getSocksConfig());      
      // save immediately
      settings.save();
   }

   /*
    * Makes the working copy of the SOCKS settings.
    */
   protected void cloneWorkingSettings() {
      // Works on a clone so edits and connection tests do not touch the stored SOCKS settings
      // until saved.
      workingSettings = (SocksConfig) settings.getSocksSettings().clone();
   }

   /**
    * Starts a connection test in the background.
    */
   protected void startTest() {
      // The test uses the working SOCKS copy and the browser addresses currently in the fields,
      // not the saved ones.
      ConnectionTestThread testThread = new ConnectionTestThread(nameChooser, keyboardPanel.getBrowserAddresses(), workingSettings);
      testThread.start();
   }

   /**
    * Validate Description text. Checks for invalid chars and name conflicts.
    * @return error message (or null if the description is ok).
    */
   protected String validateDescription() {
      // no empty description
      String descrip = hostField.getText();
      // Checks run in order empty, characters, conflicts; the first failure is returned.
      if ((descrip == null) || descrip.equals("")) {
         return WizardDialog.resources.getString("APPSET_WIZ_CONN_DESCRIP_REQ");
      }

      // characters check
      if (containsAny(descrip, invalidChars)) {
         // The message lists the disallowed characters on a new line after the text.
         return WizardDialog.resources.getString("APPSET_WIZ_INVALID_DESCRIP_CHARS")+'\n'+invalidCharsText;
      }

      // check for name conflicts
      String errorMsg = null;
      if (settings != null) {
         // Status 1 means the name already exists and 2 means it is reserved; any other value
         // passes.
         switch (settings.getApplicationStatus(descrip)) {
         case 1: 
            errorMsg = WizardDialog.resources.getString("APPSET_WIZ_DESCRIPTION_EXISTS_ERROR");
            break;
         case 2:
            errorMsg = WizardDialog.resources.getString("APPSET_WIZ_DESCRIPTION_RESERVED_ERROR");
            break;
         }
      }
      return errorMsg;
   }

   /**
    * Validate Server text. Check for empty and invalid chars.
    * @return error message (or null if the server name is ok).
    */
   protected String validateServer() {
      String serverAddr = nameChooser.getValue();
      // no empty server name
      if (serverAddr.equals("")) {
         return WizardDialog.resources.getString("APPSET_WIZ_SERVER_REQ");
      }
      // check invalid characters
      if (containsAny(serverAddr, invalidChars)) {
         return WizardDialog.resources.getString("APPSET_WIZ_INVALID_ADDRESS_CHARS")+'\n'+invalidCharsText;
      }
      return null;
   }

   protected void onCancel() {
      // Clearing settings makes a later saveSettings do nothing.
      settings = null; // prevent any changes from being saved
      super.onCancel();
   }

   protected String getGroupName() {
      // Looked up once and shared by all instances.
      if (defaultServerText == null) {
         defaultServerText = WizardDialog.resources.getString("USE_SERVER_DEFAULT");
      }
      return defaultServerText;
   }

}
