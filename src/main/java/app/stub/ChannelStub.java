/*
 * Immutable base for gRPC stubs that pairs a Channel with CallOptions. Each with method derives
 * new CallOptions and asks the subclass, through build, for a fresh stub of its own type S, so the
 * current stub stays unchanged.
 */
package app.stub;

import java.util.concurrent.Executor;

import com.google.common.base.Preconditions;

import io.grpc.CallCredentials;
import io.grpc.CallOptions;
import io.grpc.Channel;

public abstract class ChannelStub<S extends ChannelStub<S>> {
   private final Channel channel;
   private final CallOptions callOptions;

   protected ChannelStub(Channel channel, CallOptions callOptions) {
      // A null channel or null options fails here with a NullPointerException that names the
      // argument.
      this.channel = Preconditions.checkNotNull(channel, "channel");
      this.callOptions = Preconditions.checkNotNull(callOptions, "callOptions");
   }

   protected abstract S build(Channel channel, CallOptions callOptions);

   public final CallOptions getCallOptions() {
      return this.callOptions;
   }

   public final S withCallCredentials(CallCredentials credentials) {
      return this.build(this.channel, this.callOptions.withCallCredentials(credentials));
   }

   public final S withExecutor(Executor executor) {
      return this.build(this.channel, this.callOptions.withExecutor(executor));
   }

   public interface Factory<T extends ChannelStub<T>> {
      T create(Channel channel, CallOptions callOptions);
   }
}
