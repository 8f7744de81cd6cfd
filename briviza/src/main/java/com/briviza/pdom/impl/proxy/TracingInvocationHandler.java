package com.briviza.pdom.impl.proxy;

import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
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
 * Class which logs PDOM Node's method invocations.
 * 
 */
public final class TracingInvocationHandler extends WrappingInvocationHandler implements InvocationHandler
{
	/**
	 * Wrapped interfaces
	 */
	private static final Collection<Class> WRAPPED_INTERFACES = new HashSet<Class>();
    
    /**
	 * The logger
	 */
	private final Log pdomLog;

	/**
	 * The runtime configuration
	 */
	private final IRuntimeConfigurationViewer runtimeConfiguration;

    /**
     * ThreadLocal variable which contains the identifier of the traced invocation.
     */
    @SuppressWarnings("unchecked")
	private ThreadLocal methodInvocationId;

	private final MessageFormat traceFormat;

	/**
     * Interfaces that will be traced
     */
    private static final Set<Class> LOGGED_INTERFACES = new HashSet<Class>();

    /**
     * Methods that will be traced (belonging to the {@link #LOGGED_INTERFACES})
     */
    private static final Set<Method> LOGGED_METHODS = new HashSet<Method>();

    /**
     * The string used as argument separator in method calls and method returns.
     */
    private static final String ARGUMENTS_SEPARATOR = ",";
    
    /**
     * Token replaced in the message format
     */
    public static final String[] FORMAT_ARGUMENT_NAMES = new String[]
    {
    	"trace-id",
    	"file-uri",
    	"target",
    	"method-name",
    	"method-arguments",
    	"result"
    };
    
    /**
     * Default tracer format 
     */
    public static final String DEFAULT_FORMAT = "#{trace-id}:{target}.{method-name}({method-arguments})={result}";
    
    /**
     * The next invoked method id
     */
    private static long invocationId = 0;
    
    static
    {
        Collections.addAll(
            LOGGED_INTERFACES, 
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
              });

        // Wrapped interfaces are a superset of logged ones, so lists and maps are proxied but
        // their calls are not traced.
        WRAPPED_INTERFACES.addAll(LOGGED_INTERFACES);

        Collections.addAll(
            WRAPPED_INTERFACES, 
            new Class[] 
        		{
        		  NamedNodeMap.class,
        		  NodeList.class
        		});

