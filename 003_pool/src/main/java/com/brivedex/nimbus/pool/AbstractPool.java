package com.brivedex.nimbus.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Pool of objects made by create(), checked by verify() before they are handed out and disposed of
 * by close(Object). An object sits in at most one of _hsUsed and _hsFree. _hmAge holds expiry
 * times for free objects only, and only when the time to live is above 0.
 */
public abstract class AbstractPool
{
	String				_sName					= "";
	boolean				_bReport				= false;

	HashSet				_hsUsed;
	HashSet				_hsFree;
	HashMap				_hmAge;
	HashMap				_hmStatistics;
	boolean				_statisticsByTheThread	= false;
	ArrayList			_alQueue;
	int					_iMaxUsedSize			= 0;
	int					_iMaxFreeSize			= 0;
	int					_iMaxQueueSize			= 0;
	int					_iMax, _iMin;
	long				_lWait;
	Boolean				_bSync, _bSyncStatistics;
	int					_iCreate				= 0;
	long				_lTimeToLive, _lCnt		= 0, _lStart	= 0;


	public AbstractPool ()
		{
		// Defaults are at most 10 objects, a 10000 ms wait and no time to live, so the pool is not
		// registered with the janitor.
		this("", 10, 10000L, 0L);
		}


	public AbstractPool (String name, int max, long wait, long timetolive)
		{
		_sName = name;
		_lStart = now();
		_iMax = max;
		_iMin = 0;
		_lWait = wait;
		_hsUsed = new HashSet();
		_hsFree = new HashSet();
		_hmStatistics = new HashMap();
		_bSync = new Boolean(true);
		_bSyncStatistics = new Boolean(true);
		_alQueue = new ArrayList();
		_lTimeToLive = timetolive;
		// Only a positive time to live creates _hmAge and registers the pool with the janitor.
		// Elsewhere, _hmAge == null means objects never expire.
		if (_lTimeToLive > 0)
			{
			_hmAge = new HashMap();

			long t = _lTimeToLive;
			if (t > 60000)
				t = 60000;

			AbstractPoolJanitorThread.create(this);
			}
		}


	/**
	 * This methods is used to set the min size of the free queue.
	 * When a time to live of the queue elements is set the thread
	 * will not delete elements below that size.
	 * The default is 0. So when the element that is returned to
	 * the queue is set to have a time to live the thread will 
	 * delete that object after the ttl.
	 * It will only delete stuff if there are more then min elements
	 * in the free queue.
	 */
	public void setMinElementsInFreeQueue (int min)
		{
		_iMin = min;
		}


	/**
	 * The <b>setStatisticsByTheThread</b> method is used to 
	 * measure the time that is spend by every thread.
	 * Default is <B>false</b>. When it is false the per thread
	 * measured value is removed from the hashmap when the
	 * measurement ends.
	 * It is a risk to have a large (or even infinite) size 
	 * hashmap when the <b>setStatisticsByTheThread</b> is enabled.
	 */
	public void setStatisticsByTheThread(boolean yes)
		{
		_statisticsByTheThread = yes;
		}


	/**
	 * The <b>getUsed</b> method is used to generate a list of
	 * objects in use. A copy of the list is returned as an array.
	 */
	public Object[] getUsed()
		{
		Object[]	os				= null;

		synchronized (_bSync)
			{
			os = new Object[_hsUsed.size()];
			Iterator	it	= _hsUsed.iterator();

			int			i	= 0;
			while (it.hasNext())
				{
				os[i++] = it.next();
				}
			}
		return os;
		}


	public Object getObject() throws Exception
		{
		return getObject(-1);
		}


