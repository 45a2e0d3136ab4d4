/*
 * Checks that appendPath puts exactly one slash between the base path and the added segment,
 * whatever slashes either side brings. It also checks that a base without a path yields a path
 * starting at the root, and that the base's query stays after the new path.
 */
package oracle.pg.rdbms.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

class AbstractHttpClientTest {

    @Test
    void appendPathJoinsWithOneSlashAndKeepsTheQuery() {
        assertEquals(URI.create("http://h:1/a/b"), AbstractHttpClient.appendPath(URI.create("http://h:1/a/"), "/b"));
        assertEquals(URI.create("http://h:1/a/b"), AbstractHttpClient.appendPath(URI.create("http://h:1/a"), "b"));
        assertEquals(URI.create("http://h:1/b"), AbstractHttpClient.appendPath(URI.create("http://h:1"), "b"));
        assertEquals(URI.create("http://h:1/a/b/c?x=1"),
                AbstractHttpClient.appendPath(URI.create("http://h:1/a/?x=1"), "b/c"));
    }
}
