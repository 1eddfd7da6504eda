/*
 * Reports an asynchronous outcome: either onSuccess with the value, or onError with the failure.
 */
package com.renvato.app.logic;

public interface Callback<T> {
    void onSuccess(T response);
    void onError(Throwable error);
}
