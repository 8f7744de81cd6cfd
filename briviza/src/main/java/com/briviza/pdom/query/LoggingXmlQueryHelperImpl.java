package com.briviza.pdom.query;

import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.impl.proxy.TracingInvocationHandler;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.SearchContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This implementation of interface {@link XMLQueryHelper} logs calls to methods
 * {@link XMLQueryHelper#getNodeIdentifications(SearchContext)},
 * {@link XMLQueryHelper#nodeIdentificationToNode(Iterator)},
 * {@link XMLQueryHelper#isSearchContextSupported(SearchContext)},
 * {@link XMLQueryHelper#isNodeSearchContextSupported(SearchContext)} and
 * {@link XMLQueryHelper#getDomRuntimeExceptionsClasses()}
 * 
 */
public final class LoggingXmlQueryHelperImpl extends XMLQueryHelper {
	private final IRuntimeConfigurationViewer runtimeConfiguration;
	private final TracingInvocationHandler tracingInvocationHandler;
	private final XMLQueryHelper targetXmlQueryHelper;

	/**
	 * The target helper is built here rather than passed in, so every call through this wrapper
	 * reaches this one XMLQueryHelperImpl, traced or not.
	 */
	public LoggingXmlQueryHelperImpl(IRuntimeConfigurationViewer runtimeConfiguration,
			Context context, PDocumentImpl document) {
		targetXmlQueryHelper = new XMLQueryHelperImpl(context, document);
		this.runtimeConfiguration = runtimeConfiguration;
		tracingInvocationHandler = new TracingInvocationHandler(
				this.runtimeConfiguration, targetXmlQueryHelper);
	}

	@Override
	public Iterator<NodeIdentification> getNodeIdentifications(
			SearchContext searchContext) throws XMLQueryException {

		List<Object> result = new ArrayList<Object>( 1);
		invokeLogged("getNodeIdentifications", new Object[]{ searchContext},
				new Class[]{ SearchContext.class}, result);
		// An empty list means the method lookup failed and a warning was logged, so the call goes
		// to the target directly and untraced. A single null element is a real null returned by
		// the target and is kept apart from the empty case.
		if( result.size() > 0) {
			return result.get( 0) == null ? null :
				(Iterator<NodeIdentification>) result.get( 0);
		}
		return targetXmlQueryHelper.getNodeIdentifications( searchContext);
	}

	@Override
	public Iterator<Node> nodeIdentificationToNode(
			Iterator<NodeIdentification> nodeIdentifications) throws XMLQueryException {

		List<Object> result = new ArrayList<Object>(1);
		invokeLogged( "nodeIdentificationToNode", new Object[]{ nodeIdentifications},
				new Class[]{ Iterator.class }, result);
		if( result.size() > 0) {
			return result.get( 0) == null ? null :
				(Iterator<Node>) result.get( 0);
		}
		return targetXmlQueryHelper.nodeIdentificationToNode( nodeIdentifications);
	}

	/**
	 * Invokes method called <code>methodName</code>, which parameters are passed
	 * in array <code>args</code>, and which parameters types are passed in array
	 * <code>parameterTypes</code>, and stacks returned result in list <code>result</code>.
	 * <BR>
	 * The call is logged.
	 * 
	 * @param methodName the name of the method to call
	 * @param args the arguments to pass
	 * @param parameterTypes the types of the argument to pass
	 * @param result where the returned result is stacked
	 * 
	 * @throws XMLQueryException in case an {@link XMLQueryException} is thrown by the target implementation
	 * @throws RuntimeException in case an {@link RuntimeException} (or one of its subclasses) 
	 * is thrown by the target implementation
	 */
	private void invokeLogged( String methodName, Object[] args,
			Class[] parameterTypes, List<Object> result) throws XMLQueryException, RuntimeException {

		Exception exception = null;
		Method method = null;
		try {
			// The method is looked up on XMLQueryHelper, not on the target class, so name and
			// parameter types must match one of its public methods.
			method = XMLQueryHelper.class.getMethod( methodName, parameterTypes);
		}catch (SecurityException e) {
			exception = e;
		}catch (NoSuchMethodException e) {
			exception = e;
		}
		// A failed lookup is not fatal: nothing is added to result, and the caller then falls back
		// to an untraced call.
		if( exception == null) {
			try {
				// The handler may throw any Throwable. RuntimeException and XMLQueryException pass
				// through unchanged, and anything else, including an Error, is wrapped in a
				// RuntimeException. When it throws, result stays empty but the exception still
				// reaches the caller, so no fallback call is made.
				result.add( tracingInvocationHandler.invokeLogged( method, args));
			} catch( RuntimeException e) {
				// re-throw the target method runtime exception
				throw e;
			} catch( XMLQueryException e) {
				// re-throw the target method exception
				throw e;
			} catch( Throwable e) {
				// encapsulated the unexpected exception
				throw new RuntimeException( e);
			}
		}else {
			// display warning log message when having a
			// non fatal exception while reflecting methods
			runtimeConfiguration.getLocalizedLogger().warn( "Exception thrown " +
					"while getting method " + methodName + " for tracing : " +
					exception.toString() + "\n" + Arrays.asList(
							exception.getStackTrace()));
		}
	}

	@Override
	public boolean isSearchContextSupported(SearchContext searchContext)
			throws XMLQueryException {

		List<Object> result = new ArrayList<Object>( 1);
		invokeLogged("isSearchContextSupported", new Object[]{ searchContext},
				new Class[]{ SearchContext.class}, result);
		if( result.size() > 0) {
			return (Boolean) result.get(0);
		}
		return targetXmlQueryHelper.isSearchContextSupported( searchContext);
	}

	// non logged method
	@Override
	public NodeIdentification nodeToNodeIdentification(Node node)
			throws XMLQueryException {
		return targetXmlQueryHelper.nodeToNodeIdentification(node);
	}

	// non logged method
	@Override
	public Node nodeIdentificationToNode(NodeIdentification nodeIdentification)
			throws XMLQueryException {
		return targetXmlQueryHelper.nodeIdentificationToNode(nodeIdentification);
	}

	@Override
	public String toString() {
		return super.toString() + ":" + targetXmlQueryHelper.toString();
	}

	@Override
	public Iterator<Node> getNodes(SearchContext searchContext)
			throws XMLQueryException {
		// non logged method
		return targetXmlQueryHelper.getNodes(searchContext);
	}

	@Override
	public boolean isNodeSearchContextSupported(SearchContext searchContext)
			throws XMLQueryException {

		List<Object> result = new ArrayList<Object>( 1);
		invokeLogged( "isNodeSearchContextSupported", new Object[]{ searchContext},
				new Class[]{ SearchContext.class}, result);
		if( result.size() > 0) {
			return (Boolean) result.get( 0);
		}
		return targetXmlQueryHelper.isNodeSearchContextSupported( searchContext);
	}

	@Override
	public Collection<Class<? extends RuntimeException>> getDomRuntimeExceptionsClasses()
			throws XMLQueryException, RuntimeException {

		List<Object> result = new ArrayList<Object>(0);
		// The method takes no parameters, so both arrays are empty and getMethod matches the
		// no-argument method.
		invokeLogged( "getDomRuntimeExceptionsClasses", new Object[]{},
				new Class[]{}, result);
		if( result.size() > 0) {
			return (Collection<Class<? extends RuntimeException>>) result.get( 0);
		}
		return targetXmlQueryHelper.getDomRuntimeExceptionsClasses();
	}

	/**
	 * Calls made on the returned helper bypass tracing.
	 */
	public XMLQueryHelper getTargetXmlQueryHelper() {
		return targetXmlQueryHelper;
	}

	@Override
	public Iterator<NodeIdentification> nodeToNodeIdentification(
			Iterator<Node> nodes) throws XMLQueryException {
		return targetXmlQueryHelper.nodeToNodeIdentification( nodes);
	}
}
