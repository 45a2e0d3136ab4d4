/*
 * Stand-in for the PGX client's ClientConfig, written from this library's callers only.
 */
package oracle.pgx.config;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings of a PGX client, kept by field.
 */
public class ClientConfig {

    /**
     * The settings a client config holds.
     */
    public enum Field {
        BASE_URL,
        ACCESS_TOKEN
    }

    private final Map<Field, Object> values = new EnumMap<>(Field.class);

    /**
     * Makes a config from the given settings.
     *
     * @param values the settings, copied
     * @return the config
     */
    public static ClientConfig parse(Map<Field, Object> values) {
        ClientConfig config = new ClientConfig();
        config.values.putAll(values);
        return config;
    }

    /**
     * @return the settings, which the caller may change
     */
    public Map<Field, Object> getValues() {
        return values;
    }

    /**
     * @return the base URL, or null when none is set
     */
    public String getBaseUrl() {
        Object baseUrl = values.get(Field.BASE_URL);
        return baseUrl == null ? null : baseUrl.toString();
    }
}
