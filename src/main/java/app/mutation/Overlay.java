/*
 * Merges old and mutated values, computes a view at a write time, or discards.
 */
package app.mutation;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

public interface Overlay {

  Value overlay(Value oldDocument, Value mutatedDocument);

  Value computeView(Value savedDocument, Timestamp localWriteTime);

  Value discard(Value newDocument);
}
