/*
 * Declares a single source of the current time as a long value.
 */
package com.renvato.app.provider;

public interface TimeProvider {

    public long getTime();

}
