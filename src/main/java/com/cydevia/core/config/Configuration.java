/*
 * Reads configuration.properties from the classpath once, when the class initialises, into one
 * shared Properties object. platform() hands out a view whose getters parse their key on each
 * call.
 */
package com.cydevia.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The settings read once from configuration.properties on the classpath; absent keys are false.
 */
public class Configuration {

    private static final @NotNull Configuration instance = new Configuration();

    private final @NotNull Properties properties = new Properties();

    private Configuration() {
        // A missing resource leaves the properties empty rather than failing, so every getter then
        // returns false.
        InputStream in = Configuration.class.getClassLoader().getResourceAsStream("configuration.properties");
        if (in == null) {
            return;
        }
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Because this runs while the static instance is created, a read failure surfaces as a
            // class initialisation error.
            throw new IllegalStateException(e);
        }
    }

    public static @NotNull Configuration getInstance() {
        return instance;
    }

    public @NotNull Platform platform() {
        return new Platform();
    }

    public class Platform {

        public boolean loggingServiceInterceptorEnabled() {
            // parseBoolean is true only for the text true in any case, so absent or other values
            // read false.
            return Boolean.parseBoolean(properties.getProperty("platform.loggingServiceInterceptorEnabled"));
        }
    }
}
