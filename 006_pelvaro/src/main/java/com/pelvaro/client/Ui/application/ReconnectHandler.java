/*
 * Restarts a dropped session a limited number of times. The constructors wrap the profile and read
 * TransportReconnectRetries, default 3, into retriesLeft. While retries remain, scheduleReconnect
 * holds this handler in AppletRegistry and starts a background thread that runs attemptReconnect.
 * That method shows a countdown for the reconnect delay. If the countdown completes, it gives the
 * session a new handler with one retry fewer and restarts the session, so each attempt uses one
 * retry along the chain.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.AppletRegistry;
import com.pelvaro.client.icaprofile.HostProfile;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.module.td.InputEventListener;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.ConnectionException;
import com.pelvaro.client.util.WindowLayout;
import com.pelvaro.client.widgets.ReconnectDialog;

public final class ReconnectHandler implements InputEventListener
{
  
  private HostProfile    profile; /* profile for reconnect */
  private byte[]         initialData = null;
  private final Session  session;
  private boolean usesProfileDirectly = false;
  
  private ReconnectDialog progressDialog = null;

  private int retriesLeft = 0;
  
  public ReconnectHandler (Session session,IcaProfile profile)
  {
    this.session = session;
    bind (profile, null);
    loadRetryCount ();
  }
  
  public ReconnectHandler (Session session,IcaProfile profile, byte[] initialData)
  {
    this. session = session;
    bind (profile, initialData);
    loadRetryCount ();
  }
    
  // use the given profile directly if it is a HostProfile, otherwise wrap it
  private void bind (IcaProfile  profile, byte[] initialData)
  {
    // A HostProfile is used as given and any other profile is wrapped; isUsingProfileDirectly
    // reports which case applied.
    if (profile instanceof HostProfile)
    {
      this.profile = (HostProfile)profile;
      usesProfileDirectly = true;
    }
    else this.profile = new HostProfile(profile);
    this.initialData = initialData;
  }
  
  public Profile getProfile ()
  {
    return profile;
  }
  
  public void scheduleReconnect ()
  {
    if (retriesLeft > 0)
    {
      Thread thread = new ReconnectThread (this);
      AppletRegistry.hold (this);
      thread.start ();
    }
  }
  
  
  private void attemptReconnect ()
  {
    // The delay is read in base 10 with a default of 30 seconds and a floor of 5, so a setting of
    // 2 waits 5 seconds.
    int secs = Math.max (profile.resolveInt ("TransportReconnectDelay", 10, 30), 5);
    
    String address = profile.getBaseProfile().resolveString ("Address", null);
    
    progressDialog = new ReconnectDialog (address, secs, true);
    WindowLayout.centerOn (progressDialog, null);
    progressDialog.setVisible (true);
    
    // Only a completed countdown reconnects; in either case the registry hold is released
    // afterwards.
    if (progressDialog.countDown (secs))
    {
        ReconnectHandler reconnectHandler = new ReconnectHandler (session, profile, initialData);
              // This replaces the count the constructor just read, so a setting of 3 gives
              // handlers with 2, 1 and 0 retries, and the last one no longer schedules.
              reconnectHandler.retriesLeft = retriesLeft - 1;
      try{
              session.setProfile(profile);  
              session.addEventListener (reconnectHandler);
              session.start ();
          }catch(ConnectionException e){
              e.printStackTrace();
              // After a failed start, the new handler carries the remaining retries forward.
              reconnectHandler.scheduleReconnect();
          }      
      }
    AppletRegistry.release (this, 0);
  }
  
   public void loadRetryCount ()
   {
     retriesLeft = profile.getBaseProfile ().resolveInt ("TransportReconnectRetries", 10, 3);
   }

   public byte[] getInitialData ()
   {
     return initialData;
   }

   public void setInitialData (byte[] initialData)
   {
     this.initialData = initialData;
   }
   
   public boolean isUsingProfileDirectly ()
   {
     return usesProfileDirectly;
   }

   /** Entry point for the background reconnect thread. */
   static void runReconnect (ReconnectHandler handler)
   {
     handler.attemptReconnect ();
   }
}
