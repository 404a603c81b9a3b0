/*
 * Abstract base for a main-thread coroutine dispatcher that also supports delays; subclasses can
 * build it only through the marker constructor.
 */
package app.crash;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class BaseHandler extends MainCoroutineDispatcher implements Delay {
   private BaseHandler() {
   }

   public BaseHandler(DefaultConstructorMarker marker) {
      this();
   }
}
