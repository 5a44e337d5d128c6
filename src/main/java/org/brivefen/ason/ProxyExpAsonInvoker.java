package org.brivefen.ason;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Utils;

/**
 * Same wrapping as ProxyAsonInvoker, but prefixed strings are parsed as expressions and evaluated
 * against root. There is no EVAL handling or cycle check, and getValue returns AsonConstant values
 * as they are.
 */
final class ProxyExpAsonInvoker implements InvocationHandler {
    final Object obj;
    final JsonRef root;
    /**
     * Static cache shared by all instances and threads, keyed by the whole string. It gains one
     * entry per distinct string.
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
            Object invoke = method.invoke(obj, args);
            return getValue(invoke);
        } else if ("entrySet".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_SETS, 
                                          new ProxyExpAsonInvoker(method.invoke(obj, args), root));
        } else  if ("iterator".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_ITERATORS, 
                                          new ProxyExpAsonInvoker(method.invoke(obj, args), root));
        } else  if ("toArray".equals(methodName)){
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
                        Array.set(invoke, i, item);
                    }
                }
            }
            return invoke;
        } else  if ("next".equals(methodName)){
            Object invoke = method.invoke(obj, args);
            if(Map.Entry.class.isAssignableFrom(invoke.getClass())){
                return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAP_ENTRIES, 
                                              new ProxyExpAsonInvoker(invoke, root));
            } else {
                return getValue(invoke);
            }
        } else {
            return method.invoke(obj, args);
        }
    }
    
    Object getValue(final Object invoke) throws InvalidJsonPathException {
        if(invoke == null){
            return null;
        } if(String.class.isAssignableFrom(invoke.getClass()) && 
           ((String)invoke).startsWith(ProxyAsonInvoker.JSON_REF_PREFIX)) {
            // Each distinct string is parsed once and then reused.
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
