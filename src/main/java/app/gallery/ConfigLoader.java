/*
 * Lazily creates one shared holder of key-value settings read from the classpath resource
 * conf.properties, and looks values up by key.
 */
package app.gallery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {
    private Properties properties;
    private static ConfigLoader instance = null;

    public static ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    private ConfigLoader() {
        properties = new Properties();

        InputStream inputStream = ConfigLoader.class.getResourceAsStream("/conf.properties");

        // A read failure is only printed, so the properties may stay empty and getConfig then
        // returns null for keys that were not read.
        try {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getConfig(String key) {
        return properties.getProperty(key);
    }
}
