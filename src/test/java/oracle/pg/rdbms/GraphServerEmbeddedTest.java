/*
 * Checks that the embedded instance from GraphServer points at the base URL Pgx reserves for a
 * server inside this JVM.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.pgx.api.Pgx;

import org.junit.jupiter.api.Test;

class GraphServerEmbeddedTest {

    @Test
    void embeddedInstanceIsAtTheEmbeddedUrl() {
        assertEquals(Pgx.EMBEDDED_URL, GraphServer.getEmbeddedInstance().getBaseUrl());
    }
}
