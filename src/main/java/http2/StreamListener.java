/*
 * Defines callbacks for incoming stream events: data, reset, request headers and response headers.
 * NO_OP is a ready-made implementation that returns true for every event and consumes each data
 * frame, so the source stays in step with the stream.
 */
package http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;

import okio.BufferedSource;

public interface StreamListener {
   /**
    * DEFAULT is the holder object, not a listener; NO_OP is the usable do-nothing instance.
    */
   StreamListener.Listeners DEFAULT = StreamListener.Listeners.INSTANCE;
   StreamListener NO_OP = new StreamListener.Listeners.NoopListener();

   boolean onData(int streamId, BufferedSource source, int length, boolean inFinished) throws IOException;

   void onReset(int streamId, ErrorCode errorCode);

   boolean onRequestHeaders(int streamId, List<Header> requestHeaders);

   boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean outFinished);

   public static final class Listeners {
      /**
       * This is the only instance, since the constructor is private.
       */
      static final StreamListener.Listeners INSTANCE = new StreamListener.Listeners();

      private Listeners() {
      }

      // Accepts everything and discards any incoming data.
      private static final class NoopListener implements StreamListener {
         @Override
         public void onReset(int streamId, ErrorCode errorCode) {
         }

         @Override
         public boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean outFinished) {
            return true;
         }

         @Override
         public boolean onRequestHeaders(int streamId, List<Header> requestHeaders) {
            return true;
         }

         @Override
         public boolean onData(int streamId, BufferedSource source, int length, boolean inFinished) throws IOException {
            // Skips exactly length bytes, so the next read from source starts past this frame's
            // data. Okio's skip throws if the source ends first.
            source.skip((long)length);
            return true;
         }
      }
   }
}
