package com.pelvaro.client.session;

import com.pelvaro.client.Ui.application.CommandLineProfile;
import com.pelvaro.client.Ui.application.SessionReconnector;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.util.ClientException;

/**
 * Constructs the client session.
 */
public class SessionFactory {
	protected SessionFactory() {
	}

	/**
	 * Creates a client session based off the given arguments. The session gets
	 * its own application window.
	 * 
	 * @param args
	 *            profile arguments
	 * @return the client session
	 * @throws ClientException
	 *             if anything goes wrong with the session construction
	 */
	public static final Session2 launch(final String[] args) throws ClientException {
		// Builds the profile from the command-line arguments. The null frame makes SessionFactory2
		// open an application window.
		return launch(CommandLineProfile.fromArgs(args), (com.pelvaro.client.Ui.DisplaySurface) null,
				(TdModuleListener) null);
	}

	/**
	 * Creates a client session based off the given profile. The session is
	 * associated with the given frame and displayed thereon.
	 * 
	 * @param profile
	 *            the session profile
	 * @param frame
	 *            the session frame
	 * @return the client session
	 * @throws ClientException
	 *             if anything goes wrong with the session construction
	 */
	public static final Session2 launch(final IcaProfile profile, final com.pelvaro.client.Ui.DisplaySurface frame)
			throws ClientException {
		return launch(profile, frame, (TdModuleListener) null);
	}

	/**
	 * Creates a client session based off the given profile. The session is
	 * associated with the given frame and displayed thereon. A given listener
	 * is associated with events occurring thereover; without one, a default
	 * listener is created from the profile.
	 * 
	 * @param profile
	 *            the session profile
	 * @param frame
	 *            the session frame
	 * @param listener
	 *            a specific transport-driver listener
	 * @return the client session
	 * @throws ClientException
	 *             if anything goes wrong with the session construction
	 */
	public static final Session2 launch(final IcaProfile profile, final com.pelvaro.client.Ui.DisplaySurface frame,
			final TdModuleListener listener) throws ClientException {
		// The Session, with its window and connecting dialog, must exist before the SessionHandler
		// is obtained, because the handler shows that dialog and hands the session to its drivers.
		// The controller comes last and attaches itself to the frame.
		final Session core = SessionFactory2.create(profile, frame);
		// Without a listener, a SessionReconnector built from the profile serves as the
		// transport-driver listener.
		final TdModuleListener extended = (listener == null) ? new SessionReconnector(profile) : listener;
		return createController(SessionFactory3.createSession(profile, core, extended), core);
	}

	/**
	 * Creates the controller for a built session.
	 * 
	 * @param handle
	 *            the session handler
	 * @param core
	 *            the session
	 * @return the controller
	 */
	protected static Session2 createController(final SessionHandler handle, final Session core) {
		return new Session2(handle, core);
	}
}
