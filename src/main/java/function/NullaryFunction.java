/*
 * Kotlin Function type whose invoke takes no arguments and returns R.
 */
package function;

import kotlin.Function;

public interface NullaryFunction<R> extends Function<R> {
    R invoke();
}
