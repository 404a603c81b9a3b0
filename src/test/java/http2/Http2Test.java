/*
 * Tests http2 Settings and StreamListener.NO_OP. An empty Settings reports -1 for header table
 * size and 65535 for initial window size. set ignores ids such as 10 and -1, and merge copies the
 * other object's values over this one's, keeping ids the other leaves unset.
 */
package http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okio.Buffer;
import org.junit.Test;

public class Http2Test {
    @Test
    public void settingsSetMergeAndDefaults() {
        Settings settings = new Settings();
        assertEquals(-1, settings.getHeaderTableSize());
        assertEquals(65535, settings.getInitialWindowSize());
        // Ids 10 and -1 are dropped, so only ids 1 and 7 count toward size.
        settings.set(1, 100).set(7, 5).set(10, 9).set(-1, 9);
        assertEquals(2, settings.size());

        Settings other = new Settings().set(1, 200).set(4, 7);
        settings.merge(other);
        assertEquals(200, settings.getHeaderTableSize());
        assertEquals(5, settings.getInitialWindowSize());
        assertEquals(7, settings.getMaxConcurrentStreams());
        // Id 5 is unset, so the default passed in, 3, is returned.
        assertEquals(3, settings.getMaxFrameSize(3));
        // After the merge, ids 1, 4 and 7 are set.
        assertEquals(3, settings.size());
    }

    @Test
    public void noOpListenerSkipsTheData() throws Exception {
        Buffer source = new Buffer().writeUtf8("abcdef");
        // Four of the six bytes are read and discarded, leaving "ef"; true is returned.
        assertTrue(StreamListener.NO_OP.onData(3, source, 4, false));
        assertEquals("ef", source.readUtf8());
    }
}
