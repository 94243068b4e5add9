package com.pelvaro.client.browse;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.browse.http.BrowserException;
import com.pelvaro.client.browse.http.HttpBrowser;
import com.pelvaro.client.browse.udp.UdpBrowser;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.io.IOException;

/**
 * BrowserFactory creates the browser matching the protocol configured in a profile.
 */
public class BrowserFactory implements ConfigurableItem {

    // -------------
    // Public Static
    // -------------

    /**
     * Return the browser addresses configured for the profile.
     * @param profile IcaProfile object
     */
    public static String[] getAddresses(IcaProfile profile) {
        return getAddresses(profile, getProtocolCode(profile));
    }

    /**
     * Return the browser addresses configured for the profile.
     * @param profile IcaProfile object
     * @param protocol Protocol to use.
     */
    public static String[] getAddresses(IcaProfile profile, int protocol) {

        if (protocol == Browser.UDP_KIND) {
            return UdpBrowser.getAddresses(profile);

        } else {
            return HttpBrowser.getAddresses(profile);

        }
    }

    public static String getProtocolName(int protocol) {
        if (protocol == Browser.UDP_KIND) {
            return "UDP";
        } else {
            return "HTTPonTCP";
        }
    }

    /**
     * Return protocol value to use.
     * @param profile IcaProfile object
     */
    public static int getProtocolCode(IcaProfile profile) {

        String value = null;
        int protocol = Browser.UDP_KIND;

        // The profile's own value wins, then the user's WFClient section, then the global tcp/ip
        // section. The final default "Not found" keeps value non-null for the equals test below.
        value = profile.getString("BrowserProtocol", null);

        if (value == null) {
            value = profile.getString("user", "WFClient", "BrowserProtocol", null);

            if (value == null) {
                value = profile.getString("global", "tcp/ip", "BrowserProtocol", "Not found");
            }
        }

        // Only the exact string "HTTPonTCP" selects HTTP. Any other value, including an
        // unrecognised one, falls back to UDP.
        if (value.equals("HTTPonTCP")) {
            // HTTP on TCP
            protocol = 5;
        }

        return protocol;
    }

    public static Browser createBrowser(IcaProfile profile) {

        // Get user specified protocol type
        int protocol = getProtocolCode(profile);

        String key = "";
        if (protocol == Browser.UDP_KIND) {
            key = "TcpBrowserAddress";
        } else {
            key = "HttpBrowserAddress";
        }

        // At most 15 addresses are read. The lookup order matches getProtocolCode: profile, then
        // user WFClient, then global tcp/ip.
        String[] addresses = AppUtil.getStringList(profile, key, 15);

        if (addresses == null) {
            addresses = AppUtil.getStringList(profile, "user", "WFClient", key, 15);
            if (addresses == null) {
                addresses = AppUtil.getStringList(profile, "global", "tcp/ip", key, 15);
            }
        }

        // Addresses may still be null here when no section defines the key.
        Browser newBrowser = BrowserFactory.createBrowser(protocol, addresses, new SessionProfile(profile));

        // The HTTP path returns null when no server could be reached, so the setup below is
        // skipped in that case.
        if (newBrowser !=null) {
            newBrowser.setUseAlternateAddress(profile.getBoolean("user", "WFClient", "UseAlternateAddress", false));

            // Refresh to update the address properties.
            newBrowser.refresh();
        }

        return newBrowser;
    }

    /**
     * Create a Browser object based on the request Protocol type.
     * @param protocol
     * @param addresses
     * @return New <code>Browser</code> object, or null if it could not be created.
     */
    public static Browser createBrowser(int protocol, String[] addresses, SessionProfile context) {

        Browser newBrowser = null;

        if (protocol == Browser.UDP_KIND) {
            // create new UDP
            newBrowser = newUdpBrowser(addresses,context);

        } else {
            // create new HTTP
            newBrowser = newHttpBrowser(addresses,context);
        }

        return newBrowser;
    }

    //**********************************************************************************
    // Get the Ica Domain name for this machine
    //**********************************************************************************
    //
    // Returns 'ica' if the local host name can't be resolved
    public static String getIcaDomain(){

		java.net.InetAddress myMachineIPaddr;
        // Only the part from the first dot onward is appended. For example, "pc1.corp.example"
        // gives "ica.corp.example", and a host name with no dot gives plain "ica".
        String HostName = "ica";
		try{
			myMachineIPaddr = java.net.InetAddress.getLocalHost();
            String addr = myMachineIPaddr.getHostName();
            int index = addr.indexOf(".");
            if( index != -1 ){
                HostName = HostName + addr.substring(index);
            }
        }       
		catch (java.net.UnknownHostException e)
			{
			}

        return HostName;
    }

    // -----------------
    // Private methods.
    // -----------------

    // Create UDP object
    private static Browser newUdpBrowser(String[] addresses, SessionProfile context) {
        return new UdpBrowser(addresses,context);
    }

    // Create HTTP object.
    private static Browser newHttpBrowser(String[] addresses, SessionProfile context) {

        Browser newBrowser=null;

        try {
            newBrowser = new HttpBrowser(addresses,context);
        } catch (BrowserException ite) {
            // No object is created with nonavailable addresses
        } catch (IOException ioe) {
            //Socket error
        }

        return newBrowser;
    }
}
