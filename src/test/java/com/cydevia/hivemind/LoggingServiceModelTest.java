/*
 * Checks the logging model through Example's Echo service. Each test installs a recording
 * callback, builds a fresh registry and takes the service, then asserts on the recorded method
 * names and the last time. The callback is static, so tearDown clears it and shuts the registry
 * down before the next test.
 */
package com.cydevia.hivemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.hivemind.Registry;
import org.apache.hivemind.impl.RegistryBuilder;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggingServiceModelTest {

    private final List<String> methods = new ArrayList<String>();
    private long time;
    private Registry registry;
    private Example.Echo echo;

    @Before
    public void setUp() {
        LoggingServiceInterceptor.callback = new LoggingServiceInterceptor.Callback() {

            public void log(@NotNull String method, long time) {
                methods.add(method);
                // Only the latest time is kept, while the method names accumulate.
                LoggingServiceModelTest.this.time = time;
            }
        };
        registry = RegistryBuilder.constructDefaultRegistry();
        echo = (Example.Echo) registry.getService(Example.Echo.class);
    }

    @After
    public void tearDown() {
        LoggingServiceInterceptor.callback = null;
        registry.shutdown();
    }

    /** One report a call: the interceptor's 20 ms, without the core's 200 ms. */
    @Test
    public void reportsTheTimeInTheInterceptors() {
        assertEquals("hello", echo.echo("hello"));
        assertEquals(1, methods.size());
        assertEquals("Echo.echo", methods.get(0));
        // Bounds are in nanoseconds: 20000000 is the interceptor's 20 ms and 200000000 is the
        // core's 200 ms, which the report must not include.
        assertTrue(time >= 20000000L);
        assertTrue(time < 200000000L);
    }

    @Test
    public void passesTheServicesExceptionOnAndGoesOnTiming() {
        try {
            echo.echo("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Cleared so that the count below covers only the call made after the failure.
        methods.clear();
        echo.echo("again");
        assertEquals(1, methods.size());
    }
}
