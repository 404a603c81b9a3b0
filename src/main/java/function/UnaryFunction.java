/*
 * Kotlin Function type whose invoke takes one argument and returns R.
 */
package function;

import kotlin.Function;

public interface UnaryFunction<P1, R> extends Function<R> {
    R invoke(P1 p1);
}
