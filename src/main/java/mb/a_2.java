package mb;

import kotlin.Function;

/**
 * A function that takes no arguments.
 */
public interface a_2<R> extends Function<R> {

    /** @return the result of invoking this function */
    R b();

}
