package org.dalsavik.ttp.fhir.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the service, read once from the classpath file {@value #CONFIG_FILE}.
 */
public final class ConfigManager {
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    public static final String CONFIG_FILE = "ttp-fhir.properties";

    private static final Properties PROPERTIES = load();

    private ConfigManager() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            } else {
                logger.warn("{} not found, using defaults", CONFIG_FILE);
            }
        } catch (IOException e) {
            logger.error("Unable to read " + CONFIG_FILE, e);
        }
        return properties;
    }

    /**
     * @return the value of the key, or the default when the key is not set
     */
    public static String getString(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
