/*
 * Sorts wrapped objects into four kinds: maps, collections, iterators and map entries. For each
 * kind it names the methods whose results are wrapped again and the methods that change state.
 * invoke is the shared forwarding step. It rejects a state-changing name; otherwise it calls the
 * method reflectively on the real object and passes accessor results back through
 * UnmodifiableProxy.get. So views reached through get, iterator, entrySet or next come back
 * wrapped as well.
 */
package org.brivefen.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

enum ObjectType{
    map(Utils.newArrList("entrySet", "get", "keySet", "values"),
            Utils.newArrList("clear", "put", "putAll", "remove", "clone")),
    coll(Utils.newArrList("iterator", "get","descendingIterator",
            "peek","peekFirst","peekLast",
            "element", "getFirst","getLast",
            "ceiling","floor",
            "higher","lower",
            "descendingSet", "subSet","tailSet", "headSet"
    ),
            Utils.newArrList("clear", "set", "add","addAll","remove","removeAll","retainAll","clone",
                    "offer","poll",
                    "addFirst","addLast", "offerFirst","offerLast", "pollFirst","pollLast",
                    "push","pop",
                    "removeFirst","removeFirstOccurrence","removeLast","removeLastOccurrence"
            )),
    itr("next","remove"),
    mapentry("getValue","setValue");
    /**
     * Each constant fills exactly one of each pair: map and coll use the lists, itr and mapentry
     * use the single names. The other member of the pair stays null, which both lookups check
     * before use.
     */
    final Collection<String> proxyFuncs, modFuncs;
    final String proxyFunc, modFunc;
    ObjectType(Collection<String> proxyFuncs, Collection<String> modFuncs){
        this.proxyFuncs = proxyFuncs; this.proxyFunc = null;
        this.modFuncs = modFuncs; this.modFunc = null;
    }
    ObjectType(String proxyFunc, String modFunc){
        this.proxyFuncs = null; this.proxyFunc = proxyFunc;
        this.modFuncs = null; this.modFunc = modFunc;
    }
    public Object invoke(final Object obj, final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();
        // Matching is by name alone, so every overload of a listed method, such as each remove, is
        // refused before it reaches obj.
        if(isModFuction(methodName)) throw new UnsupportedOperationException("Operation "+methodName+" not allowed!");
        try {
            final Object result = method.invoke(obj, args);
            // Results of accessor methods are wrapped so nested objects stay unmodifiable too; a
            // null result stays null.
            if(isProxyFunction(methodName) && result != null) return UnmodifiableProxy.get(result);
            else return result;
        } catch (final InvocationTargetException e) {
            // The wrapped object's own exception reaches the caller as it was thrown.
            throw e.getCause();
        }
    }

    private boolean isProxyFunction(final String methodName) {
        return (proxyFunc != null && proxyFunc.equals(methodName)) || (proxyFuncs != null && proxyFuncs.contains(methodName));
    }

    private boolean isModFuction(final String methodName) {
        return (modFunc != null && modFunc.equals(methodName)) || (modFuncs != null && modFuncs.contains(methodName));
    }
}
