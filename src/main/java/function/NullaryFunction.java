package function;

import f5.c_2;

/**
 * Zero-argument function; invoke takes nothing and returns an R.
 */
public interface NullaryFunction<R> extends c_2<R> {
    R invoke();
}
