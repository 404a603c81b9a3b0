/*
 * Stores up to ten integer settings by id, with a bit mask recording which ids were set so the
 * getters can fall back to defaults. set fills a slot and marks its bit, and merge copies only the
 * marked slots from another instance.
 */
package http2;

public final class Settings {
   /**
    * Bit n is 1 exactly when values[n] was assigned through set.
    */
   private int setMask;
   private final int[] values = new int[10];
   public static final Settings.Companion Companion = new Settings.Companion();

   public final int size() {
      return Integer.bitCount(this.setMask);
   }

   /**
    * Applies no default: an id that was never set reads as 0, since the array starts zeroed.
    */
   public final int getOrDefault(int id) {
      return this.values[id];
   }

   public final int getHeaderTableSize() {
      return (2 & this.setMask) != 0 ? this.values[1] : -1;
   }

   public final int getInitialWindowSize() {
      // Id 7 is tested through mask bit 128 (1 << 7), and an unset value gives 65535.
      return (128 & this.setMask) != 0 ? this.values[7] : '\uffff';
   }

   public final int getMaxConcurrentStreams() {
      return (16 & this.setMask) != 0 ? this.values[4] : Integer.MAX_VALUE;
   }

   public final int getMaxFrameSize(int defaultValue) {
      return (32 & this.setMask) != 0 ? this.values[5] : defaultValue;
   }

   public final boolean isSet(int id) {
      return (1 << id & this.setMask) != 0;
   }

   /**
    * Ids outside 0 to 9 are ignored, so set(10, x) changes nothing but still returns this for
    * chaining.
    */
   public final Settings set(int id, int value) {
      if (id >= 0) {
         int[] values = this.values;
         if (id < values.length) {
            this.setMask = 1 << id | this.setMask;
            this.values[id] = value;
         }
      }

      return this;
   }

   /**
    * For each id that other has set, its value overwrites this one's; ids that other has not set
    * keep their current value and mask bit.
    */
   public final void merge(Settings other) {
      int id = 0;

      for(int count = 10; id < count; ++id) {
         if (other.isSet(id)) {
            this.set(id, other.getOrDefault(id));
         }
      }

   }

   public static final class Companion {
      private Companion() {
      }
   }
}
