/*
 * Coroutine exception handler that, only on API 26 and 27, passes an exception to the pre-handler
 * returned by Thread.getUncaughtExceptionPreHandler, which it reaches by reflection. The method
 * lookup runs on first use, and its outcome is cached in _preHandler. On other API levels, or when
 * no handler is obtained, the exception is not passed on.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ThreadExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   // Holds this instance until the pre-handler lookup has run, then the found method or null
   private volatile Object _preHandler;

   public ThreadExceptionHandler() {
      super(CoroutineExceptionHandler.Key);
      this._preHandler = this;
   }

   private final Method getPreHandler() {
      Object current = this._preHandler;
      // Any value other than this, null included, marks a finished lookup, so a failed lookup is
      // not retried.
      if (current != this) {
         return (Method)current;
      }
      Method result = null;
      try {
         Method preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
         // Only a public static method is kept, because it is later invoked with a null receiver.
         if (Modifier.isPublic(preHandler.getModifiers()) && Modifier.isStatic(preHandler.getModifiers())) {
            result = preHandler;
         }
      } catch (Throwable ignored) {
      }

      this._preHandler = result;
      return result;
   }

   @Override
   public void handleException(CoroutineContext context, Throwable exception) {
      if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28) {
         Method preHandler = this.getPreHandler();
         Object defaultHandler = null;
         if (preHandler != null) {
            try {
               defaultHandler = preHandler.invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
         }

         Thread.UncaughtExceptionHandler handler = null;
         // instanceof also rejects null, so a missing handler is skipped.
         if (defaultHandler instanceof Thread.UncaughtExceptionHandler) {
            handler = (Thread.UncaughtExceptionHandler)defaultHandler;
         }

         if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
         }
      }
   }
}
