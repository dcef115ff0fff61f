package com.brivedex.nimbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 This class is shared by the different session classes and contains the basic attributes and
 methods that all session classes need:
 <ul>
 <li>login</li>
 <li>Socket handling routines</li>
 <li>PDS handling routines</li>
 </ul>
 This class is intended for internal use in the SDK.
 */
public class NimSessionBase {

    private int       iSeq            = 0;                                    // Sequence number
    private long      nMessages       = 0;                                    // Number of messages received
    private String    sNamedSessionName = null;
    private boolean   _bSentReply     = false;
    /**
     * Static, so shared by every session in the JVM; set by login, userLoginSetGlobalSid and
     * setSid.
     */
    private static    String sSid           = null;
    /**
     * Lock object for sendRcvLogin.
     */
    private static String _syncInsideLogin = "sync";
    /**
     * Overrides the global sid for this instance only.
     */
    private String    sPrivateSid         = null;
    private static boolean _bUserLogin = false;
    private String    sDisplayName;                                           // Display name of this session
    /**
     * Read timeout in milliseconds; 0 leaves the socket unchanged.
     */
    private int       iTimeout        = 0;
    private Socket    socket;                                                 // The socket for this NimSession
    NimLog     logger = NimLog.getLogger(com.brivedex.nimbus.NimSessionBase.class.getName());
    
    ///////////////////
    // Local methods //
    ///////////////////
    
    /**
     * This method is used to authenticate the probe with the nimbus infrastructure
     * This method should not be used directly. The probe authentication will 
     * take place automatically. 
     * @exception NimException If the login fails
     */
    protected String login(boolean bmain) throws NimException {
        // Only the main login reuses an existing global sid, and it returns "" rather than that
        // sid. Calls from sendRcv with false always log in again.
        if (bmain && (sSid!=null)) {
            logger.log(3, "Has already a SID");
            return "";
        }
        NimSecurity s = NimSecurity.getInternalInstance();
        
        // Cleared first so the login request itself carries no sid; buildReqHead adds one only
        // when it is set.
        sSid = null;
        
        /* =============================
         * Build the login probe request
         * ============================= */
        
        PDS pds = new PDS();
        pds.put( "time", now()/1000 );
        pds.put( "type", 1 );
        pds.put( "id", NimInfo.getInstance().getProbeName() );
        
        String ipList = getAllIpAddresses();
        
        if(ipList != null && !("".equals(ipList))) {
            pds.put("ip_list", ipList);
        }
        
        logger.log(6, "pds = ", pds);

        PDS encryptedPds = s.encrypt(pds);
        logger.log(7, "encryptedpds = ", encryptedPds);
        
        // The decrypted copy is only logged.
        PDS decryptedPds = s.decrypt(encryptedPds);
        logger.log(7, "decryptedpds = ", decryptedPds);

        // mode and type are added after encryption, so they are not part of the encrypted content.
        encryptedPds.put( "mode", s.getMode() );
        encryptedPds.put( "type", 1 );
        
        // Forwarded only when the system property is set and non-empty.
        String nimcprid = System.getProperty("NIMCPRID", null);
        if (nimcprid != null && nimcprid.length()>0) {
            encryptedPds.put("nimcprid", nimcprid);
        }
        encryptedPds.put("prid", NimInfo.getInstance().getProbeName());
        
        /* ============================
         * Send the request,get the sid
         * ============================ */
        
        PDS reply = new PDS();
        
        // The main login uses this session's own socket and closes it afterwards. Otherwise a
        // separate client session to the controller host carries the request and is closed here.
        if (bmain) {
            sendRcvLogin( encryptedPds, reply );
            politeClose();
        }
        else {
            String sContHost = NimVar.getInstance().getAsString( NimVar.NIMV_CONTIP );
            NimClientSession clientSession = new NimClientSession( sContHost, NimProbeBase.NIMPORT_CONT, "login" );
            try {
                clientSession.sendRcvLogin( encryptedPds, reply );
            }
            finally {
                clientSession.close();
            }
        }
        
        // Stored in the static field, so every session in this JVM sends this sid unless it has a
        // private one.
        sSid = reply.getString( "sid" );
        
        return sSid;
    }
    
