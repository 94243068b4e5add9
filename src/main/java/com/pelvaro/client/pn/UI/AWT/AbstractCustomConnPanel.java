/*
 * Edits one CustomIcaConnection through the form fields it inherits from ConnectionSettingsPage
 * plus its own AddressField. The constructor wires key listeners and calls populateFields, which
 * copies the connection values into the fields and clones the SOCKS settings into proxySettings so
 * proxy edits stay apart from the connection. saveSettings writes the fields back, attaches
 * proxySettings, and calls save on the connection. The validate methods check the description,
 * address, proxy host and proxy port, each returning a localized message on error and null when
 * the entry passes; saveSettings does not call them itself.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.connections.CustomIcaConnection;

import java.awt.Component;

/**
 * Base panel for editing the settings of a custom ICA connection.
 */
abstract class AbstractCustomConnPanel extends ConnectionSettingsPage {
    /**
     * Connection being edited; populateFields and saveSettings both do nothing while it is null.
     */
    protected CustomIcaConnection appSettings;
    /**
     * Working copy of the connection's SOCKS settings, replaced on each populateFields and handed
     * to the connection in saveSettings.
     */
    protected SocksConfig proxySettings;

    /**
     * Shared by every instance and loaded on first use by getGroupName.
     */
    private static String defaultString;
    private static final String INVALID_CHARS_STRING = "\\/;:*?<>|[]{}=";
    /**
     * Characters rejected in both the description and the address; the error messages append the
     * same string so the user sees the list.
     */
    private static char[] invalidChars = INVALID_CHARS_STRING.toCharArray();

    protected AddressField addressField;

    private static final String logPrefix = "AWTCustomConnUI> ";


    /**
     * Create a new panel.
     */
    public AbstractCustomConnPanel(Component parent, CustomIcaConnection settings) {
        super(parent);

        appSettings = settings;
        // The address field must exist before populateFields runs, since populateFields sets its
        // published-application flag.
        addressField = new AddressField(parent, nameChooser, settings.getSocksSettings());
        addressField.addKeyListener(this);
        socksCheck.addKeyListener(this);
        proxyUserField.addKeyListener(this);
        proxyPasswordField.addKeyListener(this);
        // Populating last means every field and listener set up above is already in place.
        populateFields();
    }

    /**
     * Return the localized default string, loaded once.
     */
    protected String getGroupName() {
        if (defaultString == null) {
            defaultString = WizardDialog.resources.getString("USE_CUSTOM_DEFAULT_STRING");
        }
        return defaultString;
    }

    /**
     * Populate the panel fields from the CustomIcaConnection.
     */
    protected void populateFields() {
        if (appSettings == null) {
            return;
        }
        hostField.setText(appSettings.getName());

        nameChooser.setValue(appSettings.getAddress());
        //set checkbox automatically
        String initialProgram = appSettings.getInitialProgram();
        // An initial program starting with "#" marks a published application, matching how
        // saveSettings stores it; a null program counts as not published.
        addressField.setPublishedApp(initialProgram != null ? initialProgram.startsWith("#") : false);

        setNetworkValue(appSettings.getConnectType());
        compressionCheck.setState(appSettings.isCompress());
        // Queuing shows as on when either timer is positive, so mouse 0 and keyboard 50 still
        // check the box.
        queueEventsCheck.setState((appSettings.getMouseTimer() + appSettings.getKeyboardTimer()) > 0);

        soundOption.setSecondCheckBoxState(appSettings.isClientAudio());
        soundOption.setCheckBoxState(appSettings.isUseDefaultSound());

        setEncryptionValue(appSettings.getEncryptLevel());
        setColorsValue(appSettings.getDesiredColor());
        colorsOption.setCheckBoxState(appSettings.isUseDefaultWinColor());

        sizeSettings.selectMode(appSettings.getDesiredWinType());
        sizeOption.setCheckBoxState(appSettings.isUseDefaultWinSize());

        sizeSettings.setWidthText(String.valueOf(appSettings.getDesiredHRes()));
        sizeSettings.setHeightText(String.valueOf(appSettings.getDesiredVRes()));
        sizeSettings.setPercentText(String.valueOf(appSettings.getScreenPercent()));

        userField.setText(appSettings.getUsername());
        domainField.setText(appSettings.getDomain());
        // Without save-password the field is emptied rather than showing the stored value.
        passwordField.setText(appSettings.isSavePassword() ? appSettings.getPassword() : "");
        credentialsGroup.setPasswordEnabled(appSettings.isSavePassword());
        credentialsGroup.setToggleVisible(!appSettings.isNoSavePassword());
        credentialsGroup.setReadOnly(false);
        
        // proxyHostField and proxyPortField display the initial program and work directory, and
        // saveSettings reads them back into the same settings.
        proxyHostField.setText(initialProgram );
        proxyPortField.setText(appSettings.getWorkDirectory());

        // Make a copy of the settings for the proxy advanced options so
        // its backing store is temporary
        copyProxySettings();
        // Runs after the copy so the proxy fields show the working copy.
        populateProxyFields();
    }

