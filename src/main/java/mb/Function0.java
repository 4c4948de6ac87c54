package mb;

import kotlin.Function;

/**
 * A function that takes no arguments.
 */
public interface Function0<R> extends Function<R> {

    /** @return the result of invoking this function */
    R invoke();

}