    /**
     * This method is used to authenticate a user with the infrastructure, 
     * comparable to the command line login, where a user browses to a directory
     * to which he has sufficient privileges.  
     * @param loginId The user account to authenticate with 
     * @param password The associated password
     * @exception NimException If the login fails
     */
    protected String userLoginSetGlobalSid( String loginId, String password) throws NimException {
        // Static flag. From now on every session in this JVM fails on status 13 instead of logging
        // in again.
        _bUserLogin = true;
        sSid = userLogin( loginId, password);
        return sSid;
    }

    /**
     * Unlike userLoginSetGlobalSid, this returns the sid without storing it, and it closes this
     * session's socket.
     */
    protected String userLogin( String loginId, String password ) throws NimException {
        NimSecurity s = NimSecurity.getInternalInstance();

        /* =============================
         * Build the login probe request
         * ============================= */

        PDS pds = new PDS();
        pds.put( "time", now()/1000 );
        pds.put( "type", 0 );
        pds.put( "id", loginId );
        pds.put( "password", password );

        String ipList = getAllIpAddresses();

        if(ipList != null && !("".equals(ipList))) {
            pds.put("ip_list", ipList);
        }

        PDS encryptedPds = s.base64Encrypt(pds);

        // Added after encryption, next to the encrypted content; type 0 here versus 1 in the probe
        // login.
        encryptedPds.put( "mode", 2 );
        encryptedPds.put( "type", 0 );

        /* ============================
         * Send the request,get the sid
         * ============================ */

        PDS reply = new PDS();

        sendRcvLogin( encryptedPds, reply );

        String sid = reply.getString( "sid" );

        politeClose();

        return sid;
    }

    /**
     * Use this method to set the session id, if the session id is not automatically
     * obtained through the login method. In normal cases this method will not be 
     * used.
     * @param sidStr The sid to set 
     */
    public static void setSid(String sidStr) {
    	sSid = sidStr;
    }
    
    /**
     * Set a private session id. Use this method if this session should use a
     * different session identifier than the global one. This will influence all
     * calls on this specific class instance.  
     * @param sidStr The private sid
     */
    public void setPrivatSid(String sidStr) {
        sPrivateSid = sidStr;
    }
    
    /**
     *  Gets the server port number.
     *  @return Returns the porte number as an integer
     *  @exception NimException If this session doesn't have an active socket
     */
    public int getPort() throws NimException {
        // Reports a missing socket with the same code and message as a failing getPort call.
        if(socket == null)
            throw new NimException( 2, "No active socket" );
        try {
            return socket.getPort();
        } catch (Exception e) {
            throw new NimException( 2, "No active socket", e );
        }
    }
    
    /**
     * Sets the display name of this session
     * @param sDisplayNameIn The display name
     */
    public void setDisplayName(String sDisplayNameIn) {
        sDisplayName = sDisplayNameIn;
    }

    /**
     * Sets the name of a named session 
     */
    public void setNamedSessionName(String sessionName) {
        sNamedSessionName = sessionName;
    }

    public String getNamedSessionName() {
        return sNamedSessionName;
    }
    
    /**
     * Checks if this session is a named session
     * @return Returns true if this session is a named session, false otherwise
     */
    public boolean isNamedSession() {
        return sNamedSessionName!=null;
    }
    
    /**
     * Set the socket of this session
     * @param sockIn The socket
     */
    public void setSocket(Socket sockIn) {
        socket = sockIn;
    }

    /**
     * Get the Socket of this session
     * @return Returns the socket
     */
    public Socket getSocket() {
        return socket;
    }
    
    ////////////////
    // Seq. Nbr.  //
    ////////////////
    
    /**
     * Set the sequence number of this session 
     */
    public void setSeqno(int seqnoIn ) {
        iSeq = seqnoIn;
    }

    /**
     * Get the next sequence number for this session
     */
    public int getSeqno() {
        return iSeq;
    }
    
    /**
     * The number of messages received by this NimSession
     */
    public long getMessagesReceived() {
        return nMessages;
    }
    
    //////////////////////////
    // High level functions //
    //////////////////////////

    /**
     * Gets the ip address for a name
     * @param name that should be looked up 
     * @exception NimException If the lookup fails
     * @return The ip address in (xx.xx.xx.xx) format
     */
    public String getHostForName(String name) throws NimException {
        PDS pdsreq = new PDS();
        PDS pdsrsp = new PDS();
        try {
            pdsreq.put( "name", name );
            sendRcv( "nametoip", pdsreq, pdsrsp );
        }
        catch(NimException e) {
            throw e;
        }
        finally {
            // Runs whether or not the lookup succeeded, so each lookup uses its connection once
            // and leaves socket null.
            politeClose();
        }
        return pdsrsp.getString("ip");
    }

