/*
 * Feeds PartialResponseParser bodies in which each object follows its decimal byte count and a
 * newline. readNext must return whole objects and null at a clean end. A stream cut inside an
 * object, cut after a bare count, or cut while reading an object raw through getInputStream must
 * throw EOFException. A count that is not a number must throw IOException.
 */
package com.landarix.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Byte-count-prefixed objects: whole ones are read, a stream cut short is an error. */
public class PartialResponseParserTest {

    private static PartialResponseParser parser(String body) {
        return new PartialResponseParser(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test(timeout = 5000)
    public void wholeObjectsAreReadAndACutStreamFails() throws Exception {
        // {"Done":true} is 13 bytes and null is 4, so both counts match exactly.
        PartialResponseParser whole = parser("13\n{\"Done\":true}4\nnull");
        assertEquals("{\"Done\":true}", whole.readNext());
        assertEquals("null", whole.readNext());
        // null comes only at a clean end, right after a whole object.
        assertNull(whole.readNext());

        assertCut(parser("13\n{\"Done\":tr"));
        // A count with neither a newline nor a body.
        assertCut(parser("13"));
        PartialResponseParser response = parser("13\n{\"Done\":true}20\n{\"Status\":");
        assertEquals("{\"Done\":true}", response.readNext());
        // parseMessageSize consumes "20\n", so getInputStream yields the object bytes. Only 10 of
        // the promised 20 follow, so reading hits the cut.
        response.parseMessageSize();
        InputStream in = response.getInputStream();
        try {
            while (in.read() >= 0) {
                // reads until the cut
            }
            fail("the cut response read as whole");
        } catch (EOFException expected) {
        }
        try {
            // This catch takes any IOException, including EOFException.
            parser("1x\n{").readNext();
            fail("a bad size was read");
        } catch (IOException expected) {
        }
    }

    private static void assertCut(PartialResponseParser parser) throws IOException {
        try {
            parser.readNext();
            fail("a cut object was read");
        } catch (EOFException expected) {
        }
    }
}
