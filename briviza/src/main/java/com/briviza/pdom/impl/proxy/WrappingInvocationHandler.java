package com.briviza.pdom.impl.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * The base class for any <code>{@link java.lang.reflect.InvocationHandler InvocationHandler}</code>
 * used by this implementation of the PDOM API.
 * 
 * It provides methods around wrapping/unwrapping.
 *
 */
public abstract class WrappingInvocationHandler implements InvocationHandler
{
	/**
	 * Methods whose return value is never wrapped.
	 */
	private static Set<Method> UNWRAPPED_OBJECTS_METHODS = new HashSet<Method>();
	
	/**
	 * An empty array of <code>Object</code>'s.  
	 */
	private static final Object[] EMPTY_ARGUMENTS_LIST = new Object[0];
	
	/**
	 * An empty array of <code>Class</code>'s.
	 */
	private static final Class[] EMPTY_CLASSES_LIST = new Class[0];
	
	/**
	 * An empty set of <code>Class</code>es.
	 */
	public static Set<Class> EMPTY_CLASSES_SET = new TreeSet<Class>();
	
	/**
	 * All public Object methods except equals and hashCode take the unwrapped path. Of these, only
	 * toString reaches a proxy handler, because the others are final. equals and hashCode go to
	 * the target with their arguments unwrapped, so two proxies of the same node compare equal.
	 */
	static
	{
		try
		{
			List<Method> methods = new ArrayList<Method>(Arrays.asList(Object.class.getMethods()));
			// Object.equals and Object.hashCode keep the wrapping invocation path
			methods.remove(Object.class.getMethod("equals", Object.class));
			methods.remove(Object.class.getMethod("hashCode", EMPTY_CLASSES_LIST));
			
			Collections.addAll(UNWRAPPED_OBJECTS_METHODS, methods.toArray(new Method[0]));
		}
		catch (SecurityException ex)
		{
			// Failing here is an Error, because no handler can dispatch without this table.
			throw new Error("The Object.equals () or hashCode () methods are not accessible", ex);
		}
		catch (NoSuchMethodException ex)
		{
			throw new Error("The Object.equals () or hashCode () methods are not accessible", ex);
		}
		
		try
		{
		    // Never wrap the value returned by the getFeature method
	        UNWRAPPED_OBJECTS_METHODS.add(Node.class.getMethod("getFeature", new Class[] { String.class, String.class}));
		}
		catch (SecurityException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (NoSuchMethodException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
    /**
     * <code>HashMap</code> which caches the interfaces implemented by a given <code>Class</code>. 
     */
	private static HashMap<Class, Class[]> interfaces = new HashMap<Class, Class[]>();
	
	/**
	 * The target object, the one used to delegate all methods.
	 */
	protected Object targetObject;
	
    /**
     * Method invoked by the proxy, calling the original method on the target object.
     * Additionally, wraps the result if required.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Check if we have to unwrap the object before invoking the method
        if (UNWRAPPED_OBJECTS_METHODS.contains(method))
        {
            try
            {
                // Runs on the proxy's own unwrapped target. An InvocationTargetException from this
                // call is unwrapped below so the caller sees the original exception.
                return (method.invoke(maybeUnwrap(proxy), maybeUnwrap(args)));
            }
            catch (InvocationTargetException ex)
            {
                if (ex.getCause() != null)
                {
                	// Unwrap the target's cause
                    throw ex.getCause();
                }
                
                // throws the unexpected exception
                throw (ex);
            }
        }
            
		try
		{
            // Arguments are unwrapped so the target only sees its own objects. The result is
            // wrapped so the caller stays inside the proxy layer.
            return (maybeWrap(method.invoke(targetObject, maybeUnwrap(args))));
		}
		catch (InvocationTargetException ex)
		{
            // A missing cause is unusual, so the wrapper itself is rethrown rather than losing the
            // failure.
            if (ex.getCause() != null)
            {
                throw ex.getCause();
            }
            
            // throws the unexpected exception
            throw ex;
		}
    }
	
    /**
     * Gets the target object, the one used to delegate actual method calls.
     * 
     * @return   The target object.
     */
    public final Object getTargetObject()
    {
    	return (targetObject);
    }
    
    /**
     * Wraps the passed <code>Object</code> in a proxy, if and only if the object is not already a proxy
     * handled by this handler's class and does implement any of the {@link #getWrappedInterfaces() wrapped interfaces}.
     * 
     * @param object   The object to wrap
     * @return  The Proxy of the object, if wrappable, or the object itself otherwise.
     */
    public Object maybeWrap(Object object)
    {
        if (object != null)
		{
        	Class objectType = object.getClass();
        	
        	// An object is wrapped when it is not a proxy or is a proxy of another handler class,
        	// and it shares at least one interface with getWrappedInterfaces. A proxy from a
        	// different handler class therefore gets one more handler stacked on top.
        	if ((!Proxy.isProxyClass(objectType) || 
                   (Proxy.isProxyClass(objectType) && (Proxy.getInvocationHandler(object)).getClass() != this.getClass())) &&
                implementsWrappedInterface(object))
        	{
        		return (newWrappedObject(object));
        	}
		}
		
		return (object);
    }
    
    /**
     * Creates a new <code>Object</code> wrapping the current target, with the <code>InvocationHandler</code> being
     * <code>this</code> one.
     * 
     * @return The wrapped <code>Object</code>
     */
    public Object newWrappedObject()
    {
    	return (newProxy(this, targetObject));
    }

    /**
     * Create a wrapped object using an other wrapping invocation handler
     * 
     * @param targetObject    The target object to wrap
     * @return                The wrapped object
     */
    public abstract Object newWrappedObject(Object targetObject);
    
    /**
     * Creates a <code>Proxy</code> for given <code>targetObject</code>, such as the <code>Proxy</code> 
     * delegates all calls to <code>targetObject</code>, and wraps the return value (with the <code>Proxy</code>, 
     * still) <b>if</b> the returned type implements one of the interfaces returned by {@link #getWrappedInterfaces()}.
     * 
     * @param invocationHandler   	The <code>InvocationHandler</code> to use
     * @param obj 					The target object for the internal <code>InvocationHandler</code> 
     * 								(see {@link #targetObject targetObject}).
     * @return    The <code>Proxy</code> for <code>obj</code>.  
     */
	protected static Object newProxy(InvocationHandler invocationHandler, Object obj)
	{
		// The context class loader must see every interface of the target, or newProxyInstance
		// throws IllegalArgumentException.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		// The proxy implements every interface of the target, including those inherited through
		// superclasses, so casts to Element or Text keep working.
		return (Proxy.newProxyInstance(loader, getCachedInterfaces(obj.getClass()), invocationHandler));
	}
	
	/**
	 * @param object   The object to inspect
	 * @return		  <code>true</code> if <code>object</code> implements any of the interfaces
	 * 				 returned by {@link #getWrappedInterfaces()}
	 */
	protected boolean implementsWrappedInterface(Object object)
	{
		return (!Collections.disjoint(Arrays.asList(getCachedInterfaces(object.getClass())), getWrappedInterfaces()));
	}
	
    /**
     * @return   The set of <code>Class</code> that will be wrapped under PDOM implementation. 
     */
	protected abstract Collection<Class> getWrappedInterfaces();
	
    /**
     * Unwraps the wrapped <code>object</code> passed in, returning the {@link #targetObject} of its
     * <code>WrappingInvocationHandler</code>. 
     * 
     * @param object The object to unwrap, if it is wrapped (see {@link #maybeWrap(Object)})
     * @return		The wrapped object or <code>object</code> if it wasn't wrapped
     */
    public static Object maybeUnwrap(Object object)
    {
		if (object != null)
		{
    		Class objectType = object.getClass();
    	
			if (Proxy.isProxyClass(objectType))
			{
		        Object handler = Proxy.getInvocationHandler(object);
		    
		        if (handler instanceof WrappingInvocationHandler)
		        {
		            return (((WrappingInvocationHandler)handler).getTargetObject());
		        }
			}
		}
		
    	return (object);
    }

    /**
     * Tests if <code>object</code> is a proxy handled by a <code>WrappingInvocationHandler</code>.
     * 
     * @param object   The object to test
     * @return         <code>true</code> if <code>object</code> is wrapped
     */
    public static boolean isWrappedObject(Object object)
    {
        return (Proxy.isProxyClass(object.getClass()) &&  
                WrappingInvocationHandler.class.isAssignableFrom(Proxy.getInvocationHandler(object).getClass()));
    }
    
    /**
     * Returns an array of <code>Object</code>s by unwrapping the wrapped objects
     * in <code>objects</code>.
     * 
     * @param objects 	The objects to unwrap.
     * @return        	<code>objects</code> where wrapped objects have been unwrapped.
     */
    public static Object[] maybeUnwrap(Object[] objects)
    {
        // Null stays null and an empty array becomes the shared empty array. Any other input gets
        // a new array, so the caller's array is never modified.
        if (objects == null)
        {
        	return (null);
        }
        else if (objects.length > 0)
        {
	        Object[] unwrappedObjects = new Object[objects.length];
	        
	        for (int i = 0 ; i < unwrappedObjects.length; i++)
	        {
	        	unwrappedObjects[i] = maybeUnwrap(objects[i]);
	        }
	        
	        return (unwrappedObjects);
        }
        
        return (EMPTY_ARGUMENTS_LIST);
    }
    
    /**
     * Get the interfaces implemented by <code>c</code>, using
     * the internally cached interfaces info.
     * <p>
     * If it is not found in the internal cache, it is calculated then added to the cache. 
     * 
     * @param c   The <code>Class</code> to inspect
     * @return    The <code>Class</code>'s interfaces
     */
    public static final synchronized Class[] getCachedInterfaces(Class c)
    {
        // Each class is computed once and then reused. The cached array is shared, so callers must
        // not change its contents.
        Class[] info = interfaces.get(c);

        if (info == null)
        {
        	info = getInterfaces(c);
        	interfaces.put(c, info);
        }

    	return (info);
    }

    /**
     * Recursively returns the interfaces of <code>c</code>, including those of its super-classes.
     * 
     * @param c   The <code>Class</code> to inspect
     * @return    The implemented interfaces
     */
    public static final Class[] getInterfaces(Class c)
    {
        Class[] classes;

        // Superclass recursion stops at Object. Interfaces have no superclass and go to the else
        // branch.
        if ((c.getSuperclass() != null) && (c.getSuperclass() != Object.class))
		{
        	Set<Class> setOfInterfaces = new HashSet<Class>();
        	Collections.addAll(setOfInterfaces, getSelfAndInheritedInterfaces(c.getInterfaces()));
        	Collections.addAll(setOfInterfaces, getInterfaces(c.getSuperclass()));
        	
        	classes = setOfInterfaces.toArray(EMPTY_CLASSES_LIST);
        }
        else
        {
        	classes = getSelfAndInheritedInterfaces(c.getInterfaces());
        }

        return (classes);
    }
    
    /**
     * Recursively returns the given interfaces together with all the interfaces they extend.  
     * 
     * @param interfaces   The starting points 
     * @return             The given and inherited interfaces
     */
    public static final Class[] getSelfAndInheritedInterfaces(Class[] interfaces)
    {
    	Set<Class> setOfInterfaces = new HashSet<Class>();
    	Collections.addAll(setOfInterfaces, interfaces);

    	for (Class interface1 : interfaces)
		{
    		// Each interface adds its own super-interfaces, so for example Element yields both
    		// Element and Node. The recursion ends at interfaces with no parents.
    		Collections.addAll(setOfInterfaces, getCachedInterfaces(interface1));
		}
    	
        return (setOfInterfaces.toArray(EMPTY_CLASSES_LIST));
    }
}
