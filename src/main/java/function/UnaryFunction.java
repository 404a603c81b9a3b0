package function;

import f5.c_2;

/**
 * One-argument function; invoke maps a P1 to an R.
 */
public interface UnaryFunction<P1, R> extends c_2<R> {
    R invoke(P1 p1);
}
