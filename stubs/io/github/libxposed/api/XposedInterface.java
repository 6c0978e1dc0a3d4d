/*
 * Stand-in for the libxposed API's XposedInterface (the framework side of a modern Xposed module),
 * which no registry here serves. It holds only the members this project calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface XposedInterface {
    HookBuilder hook(Executable origin);

    Invoker<?, Method> getInvoker(Method method);

    <T> CtorInvoker<T> getInvoker(Constructor<T> constructor);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    /** Runs one hooked call: the next hooker, or the original at the end of the chain. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }

    interface Invoker<T extends Invoker<T, U>, U extends Executable> {
        enum Type { ORIGIN, CHAIN }

        T setType(Type type);

        Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalAccessException;
    }

    interface CtorInvoker<T> extends Invoker<CtorInvoker<T>, Constructor<T>> {
        /** Allocates subClass and runs only this invoker's constructor on it. */
        <U> U newInstanceSpecial(Class<U> subClass, Object... args)
                throws InvocationTargetException, IllegalAccessException, InstantiationException;
    }
}
