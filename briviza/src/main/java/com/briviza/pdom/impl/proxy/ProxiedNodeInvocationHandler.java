/*
 * Wraps DOM nodes, node maps and node lists in dynamic proxies that forward calls to an unwrapped
 * target. Through the base handler's maybeWrap, any returned value that implements one of the
 * listed interfaces is wrapped too, so navigating from a proxy keeps yielding proxies. setTarget
 * swaps what an existing proxy delegates to without building a new proxy.
 */
package com.briviza.pdom.impl.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Wraps DOM nodes, named node maps and node lists in proxies.
 *
 */
public class ProxiedNodeInvocationHandler extends WrappingInvocationHandler implements InvocationHandler
{
	/**
	 * Consulted by the base class's implementsWrappedInterface: a returned value is wrapped when
	 * its class shares at least one interface with this set.
	 */
	private static final Set<Class> WRAPPED_INTERFACES = new HashSet<Class>();
	
	static
	{
		Collections.addAll(
			WRAPPED_INTERFACES, 
			new Class[] 
		         {
		           Node.class,
		           Element.class,
	               Document.class,
	               Attr.class,
	               Text.class,
	               Notation.class,
	               Entity.class,
		           CDATASection.class,
		           DocumentType.class,
		           Notation.class,
		           ProcessingInstruction.class,
		           NamedNodeMap.class,
		           NodeList.class
		         });
	}
	
	/**
	 * Constructor taking the proxied object (unwrap it)
	 * 
	 * @param targetObject
	 */
	public ProxiedNodeInvocationHandler(Object targetObject)
	{
		// Unwrapping first keeps a proxy from delegating to another wrapping proxy; passing an
		// existing proxy yields a handler over that proxy's own target.
		this.targetObject = WrappingInvocationHandler.maybeUnwrap(targetObject);
	}
	
	/**
	 * Redefine the proxied object
	 * 
	 * @param target
	 */
	public void setTarget(Object target)
	{
		// Stores target as given, with no unwrapping; the static overload unwraps before calling
		// here.
		this.targetObject = target;	
	}

	/**
	 * Redefine the proxied object
	 * 
	 * @param proxy			A proxy instance handling with a ProxiedNodeInvocationHandler
	 * @param target		The target object
	 */
	public static void setTarget(Object proxy, Object target)
	{
		// Objects that are not proxies, or proxies with another kind of handler, are left
		// unchanged with no error.
		if (Proxy.isProxyClass(proxy.getClass()))
		{
			InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
			if (invocationHandler instanceof ProxiedNodeInvocationHandler)
			{
				((ProxiedNodeInvocationHandler)invocationHandler).setTarget(WrappingInvocationHandler.maybeUnwrap(target));
			}		
		}		
	}

	@Override
	public Collection<Class> getWrappedInterfaces()
	{
		return WRAPPED_INTERFACES;
	}

	@Override
	public Object newWrappedObject(Object target)
	{
		// Builds a fresh handler for each returned value, so each wrapped result keeps its own
		// target; the proxy implements every interface of the target's class, as found by
		// getCachedInterfaces.
		return new ProxiedNodeInvocationHandler(target).newWrappedObject();
	}
}