    /**
     * Copies the SOCKS settings from the backing store to a temporary store
     */
    protected void copyProxySettings() {
        // Later proxy edits change the object returned by clone; the connection receives it only
        // through setSocksSettings in saveSettings.
        proxySettings = (SocksConfig) appSettings.getSocksSettings().clone();
    }

    protected void populateProxyFields() {
        // A version of -1 means SOCKS off; saveSettings writes -1 or 0 to match the checkbox.
        if (proxySettings.getVersion() == -1) {
            socksCheck.setState(false);
        } else {
            socksCheck.setState(true);
        }

        // proxyUserField carries the SOCKS host and proxyPasswordField the port, the same pairing
        // saveSettings reads back.
        proxyUserField.setText(proxySettings.getHost());
        proxyPasswordField.setText(Integer.toString(proxySettings.getPort()));
    }

    /**
     * Save the panel fields in the CustomIcaConnection.
     */
    protected void saveSettings() {
        if (appSettings == null) {
            return;
        }

        // Compared before setAddress below; once the address changes, the stored TCP browser
        // addresses are cleared.
        if (!nameChooser.getValue().equals(appSettings.getAddress()) ) {
            appSettings.setTcpBrowserAddresses(null);
        }

        //save name, address and network protocol
        appSettings.setName(hostField.getText());
        appSettings.setAddress(nameChooser.getValue());
        appSettings.setConnectType(getNetworkValue());

        //save screen colors etc
        appSettings.setCompress(compressionCheck.getState());
        // Turning queuing on stores fixed timers of 100 for the mouse and 50 for the keyboard; off
        // stores 0 for both.
        appSettings.setMouseTimer(queueEventsCheck.getState() ? 100 : 0);
        appSettings.setKeyboardTimer(queueEventsCheck.getState() ? 50 : 0);
        appSettings.setClientAudio(soundOption.isSecondCheckBoxState());
        appSettings.setUseDefaultSound(soundOption.isCheckBoxState());
        appSettings.setEncryptLevel(getEncryptionValue());
        appSettings.setUseDefaultWinColor(colorsOption.isCheckBoxState());
        appSettings.setDesiredColor(getColorsValue());
        appSettings.setUseDefaultWinSize(sizeOption.isCheckBoxState());
        appSettings.setDesiredWinType(sizeSettings.getSelectedMode());
        appSettings.setDesiredHRes(sizeSettings.getWidthValue());
        appSettings.setDesiredVRes(sizeSettings.getHeightValue());
        appSettings.setScreenPercent(sizeSettings.getPercent());

        //save login credentials
        appSettings.setUsername(userField.getText());
        // When save-password is off the stored password is left as it was, and only the save flag
        // below changes.
        if (savePasswordCheck.getState()) {
            appSettings.setPassword(passwordField.getText());
        }
        appSettings.setDomain(domainField.getText());
        appSettings.setSavePassword(savePasswordCheck.getState());

        // save proxy settings
        proxySettings.setHost(proxyUserField.getText());
        // A port that does not parse, such as "abc" or an empty field, is stored as 1080; the
        // range is only checked by validateProxyPort.
        int port = 1080;
        try {
            port = Integer.valueOf(proxyPasswordField.getText()).intValue();
        } catch (NumberFormatException nfe) {
            // bogus port, set to default of 1080
        }
        proxySettings.setPort(port);

        if (socksCheck.getState()) {
            proxySettings.setVersion(0);
        } else {
            proxySettings.setVersion(-1);
        }

        // proxySettings reaches the connection here, so proxy edits take effect only on save.
        appSettings.setSocksSettings(proxySettings);

        // a published application is stored as "#" followed by its name
        if (addressField.isPublishedApp()) {
            // The published-application name comes from the address chooser, so it replaces
            // whatever proxyHostField holds.
            appSettings.setInitialProgram("#" + nameChooser.getValue());
        } else {
            appSettings.setInitialProgram(proxyHostField.getText());
        }
        appSettings.setWorkDirectory(proxyPortField.getText());
        // Every setter above runs before save, so the connection is written once with all values.
        appSettings.save();
    }
    
