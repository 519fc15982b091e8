/*
 * Measures how long a service call spends outside the service's own method and reports slow calls
 * to a static callback. The outer proxy pushes a timing record onto a per-thread stack. The inner
 * proxy times the core call when the invoked method matches the record on top. When the outer call
 * ends, the record is popped and the inner time is subtracted. Results under 10000 are dropped.
 * When the configuration flag is off, both factory methods return the object they were given.
 */
package com.cydevia.hivemind;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.hivemind.impl.ConstructableServicePoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggingServiceInterceptor {

    /**
     * Read once at class load, so changing the configuration later has no effect on this class.
     */
    private static final boolean enabled = Configuration.getInstance().platform()
            .loggingServiceInterceptorEnabled();

    /**
     * Static, so one callback serves every interceptor instance; while null, timings are computed
     * but not reported.
     */
    public static @Nullable Callback callback;

    /**
     * Each thread gets its own stack, so calls on different threads never share records.
     */
    final private @NotNull ThreadLocal<ThreadLocalHandler> threadLocalHandler = new ThreadLocal<ThreadLocalHandler>() {

        @Override
        protected ThreadLocalHandler initialValue() {
            return new ThreadLocalHandler();
        }
    };

    public Object createOuterProxy(final Object top, @NotNull final ConstructableServicePoint servicePoint) {
        if (!enabled) {
            return top;
        }

        Class serviceInterface = servicePoint.getServiceInterface();

        return Proxy.newProxyInstance(
                serviceInterface.getClassLoader(),
                new Class[] { servicePoint.getServiceInterface() },
                new InvocationHandler() {

                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        ThreadLocalHandler handler = threadLocalHandler.get();

                        try {
                            handler.outerStarted(method);
                            // Unwrapping the InvocationTargetException makes callers see the
                            // service's own exception; the finally block pops the record even on
                            // failure, keeping the stack balanced.
                            return method.invoke(top, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            handler.outerEnded();
                        }
                    }
                });
    }

    public Object createInnerProxy(final Object core, @NotNull final ConstructableServicePoint servicePoint) {
        if (!enabled) {
            return core;
        }

        Class serviceInterface = servicePoint.getServiceInterface();

        return Proxy.newProxyInstance(
                serviceInterface.getClassLoader(),
                new Class[] { servicePoint.getServiceInterface() },
                new InvocationHandler() {

                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        ThreadLocalHandler handler = threadLocalHandler.get();
                        try {
                            handler.innerStarted(method);
                            return method.invoke(core, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            handler.innerEnded();
                        }
                    }
                });
    }

    public interface Callback {
        void log(@NotNull String method, long time);
    }

    private static class Data {
        
        public final @NotNull Method method;
        /**
         * Starts timing when the record is created, that is, when the outer proxy is entered.
         */
        public final @NotNull MeasureTime outerTime; 
        public @Nullable MeasureTime innerTime;
        public long innerElapsed;

        public Data(@NotNull Method method) {
            this.outerTime = new MeasureTime();
            // A value of -1 marks that no inner time has been recorded for this record yet.
            this.innerElapsed = -1;
            this.method = method;
        }
    }

    private static class ThreadLocalHandler  {
        final private @NotNull Deque<Data> stack = new ArrayDeque<Data>();

        public void outerStarted(@NotNull Method method) {
            stack.push(new Data(method));
        }

        public void innerStarted(@NotNull Method method) {
            Data data = stack.peek();
            // Only the first inner call of the same method under this record is timed, so repeated
            // or nested inner calls cannot restart or overwrite the measurement.
            if (method.equals(data.method) && data.innerElapsed < 0 && data.innerTime == null) {
                data.innerTime = new MeasureTime();
            }
        }

        public void innerEnded() {
            Data data = stack.peek();
            // Skips inner calls that were not timed, leaving any earlier measurement in place.
            if (data.innerTime != null) {
                data.innerElapsed = data.innerTime.getElapsedTime();
                data.innerTime = null;
            }
        }

        public void outerEnded() {
            Data data = stack.pop();
            // time spent in the interceptor chain, without the time of the service itself
            long time = data.outerTime.getElapsedTime();
            // Zero or -1 leaves the full outer time; for example, outer 25000 minus inner 18000
            // gives 7000.
            if (data.innerElapsed > 0) {
                time -= data.innerElapsed;
            }

            // With the 7000 from that example the call is not reported, while 12000 would be.
            if (time < 10000) {
                return;
            }

            if (callback != null) {
                // Reports the method as its declaring class's simple name, a dot and the method
                // name.
                callback.log(data.method.getDeclaringClass().getSimpleName() + "." + data.method.getName(), time);
            }
        }
    }
}
