package mb;

import cb.c_2;

/**
 * A function that takes no arguments.
 */
public interface a_2<R> extends c_2<R> {

    /** @return the result of invoking this function */
    R b();

}
