/*
 * Starts the client either as a standalone program through main or as an applet through
 * initApplet, setting the shared AppUtil client type and host mode first. main loads engine
 * strings and builds a LaunchConfig from the arguments, then either stops for the GUI command line
 * or creates an IcaSession and connects. The applet path settles PrivilegeState before reading
 * locale and properties, then shows a prompt.
 */
package com.pelvaro;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.Ui.AboutPanel;
import com.pelvaro.client.Ui.applet.ICAApplet;
import com.pelvaro.client.Ui.application.LaunchConfig;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.session.FatalStackException;
import com.pelvaro.client.session.IcaSession;
import com.pelvaro.client.util.PlatformInfo;

import java.util.Locale;

import netscape.security.PrivilegeManager;

public final class JICA extends ICAApplet {
	public static final void main(String[] args) {
		AppUtil.clientType = AppUtil.jicaClientType;
		AppUtil.hostMode = AppUtil.applicationHostMode;
		PlatformInfo.init();
		ResourceLocator.loadEngineStrings(ResourceLocator.resolveLocale(null));
		LaunchConfig launchConfig = LaunchConfig.fromArgs(args);
		// When true, main returns without creating a session.
		boolean launchCfg = needGuiCmdLine(args, launchConfig);
		if (launchCfg) {
			return;
		}
		try {
			IcaSession sess = IcaSession.create(launchConfig, null);
			sess.connect();
		} catch (ModuleException e) {
			System.exit(1);
		} catch (FatalStackException e) {
			System.exit(1);
		}
	}

	// The GUI command line is shown when no arguments are given, only the CDM prompt flag is given, or -guicmdline is present.
	private static boolean needGuiCmdLine(String[] args, IcaProfile launchCfg) {
		// Example: args {"-x", "-GuiCmdLine"} match case-insensitively at index 1, while the CDM
		// flag test is case-sensitive and counts only as the sole argument.
		boolean isGuiCmdMode = false;
		int argCount = args.length;
		if (argCount == 0) {
			return true;
		}
		if (argCount == 1 && args[0].equals("-CDMPromptAlways:false")) {
			return true;
		} else {
			int i = 0;
			while (i < argCount) {
				if ("-guicmdline".equalsIgnoreCase(args[i])) {
					isGuiCmdMode = true;
					break;
				}
				i++;
			}
		}
		return isGuiCmdMode;
	}

	public final void initApplet() {
		AppUtil.clientType = AppUtil.jicaClientType;
		AppUtil.hostMode = AppUtil.appletHostMode;
		// resolveLocale skips system property reads when property read is denied, so the privilege
		// flags must be set before it runs.
		if (isNonPrivileged())
			PrivilegeState.markAllDenied();
		else
			PrivilegeState.requestPrivileges();
		PlatformInfo.init();
		// enablePrivilege throws ForbiddenTargetException on refusal, so it is called only when
		// the flag shows no refusal.
		if (!PrivilegeState.isPropertyReadDenied())
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		Locale locale = ResourceLocator.resolveLocale(this);
		ResourceLocator.loadEngineStrings(locale);
		setLocale(locale);
		setSplash(new AboutPanel());
		super.initApplet();
		displayMessage(ResourceLocator.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
		addMouseListener(this);
	}

	public String getParameter(String cfg) {
		if (cfg.equalsIgnoreCase("DesiredHRes")) {
			return super.getParameter("width");
		} else if (cfg.equalsIgnoreCase("DesiredVRes")) {
			return super.getParameter("height");
		}
		return super.getParameter(cfg);
	}
}
