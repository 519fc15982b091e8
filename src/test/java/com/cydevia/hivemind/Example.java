/*
 * Runs a demo that installs a callback printing each report, builds the default registry, fetches
 * the Echo service and echoes three texts. The core rejects the last text. The slow core and slow
 * interceptor give the reports measurable times: 200 ms in the core and 20 ms per interceptor
 * call.
 */
package com.cydevia.hivemind;

import java.util.List;

import org.apache.hivemind.InterceptorStack;
import org.apache.hivemind.Registry;
import org.apache.hivemind.ServiceInterceptorFactory;
import org.apache.hivemind.impl.RegistryBuilder;
import org.apache.hivemind.internal.Module;
import org.jetbrains.annotations.NotNull;

/**
 * Calls the example module's Echo service, built with model="logging", and prints each report.
 */
public class Example {

    public interface Echo {
        String echo(String text);
    }

    /** The core: takes 200 ms and refuses empty text. */
    public static class SlowEcho implements Echo {

        public String echo(String text) {
            sleep(200);
            // Checked after the sleep, so the rejected call still spends the full 200 ms in the
            // core.
            if (text.length() == 0) {
                throw new IllegalArgumentException("empty text");
            }
            return text;
        }
    }

    /** An interceptor that takes 20 ms on each call. */
    public static class SlowInterceptorFactory implements ServiceInterceptorFactory {

        public void createInterceptor(InterceptorStack stack, Module module, List parameters) {
            // peek gives the current top of the stack, the next object in the chain, which this
            // wrapper calls after its own delay.
            final Echo next = (Echo) stack.peek();
            stack.push(new Echo() {

                public String echo(String text) {
                    sleep(20);
                    return next.echo(text);
                }
            });
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the checked interrupt in an unchecked exception so that echo keeps the Echo
            // signature.
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        // Set before the registry and service exist, so the very first call already reports
        // through it.
        LoggingServiceInterceptor.callback = new LoggingServiceInterceptor.Callback() {

            public void log(@NotNull String method, long time) {
                System.out.println("report: " + method + " " + time + " ns");
            }
        };
        Registry registry = RegistryBuilder.constructDefaultRegistry();
        Echo echo = (Echo) registry.getService(Echo.class);
        for (String text : new String[] { "hello", "world", "" }) {
            try {
                System.out.println("'" + text + "' -> " + echo.echo(text));
            } catch (IllegalArgumentException e) {
                // The empty text ends up here: the core's exception passes back through the
                // proxies to the caller.
                System.out.println("'" + text + "' -> " + e);
            }
        }
        registry.shutdown();
    }
}
