/*
 * Tests HeadersReader on an okio Buffer. It reads header lines up to the blank line, accepting
 * both CRLF and LF endings and leaving the body unread in the source. A byte budget shared by the
 * whole block makes an oversized block fail with EOFException.
 */
package headers;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;

import okhttp3.Headers;
import okio.Buffer;
import org.junit.Test;

public class HeadersReaderTest {
    @Test
    public void readsHeaderBlockUntilBlankLine() throws Exception {
        Buffer source = new Buffer().writeUtf8("Content-Type: text/plain\r\nX-Id: 7\n\nbody");
        Headers headers = new HeadersReader(source).readHeaders();
        assertEquals(2, headers.size());
        assertEquals("text/plain", headers.get("Content-Type"));
        // Reading stops right after the blank line, so the body stays in the source.
        assertEquals("body", source.readUtf8());
    }

    @Test(expected = EOFException.class)
    public void failsPastTheSharedByteBudget() throws Exception {
        // Each line fits 256 KiB alone; together they exceed it.
        Buffer source = new Buffer().writeUtf8("A: " + "a".repeat(200_000) + "\nB: " + "b".repeat(70_000) + "\n\n");
        new HeadersReader(source).readHeaders();
    }
}
