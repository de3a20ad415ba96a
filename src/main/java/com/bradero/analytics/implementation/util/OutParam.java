package com.bradero.analytics.implementation.util;

/**
 * Carries a result out of a method that already returns something else.
 */
public class OutParam {

    /**
     * Starts false; the called method sets it.
     */
    public boolean boolValue;
}