	/**
	 * A wait of -1 means the pool default. Throws if no object became available within wait ms.
	 */
	public Object getObject(long wait) throws Exception
		{
		into("get ");

		if (wait == -1)
			wait = _lWait;

		Object		o			= null;
		int			queuesize	= 0;

		synchronized (_bSync)
			{
			_lCnt++;
			queuesize = _alQueue.size();
			}

		//check wether there are free elements, only when no thread is queued
		if (queuesize == 0)
			{
			// The fast path runs only when no thread is queued, so waiting threads are served
			// before newcomers.
			o = getFreeAndVerified();
			report("after getFreeAndVerified o=" + o);
			if (o == null)
				{
				o = getCreatedAndVerified();
				report("after getCreatedAndVerified o=" + o);
				}
			}

		if (o != null)
			{
			outof("get ");
			return o;
			}

		into("wait");
		long tin = now();

		//while no object available
		report("wait=" + wait + " (" + (tin + wait - now()) + ")");
		// Each pass sleeps up to the time left and then retries. returnObject interrupts the head
		// of the queue to cut its sleep short.
		while (tin + wait > now())
			{
			//wait
			long left = (tin + wait - now());
			if (left > 0)
				{
				synchronized (_bSync)
					{
					//am I in duty?
					//if the queue.size()>0 there should already be a thread who was notified
					//maybee it got interrupted, now I have to take over the responsibility.
					if (!_alQueue.contains(Thread.currentThread()))
						{
						// A thread is queued at most once, and returnObject wakes threads in the
						// order they were added.
						_alQueue.add(Thread.currentThread());
						if (_iMaxQueueSize < _alQueue.size())
							_iMaxQueueSize = _alQueue.size();
						}
					// An object returned while no thread was queued woke nobody: with more objects
					// free, or room to create them, than threads queued ahead, retry without sleeping.
					if (_alQueue.indexOf(Thread.currentThread()) < _iMax - _iCreate - _hsUsed.size())
						left = 0;
					}

				mywait(left);
				//if I wasn't interrupted, I remove myself
				//normally I'm at the beginning of the queue list
				synchronized (_bSync)
					{
					// This runs after both an interrupt and a timeout. An interrupted thread was
					// already removed by returnObject, so the remove then does nothing, and the
					// interrupt flag is cleared in case it came while the thread was awake.
					if (!_alQueue.remove(Thread.currentThread()))
						Thread.interrupted();
					}
				}

			o = getFreeAndVerified();
			report("after2 getFreeAndVerified o=" + o);
			if (o == null)
				{
				o = getCreatedAndVerified();
				report("after2 getCreatedAndVerified o=" + o);
				}
			if (o != null)
				break;
			}

		outof("wait");
		outof("get ");

		if (o == null)
			throw new Exception("No free elements in the pool " + toString());

		return o;
		}


	/**
	 * Pops free objects until one passes verify and closes those that fail. Returns null once the
	 * free set is empty. verify runs outside the lock, and a returned object is in _hsUsed.
	 */
	private Object getFreeAndVerified()
		{
		//get an od form the free objects list and verify the object
		//repeat this util 1 succeeded or no free left in free list any more
		report("getFreeAndVerified() " + toString());
		Object		o		= null;
		//in case there are no free elements return null
		boolean		ok		= false;
		while (!ok)
			{
			o = null;
			synchronized (_bSync)
				{
				//pop one from the free list if available
				Iterator it = _hsFree.iterator();
				if (it.hasNext())
					{
					o = it.next();
					_hsFree.remove(o);
					// Dropping the age entry keeps the janitor from expiring an object that is
					// handed out.
					if (_hmAge != null)
						_hmAge.remove(o);
					}

				if (o == null)
					{
					return null;
					}
				}

			//caution!
			//_bSync is not locked any more at this point,
			//you have exclusive ownership
			//of o, but it is not in any list
			ok = verify(o);
			if (!ok)
				{
				//dispose failed object
				close(o);
				}
			}

		//move o to list of used.
		if (o != null)
			{
			synchronized (_bSync)
				{
				_hsUsed.add(o);
				if (_iMaxUsedSize < _hsUsed.size())
					_iMaxUsedSize = _hsUsed.size();
				}
			}

		return o;
		}



	/**
	 * _iCreate reserves a slot before create() runs outside the lock, so concurrent creators
	 * cannot exceed _iMax. With _iMax 10, 8 used, 1 free and one create already running, the
	 * caller counts 2+1+8=11 and is refused. The new object goes to the free set first, so another
	 * thread may take it and this returns null.
	 */
	private Object getCreatedAndVerified() throws Exception
		{
		Object	o			= null;
		boolean	docreate	= false;
		report("getCreatedAndVerified(); " + toString());
		//since create() is an external
		//function that may take some time, it is important not to 
		//lock the list structuur.
		synchronized (_bSync)
			{
			_iCreate++;
			int max = _iCreate + _hsFree.size() + _hsUsed.size();
			if (max <= _iMax)
				{
				docreate = true;
				}
			}

		report("docreate=" + docreate);
		//only if you were allowed to create is this true
		if (docreate)
			{
			try
				{
				//the actual creation of the object, the number of 
				//concurrent objects are limited by the use of _iCreate
				//in order to not have more then _iMax objects.
				o = create();
				//  move object to free list.
				synchronized (_bSync)
					{
					//insert in free list the obj.
					_hsFree.add(o);
					//decrease number of instances of creation
					_iCreate--;
					if (_hmAge != null)
						{
						_hmAge.put(o, now() + _lTimeToLive);
						}
					}
				}
			catch (Exception e)
				{
				synchronized (_bSync)
					{
					//decrease number of instances of creation when failed.
					_iCreate--;
					}
				// The reservation is released before the create() exception reaches the getObject
				// caller.
				throw e;
				}
			}
		else
			{
			synchronized (_bSync)
				{
				//decrease number of instances of creation when not allowed to create.
				_iCreate--;
				}
			}

		//get an od form the free objects list
		o = getFreeAndVerified();
		return o;
		}


