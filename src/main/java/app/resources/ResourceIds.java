/*
 * Holds three integer resource ids as static constants, assigned once in the static initializer.
 */
package app.resources;

// Raw resource ids
public final class ResourceIds {
   public static final int firstResId;
   public static final int secondResId;
   public static final int thirdResId;

   static {
      firstResId = 2131296258;
      secondResId = 2131296288;
      thirdResId = 2131296300;
   }
}
