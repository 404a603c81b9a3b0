/*
 * Reads header lines from a buffered source up to a blank line and collects them into Headers. All
 * lines share one 256 KiB limit that shrinks after each line. An oversized header block therefore
 * makes readUtf8LineStrict throw instead of buffering without bound.
 */
package headers;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import okio.BufferedSource;

public final class HeadersReader {
    public static final Companion Companion = new Companion(null);
    private long byteLimit;
    private final BufferedSource source;

    public HeadersReader(BufferedSource bufferedSource) {
        Intrinsics.checkNotNullParameter(bufferedSource, "source");
        this.source = bufferedSource;
        this.byteLimit = 262144;
    }

    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String readLine = readLine();
            // An empty line ends the header block; it is consumed but not added.
            if (readLine.length() == 0) {
                return builder.build();
            }
            // Headers.Builder.add splits the line at its colon and rejects a line without one.
            builder.add(readLine);
        }
    }

    public final String readLine() throws IOException {
        String line = source.readUtf8LineStrict(byteLimit);
        // The returned line's length, without its terminator, is taken off the shared limit; for
        // multibyte text this is fewer than the bytes read.
        byteLimit -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
