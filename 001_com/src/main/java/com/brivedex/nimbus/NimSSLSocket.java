package com.brivedex.nimbus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.ssl.PKCS8Key;
import org.apache.commons.ssl.Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * Class that can take care of creating a new secure socket when required.
 * Normally clients don't have to use this class because the API takes care of it.
 * 
 */

public final class NimSSLSocket {	
	/**
	 * Path to certificate file.
	 */
	private final String CERTIFICATE_LOCATION = NimEnv.NIM_ROOT+"/robot/robot.pem".replace('/', File.separatorChar);
	
	/**
	 * The X509 Certificate. 
	 */	
	private Certificate rootCertificate = null;
	
	/**
	 * Logger
	 */	
	NimLog logger = NimLog.getLogger(NimSSLSocket.class);
		
	/**
	 * The password used to read pem file.
	 */
	private final String pemPassword = "<PEM_PASSWORD>";
		
	/**
	 * Self reference...
	 */
	private static NimSSLSocket nimSSLSocket = null;
	
	/**
	 * The private key we read from PEM file.
	 */
	private PrivateKey privateKey = null;
	
	/**
	 * Keystore - key repository.
	 */
	private KeyStore ksKeys = null;
	
	/**
	 * The Keystore Password to use locally
	 */
	private final String keyStorePassword = "changeit";
	
	/**
	 * Local port 0 lets the system pick any free port.
	 */
	private final int ANY_PORT = 0;
	
	/**
	 * Private constructor... only self reference allowed...
	 */
	private NimSSLSocket() {
		initializeCertificate();		
	}
	
	/**
	 * Lazily created singleton.
	 * The only way to access instance of this class
	 * @return nimSSLSocket - self reference to me
	 */
	public static synchronized NimSSLSocket getInstance(){
		if(nimSSLSocket == null){
            nimSSLSocket = new NimSSLSocket();
        }
		return nimSSLSocket;		
				
	}
	
	/**
	 * Loads the certificate and private key needed for SSL.
	 */
	private void initializeCertificate(){
		
		Security.addProvider(new BouncyCastleProvider());
		
		logger.log(7,"Location of PEM file "+CERTIFICATE_LOCATION);
        //Loads the X509 encoded cert
        try {
            // Read the certificate from the file
			PEMReader robotPem = new PEMReader(new FileReader(CERTIFICATE_LOCATION));
			rootCertificate = (X509Certificate)robotPem.readObject();
			// The JDK's own copy of it, which its trust manager finds among the trusted certificates
			rootCertificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootCertificate.getEncoded()));
			
			//Lets load the Private Key entry 
			// must read pem private key file
			FileInputStream in = new FileInputStream(CERTIFICATE_LOCATION);
            byte[] bytes = Util.streamToBytes(in);
            
            PKCS8Key key = new PKCS8Key( bytes, pemPassword.toCharArray() );
            logger.log(6,"Setting Private key and Public Key");
			
