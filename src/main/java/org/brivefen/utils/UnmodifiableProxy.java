/*
 * Wraps a collection, map, iterator or map entry in a JDK dynamic proxy and hands each of the
 * proxy's calls, with the wrapped object, to the ObjectType chosen for its kind. get picks the
 * proxy's interface array from the object's runtime type and pairs it with a new handler; objects
 * of other types come back as they are.
 */
package org.brivefen.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;

final class UnmodifiableProxy implements InvocationHandler {
	final Object obj;
	final ObjectType type;
	
	UnmodifiableProxy(Object obj, ObjectType type) {
    	this.obj = obj;
    	this.type = type;
    }
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The proxy routes every interface call here, equals, hashCode and toString included, so
		// ObjectType alone decides how the call runs against obj.
		return type.invoke(obj, proxy, method, args);
	}
	
	static Object get(Object obj) throws IllegalArgumentException {
		// Order matters: a class that is both a Queue and a Set gets the set interfaces, and
		// NavigableSet is tested before SortedSet and Set because those later tests would also
		// match it. A null obj throws NullPointerException here.
		if (Queue.class.isAssignableFrom(obj.getClass())) {
    		if (Set.class.isAssignableFrom(obj.getClass())) {
    			return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_SETS, new UnmodifiableProxy(obj, ObjectType.coll));
    		} else if (Deque.class.isAssignableFrom(obj.getClass())) {
    			return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_DQUEUE, new UnmodifiableProxy(obj, ObjectType.coll));
    		} else {
    			return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_QUEUE, new UnmodifiableProxy(obj, ObjectType.coll));
    		}
    	} else if (NavigableSet.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_NSETS, new UnmodifiableProxy(obj, ObjectType.coll));
    	} else if (SortedSet.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_SSETS, new UnmodifiableProxy(obj, ObjectType.coll));
    	} else if (Set.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_SETS, new UnmodifiableProxy(obj, ObjectType.coll));
    	} else if (Collection.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_COLLS, new UnmodifiableProxy(obj, ObjectType.coll));
    	} else if (Map.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_MAPS, new UnmodifiableProxy(obj, ObjectType.map));
    	} else if (Iterator.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_ITERATORS, new UnmodifiableProxy(obj, ObjectType.itr));
    	} else if (Map.Entry.class.isAssignableFrom(obj.getClass())) {
    		return Proxy.newProxyInstance(Utils.CLASS_LOADER, Utils.INTERFACES_MAP_ENTRIES, new UnmodifiableProxy(obj, ObjectType.mapentry));
    	}
		else {
			// A String, for example, is none of the tested types and is returned unwrapped.
			return obj;
		}
	}
}
