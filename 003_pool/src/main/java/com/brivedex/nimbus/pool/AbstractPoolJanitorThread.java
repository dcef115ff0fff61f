package com.brivedex.nimbus.pool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The <b>AbstractPoolJanitorThread</b> class is a thread 
 * used to cleanup elements in the pools. It will be created 
 * automatically when the first pool is instantiated that 
 * has a time to live of its elements greater than 0.
 */
public class AbstractPoolJanitorThread extends Thread
{
	/**
	 * One daemon thread serves every pool with a positive time to live. Pools are added and never
	 * removed.
	 */
	static List		_list		= new ArrayList();
	static boolean	_bCont		= true;
	static long		_interval	= 60000;
	static Boolean	_bSync		= new Boolean(true);
	static AbstractPoolJanitorThread _jt = null;


	static void create(AbstractPool ap)
		{
		synchronized (_bSync)
			{
			_list.add(ap);
	
			if (_jt == null)
				{
				_jt = new AbstractPoolJanitorThread();
				_jt.setDaemon(true);
				_jt.setName("AbstractPoolJanitorThread");
				_jt.start();
				}
			}
		}


	private AbstractPoolJanitorThread()
		{
		}


	/**
	 * The <b>setInterval</b> method can be used to set the interval
	 * the thread goes off to check for expired entries in the pools.
	 * The default interval is 60 seconds.
	 */
	public static void setInterval(long interval)
		{
		_interval = interval;
		}


	/**
	 * end() is used to stop the thread in the correct way
	 */
	public static void end()
		{
		_bCont = false;
		if (_jt != null)
			_jt.interrupt();
		}


	public void run()
		{
		while (_bCont)
			{
			//create a copy of the list in order to be able 
			//to detect maintenance of the list of AbstractPool instances.

			List list = new ArrayList();

			// Works on a snapshot so pools can register during a sweep.
			synchronized (_bSync)
				{
				Iterator itlist = _list.iterator();
				while (itlist.hasNext())
					{
					AbstractPool ap = (AbstractPool) itlist.next();
					list.add(ap);
					}
				}

			Iterator itlist = list.iterator();
			while (itlist.hasNext())
				{
				AbstractPool ap = (AbstractPool) itlist.next();
				try
					{
					HashSet	hs	= new HashSet();
					synchronized (ap._bSync)
						{
						//find keys that have expired.
						Iterator	it	= ap._hmAge.keySet().iterator();
						Object		o;
						while (it.hasNext())
							{
							o = it.next();
							Long	L	= (Long) ap._hmAge.get(o);
							// Expires entries only while more than _iMin would remain. With _iMin
							// 2 and all 5 entries expired, 3 are removed.
							if (L < ap.now()
									&& ap._hmAge.size() - hs.size() > ap._iMin)
								hs.add(o);
							}

						//remove the found keys.
						it = hs.iterator();
						while (it.hasNext())
							{
							o = it.next();
							ap._hmAge.remove(o);
							ap._hsFree.remove(o);
							}
						}
					//do the callbacks (do this localy because of deadlock risk)
					Iterator	it	= hs.iterator();
					while (it.hasNext())
						{
						Object o = it.next();
						ap.close(o);
						}
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				}

			// _interval is read on each pass, so setInterval takes effect after the current sleep.
			// end() interrupts the sleep, and _bCont stops the loop.
			try
				{Thread.sleep(_interval);}catch (Exception e)
				{
				}
			}//while true
		}//run
	}
