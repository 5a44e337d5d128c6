/*
 * Wraps a parsed map, list, set, iterator or entry in a dynamic proxy so that reading a value
 * resolves it. Results of get and getValue, toArray items and non-entry iterator items pass
 * through getValue. There, strings starting with JSON_REF_PREFIX are looked up as JSON paths in
 * the document held by root, and strings starting with EVAL( are evaluated against
 * AsonUtils.getRootObj. AsonConstant values are unwrapped unless AsonUtils.isToJson is on.
 * entrySet, values, iterator and the entries from next come back as new proxies over the same
 * root, so resolution reaches every level.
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
import java.util.Set;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Threadlocal;
import org.brivefen.utils.Utils;

final class ProxyAsonInvoker implements InvocationHandler {
    final Object obj;
    final JsonRef root;    
    
    ProxyAsonInvoker(final Object obj, final JsonRef root){
        this.obj = obj;
        this.root = root;
    }


    static final String JSON_EVAL_PREFIX = "EVAL(";
    /**
     * Read once from the environment. The defaults are the $. prefix, a threshold of 100 recorded
     * paths, and checking on.
     */
    static final String JSON_REF_PREFIX = Env.getEnv("ason.ref.prefix", "$.");
    static final int THRESHOLD_STACK_SIZE = Integer.parseInt(Env.getEnv("ason.cyclic.stack", "100"));
    static final Boolean CYCLIC_CHECK = Boolean.parseBoolean(Env.getEnv("ason.cyclic.check", "true"));
    
    /**
     * Each thread gets its own list of the reference paths it has resolved, starting empty.
     */
    static final Threadlocal<List<String>> tl = new Threadlocal<List<String> >(new Threadlocal.Factory<List<String>>(){
        @Override
        public List<String> create(final Map<String, Object> params) {
            return Utils.newLinkedList();
        }
    });

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        String methodName = method.getName();
        if("get".equals(methodName) || "getValue".equals(methodName)){
            // Covers Map.get and Map.Entry.getValue; the raw result comes from the wrapped object
            // first.
            Object invoke = method.invoke(obj, args);
            return getValue(invoke);
        } else if ("entrySet".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_SETS, 
                                          new ProxyAsonInvoker(method.invoke(obj, args), root));
        } else if ("values".equals(methodName)){
            return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_COLLS, 
                                          new ProxyAsonInvoker(method.invoke(obj, args), root));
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
                                          new ProxyAsonInvoker(method.invoke(obj, args), root));
        } else  if ("toArray".equals(methodName)){
            Object invoke = method.invoke(obj, args);
            if(invoke==null){
                return invoke;
            }
            if(invoke.getClass().isArray()){
                // Items in the returned array are replaced in place by what get gives: constants by
                // their value, references resolved.
                int len = Array.getLength(invoke); if(len==0)return invoke;
                for(int i=0; i<len; i++){
                    Object item = Array.get(invoke, i);
                    // Unlike get, this unwraps constants whatever isToJson says.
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
                                              new ProxyAsonInvoker(invoke, root));
            } else {
                return getValue(invoke);
            }
        } else {
            // keySet, size, put and all remaining methods go to the wrapped object, and their
            // results are returned unwrapped.
            return method.invoke(obj, args);
        }
    }
    
    Object getValue(final Object invoke) throws InvalidJsonPathException {
        if(invoke == null){
            return null;
        } if(String.class.isAssignableFrom(invoke.getClass()) && 
           ((String)invoke).startsWith(JSON_REF_PREFIX)) {
            String jsonPath = (String)invoke;
            // A custom prefix is rewritten to the $. form before the lookup. Either way the path
            // is recorded first, so a cycle throws before any lookup.
            if(JSON_REF_PREFIX.equals("$.")) {
                addToTl(jsonPath);
                return AsonUtils.getJsonInternal(root.get(), jsonPath, jsonPath, false);
            } else {
                jsonPath = Utils.replaceAll((String)invoke, JSON_REF_PREFIX, "$.");
                addToTl(jsonPath);
                return AsonUtils.getJsonInternal(root.get(), jsonPath, jsonPath, false);
            }            
        } else if(String.class.isAssignableFrom(invoke.getClass()) && 
          ((String)invoke).toUpperCase().startsWith(JSON_EVAL_PREFIX)) {
            String text = (String) invoke;
            // The expression is the text between the first ( and the last ), so eval(a.b) gives
            // a.b; the prefix test ignores case. If no ) follows, or there is no root object, the
            // text is returned unchanged.
            int idx = text.indexOf('(');
            int idx2 = Utils.lastIndexOf(text, ')');            
            if(idx != -1 && idx2 != -1 && idx2 > idx){
                String expStr = text.substring(idx+1, idx2);
                Object rootObj = AsonUtils.getRootObj();
                if(rootObj != null){
                    Expression parseExp = AsonUtils.parseExp(expStr, ExpressionType.TKN);
                    return parseExp.eval(rootObj);
                } else {
                    return text;
                }
            } else {
                return text;
            }            
        } else if(AsonConstant.class.isAssignableFrom(invoke.getClass())){
            if(AsonUtils.isToJson())
                return invoke;
            else return ((AsonConstant)invoke).value();
        } else {
            return invoke;
        }
    }
    
    /**
     * Example with the default threshold: at 101 recorded paths, a cycle is reported only if fewer
     * than 50 are distinct, since 101/2 is 50. The list is cleared before throwing, and the
     * message names the last two paths.
     */
    void addToTl(final String jPath) {
        List<String> list = tl.get(null); 
        list.add(jPath);        
        int size = list.size();
        if(CYCLIC_CHECK && size > THRESHOLD_STACK_SIZE){
            Set<String> distinct = Utils.newSet(list);
            if(distinct.size() < (size/2)){
                String msg = "CyclicReference Detected between "+list.toArray()[size-1]+" -> "+list.toArray()[size-2];
                list.clear();
                throw new JsonParseException(msg);
            }
        }
    }
}