        for (Class iface : LOGGED_INTERFACES)
        {
            // On an interface, getMethods also returns the methods of its super-interfaces.
            Collections.addAll(LOGGED_METHODS, iface.getMethods());
        }
    }
    
	/**
	 * Constructor.
	 * 
	 * @param targetObject   An existing object to bind to this proxy
	 */
	public TracingInvocationHandler(IRuntimeConfigurationViewer runtimeConfiguration, Object targetObject)
	{
		this.targetObject = targetObject;
		this.runtimeConfiguration = runtimeConfiguration;
		 
        this.pdomLog = this.runtimeConfiguration.getLocalizedLogger();
        // The format pattern is translated once per handler, not once per call.
        this.traceFormat = new MessageFormat(getMessageFormat(runtimeConfiguration.getTraceFormat()));
    }
    
    /**
     * Returns the <code>oid</code> of <code>obj</code>, if it is a <code>Node</code> otherwise 
     * return <code>-1</code>
     * 
     * @param obj   Any object
     * @return      <code>Oid</code> if <code>obj</code> is a <code>Node</code>, <code>-1</code> otherwise
     */
    private static long getOid(Object obj)
    {
    	// A value of -1 means the object is not a node or has no identification feature.
    	long nodeId = -1;
    	
    	if (Node.class.isInstance(obj))
    	{
			// The "+" prefix asks, as in DOM Level 3, whether the feature object is available
			// through getFeature. The cast below therefore only runs when it is.
			if (((Node)obj).isSupported(("+" + XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME), null))
			{
				nodeId = ((NodeIdentification)((Node)obj).getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null)).getIdentifier();
			}
    	}
    	
    	return (nodeId);
    }
    
    @Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
 		// Only calls on node-type proxies, to methods declared by the logged interfaces, are
 		// traced. NamedNodeMap and NodeList calls and Object methods take the plain path.
 		boolean logged = isLoggedInterface(proxy) && LOGGED_METHODS.contains(method);
 		
		if (logged)
		{
			return (invokeLogged(method, args));
		}
		
		try
		{
			return (super.invoke(targetObject, method, args));
		}
		catch (InvocationTargetException ex)
		{
		    // The unwrapped-method path in super.invoke lets InvocationTargetException escape.
		    // This rethrows the target's own exception instead.
		    throw ex.getCause();
		}
	}
    
    /**
     * Trace a method invocation
     * 
     * @param method   The invoked method
     * @param args     The arguments list
     * @return         The method result
     * @throws Throwable
     */
    public Object invokeLogged(Method method, Object[] args) throws Throwable
    {
		// The counter is static and shared by every handler, so each increment is taken under the
		// class lock. Each traced call gets the next number.
		methodInvocationId = new ThreadLocal()
		{
			@Override
			protected Object initialValue()
			{
				synchronized (TracingInvocationHandler.class)
		        {
					return (invocationId++);
		        }
			}
		};
		
    	Object result;
    	StringBuffer tracedMessage = new StringBuffer();
    	
    	// The order must match FORMAT_ARGUMENT_NAMES, because index i fills placeholder {i} built
    	// by getMessageFormat. The last slot stays "?" until the result is known.
    	String[] tracedElements = new String[]
    	{
			String.valueOf(methodInvocationId.get()),
			(targetObject instanceof Node) ? String.valueOf(((Node)targetObject).getOwnerDocument().getFeature(PDOMImplementation.URI_FEATURE, null)) : "?",
			makeString(targetObject),
			method.getName(),
			makeString(maybeUnwrap(args)),
			"?"	
    	};
    	
    	// Pre-invocation trace
    	traceFormat.format(tracedElements, tracedMessage, null);
    	
    	// DEBUG sends both traces to debug, and every other level sends them to trace.
    	switch (runtimeConfiguration.getLogLevel())
    	{
            case DEBUG :
                
                pdomLog.debug(tracedMessage.toString());
                break;
                
            default :
               
                pdomLog.trace(tracedMessage.toString());
        }
    	
    	// If the target throws, no post-invocation trace is written.
    	try
    	{
    		result = super.invoke(targetObject, method, args);
    	}
    	catch (InvocationTargetException ex)
    	{
    		throw ex.getCause();
    	}

		// Post-invocation trace
		tracedElements[tracedElements.length - 1 ] = makeString(maybeUnwrap(result));
    	// A fresh buffer is needed because format appends to the one it is given.
    	tracedMessage = new StringBuffer();
    	traceFormat.format(tracedElements, tracedMessage, null);

        switch (runtimeConfiguration.getLogLevel())
        {
            case DEBUG :
                
                pdomLog.debug(tracedMessage.toString());
                break;

            default :
                
                pdomLog.trace(tracedMessage.toString());
        }

    	return (result);
    }
    
    /**
     * Prints an object, in localizable short format version
     * 
     * @param strBuffer   The output buffer
     * @param obj         The Object to print
     */
    private static void appendTracedObject(StringBuffer strBuffer, Object obj)
    {
        // Nodes are printed as type name and node name, followed by the oid in parentheses when
        // one exists.
        if ((obj != null) && Node.class.isInstance(obj))
        {
            strBuffer.append(PNodeImpl.nodeTypeName(((Node)obj).getNodeType()))
                     .append(' ')
        		     .append(((Node)obj).getNodeName());
            
        	long oid = getOid(obj);
        	if (oid != -1)
        	{
        		strBuffer.append('(')
                         .append(oid)
        			     .append(')');        		
        	}
        }
        else
        {
            strBuffer.append(String.valueOf(obj));
        }
    }
    
    /**
     * Checks if <code>obj</code> is a Proxy, and if it implements any of
     * the interfaces listed in {@link #LOGGED_INTERFACES}
     * 
     * @param obj   The Proxy object
     * @return      True if we log callings to its method
     */
    private static boolean isLoggedInterface(Object obj)
    {
        boolean isLogged = false;
        // Proxies are built with the full interface list from getCachedInterfaces, so checking the
        // direct interfaces of the proxy class also covers sub-interfaces.
        Iterator iterator = Arrays.asList(obj.getClass().getInterfaces()).iterator();
        while (!isLogged && iterator.hasNext())
        {
            isLogged = LOGGED_INTERFACES.contains(iterator.next());
        }

        return (isLogged);
    }
    
    @Override
	public Collection<Class> getWrappedInterfaces()
	{
		return WRAPPED_INTERFACES;
	}

	@Override
	public Object newWrappedObject(Object target)
	{
		// New handlers share this handler's configuration and logger source.
		return new TracingInvocationHandler(runtimeConfiguration, target).newWrappedObject();
	}

	/**
	 * Compute the message format from the elements format.
	 * 
	 * @param format   The elements format (i.e. #{trace-id}:{target}.{method-name}({method-arguments}) becomes #{0}:{2}.{3}({4}))
	 * @return         The <code>MessageFormat</code> pattern
	 */
	private static String getMessageFormat(String format)
	{
		String messageFormat = format;
			
		for (int i = 0; i < FORMAT_ARGUMENT_NAMES.length; i++)
		{
			// Every occurrence of a name is replaced, whether braced or not. The names hold only
			// letters and hyphens, so they match literally as regular expressions. For example,
			// "#{trace-id}:{target}" becomes "#{0}:{2}".
			messageFormat = messageFormat.replaceAll(FORMAT_ARGUMENT_NAMES[i] , String.valueOf(i));
		}
		
		return (messageFormat);
	}
	
	/**
	 * Returns the string corresponding to the {@link #appendTracedObject(StringBuffer, Object) serialized} 
	 * object <code>obj</code>.
	 * 
	 * @param obj   The object to serialize
	 * @return      The associated string
	 */
	private String makeString(Object obj)
	{
		StringBuffer str = new StringBuffer();
		appendTracedObject(str, obj);
	
		return (str.toString());
	}

	/**
	 * Returns the string corresponding to the {@link #appendTracedObject(StringBuffer, Object) serialized} 
	 * objects <code>obj</code> separated with {@link #ARGUMENTS_SEPARATOR}
	 * 
	 * @param objects   An array of objects to serialize
	 * @return          The equivalent string
	 */
	private String makeString(Object[] objects)
	{
		// A null array gives an empty string, and elements are joined with ",".
		String str = "";
		
		if (objects != null)
		{
			int argumentsCount = objects.length;
	        StringBuffer strBuffer = new StringBuffer();
	
	        for (int i = 0; i < argumentsCount; i++)
	        {
	            if (i > 0)
	            {
	                strBuffer.append(ARGUMENTS_SEPARATOR);
	            }
	
	            appendTracedObject(strBuffer, objects[i]);
	        }
	        
	        str = strBuffer.toString();
		}
		
		return (str);
	}
}
