/*
 * Keeps listeners that must be instances of one given type and dispatches events to them by
 * reflection. A fire call looks up the named method with the given parameter types on that type
 * and invokes it on each listener. Registration is synchronized on the adapter, while dispatch
 * iterates a copy, so callbacks may add or remove listeners.
 */
package com.daldeno.ecmlink.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericListenerAdapter {

	private final ArrayList listeners = new ArrayList();
	private final Class resolveClass;

	private static final Logger logger = Logger.getLogger(GenericListenerAdapter.class.getName());

	/**
	 * @param resolveClass the class of the listener objects that will show up.  
	 */
	public GenericListenerAdapter(Class resolveClass) {
		super();
		this.resolveClass = resolveClass;
	}

	public synchronized void addListener(Object l) {
		if(l == null) {
			return;
		}
		// Duplicates are found by identity, not equals. A repeat add returns before the type
		// check.
		Iterator it = listeners.iterator();
		//skip already added listeners
		for(; it.hasNext();) {
			if(it.next() == l) {
				return;
			}
		}
		// Method.invoke needs targets of the type the event methods are resolved on.
		if(!resolveClass.isInstance(l)) {
			throw new RuntimeException("Incompatible listener type, " + l.getClass().toString() + " !instanceof " + resolveClass.toString());
		}
		listeners.add(l);
	}

	public synchronized void removeListener(Object l) {
		if(l == null) {
			return;
		}
		Iterator it = listeners.iterator();
		for(; it.hasNext();) {
			if(it.next() == l) {
				it.remove();
			}
		}
	}

	public Collection getListeners() {
		// Read-only view of the live list, so it reflects later changes and is not guarded by the
		// adapter's lock.
		return Collections.unmodifiableCollection(listeners);
	}

	public void fire(String name) {
		fireMethod(name, ReflectionUtils.parmTypesVoid, null);
	}

	public void fire(String name, int val) {
		Object[] parms = new Object[] { new Integer(val) };
		fireMethod(name, ReflectionUtils.parmTypesInt, parms);
	}

	public void fire(String name, int val1, int val2) {
		Object[] parms = new Object[] { new Integer(val1), new Integer(val2) };
		fireMethod(name, ReflectionUtils.parmTypesIntInt, parms);
	}

	public void fire(String name, Object o, int val1, int val2) {
		Object[] parms = new Object[] { o, new Integer(val1), new Integer(val2) };
		fireMethod(name, ReflectionUtils.parmTypesObjIntInt, parms);
	}

	public void fire(String name, boolean val) {
		Object[] parms = new Object[] { new Boolean(val) };
		fireMethod(name, ReflectionUtils.parmTypesBoolean, parms);
	}

	public void fire(String name, String val) {
		Object[] parms = new Object[] { val };
		fireMethod(name, ReflectionUtils.parmTypesString, parms);
	}

	public void fireMethod(String name, Class[] parmTypes, Object[] parms) {
		// An unknown name or signature throws RuntimeException here, before any listener runs.
		Method m = getMethod(name, parmTypes);
		Collection tempListeners;
		synchronized(this) {
			tempListeners = new ArrayList(listeners);
		}
		for(Iterator it = tempListeners.iterator(); it.hasNext();) {
			Object l = it.next();
			ReflectionUtils.invokeMethod(l, m, parms);
		}
	}

	public final Method getMethod(String name, Class[] parm) {
		try {
			// Class.getMethod finds only public methods, inherited ones included.
			return resolveClass.getMethod(name, parm);
		} catch(SecurityException ex) {
			throw new RuntimeException(logException(ex));
		} catch(NoSuchMethodException ex) {
			throw new RuntimeException(logException(ex));
		}
	}

	final static Throwable logException(Exception ex) {
		// Logs and prints the cause if there is one, else the exception itself, and returns it for
		// wrapping.
		Throwable rootCause = (ex.getCause() == null ? ex : ex.getCause());
		logger.log(Level.WARNING, "Internal exception", rootCause);
		rootCause.printStackTrace();
		return rootCause;
	}

}
