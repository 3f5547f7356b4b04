package app.dependency;

import java.util.Properties;

/**
 * The settings of a scan, read from properties: each getter gives the default where the key is absent or blank.
 */
public class ScanConfiguration {

    private final Properties properties;

    public ScanConfiguration(Properties properties) {
        this.properties = properties;
    }

    public String getString(String defaultValue, String key) {
        String value = properties.getProperty(key);
        // Values are trimmed, and a value that is only whitespace counts as absent.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public boolean getBoolean(boolean defaultValue, String key) {
        String value = getString(null, key);
        // Any value other than "true", in any letter case, gives false, so "yes" is false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInteger(int defaultValue, String key) {
        String value = getString(null, key);
        // A value that is not a number throws NumberFormatException; " 8 " gives 8 because it is
        // trimmed first.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