	//wrapper for returnObject(object,remove)
	public void returnObject(Object object)
		{
		returnObject(object, false);
		}


	/**
	 * Only objects found in _hsUsed are accepted; null or unknown objects are ignored. With remove
	 * set, the object is closed instead of freed. Either way the head of the queue is woken. close
	 * runs while _bSync is held.
	 */
	public void returnObject(Object object, boolean remove)
		{
		report("returnObject(" + object + "," + remove + ")");

		Object o = null;
		if (object != null)
			{
			Thread thread = null;

			synchronized (_bSync)
				{
				//check whether it is in the used list.
				if (_hsUsed.contains(object))
					{
					//remove it from the used list.
					_hsUsed.remove(object);
					if (!remove)
						{
						//insert it into the free list.
						_hsFree.add(object);
						if (_iMaxFreeSize < _hsFree.size())
							_iMaxFreeSize = _hsFree.size();

						if (_hmAge != null)
							{
							// The expiry is reset on every return, so the time to live counts time
							// spent idle in the free set.
							_hmAge.put(object, now() + _lTimeToLive);
							}
						}
					else
						o = object;

					//pop one from the queue if existing
					if (_alQueue.size() > 0)
						{
						//remove the thread from the queue and interrupt it
						thread = (Thread) _alQueue.get(0);
						_alQueue.remove(thread);
						}
					}

				if (o != null)
					close(o);
				if (thread != null)
					{
					report("Interrupt: ");
					//this will interrupt a waiting queue thread.
					thread.interrupt();
					}
				}
			}
		}


	public void close()
		{
		close(false);
		}


	/**
	 * Closes the free objects, and with force the used ones too. Both sets are left as they are.
	 */
	public void close(boolean force)
		{
		synchronized (_bSync)
			{
			//close all elements of the free list
			Iterator it = _hsFree.iterator();
			Object o;
			while (it.hasNext())
				{
				o = it.next();
				close(o);
				}

			if (force)
				{
				it = _hsUsed.iterator();
				while (it.hasNext())
					{
					o = it.next();
					close(o);
					}
				}
			}
		}


	//you must implement these functions
	public abstract Object create () throws Exception;

	public abstract boolean verify (Object object);

	public abstract void close (Object object);


	public String toString()
		{
		return
				_sName + ": " +
				"used=" + _hsUsed.size() + " (" + _iMaxUsedSize + "), " +
				"free=" + _hsFree.size() + " (" + _iMaxFreeSize + "), "
				+ "age=" + (_hmAge == null ? 0 : _hmAge.size()) + ", "
				+ "queue=" + _alQueue.size() + " (" + _iMaxQueueSize + "), " +
				"create=" + _iCreate + ", " +
				"cnt=" + _lCnt;
		}


	/**
	 * The <b>getStatistics</b> method creates a list with all keys,
	 * sorted in alphabethical order.
	 * After that it prints all the key value.s
	 */
	public String getStatistics()
		{
		//first make a alphabethical list
		ArrayList al = new ArrayList();
		// Insertion sort: each key goes before the first greater key, so b, a, c becomes a, b, c.
		synchronized (_bSyncStatistics)
			{
			Iterator it = _hmStatistics.keySet().iterator();
			while (it.hasNext())
				{
				String key = (String)it.next();

				boolean insert=false;
				for (int i = 0; i < al.size(); i++)
					{
					String s = (String) al.get(i);
					if(key.compareTo(s)<0)
						{
						al.add(i,key);
						insert=true;
						break;
						}
					}
				if(!insert)
					al.add(key);
				}
			}

		//now loop and get that key value
		StringBuffer sb=new StringBuffer();
		synchronized (_bSyncStatistics)
			{
			Iterator it = al.iterator();
			while (it.hasNext())
				{
				String key = (String)it.next();
				Statistics s = (Statistics)_hmStatistics.get(key);
				// Only keys with at least one completed measurement are printed, as min/mean/max
				// msec (count).
				if(s!=null && s.cnt>0)
					sb.append(_sName + " (" + key + "): " + s.getMin() + "/" + s.getMean() + "/" + s.getMax() + "msec (" + s.getCnt() + ")" + "\n");
				}
			}

		return sb.toString();
		}


