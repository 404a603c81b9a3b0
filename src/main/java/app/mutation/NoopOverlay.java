/*
 * A stateless Overlay shared through one instance: overlay returns the mutated value unchanged,
 * computeView passes the write time and base to ServerTimestamps.valueOf, and discard returns
 * null.
 */
package app.mutation;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

import com.google.firebase.firestore.model.ServerTimestamps;

public class NoopOverlay implements Overlay {

  private static final NoopOverlay INSTANCE = new NoopOverlay();

  
  /**
   * Private, so INSTANCE is the only object.
   */
  private NoopOverlay() {}

  public static NoopOverlay getInstance() {
    return INSTANCE;
  }

  @Override
  public Value overlay(Value base, Value overlay) {
    return overlay;
  }

  @Override
  public Value computeView(Value base, Timestamp localWriteTime) {
    return ServerTimestamps.valueOf(localWriteTime, base);
  }

  @Override
  public Value discard(Value base) {
    return null;
  }
}
