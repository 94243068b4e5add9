package com.pelvaro.client.session;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.Ui.application.LaunchConfig;

import java.awt.Container;

/**
 * Class to build the display and the Virtual Driver Stack of a session
 * and return a handle to both.
 * 
 */
public class SessionFactory {  
    
    /**
     * Prevents direct instantiation (does nothing)
     */
    protected SessionFactory() {}
    
    
    /**
     * Creates a session from the command-line arguments.
     * @param args command line arguments
     * @return a new Session (not yet started)
     */
    public static final Session2 createSession(String[] args) 
            throws ModuleException, FatalStackException {

        // A null container makes DisplayFactory create its own ICAFrame, so the command-line form
        // always opens a new window.
        return createSession(LaunchConfig.fromArgs(args), null);
    }  

    /**
     * This method takes the parameters needed to create a session.
     * @param profile contains Session Configuration Information
     * @param display container for the ICADisplay component
     * @return handle to the new session
     * @throws ModuleException thrown if it encounters localized errors
     * @throws FatalStackException exception wrapping fatal stack errors
     */
    public static final Session2 createSession(IcaProfile profile, Container display)
        throws ModuleException, FatalStackException {

        // The display is built first because the stack constructor hooks its cancel listener to
        // the session's progress dialog and reports failures through the session.
        Session session = DisplayFactory.createDisplay(profile, display);
        return createHandle(StackFactory.createStack(profile, session), session);
        
    }
    
    /**
     * Construct a handle to the Session given a VirtualDriverStacks and a Session
     * @param stack the VdFactory to associate with this handle
     * @param display the Session to associate with this handle
     * @return a handle to the Session
     */
    protected static Session2 createHandle(VdFactory stack, Session display) {
        // The Session2 constructor registers itself as the display's close handler.
        return new Session2(stack, display);
    }
    
}
