package com.daldeno.ecmlink.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods by name. Failures come out as unchecked exceptions: a missing method as
 * IllegalArgumentException, an exception thrown by the method itself as is when unchecked, or
 * wrapped in a RuntimeException when checked.
 */
public final class ReflectionUtils {

	/**
	 * Shared parameter-type arrays for common signatures. Callers must not change them.
	 */
	public static final Class[] parmTypesVoid = {};
	public static final Class[] parmTypesInt = { int.class };
	public static final Class[] parmTypesIntInt = { int.class, int.class };
	public static final Class[] parmTypesObjIntInt = { Object.class, int.class, int.class };
	public static final Class[] parmTypesBoolean = { boolean.class };
	public static final Class[] parmTypesString = { String.class };

	public static Object invokeMethod(Object target, String name, Class[] parmTypes, Object[] parms) {
		// The method is looked up on the target's runtime class, so public methods declared by
		// subclasses are found.
		return invoke(target.getClass(), target, name, parmTypes, parms);
	}

	/**
	 * Calls a static method of the given class.
	 */
	public static Object invokeMethod(Class clazz, String name, Class[] parmTypes, Object[] parms) {
		return invoke(clazz, null, name, parmTypes, parms);
	}

	/**
	 * An access failure becomes IllegalStateException here, with no retry through a superclass.
	 */
	public static Object invokeMethod(Object target, Method method, Object[] parms) {
		try {
			return method.invoke(target, parms);
		} catch(IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		} catch(InvocationTargetException ex) {
			throw unchecked(ex.getCause());
		}
	}

	public static Object invokeMethod(Object target, String name) {
		// Method.invoke takes null arguments for a method without parameters.
		return invokeMethod(target, name, parmTypesVoid, null);
	}

	/**
	 * @return the result of the no-arg method, or null if the target has no such method
	 */
	public static Object invokeMethodIfThere(Object target, String name) {
		// getMethod sees only public methods, including inherited ones.
		if(!hasMethod(target.getClass(), name, parmTypesVoid)) {
			return null;
		}
		return invokeMethod(target, name);
	}

	/**
	 * Calls a static no-arg method of the named class.
	 * 
	 * @return its result, or null if the class or the method does not exist
	 */
	public static Object invokeMethodIfThere(String className, String name) {
		try {
			Class clazz = resolveClass(className);
			if(!hasMethod(clazz, name, parmTypesVoid)) {
				return null;
			}
			return invokeMethod(clazz, name, parmTypesVoid, null);
		} catch(ClassNotFoundException ex) {
			return null;
		}
	}

	public static boolean hasMethod(Class clazz, String name, Class[] parmTypes) {
		try {
			clazz.getMethod(name, parmTypes);
			return true;
		} catch(NoSuchMethodException ex) {
			return false;
		}
	}

	public static Class resolveClass(String className) throws ClassNotFoundException {
		// Class.forName uses this class's loader and initializes the class.
		return Class.forName(className);
	}

	private static Object invoke(Class clazz, Object target, String name, Class[] parmTypes, Object[] parms) {
		try {
			return clazz.getMethod(name, parmTypes).invoke(target, parms);
		} catch(NoSuchMethodException ex) {
			throw new IllegalArgumentException(ex);
		} catch(IllegalAccessException ex) {
			// A public method of a class that cannot be accessed itself (e.g. the platform's Toolkit
			// class) is called through the superclass that declares it.
			if(clazz.getSuperclass() == null) {
				throw new IllegalStateException(ex);
			}
			// The retry stops at a class without a superclass, which rethrows.
			return invoke(clazz.getSuperclass(), target, name, parmTypes, parms);
		} catch(InvocationTargetException ex) {
			throw unchecked(ex.getCause());
		}
	}

	/**
	 * Errors are thrown as they are. The return type lets callers write "throw unchecked(...)".
	 */
	private static RuntimeException unchecked(Throwable cause) {
		if(cause instanceof Error) {
			throw (Error) cause;
		}
		if(cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		return new RuntimeException(cause);
	}
}
