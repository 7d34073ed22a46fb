/*
 * Generic single-method callback that takes an S and returns an R.
 */
package uk.co.weltevik.minerva.util;

public interface ICallback<S, R> {

    R execute(S s);

}