    /**
     * Gets the port for a named service
     * @param name Service to lookup
     * @exception NimException
     * @return The port number
     */
    public int getPortForName(String name) throws NimException {
        PDS pdsreq = new PDS();
        PDS pdsrsp = new PDS();
        try {
            pdsreq.put( "name", name );
            sendRcv( "nametoip", pdsreq, pdsrsp );
        }
        catch(NimException e) {
            throw e;
        }
        finally {
            politeClose();
        }
        return pdsrsp.getInt("port");
    }

    /**
     * Lookup a data service
     * @param name Service to lookup
     * @return [0]=ip address, [1]=port number
     * @exception NimException
     */
    public Object[] getHostAndPortForName(String name) throws NimException {
        PDS pdsreq = new PDS();
        PDS pdsrsp = new PDS();
        try {
            pdsreq.put( "name", name );
            sendRcv( "nametoip", pdsreq, pdsrsp );
        }
        catch (NimException e) {
            throw e;
        }
        finally {
            politeClose();
        }
        
        Object[] objArr = new Object[2];
        objArr[1] = Integer.valueOf(pdsrsp.getInt( "port" ));
        objArr[0] = pdsrsp.getString( "ip" );
        return objArr;
    }
    
    /**
     * Reverse hostname lookup
     * @param host The ip address
     * @param port The port number
     * @exception NimException
     * @return The hostname 
     */
    public String getNameForHostAndPort(String host,int port) throws NimException {
        PDS pdsreq = new PDS();
        PDS pdsrsp = new PDS();
        try {
            pdsreq.put( "ip", host  );
            pdsreq.put( "port", port    );
            sendRcv( "iptoname", pdsreq, pdsrsp );
        }
        catch (NimException e) {
            throw e;
        }
        finally {
            politeClose();
        }
        return pdsrsp.getString( "name" );
    }

    /**
     * Send a post request 
     * @param subject Message name
     * @param pri Message priority
     * @param suppression Suppression key
     * @param pdsdata Data to post
     * @return Value of "nimid" returned 
     * @exception NimException
     */
    public String sendPost(String subject,int pri,String suppression,PDS pdsdata) throws NimException {
        return sendPost( subject, pri, suppression, null, null, pdsdata );
    }

    /**
     * Send a post request with metric info
     * @param subject Message name
     * @param pri Message priority
     * @param suppression Suppression key
     * @param devId Device ID
     * @param metId Metric ID
     * @param pdsdata Data to post
     * @return Value of "nimid" returned
     * @exception NimException
     */
    public String sendPost(String subject, int pri, String suppression, String devId, String metId, PDS pdsdata) throws NimException {
        // The prefix is applied only when a suppression key is given.
        if ( suppression != null ) 
            suppression = "y+000000000#" + suppression;
        return sendPostAsGiven(subject, pri, suppression, devId, metId, pdsdata);
    }

    /**
     * Send a post request with the suppression key as given, with no prefix added
     */
    protected String sendPostAsGiven(String subject, int pri, String suppression, String devId, String metId, PDS pdsdata) throws NimException {
        // The reply is read here rather than through sendRcv, so status 13 is not retried and the
        // socket stays open.
        PDS pdshead=buildPostReqHead(subject,pri,suppression,devId,metId);
        send(pdshead,pdsdata);
        
        pdshead = new PDS();
        PDS pdsret = new PDS();
        recv(pdshead,pdsret);
        
        int status = pdshead.getInt("status");
        if(status!=0) {
            throw new NimException(status,"Received status ("+status+")"+
                    " on response (in sendPost) on session " + this.toString());
        }
        
        return pdsret.getString("nimid");
    }
    
    public String sendPost(String subject,PDS pdsdata) throws NimException {
        // Priority 1, with no suppression key, device or metric id.
        return sendPost( subject, 1, null, pdsdata );
    }

