package com.brivedex.nimbus.pool;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.PDS;

/**
 * Pool for Nimbus requests.
 *  
 */
public class NimRequestPool extends AbstractPool {
	String						_sName;
	String						_sCmd;

	int							_iLocked  = 0;
	
	/**
	 * Request reserved by the current thread; sendImpersonate uses it instead of taking one from
	 * the pool.
	 */
	ThreadLocal					reservedRequests = new ThreadLocal();
	
	/**
	 * Create a Nimbus request pool
	 * 
	 * @param name
	 *            the name of the probe (may be separated with domain
	 *            "domain/probe").
	 * @param cmd
	 *            the command to use for this pool
	 * @param max
	 *            the maximum number of Nimbus requests handled by this pool
	 * @param wait
	 *            the wait time handed to the pool
	 * @param timetolive
	 *            the time to live for objects in the pool
	 */
	public NimRequestPool(String name, String cmd, int max, int wait, int timetolive) {
		super( name, max, wait, timetolive);
		_sName = name;
		_sCmd = cmd;
	}

	public void reserve() throws Exception {
		// A second reserve would overwrite the stored request so it never went back to the pool,
		// hence the error.
		if (reservedRequests.get()!=null)
			throw new RuntimeException("Reserving object on same thread twice - this is not allowed as it would make the thread pool leak. Call release prior to new reserve.");
		
		NimRequest request = (NimRequest) getObject();
		
		// When no request is handed out, nothing is stored and later sends fall back to one pooled
		// request per call.
		if (request != null)
			reservedRequests.set(request);
		
		report("reserve: request=" + request);
	}

	public void release() throws Exception {
		NimRequest lockedRequest = (NimRequest) reservedRequests.get();
		report("release:  request=" + lockedRequest);

		if (lockedRequest != null) {
			// The thread-local is cleared before the request goes back, so later sends on this
			// thread take from the pool again.
			reservedRequests.set(null);
			returnObject(lockedRequest,true);
		}
	}

	/**
	 * Create a Nimbus request. Inherited from abstract class.
	 */
	public Object create() throws Exception {
		return new NimRequest(_sName, _sCmd);
	}

	/**
	 * Verify that the nim request is OK. Inherits from abstract class.
	 */
	public boolean verify(final Object object) {
		NimRequest request = (NimRequest) object;
		return request.isInInitState() || request.isConnected();
	}

	/**
	 * Close the nimbus request.
	 */
	public void close(final Object object) {
		NimRequest request = (NimRequest) object;
		request.close();
	}

	public String loginImpersonate(String username, String password) throws NimException {
		NimUserLogin login = new NimUserLogin(username, password);
		return login.loginImpersonate();
	}
	
	/**
	 * Do request and wait for reply.
	 * 
	 * @param cmd
	 *            the command for the nimbus request
	 * @param pds
	 *            the data for the nimbus request
	 * @param timeout
	 * 		  the timeout for the Nimbus request
	 * @return the result from the Nimbus request
	 */
	public PDS send(String cmd, PDS pds, int timeout) throws NimException {
		return sendImpersonate(cmd, pds, null, timeout);
	}

	public PDS sendImpersonate(String cmd, PDS pds, String sid, int timeout) throws NimException {
		NimRequest request = null;
		PDS pdsResponse = null;
		try {
			// use the request reserved by this thread, if any
			request = (NimRequest) reservedRequests.get();
			
			if (request == null)
				request = (NimRequest) getObject();
			
			// Command, data and timeout are set on every call because the request may come from
			// the pool after an earlier use.
			request.setCommand(cmd);
			request.setPds(pds);
			request.setTimeout(timeout);
			
			into("send");
			pdsResponse = request.sendImpersonate(sid);

		} catch (NimException ne) {
			throw ne;

		} catch (Exception e) {
			// Any other exception is wrapped as NimException code 110, keeping the cause.
			throw new NimException(110, "Unexpected exception: " + e, e);

		} finally {
			outof("send");
			
			// A reserved request is not returned here; it stays with its thread until release()
			// hands it back.
			if (request != null && reservedRequests.get()==null) {
				returnObject(request);
			}
		}

		return pdsResponse;
	}

}
