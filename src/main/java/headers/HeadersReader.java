package headers;

import java.io.EOFException;

import k6.w_2;

import s5.g_2;
import s5.l_2;

import y6.d_2;

public final class HeadersReader {
    public static final Companion Companion = new Companion(null);
    private long byteLimit;
    private final d_2 source;

    public HeadersReader(d_2 bufferedSource) {
        l_2.f(bufferedSource, "source");
        this.source = bufferedSource;
        // One budget of 262144 (256 × 1024) shared by every line this reader reads.
        this.byteLimit = 262144;
    }

    public final w_2 readHeaders() throws EOFException {
        w_2.a_2 builder = new w_2.a_2();
        while (true) {
            String readLine = readLine();
            // An empty line ends the header block.
            if (readLine.length() == 0) {
                return builder.e();
            }
            builder.c(readLine);
        }
    }

    public final String readLine() throws EOFException {
        String line = source.O(byteLimit);
        // Each line's length comes off the budget, so later reads get only what remains.
        byteLimit -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 defaultConstructorMarker) {
            this();
        }
    }
}