    /**
     * Send a request for action 
     * @param cmd Command to run
     * @param pdsreqdata PDS variables containing the arguments
     * @param pdsrspdata Returned data
     * @exception NimException
     */
    public void sendRcv(String cmd,PDS pdsreqdata,PDS pdsrspdata) throws NimException {
        int status = 0;

        String localsid = sSid;

        if(pdsreqdata==null) pdsreqdata = new PDS();
        if(pdsrspdata==null) pdsrspdata = new PDS();

        int nretry = 3;
        for (int i=0;i<nretry;i++) {
            PDS pdshead;

            // Each pass builds a fresh head, so a retried request carries a new sequence number.
            pdshead = buildReqHead(cmd);
            send(pdshead,pdsreqdata);
            // "_close" is sent without reading a reply.
            if ("_close".equals(cmd)) break;
            
            pdshead = new PDS();
            recv(pdshead,pdsrspdata);
            
            String sstatus = pdshead.getString("status",null);
    
            // A reply without a status leaves status unchanged, and the request is sent again on
            // the next pass.
            if (sstatus!=null) {
                status = Integer.parseInt(sstatus);
                if(status==0)
                    break;
                if(status!=13)
                    throw new NimException(status,"Received status ("+status+")"+
                            " on response (for sendRcv) for cmd = '"+cmd+"'");

                // After a user login, status 13 is final, because login() would log in again as
                // the probe, not as the user.
                if (_bUserLogin) {
                    throw new NimException(status,"Received status ("+status+")"+
                            " on response (for user login) for cmd = '"+cmd+"'");
                }
                //we have status == 13 here from the response message. It means that 
                //either the probe was not properly login or the session has timed out.
                //We don't know which case it is, so we login again to try find out.
                try {
                    // login(false) goes over a separate connection to the controller and replaces
                    // the global sid, so the next pass carries the new sid. There are at most 3
                    // passes in all.
                    login(false);
                }
                catch (NimException ne) {
                    // login(false) clears the global sid before asking, so a failed attempt would
                    // leave it null. This restores the value this call started with.
                    sSid = localsid;
                    logger.log(2, "The session has expired, but error when trying to login again, reason = "+ne);
                    if (i==nretry-1) 
                        throw ne;
                }
                
            }
            
        }

        if(status!=0) {
            logger.log(1,"Got to the end of sendRcv("+cmd+",...) with status = "+status);
            throw new NimException(status,"Received status ("+status+")"+
                    " on response (for retried sendRcv) for cmd = '"+cmd+"'");
        }   
    }
    
