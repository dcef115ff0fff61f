/*
 * Prepares a hub and logs into it through PDSController requests. initialize first polls for the
 * hub's info. When its sec_on value is 0 or 1, it creates a full-privilege user and stores a
 * signature, both encrypted from the password, then retries login until a session id comes back or
 * the timeout passes. login and loginWithAddr retry once on error code 12. performLogin asks for
 * credentials in a dialog until one works or the user cancels, and addACL lists the Superuser
 * ACLs, creates a template and grants it to each user, all under one session id.
 */
package com.brivedex.install.security;

import com.brivedex.install.pds.PDSController;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.PDS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class Security{
    /**
     * Milliseconds, compared against differences of Date times; each of the two polling loops in
     * initialize gets its own 180000 ms (three minute) window.
     */
    public static final int timeout = 180000;
    /**
     * Each is passed as the timeout of the matching PDSController.send request.
     */
    public static final int hubInfoNimRequestTimeout = 60000,
            hubSecurityListRequestTimeout = 60000,
            newSecureHubRequestTimeout = 60000,
            setupHubSecurityRequestTimeout = 60000,
            editHubSecurityRequestTimeout = 60000;
    public static final boolean Debug = false;
    /**
     * productKey is the key handed to encryptISO; the others are the command names sent to the
     * hub.
     */
    public static final String  productKey = "NimBUS 2.00",
            getHubCommand = "gethub",
            getInfoCommand = "get_info",
            newSecureHubCommand = "hubsec_new",
            editHubSecurityCommand = "hubsec_edit",
            hubSecuritySetupCommand = "hubsec_setup_put",
            hubSecurityListCommand = "hubsec_list";


    public static String login(String userName, String password, String hubAddress)throws com.brivedex.nimbus.NimException{
        NimUserLogin userLogin = new NimUserLogin(userName, password, hubAddress);

        try {
            return userLogin.loginImpersonate();
        } catch (NimException e) {
            // Code 12 gets exactly one more attempt with the same login object; a second failure,
            // or any other code, reaches the caller.
            if (e.getCode() == 12){
                return userLogin.loginImpersonate();
            }
            throw e;
        }
    }

    /**
     * Same single retry on code 12 as login; only the NimUserLogin constructor differs, taking a
     * trailing true.
     */
    public static String loginWithAddr(String userName, String password, String addr)throws com.brivedex.nimbus.NimException{
        NimUserLogin userLogin = new NimUserLogin(userName, password, addr, true);

        try{
            return userLogin.loginImpersonate();
        }catch(NimException e){
            if (e.getCode() == 12) {
                return userLogin.loginImpersonate();
            }else {
                throw e;
            }
        }
    }

    public static String performLogin(String hubName, String sessionId){
        LoginPanel panel = new LoginPanel();

        // Loops until a login returns or the dialog is left without OK; any exception from login,
        // not only a wrong password, shows the retry message and the dialog again.
        while(true){
            int result = JOptionPane.showConfirmDialog(null, panel, "Brivedex Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION){
                String username = panel.getName();
                String password = panel.getPassword();
                try{
                    return login(username, password, hubName);
                }catch(Exception e){
                    JOptionPane.showMessageDialog(null, "Incorrect Login, Please Try Again", "Brivedex Login", JOptionPane.OK_CANCEL_OPTION);
                }
            }else{
                // Cancel or a closed dialog ends the login with the session id given
                return sessionId;
            }
        }
    }

    /**
     * Returns an empty string when any argument is null; an exception thrown by getHub or
     * getHubInfo ends the method at once, since only a null hub info is retried.
     */
    public static String initialize(String hubName, String username, String password)throws com.brivedex.nimbus.NimException{
        if (hubName == null || username == null || password == null) return "";
        if(Debug) System.out.println("vs : " + hubName + " vu : " + username);
        long startMilli = new Date().getTime();
        // milli is the time elapsed since startMilli, about zero here, so the polling loop always
        // runs at least once.
        long milli = (new Date()).getTime() - startMilli;

        NimSecurity nimSecurity;
        String hubLocation, encryptedSecurity;
        PDS hubInfo = null, hub = null;
        int portNumber = 48000;

        while(milli < Security.timeout){
            milli = (new Date()).getTime() - startMilli;
            if(Debug) System.out.println("A. Milli: " + milli + " Timeout: " + Security.timeout);

            // Each pass asks for the hub's domain, name and robot name, builds the path
            // /domain/name/robot/hub, looks up that path's port and sends get_info to that port.
            hub = getHub(hubName, null);
            hubLocation = "/" + hub.getString("hubdomain") + "/" + hub.getString("hubname") + "/" + hub.getString("hubrobotname") + "/hub";
            portNumber = com.brivedex.install.pds.PDSController.getPort(hubName, hubLocation);
            hubInfo = getHubInfo(hubName, portNumber, null);
            // A non-null answer ends the polling; otherwise the loop tries again with no pause
            // until 180000 ms have passed.
            if (hubInfo != null) break;
        }

        // If polling timed out, hubInfo is still null and the user and signature steps are
        // skipped; the login loop below still runs.
        if (hubInfo != null){
            int securityOn = hubInfo.getInt("sec_on");
            // Only sec_on values 0 and 1 lead to setup; any other value goes straight to login.
            if(securityOn == 0 || securityOn == 1){
                nimSecurity = new NimSecurity();
                // The password is encrypted once and the same value serves both as the new user's
                // password and as the hub signature.
                encryptedSecurity = nimSecurity.encryptISO(productKey, password);
                // The user is created before the signature is stored; both requests go to the port
                // found above, with no session id.
                createSecureHub(hubName, portNumber, username, encryptedSecurity, null);
                setupHubSecurity(hubName, portNumber, encryptedSecurity, null);
            }
        }

        String sessionID = "";
        //loop until timeout achieved or a session id has been obtained.
        startMilli = (new Date()).getTime();
        // The clock restarts, so login gets its own full timeout window apart from the polling
        // above.
        milli = (new Date()).getTime() - startMilli;
        // An empty session id means no success yet, so a login that returns an empty string also
        // keeps the loop going.
        while(milli < Security.timeout && sessionID.equals("")){
            milli = (new Date()).getTime() - startMilli;
            if(Debug) System.out.println("B. Milli: " + milli + " Timeout: " + Security.timeout );
            try {
                // Every failure is swallowed and retried at once; if the timeout passes first, the
                // method returns an empty string rather than throwing.
                sessionID = login(username, password, hubName);
            }catch (Exception e) { }
        }
        return sessionID;
    }

    public static void addACL(String hubName, String name, String desc, String type, String access, Set<String> users, String sessionID) throws com.brivedex.nimbus.NimException{
        // The listing's result is not used; the request is still sent before the template is
        // created.
        getSecurityList(hubName, sessionID);
        createSecurityTemplate(hubName, name, desc, type, access, sessionID);
        addUsers(hubName, name, users, sessionID);
    }

    private static void addUsers(String hubName, String aclName, Set<String> users, String sessionID) throws com.brivedex.nimbus.NimException{
        // Users are added one at a time in the set's iteration order; the first failure stops the
        // rest and propagates.
        for(String user:users){
            addUser(hubName, aclName, user, sessionID);
        }
    }

    private static void addUser(String hubName, final String acl_name,final String username, String sessionID) throws com.brivedex.nimbus.NimException{
        // Sets a key named after the ACL to "1" in the user's profile under /acls, sent as a
        // hubsec_edit request.
        Map<String, String> elements = new HashMap<String, String>(){
            private static final long serialVersionUID = 1L;
            {
                put("_section", "/acls");
                put("_profile", username);
                put(acl_name, "1");
            }
        };
        com.brivedex.install.pds.PDSController.send(hubName, editHubSecurityCommand, editHubSecurityRequestTimeout, elements, sessionID);
    }

    private static void createSecurityTemplate(String hubName, final String name,final String desc,final String type,final String access, String sessionID) throws com.brivedex.nimbus.NimException{
        Map<String, String> elements = new HashMap<String, String>(){
            private static final long serialVersionUID = 1L;
            {
                put("_section", "/acl_template");
                put("_profile", name);
                put("desc", desc);
                put("type", type);
                put("access", access);
            }
        };
        // The template goes under /acl_template with name as its profile, sent with hubsec_new,
        // the same command used to create the hub user.
        com.brivedex.install.pds.PDSController.send(hubName, newSecureHubCommand, newSecureHubRequestTimeout, elements, sessionID);
    }

    private static PDS getSecurityList(String hubName, String sessionID) throws com.brivedex.nimbus.NimException{
        Map<String, String> elements = new HashMap<String, String> (){
            private static final long serialVersionUID = 1L;
            {
                put("_section","/acls");
                put("_profile", "Superuser");
            }
        };

        return com.brivedex.install.pds.PDSController.send(hubName, hubSecurityListCommand, hubSecurityListRequestTimeout, elements, sessionID);
    }

    private static PDS getHubInfo(String hubName, int portNumber, String sessionID)throws com.brivedex.nimbus.NimException{
        // Unlike getHub, this request targets an explicit port and carries no elements.
        return com.brivedex.install.pds.PDSController.send(hubName, portNumber, getInfoCommand, hubInfoNimRequestTimeout, null, sessionID);
    }

    private static PDS getHub(String hubName, String sessionId) throws com.brivedex.nimbus.NimException{
        return com.brivedex.install.pds.PDSController.send(hubName, getHubCommand, hubInfoNimRequestTimeout, sessionId);
    }

    private static void createSecureHub(String hubName, int portNumber, final String username, final String encryptedPassword, String sessionID) throws com.brivedex.nimbus.NimException{
        Map<String, String> elements = new HashMap<String, String> (){
            private static final long serialVersionUID = 1L;
            {
                put("_section", "users");
                put("_profile", username);
                // The user is described in section users with super permission; fullname repeats
                // the username.
                put("fullname", username);
                put("description", "Initially created user with full privileges");
                put("password", encryptedPassword);
                put("permission", "super");
                put("profile", "default");
            }
        };

        com.brivedex.install.pds.PDSController.send(hubName, portNumber, newSecureHubCommand, newSecureHubRequestTimeout, elements, sessionID );
    }

    private static void setupHubSecurity(String hubName, int portNumber, final String encryptedSecurity, String sessionID) throws com.brivedex.nimbus.NimException{
        Map<String, String> elements = new HashMap<String, String>(){
            private static final long serialVersionUID = 1L;
            {
                // Stores the encrypted value under the key signature through hubsec_setup_put.
                put("key", "signature");
                put("value", encryptedSecurity);
            }
        };

        com.brivedex.install.pds.PDSController.send(hubName, portNumber, hubSecuritySetupCommand, setupHubSecurityRequestTimeout, elements, sessionID);
    }
}
