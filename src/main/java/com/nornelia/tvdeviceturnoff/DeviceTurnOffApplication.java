/*
 * Application class that records itself in a static field when it is constructed, so the rest of
 * the process can reach the application context, and plants a Timber tree in onCreate so later log
 * calls are emitted.
 */
package com.nornelia.tvdeviceturnoff;

import android.app.Application;
import android.content.Context;

import app.TaggedDebugTree;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class DeviceTurnOffApplication extends Application {
   private static DeviceTurnOffApplication instance;
   public static final DeviceTurnOffApplication.Companion Companion = new DeviceTurnOffApplication.Companion((DefaultConstructorMarker)null);

   public DeviceTurnOffApplication() {
      // Set in the constructor, before onCreate, so the instance is available as soon as Android
      // creates the application.
      instance = this;
   }

   public static final DeviceTurnOffApplication getInstance() {
      return instance;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Timber.Forest.plant(new TaggedDebugTree());
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final Context getAppContext() {
         Context context = DeviceTurnOffApplication.getInstance();
         // Throws NullPointerException if called before any instance has been constructed.
         Intrinsics.checkNotNull(context);
         Context applicationContext = context.getApplicationContext();
         Intrinsics.checkNotNullExpressionValue(applicationContext, "instance!!.applicationContext");
         return applicationContext;
      }
   }
}