	public void resetStatistics()
		{
		synchronized (_bSyncStatistics)
			{
			_hmStatistics.clear();
			}
		}


	public void report (String text)
		{
		if (_bReport)
			System.out.println("(" + (now() - _lStart) + ") " + _sName + " (" + Thread.currentThread().getName() + "): " + text);
		}


	//wrapper for the system clock
	protected long now()
		{
		return System.currentTimeMillis();
		}


	/**
	 * If the interrupt flag is already set, the sleep is skipped. An interrupt during the sleep is
	 * swallowed, which clears the flag.
	 */
	private void mywait (long time)
		{
		try
			{
			if (!Thread.currentThread().isInterrupted())
				Thread.sleep(time);
			}
		catch (Exception e)
			{
			}
		report("Interrupted: ");
		}


	protected void cnt(String postfix)
		{
		into(postfix);
		outof(postfix);
		}


	/**
	 * Keeps two entries: the timing start under "thread.postfix" and an aggregate under postfix
	 * alone. Thread "main" with postfix "get " uses key "main.get ".
	 */
	protected void into(String postfix)
		{
		Statistics k=null;
		synchronized (_bSyncStatistics)
			{
			String	threadname	= Thread.currentThread().getName();
			String key = threadname;
			if(postfix!=null && postfix.length()>0)
				key += "." + postfix;

			//create it on the fly
			k = (Statistics) _hmStatistics.get(key);
			if (k == null)
				{
				k = new Statistics();
				_hmStatistics.put(key, k);
				}
			
			if (_hmStatistics.get(postfix) == null)
				_hmStatistics.put(postfix, new Statistics());
			}
		if(k!=null)
			k.into();
		}


	/**
	 * The per-thread duration is also added to the postfix aggregate. The per-thread entry is
	 * dropped unless _statisticsByTheThread is set. Without an earlier into, nothing is recorded.
	 */
	protected void outof(String postfix)
		{
		Statistics k = null, k_nothread = null;
		String threadname = Thread.currentThread().getName();
		String key = threadname;

		synchronized (_bSyncStatistics)
			{
			if(postfix!=null && postfix.length()>0)
				key += "." + postfix;
			k = (Statistics) _hmStatistics.get(key);
			k_nothread = (Statistics) _hmStatistics.get(postfix);
			}

		if(k!=null)
			{
			long dt = k.outof();
	
			synchronized (_bSyncStatistics)
				{
				if (k_nothread != null)
					k_nothread.set(dt);
				}
	
			if (!_statisticsByTheThread)
				{
				synchronized (_bSyncStatistics)
					{
					_hmStatistics.remove(key);
					}
				}
			}
		}



	/**
	 * used is the total of durations in ms; -1 in max or min means no sample yet.
	 */
	private class Statistics
		{
		double	used, used_max	= -1.0, used_min	= -1.0;
		long	cnt				= 0, t			= 0;


		public void into()
			{
			t = now();
			}


		public long outof()
			{
			long	dt	= now() - t;
			set(dt);
			return dt;
			}


		public void set (long dt)
			{
			cnt++;
			used += dt;
			if (used_max == -1.0 || used_max < dt)
				used_max = dt;
			if (used_min == -1.0 || used_min > dt)
				used_min = dt;
			}


		public double getMean()
			{
			double d = 0;
			if (cnt != 0)
				{
				d = used / cnt;
				// The mean is truncated to two decimals: used 1000 and cnt 3 give 333.333, which
				// becomes 333.33.
				d *= 100;
				int i = (int) d;
				d = (double) i / 100;
				}

			return d;
			}


		public double getMax()
			{
			return used_max;
			}


		public double getMin()
			{
			return used_min;
			}


		public long getCnt()
			{
			return cnt;
			}
		}
	}
