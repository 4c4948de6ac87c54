package mb;

import kotlin.Function;

/**
 * A function that takes 1 arguments.
 */
public interface Function1<P1, R> extends Function<R> {

    /**
     * @param p1 first argument
     * @return the result of invoking this function
     */
    R invoke(P1 p1);

}
