/*
 * Checks that ChannelStub's with-methods return new stubs that carry each added call option and
 * keep earlier ones, while the stub they came from keeps its own options. TestStub is the smallest
 * subclass, and the Channel throws on every call, so only options are exercised.
 */
package app.stub;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import io.grpc.CallCredentials;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.MethodDescriptor;
import java.util.concurrent.Executor;
import org.junit.Test;

public class ChannelStubTest {
    static final class TestStub extends ChannelStub<TestStub> {
        TestStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected TestStub build(Channel channel, CallOptions callOptions) {
            return new TestStub(channel, callOptions);
        }
    }

    private final Channel channel = new Channel() {
        @Override
        public <Q, R> ClientCall<Q, R> newCall(MethodDescriptor<Q, R> method, CallOptions options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String authority() {
            return "localhost";
        }
    };

    @Test
    public void withCallsChainIntoNewStubs() {
        CallCredentials credentials = new CallCredentials() {
            @Override
            public void applyRequestMetadata(RequestInfo info, Executor executor, MetadataApplier applier) {
            }
        };
        // Runs each task on the calling thread; here only its identity is compared.
        Executor executor = Runnable::run;
        TestStub stub = new TestStub(channel, CallOptions.DEFAULT);
        TestStub chained = stub.withCallCredentials(credentials).withExecutor(executor);
        // The executor call came second, yet the credentials set before it are still present.
        assertSame(credentials, chained.getCallOptions().getCredentials());
        assertSame(executor, chained.getCallOptions().getExecutor());
        assertNull(stub.getCallOptions().getCredentials());
    }
}
