package mb;

import kotlin.Function;

/**
 * A function that takes 2 arguments.
 */
public interface Function2<P1, P2, R> extends Function<R> {

    /**
     * @param p1 first argument
     * @param p2 second argument
     * @return the result of invoking this function
     */
    R invoke(P1 p1, P2 p2);

}
