/*
 * Stand-in for the libxposed API's XposedModule, the base class the Xposed framework loads from
 * META-INF/xposed/java_init.list. No registry here serves the real one, and no framework runs on
 * these machines: hook() records each hooker, and call() runs a hooked method through its hookers
 * in priority order and then the original by reflection, as the framework would.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class XposedModule implements XposedInterface {
    private final Map<Executable, List<Hook>> hooks = new LinkedHashMap<>();

    /** What the framework hands to onPackageLoaded for each scoped app process. */
    public interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    /** What the framework hands to onSystemServerLoaded. */
    public interface SystemServerLoadedParam {
        ClassLoader getClassLoader();
    }

    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public void onSystemServerLoaded(SystemServerLoadedParam param) {
    }

    private static final class Hook {
        int priority;
        Hooker hooker;
    }

    /** The executables hooked so far, in the order their first hooker came. */
    public synchronized List<Executable> hookedExecutables() {
        return new ArrayList<>(hooks.keySet());
    }

    @Override
    public HookBuilder hook(Executable origin) {
        Hook hook = new Hook();
        return new HookBuilder() {
            @Override
            public HookBuilder setPriority(int priority) {
                hook.priority = priority;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                hook.hooker = hooker;
                synchronized (XposedModule.this) {
                    List<Hook> list = hooks.computeIfAbsent(origin, k -> new ArrayList<>());
                    list.add(hook);
                    list.sort(Comparator.comparingInt((Hook h) -> h.priority).reversed());
                }
                return () -> {
                    synchronized (XposedModule.this) {
                        List<Hook> list = hooks.get(origin);
                        if (list != null && list.remove(hook) && list.isEmpty()) hooks.remove(origin);
                    }
                };
            }
        };
    }

    /** Calls origin as a hooked call: each hooker in turn, then the original method. */
    public Object call(Executable origin, Object thisObject, Object... args) throws Throwable {
        List<Hook> list;
        synchronized (this) {
            list = new ArrayList<>(hooks.getOrDefault(origin, List.of()));
        }
        // Hookers run only when a call goes through call() or a CHAIN invoker; calling the hooked
        // method directly runs it unhooked, whereas under the framework the hook takes every call.
        return new CallChain(origin, list, 0, thisObject, args).proceed();
    }

    private static Object invokeOrigin(Executable origin, Object thisObject, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        origin.setAccessible(true);
        if (origin instanceof Method) return ((Method) origin).invoke(thisObject, args);
        try {
            return ((Constructor<?>) origin).newInstance(args);
        } catch (InstantiationException e) {
            throw new InvocationTargetException(e);
        }
    }

    private static final class CallChain implements Chain {
        private final Executable origin;
        private final List<Hook> hooks;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        CallChain(Executable origin, List<Hook> hooks, int index, Object thisObject, Object[] args) {
            this.origin = origin;
            this.hooks = hooks;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            if (index < hooks.size()) {
                return hooks.get(index).hooker.intercept(
                        new CallChain(origin, hooks, index + 1, thisObject, newArgs));
            }
            try {
                return invokeOrigin(origin, thisObject, newArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private final class ExecInvoker<U extends Executable> implements CtorInvoker<Object> {
        private final U target;
        private Invoker.Type type = Invoker.Type.CHAIN;

        ExecInvoker(U target) {
            this.target = target;
        }

        @Override
        public ExecInvoker<U> setType(Invoker.Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalAccessException {
            if (type == Invoker.Type.ORIGIN) return invokeOrigin(target, thisObject, args);
            try {
                return call(target, thisObject, args);
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new InvocationTargetException(t);
            }
        }

        @Override
        public <S> S newInstanceSpecial(Class<S> subClass, Object... args)
                throws InvocationTargetException, IllegalAccessException, InstantiationException {
            if (target.getDeclaringClass() != Object.class) {
                // Running another constructor on an allocated object needs the runtime itself.
                throw new InstantiationException("only Object's constructor can run here");
            }
            try {
                java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                return subClass.cast(((sun.misc.Unsafe) field.get(null)).allocateInstance(subClass));
            } catch (NoSuchFieldException e) {
                throw new InstantiationException(e.toString());
            }
        }
    }

    @Override
    public Invoker<?, Method> getInvoker(Method method) {
        return new MethodInvoker(new ExecInvoker<>(method));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> CtorInvoker<T> getInvoker(Constructor<T> constructor) {
        return (CtorInvoker<T>) (CtorInvoker<?>) new ExecInvoker<>(constructor);
    }

    private static final class MethodInvoker implements Invoker<MethodInvoker, Method> {
        private final ExecInvoker<Method> inner;

        MethodInvoker(ExecInvoker<Method> inner) {
            this.inner = inner;
        }

        @Override
        public MethodInvoker setType(Invoker.Type type) {
            inner.setType(type);
            return this;
        }

        @Override
        public Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalAccessException {
            return inner.invoke(thisObject, args);
        }
    }

    /**
     * This stub does nothing and always reports success; the framework actually deoptimizes the
     * executable so that callers that inlined it reach the hook.
     */
    @Override
    public boolean deoptimize(Executable executable) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}
