package mb;

import kotlin.Function;

/**
 * A function that takes 1 arguments.
 */
public interface l_2<P1, R> extends Function<R> {

    /**
     * @param p1 first argument
     * @return the result of invoking this function
     */
    R g(P1 p1);

}