			privateKey = key.getPrivateKey();
			
		}catch (FileNotFoundException ex){
			logger.log(6,ex.getMessage());
		}catch (IOException iox){
			logger.log(6,iox.getMessage());
		}catch (GeneralSecurityException e){
			logger.log(6,e.getMessage());
		}catch (Exception ex){
			logger.log(6,ex.getMessage());
		}
        
  	}

   /**
	* NIMBUS CUSTOM - Gives a created socket that can be used to communicate
    *
    * @return a new socket, or null if it could not be created
    */
	public SSLSocket getSSLSocket(String host, int port) {
		return this.getSSLSocket(host, port, null);
	}

	/**
	 * NIMBUS CUSTOM - Gives a created socket that can be used to communicate, based on a remote socket (host/port) and a local address for the calling socket  
	 * @param host - Remote host to open connection to
	 * @param port - Remote port to open connection to
	 * @param localBindAddress - Local address to assign to the calling socket. Will only be assigned if not null
	 * @return a new socket, or null if it could not be created
	 */
	public SSLSocket getSSLSocket(String host, int port, InetAddress localBindAddress){
		SSLSocket sslSocket = null;
		try{
			//Create a new manager and add a certificate entry to it for the CA 
			ksKeys = KeyStore.getInstance("JKS");
			ksKeys.load(null, null);
			//Certificate is the cert we read from the PEM file
			ksKeys.setCertificateEntry("robot", rootCertificate);
			//Lastly we have to add the private key entry into this store
			ksKeys.setKeyEntry("robot", privateKey, keyStorePassword.toCharArray(), new Certificate[]{rootCertificate});
			//Instantiate the KeyManagerFactory with the keystore
			KeyManagerFactory keyManagerFactory=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(ksKeys, keyStorePassword.toCharArray());
			//Initialize a TrustManagerFactory with the same keystore, so the server must show the robot certificate
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(ksKeys);
			
			//Create a new context whenever something wants a socket
			SSLContext sslContext=SSLContext.getInstance("TLSv1.2");
			
			// Create an ssl context that checks the server against that keystore
	        sslContext.init(null, trustManagerFactory.getTrustManagers(), new java.security.SecureRandom());
	        
			SocketFactory factory=sslContext.getSocketFactory();
			
			if(localBindAddress == null){
			    //Now we are going to create a SSL socket using that factory 
			    sslSocket=(SSLSocket) factory.createSocket(host, port);
			}
			else{ // We have a inetaddress for the 'sender' socket
			    sslSocket=(SSLSocket) factory.createSocket(host, port, localBindAddress, this.ANY_PORT);
			}
			
			sslSocket.setEnableSessionCreation(true);
			sslSocket.setNeedClientAuth(false);
			sslSocket.setUseClientMode(true);
			
			String[] enabledProtocolsArray={"TLSv1.2"};
			sslSocket.setEnabledProtocols(enabledProtocolsArray);

			
			logger.log(7,"SSL Initialized for "+"TLSv1.2"+" communication");
		}catch (Exception e){
			logger.log(6,"Error trying to connect through SSL Only mode "+e.toString());	
		}
		return sslSocket;
		
	}
	
	/**
	 * NIMBUS CUSTOM - Creates a Nimbus custom SSL server socket.
	 * @param port The port to listen on.
	 * @param backlog The maximum queue length for incoming connection indications (a request to connect). If a connection indication arrives when the queue 
	 *                is full, the connection is refused. If the backlog argument is less than or equal to zero, the OS default value will be used.
	 * @param bindAddress The local bind address on the host, or null for use any address.
	 * @return A new SSL server socket, or null if it could not be created.
	 * @throws Exception declared only; creation errors are logged.
	 */
	public ServerSocket getSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws Exception {
        ServerSocket sslServerSocket = null;

        String protocol = "TLSv1.2";
        SSLContext sslContext = null;
        try {
            /* Begin SSL context */
            sslContext = SSLContext.getInstance(protocol);

            // initialize factory with certificate
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

            // Create the keystore and add the certificate for communication
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            ks.setCertificateEntry("robot", this.rootCertificate);
            ks.setKeyEntry("robot", this.privateKey, keyStorePassword.toCharArray(), new Certificate[]{rootCertificate});
            kmf.init(ks, keyStorePassword.toCharArray());


            // finish initializing
            sslContext.init(kmf.getKeyManagers(), null, null);

            // Use the ssl context to create the factory
            SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();

            // Create ServerSocket
            if (bindAddress != null) {
                // bind this socket to a specific local address
                sslServerSocket = sslServerSocketFactory.createServerSocket(port, backlog, bindAddress);
            } else {
                sslServerSocket = sslServerSocketFactory.createServerSocket(port, backlog);
            }
			
			String[] enabledProtocolsArray={"TLSv1.2"};
            ((SSLServerSocket)sslServerSocket).setEnabledProtocols(enabledProtocolsArray);

        } catch (Exception e) {
            logger.log(6, "SSL Connection " + e.getMessage());
        }
        return sslServerSocket;
    }

    /**
     * NIMBUS CUSTOM - Creates a Nimbus custom SSL server socket.
     * @param port The port to listen on.
     * @return A new SSL server socket, or null if it could not be created.
     * @throws Exception declared only; creation errors are logged.
     */
    public ServerSocket getSSLServerSocket(int port) throws Exception {
        return getSSLServerSocket(port,50,null);
    }
}
