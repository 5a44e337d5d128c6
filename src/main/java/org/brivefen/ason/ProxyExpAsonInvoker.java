/*
 * Wraps maps, lists, iterators and entries in proxies over a shared root, as ProxyAsonInvoker
 * does, but resolves values differently. A string starting with JSON_REF_PREFIX is parsed whole by
 * ExpressionParser and evaluated against the document in root. Parsed expressions are cached in a
 * static map keyed by the string and shared by all instances, so each distinct reference is parsed
 * once. There is no EVAL( handling, no cycle tracking and no prefix rewrite, and get returns
 * AsonConstant values as they are.
 */
package org.brivefen.ason;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Utils;

final class ProxyExpAsonInvoker implements InvocationHandler {
    final Object obj;
    final JsonRef root;
    /**
     * Grows by one entry for each distinct reference string; this class never removes entries.
     */
    static final Map<String, Expression> expmap = Utils.newMap();
    
    ProxyExpAsonInvoker(final Object obj, final JsonRef root) {
        this.obj = obj;
        this.root = root;
    }
    
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        String methodName = method.getName();
        if("get".equals(methodName) || "getValue".equals(methodName)){
            // Covers Map.get and Map.Entry.getValue; the stored value is resolved before it is
            // returned.
            Object invoke = method.invoke(obj, args);
            return getValue(invoke);
        } else if ("entrySet".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_SETS, 
                                          new ProxyExpAsonInvoker(method.invoke(obj, args), root));
        } else if ("values".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_COLLS, 
                                          new ProxyExpAsonInvoker(method.invoke(obj, args), root));
        } else if (("equals".equals(methodName) || "hashCode".equals(methodName)) && (obj instanceof Map || obj instanceof List)){
            // Compared as a plain map or list of the values that get gives, not of the wrappers.
            return method.invoke(obj instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) proxy)
                    : new ArrayList<Object>((List<?>) proxy), args);
        } else if (method.isDefault() && !(obj instanceof Iterator && "remove".equals(methodName))){
            // forEach, getOrDefault, stream and the other default methods run on this proxy, so
            // they read the values through get and iterator as above; an iterator's own remove
            // stays with the iterator.
            return InvocationHandler.invokeDefault(proxy, method, args);
        } else  if ("iterator".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_ITERATORS, 
                                          new ProxyExpAsonInvoker(method.invoke(obj, args), root));
        } else  if ("toArray".equals(methodName)){
            // Unlike get, toArray unwraps constants before resolving the items.
            Object invoke = method.invoke(obj, args);
            if(invoke==null){
                return invoke;
            }
            if(invoke.getClass().isArray()){
                int len = Array.getLength(invoke); if(len==0)return invoke;
                for(int i=0; i<len; i++){
                    Object item = Array.get(invoke, i);
                    if(item != null && AsonConstant.class.isAssignableFrom(item.getClass())){
                        item = ((AsonConstant)item).value();
                    }
                    Array.set(invoke, i, getValue(item));
                }
            }
            return invoke;
        } else  if ("next".equals(methodName)){
            Object invoke = method.invoke(obj, args);
            // Entries are wrapped so that their getValue resolves too; other items are resolved
            // directly.
            if(invoke != null && Map.Entry.class.isAssignableFrom(invoke.getClass())){
                return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAP_ENTRIES, 
                                              new ProxyExpAsonInvoker(invoke, root));
            } else {
                return getValue(invoke);
            }
        } else {
            // keySet, size and all remaining methods go to the wrapped object unwrapped.
            return method.invoke(obj, args);
        }
    }
    
    Object getValue(final Object invoke) throws InvalidJsonPathException {
        if(invoke == null){
            return null;
        } if(String.class.isAssignableFrom(invoke.getClass()) && 
           ((String)invoke).startsWith(ProxyAsonInvoker.JSON_REF_PREFIX)) {
            // On a cache miss the string is parsed and stored; a parse that throws stores nothing.
            Expression exp = expmap.get((String)invoke);
            if(exp == null){
                exp = ExpressionParser.parse((String)invoke);
                expmap.put((String)invoke, exp);
            }
            return exp.eval(root.get());            
        } else {
            return invoke;
        }
    }
}
