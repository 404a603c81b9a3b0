package app.stub;

import java.util.concurrent.Executor;

import w4.b_2;
import w4.c_2;
import w4.d_2;

import z2.l_2;

public abstract class ChannelStub<S extends ChannelStub<S>> {
   private final d_2 channel;
   private final c_2 callOptions;

   protected ChannelStub(d_2 channel, c_2 callOptions) {
      this.channel = l_2.o(channel, "channel");
      this.callOptions = l_2.o(callOptions, "callOptions");
   }

   /**
    * Subclasses return their own type S, so the with-methods chain without casts.
    */
   protected abstract S build(d_2 channel, c_2 callOptions);

   public final c_2 getCallOptions() {
      return this.callOptions;
   }

   /**
    * Leaves this stub unchanged, since its fields are final, and hands the same channel to build.
    */
   public final S withInterceptors(b_2 interceptor) {
      return this.build(this.channel, this.callOptions.k(interceptor));
   }

   public final S withExecutor(Executor executor) {
      return this.build(this.channel, this.callOptions.m(executor));
   }

   public interface Factory<T extends ChannelStub<T>> {
      T create(d_2 channel, c_2 callOptions);
   }
}
