/*
 * Defers building a single instance until it is first needed. get calls the factory under the
 * global lock and checks the volatile field again inside it, so concurrent first callers share one
 * instance. As an InvocationHandler it forwards each proxied call to that instance, creating it on
 * demand. set replaces the instance outright; after set(null), the next get builds a new one.
 */
package org.brivefen.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class SingletonProcrastinator<T> implements InvocationHandler {
    public SingletonProcrastinator(Factory<T> factory) {
        this.factory = factory;
    }
    private final Factory<T> factory;

    public T get() {
        if (instance == null) {
            final ALock l = Utils.getGlobalRentrantLock();
            try (final ALock lock=l.open()){
                if (instance == null)
                    instance = factory.create();
            }
        }
        return instance;
    }
    public void set(final T t) {
        this.instance = t;
    }
    volatile T instance;

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        String methodName = method.getName();
        // Closing a never-created instance must not trigger its creation.
        if ("close".equals(methodName) && instance == null)
            return void.class;
        return method.invoke(get(), args);
    }

    public interface Factory<T> {
        T create();
    }
}
