/*
 * Stand-in for the PGX client's StringUtils, written from this library's callers only.
 */
package oracle.pgx.common.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @param value the string
     * @return true when it is null or has no characters
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