    /**
     * Method to perform the login 
     * @param pdsreqdata Login data
     * @param pdsrspdata Returned data
     * @exception NimException
     */
    public void sendRcvLogin(PDS pdsreqdata,PDS pdsrspdata) throws NimException {
        int status = 0;
        String cmd = "login";

        if(pdsreqdata==null) pdsreqdata = new PDS();
        if(pdsrspdata==null) pdsrspdata = new PDS();
        
        // Logins from all instances are serialized. The lock is a string literal, which Java
        // interns, so every instance and any other code locking the same literal share one
        // monitor.
        synchronized (_syncInsideLogin) {
            int nretry = 3;
            // Up to 3 attempts, one second apart, on the same socket. A non-zero status is thrown
            // only after the last attempt. An exception on the last attempt is rethrown with code
            // 2, whatever its cause.
            for (int i = 0; i < nretry; i++) {
                try {
                    PDS pdshead;

                    pdshead = buildReqHead(cmd);

                    send(pdshead, pdsreqdata);
                    pdshead = new PDS();
                    recv(pdshead, pdsrspdata);

                    status = pdshead.getInt("status");

                    if (status != 0) {
                        logger.log(2,
                                "Error when trying to login, reason = "
                                        + status);
                        sleep(1000);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    logger.log(2,
                            "Error when trying to login, reason: " + e);
                    logger.log(2, "i = " + i);
                    if (i == nretry - 1)
                        throw new NimException(2,
                                "Error when trying to obtain the outputstream on sesssion "
                                        + this.toString(), e);
                    sleep(1000);
                }

            }
        }

        if (status != 0) {
            throw new NimException(status, "Received status (" + status + ")"
                    + " on response (in sendRcvLogin) for cmd = '" + cmd + "'");
        }
    }
    
    /**
     * Send a reply
     * @param status The return value
     * @param pdsdata The data associated with the reply
     * @exception NimException
     */
    public void sendReply(int status, PDS pdsdata) throws NimException {
        PDS pdshead=buildAnswHead(status);
        send(pdshead,pdsdata);
        // Set only here.
        _bSentReply = true;
    }
    
    /**
     * Internal method for sending data
     * @exception NimException
     */
    private void send(PDS pdshead,PDS pdsdata) throws NimException {
        String pdsheading;

        if(pdsdata==null) pdsdata = new PDS();

        logger.log(6, "--> pdshead = ", pdshead );
        logger.log(6, "--> pdsdata = ", pdsdata );

        OutputStream pdsout=null;
        try {
            logger.log(6, "socket = " + getSocket());
            pdsout = socket.getOutputStream();
        } catch (Exception e) {
            logger.log(6, "Not able to send. Reason " + e );
            throw new NimException( 2, "Error when trying to obtain the outputstream on sesssion "+this.toString(), e );
        }
        if(pdsout==null) {
            throw new NimException( 2, "Unable to obtain a OutputStream for session "+this.toString() );
        }

        try {
            int lhead = pdshead.nativecountbytes();
            int ldata = 0;
            if ((pdsdata!=null) && (pdsdata.nativecountbytes()>0)) {
                ldata = pdsdata.nativecountbytes();
            }
            logger.log(7, "send; lhead = "+lhead + ", ldata = "+ldata );
            pdsheading = "nimbus/1.0 "+lhead+" "+ldata+"\r\n";
            int offset = pdsheading.length();
            byte[] buf = new byte[offset+lhead+ldata+2];
            System.arraycopy( pdsheading.getBytes(), 0, buf, 0, offset );
            offset = pdshead.makebuffer(buf,offset);
            if (pdsdata!=null) {
                offset = pdsdata.makebuffer(buf,offset);
            }
            
            logger.log(6, "Send buffer; ("+offset+") buf = ", buf );
            logger.logRaw(7, "Send buffer; ("+offset+") buf = ", buf );
            
            // A value that does not parse as an integer falls back to 2560 kilobytes.
            String strSendBufferSize = System.getProperty("SDK_SEND_BUFFER_SIZE", "2560");
            int sendBufferSize = 2560;
            try {
                sendBufferSize = Integer.parseInt(strSendBufferSize);
            } 
            catch (NumberFormatException e) {
            }
            
            int bufferSize = sendBufferSize*1024;
            int sent = 0;
            logger.log(7, "Using chunksize " + bufferSize + " bytes");
            // Only the first offset bytes of buf are written, in chunks. SDK_SEND_BUFFER_SIZE is
            // in kilobytes, so the default 2560 gives bufferSize 2621440. A partial chunk writes
            // one byte less than that (2621439), so a 6000000-byte message goes out as 2621439 +
            // 2621439 + 757122. The last or only chunk is whatever remains, and may be zero bytes.
            while ( sent <= offset ) {
                int chunkSize = offset - sent;
                if (chunkSize <= bufferSize) {
                    pdsout.write( buf, sent, (chunkSize) );
                    pdsout.flush();
                    logger.log(7, "Written last chunk : "+ chunkSize + " bytes");
                    break;
                }
                else {
                    chunkSize = bufferSize-1;
                    pdsout.write( buf, sent, (chunkSize) );
                    pdsout.flush();
                    logger.log(7, "Written partial chunk : "+ chunkSize + " bytes");
                }
                sent += chunkSize;
            }
           
            logger.log(7, "Send Complete");
        }
        catch (Exception e) {
            logger.log(6, "Error when trying to send");
            throw new NimException( 2, "Error when trying to send on sesssion "+this.toString(), e );
        }
    }
    
    private void recvRsp(PDS pdshead,PDS pdsdata) throws NimException {
        recv(pdshead,pdsdata);
        int status = pdshead.getInt("status");
        if(status!=0) {
            throw new NimException(status,"Received status ("+status+")"+
                    " on response (in recvRsp) on session " + this.toString());
        }
    }
    
    protected String getRemoteAddress() {
        String ra = null;
        if(socket != null) {
            try {
                InetAddress ia = socket.getInetAddress();
                if(ia != null) {
                    ra = ia.getHostAddress();
                    // A loopback peer is replaced by the local host's address. Any failure returns
                    // whatever was found so far, possibly null.
                    if("127.0.0.1".equals(ra)) {
                    	// the ip resolves to 127.0.0.1 let's try to resolve the 
                    	// hostname to see what we get
                    	ia = InetAddress.getLocalHost();
                    	if(ia != null) {
                    		ra = ia.getHostAddress();
                    	}
                    }
                }
            }catch(Exception err) {
                // no-op
            }
        }
        return ra;
    }
    
    // Receive PDS header and data	
    protected void recv(PDS pdshead,PDS pdsdata) throws NimException {
        try {
            if(socket == null)
                throw new NimException( 2, "No active socket" );

            // Only a positive timeout is applied. Zero leaves the socket's current timeout in
            // place.
            if(iTimeout > 0)
                socket.setSoTimeout(iTimeout);
            
            InputStream pdsin = socket.getInputStream();

            // Counted before anything is read, so failed receives are included.
            nMessages++;
            byte[] bufhead = new byte[100];

            int roffset = 0;
            int lhead = 0;
            int ldata = 0;
            int bytesreceived = 0;
            
            int onebyte = 0;
            // The header line is read one byte at a time so that no body byte is consumed here. At
            // most 100 bytes are accepted before '\n'.
            do {
                onebyte =pdsin.read();
                if (onebyte==-1) {
                    dumpBytes("No NimBUS header: ", bufhead, bytesreceived);
                    throw new NimException( 2, "No PDS header on the datastream" );
                }
                if (bytesreceived >= bufhead.length) {
                    dumpBytes("No NimBUS header: ", bufhead, bytesreceived);
                    throw new NimException( 2, "No PDS header on the datastream" );
                }
                bufhead[bytesreceived++]=(byte)onebyte;
            } while(onebyte!='\n');
            
            // The string spans all 100 bytes. The unused ones are zero and, like the trailing
            // "\r\n", are stripped by trim() on the last token.
            String header = new String(bufhead);
            if (header.indexOf("nimbus")==-1) { 
                throw new NimException( 2, "No PDS header on the datastream, got '"+header+"'" );
            }

            String token;
            StringTokenizer st = new java.util.StringTokenizer(header, " ");
            // The line must split into exactly three space-separated tokens: tag, head size and
            // data size, e.g. "nimbus/1.0 12 34\r\n".
            if (st.countTokens()!=3) {
                throw new NimException( 2, "No PDS header on the datastream, got '"+header+"'" );
            }
            for (int ntok=0;st.hasMoreTokens();ntok++) {
                token = st.nextToken().trim();
                switch(ntok) {
                    case 1: lhead = Integer.parseInt(token); break;
                    case 2: ldata = Integer.parseInt(token); break;
                }
            }
            
            logger.log(7, "Nimbus header with lhead="+lhead+", ldata="+ldata);
            // Negative sizes, or a total beyond Integer.MAX_VALUE, are refused before any buffer
            // is sized from them. The sum is taken as long so it cannot wrap.
            if (lhead < 0 || ldata < 0 || (long)bytesreceived + lhead + ldata > Integer.MAX_VALUE) {
                throw new NimException( 2, "No PDS header on the datastream, got '"+header+"'" );
            }
            
            logger.log(7, "RB; try to get "+(lhead+ldata));
            // Get the rest
            byte[] buf = readBody(pdsin,bufhead,bytesreceived,lhead+ldata,20000);
            int lcontent = lhead+ldata;
            logger.log(7, "RB; got "+lcontent);
            bytesreceived += lcontent;

            logger.log(7, "Received buffer; ("+bytesreceived+") buf = ", buf );
            logger.logRaw(7, "Received buffer; ("+bytesreceived+") buf = ", buf );

            int[] headSize  = new int[1];
            int[] dataSize  = new int[1];

            // checkphead parses the same line again from buf and returns the index just past '\n'.
            // Only a negative result is treated as malformed.
            if((roffset=checkphead(buf,bytesreceived,headSize,dataSize))<0)
                throw new NimException( 2, "Malformed reply (" + new String(buf) + ") head on session " + this.toString());
            lhead = headSize[0];
            ldata = dataSize[0];
            logger.log(7, "recv; lhead = "+lhead + ", ldata = "+ldata );
            
            pdshead.makePDS(buf,roffset,lhead);
            roffset+=lhead;
            pdsdata.makePDS(buf,roffset,ldata);

            logger.log(6, "<-- pdshead = ", pdshead );
            logger.log(6, "<-- pdsdata = ", pdsdata );
        } catch (IOException ioe) {
            throw new NimException( 2, "I/O error on nim session  on session " + this.toString(), ioe );
        } catch (NimException ne) {
            throw ne;
        } catch (Exception e) {
            throw new NimException( 2, "Exception on nim session  on session " + this.toString(), e );
        }
    }
    
    // Reads n bytes following the header, growing the buffer as data arrives
    private byte[] readBody(InputStream in, byte[] head, int headLen, int n, int twait) throws NimException {
        int total = headLen + n;
        // The buffer starts at no more than 64 KiB past the header and doubles only as bytes
        // arrive, capped at the announced total. A header claiming a large length therefore
        // reserves nothing up front. Example: headLen 20 and n 200000 give sizes 65556, 131112,
        // then 200020.
        byte[] buf = new byte[Math.min(total, headLen + 65536)];
        System.arraycopy( head, 0, buf, 0, headLen );
        int off = headLen;
        long tin = now();
        try {
            while (off < total) {
                // twait is a budget in milliseconds for the whole body, checked only between
                // reads. A read that blocks is bounded only by the socket timeout. Running out
                // leaves off short of total, which raises the error below.
                if ((now()-tin)>=twait) {
                    break;
                }
                if (off == buf.length) {
                    byte[] grown = new byte[(int)Math.min((long)total, 2L*buf.length)];
                    System.arraycopy( buf, 0, grown, 0, off );
                    buf = grown;
                }
                int cc = in.read(buf, off, buf.length-off);
                if (cc<0) throw new NimException( 2, "sockRead:Malformed reply  on session " + this.toString());
                off+=cc;
            }
        } catch (IOException ioe) {
            throw new NimException( 2, "sockRead: Couldn't get I/O  on session " + this.toString(), ioe );
        }
        if (off!=total) throw new NimException( 2, "sockRead: Expected "+n+", but got "+(off-headLen)+" bytes" );
        return buf;
    }
    
    private void dumpBytes(String text, byte[] bytes, int length ) {
        String headdump = "";
        // Signed decimal byte values, comma separated.
        for (int i=0;i<length;i++) {
            if (i>0) headdump += ",";
            headdump +=bytes[i];
        }
        logger.log(1, text+headdump);
    }

    private PDS buildReqHead(String cmd) throws NimException {
        PDS pds=new PDS();
        pds.put("mtype","100");
        pds.put("cmd",cmd);
        // seq is used and then advanced, so each request gets a new number. buildAnswHead reuses
        // the current value without advancing it.
        pds.put("seq",iSeq++);
        // Seconds since the epoch, truncated to int.
        int ts = (int)(now()/1000);
        pds.put("ts",ts);
        if (sNamedSessionName!=null) {
            pds.put("addr", sNamedSessionName);
            // Named sessions need a connected socket here. tout is in whole seconds: 2500 ms gives
            // 2.
            pds.put("frm", socket.getLocalAddress().getHostAddress()+"/"+socket.getLocalPort());
            if (iTimeout>0) {
                pds.put("tout", iTimeout/1000);
            }
        }
        // A private sid takes precedence over the global one; with neither, no sid is sent.
        if (sPrivateSid!=null) {
            pds.put("sid", sPrivateSid);
        } else {
            if(sSid!=null)
                pds.put("sid", sSid);
        }
        return pds;
    }
    
    private PDS buildPostReqHead(String subject,int pri,String suppression, String devId, String metId)
        throws NimException {
        PDS pds = buildReqHead("post");
        pds.put("subject",subject);
        pds.put("pri",pri);
        if ( isNamedSession() ) {
            pds.put("addr", getNamedSessionName()); 
        }
        if (NimUtility.isNotEmpty(suppression)) {
            pds.put("suppression", suppression);
        }
        String prid = NimInfo.getInstance().getProbeName();
        
        if (NimUtility.isNotEmpty(prid)) {
            pds.put("prid", prid);
        }
        
        if (NimUtility.isNotEmpty(devId)) {
            pds.put("dev_id", devId);
        }

        if (NimUtility.isNotEmpty(metId)) {
            pds.put("met_id", metId);
        }

        return pds;
    }
    
    private PDS buildAnswHead(int status) throws NimException {
        PDS pds = new PDS();
        pds.put("mtype","200");
        pds.put("status",status);
        pds.put("seq",iSeq);
        return pds;
    }
    
    protected int sockRead(InputStream in,byte[] b,int off,int n,int twait) throws NimException {
        int cc,nc=0;
        long tin = now();

        int i=0;
        
        try {
            // Fills exactly n bytes at off within twait ms, checked between reads. End of stream
            // or a short count raises an exception.
            while (nc<n) {
                if ((now()-tin)>=twait) {
                    break;
                }
                i++;
                if((cc=in.read(b,off+nc,n-nc))<0) throw new NimException( 2, "sockRead:Malformed reply  on session " + this.toString());
                nc+=cc;
            }
        } catch (IOException ioe) {
            throw new NimException( 2, "sockRead: Couldn't get I/O  on session " + this.toString(), ioe );
        }

        if (n!=nc) throw new NimException( 2, "sockRead: Expected "+n+", but got "+nc+" bytes" );

        return nc;
    }

    // Observe space around PDS head
    protected int checkphead(byte[] buf,int nc,int[] szhead,int[] szudata) {
        // Expects "nimbus/1.0", blanks, head-size digits, blanks, data-size digits, then only
        // digits or '\r' up to '\n'. Returns the index after '\n', -1 on a wrong tag or trailing
        // character, and 0 when the buffer ends first. For "nimbus/1.0 12 34\r\n" it returns 18
        // with szhead 12 and szudata 34.
        int ch,cpidx=0,val;
        int PH1LEN=10;
        String snimh = "nimbus/1.0";
        byte[] nimh = snimh.getBytes();

        if(nc<PH1LEN) return 0;

        for(int i=0; i<PH1LEN; i++)
            if(buf[i]!=nimh[i]) return -1;

        cpidx+=PH1LEN;
        nc-=PH1LEN;

        if(--nc>0)
            ch=buf[cpidx++];
        else
            return 0;

        while((ch==' ') || (ch=='\t')) {
            if(--nc<=0) return 0;
            ch=buf[cpidx++];
        }

        val=0;
        while((ch>='0') && (ch<='9')) {
            val=val*10+ch-'0';
            if(--nc<=0) return 0;
            ch=buf[cpidx++];
        }
        szhead[0]=val;

        while((ch==' ') || (ch=='\t')) {
            if(--nc<=0) return 0;
            ch=buf[cpidx++];
        }

        val=0;
        while((ch>='0') && (ch<='9')) {
            val=val*10+ch-'0';
            if(--nc<=0) return 0;
            ch=buf[cpidx++];
        }
        szudata[0]=val;

        while(true) {
            if(ch=='\n') break;
            if(((ch>='0') && (ch<='9'))||(ch=='\r'))
                ;
            else
                return -1;

            if(--nc<=0) return 0;
            ch=buf[cpidx++];
        }

        return cpidx;
    }

    public String getAllIpAddresses() {
        StringBuffer ipList = null;
        String host;
        InetAddress localMachine;

        try {
            localMachine = InetAddress.getLocalHost();
            host = localMachine.getHostName();
        } 
        catch(UnknownHostException hex) {
            logger.log(1, "UnknownHostException while reterieving host name: " + hex.getMessage());
            return null;
        }

        try {
            InetAddress[] addresses = InetAddress.getAllByName( host );
            for( int i = 0; i < addresses.length; i++ ) {
                InetAddress inetAddress = addresses[i];
                if (ipList==null) {
                	ipList = new StringBuffer();		
                }
                ipList.append("|");
                ipList.append(inetAddress.getHostAddress());
            }
            // No addresses gives null rather than an empty string, as does any lookup failure.
            if (ipList==null) {
            	return null;
            }
            ipList.append("|");
        } 
        catch(UnknownHostException hex) {
            logger.log(1, "UnknownHostException while reterieving ip list: " + hex.getMessage());
            return null;
        } 
        catch(Exception ex) {
            logger.log(1, "Exception while reterieving ip list: " + ex.getMessage());
            return null;
        }
        return ipList.toString();
    }
    
    /**
     * Sets the timeout to the given time in mseconds, timout of zero is no timeout (the default).
     *
     * @param   msec  The timeout amount.
     */
    protected void setTimeout(int msec) {
        iTimeout = msec;
    }

    ////////////////////////////
    // Socket error handling  //
    ////////////////////////////
    
    protected void politeClose() {
        try{
            // Sends "_close" without reading a reply. Any failure, including a missing socket, is
            // ignored before closing.
            sendRcv( "_close", null, null );
        } catch ( Exception e ) {}
        basicClose(false);
    }

    protected void serverClose() {
        basicClose(true);
    }
    
    protected void basicClose(boolean serversocket) {
        try {
            if(socket!=null) {
                if (serversocket) {
                    // Linger with timeout 0 makes close() reset the connection instead of a normal
                    // shutdown.
                    socket.setSoLinger( true, 0 );
                }
                socket.close();
            }
        } catch (Exception e) {}

        // Cleared even if close failed, so later calls report no active socket.
        socket = null;
    }

    //////////////////////
    // Helper functions //
    //////////////////////

    private long now() {
        return System.currentTimeMillis();
    }
    
    private void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {}
    }

}
