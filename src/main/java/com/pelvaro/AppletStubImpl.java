package com.pelvaro;

import com.pelvaro.client.icaprofile.IcaProfileReader;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * The stub used with the engine when not loaded through a browser
 *
 */
class AppletStubImpl implements AppletStub
{
    /**
     * Volatile so a state change made by one thread is seen by the engine reading isActive() on
     * another.
     */
    private volatile boolean active = false;            // Indicates if the Applet is active
    private volatile IcaProfileReader profile;          // The loaded configuration profile


    /**
     * Construct the AppletStub using the provided configuration profile
     */
    AppletStubImpl(IcaProfileReader profile)
    {
        // The profile must not be null; getParameter dereferences it on every call.
        this.profile = profile;
    }


    /**
     * Notification that the Applet has been resized. Nothing to do here
     */
    public void appletResize(int width, int height)
    {
    }


    /**
     * Return the Appletcontext. Return an instance of the AppletContext class
     *
     * @return an AppletContext object
     */
    public AppletContext getAppletContext()
    {
        // A fresh context is built on each call, so callers should not rely on getting the same
        // instance twice.
        return new StandaloneAppletContext();
    }


    /**
     * Return the code base URL. Not applicable
     *
     * @return null, since this does not operate from a URL
     */
    public URL getCodeBase()
    {
        return null;
    }


    /**
     * Return the document base URL. Not applicable
     *
     * @return null, since this does not operate from a URL
     */
    public URL getDocumentBase()
    {
        return null;
    }


    /**
     * Return the value of the named parameter. A string value is return for the provided
     * attribute name, if not found then a null value is returned instead.
     *
     * @param name the name of the attribute to return the value for
     *
     * @return the value associated with the provided name
     */
    public String getParameter(String name)
    {
        // Passing null as the default means a name missing from the profile yields null, matching
        // the applet contract for an unknown parameter.
        return profile.getString(name, null);
    }


    /**
     * Indicate if this applet is currently active
     *
     * @return true if the applet is active, otherwise false
     */
    public boolean isActive()
    {
        return active;
    }


    /**
     * Set the active state of the applet
     *
     * @param value true if active, otherwise false
     */
    void setActive(boolean value)
    {
        // Package-private so only the launching code can flip the state seen through isActive().
        active = value;
    }
}
