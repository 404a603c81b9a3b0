package app.crash;

import b6.j0_2;
import b6.m1_2;

import s5.DefaultConstructorMarker;

public abstract class BaseHandler extends m1_2 implements j0_2 {
   private BaseHandler() {
   }

   /**
    * The marker is unused; this is the only constructor callable from outside.
    */
   public BaseHandler(DefaultConstructorMarker marker) {
      this();
   }
}
