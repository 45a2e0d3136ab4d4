/*
 * Stand-in for the PGX client's JsonUtil, written from this library's callers only; Jackson does the
 * work.
 */
package oracle.pgx.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * JSON helpers.
 */
public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * @param value the value
     * @return its JSON text
     * @throws IOException when it cannot be written as JSON
     */
    public static String toJson(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * @param in the JSON text
     * @param type the type to read it as
     * @param <T> that type
     * @return the value read
     * @throws IOException when it cannot be read
     */
    public static <T> T readValue(InputStream in, TypeReference<T> type) throws IOException {
        return MAPPER.readValue(in, type);
    }
}
