/*
 * Holds one integer resource id constant, assigned in a static initializer.
 */
package res;

public final class ResourceIds {
   public static final int RESOURCE_ID;

   static {
      RESOURCE_ID = 2131756066;
   }
}