    public void setAddressList(String[] serverList) {
        addressField.setAddressList(serverList);
    }
    

    /**
     * Check the description field for valid entry.
     * Return a message on error, null if correct.
     */
     protected String validateDescription() {
         String description = hostField.getText();
         // Checks run in order: empty, then invalid characters, then the connection's status for
         // the name; only the first failure is reported.
         if ((description == null) || description.equals("")) {
             return WizardDialog.resources.getString("ICA_WIZ_NO_DESCRIPTION_ERROR");
         }
         if (ConnectionSettingsPage.containsAny(description, invalidChars)) {
             return WizardDialog.resources.getString("APPSET_WIZ_INVALID_DESCRIP_CHARS")
             + '\n' + INVALID_CHARS_STRING;
         }
         if (appSettings != null) {
             // Status 1 reports an existing name and 2 a reserved one; any other value passes.
             switch (appSettings.getApplicationStatus(description)) {
                 case 1:
                 return WizardDialog.resources.getString("ICA_WIZ_DESCRIPTION_EXISTS_ERROR");

                 case 2:
                 return WizardDialog.resources.getString("ICA_WIZ_DESCRIPTION_RESERVED_ERROR");
             }
         }
         return null;
    }

     /**
      * Check the address field for valid entry.
      * Return a message on error, null if correct.
      */
     protected String validateAddress() {
         String address = nameChooser.getValue();
         if (address.equals("")) {
             // The empty-address message depends on whether the address names a published
             // application or a server.
             return WizardDialog.resources.getString(addressField.isPublishedApp()
                                                     ?"ICA_WIZ_NO_PUBAPP_ENTER_ERROR"
                                                     :"ICA_WIZ_NO_SERVER_ENTER_ERROR");
         }
         if (ConnectionSettingsPage.containsAny(address, invalidChars)) {
             return WizardDialog.resources.getString("APPSET_WIZ_INVALID_ADDRESS_CHARS")
             + '\n' + INVALID_CHARS_STRING;
         }
         return null;
     }
     
     /**
      * Check the proxy address field for valid entry.
      * Return a message on error, null if correct.
      */
      protected String validateProxyHost() {
          if (proxyUserField.getText().equals("")) {
              return WizardDialog.resources.getString("SOCKS_NO_PROXY_SPECIFIED");
          }

          return null;
      }

      /**
       * Check the proxy port field for valid entry.
       * Return a message on error, null if correct.
       */
       protected String validateProxyPort() {
           String proxyPortFieldText = proxyPasswordField.getText();
           int portNumber = -1;
           try {
               // An unparsable entry leaves -1 and fails the range check; 0 through 65535 pass, so
               // "0" is accepted while "70000" is not.
               portNumber = (new Integer(proxyPortFieldText)).intValue();
           } catch (NumberFormatException e) {
               // leaves the port invalid
           }
           if (portNumber < 0 || portNumber > 65535) {
               return WizardDialog.resources.getString("SOCKS_INVALID_PROXY_PORT");
           }
           
           return null;
       }
}
