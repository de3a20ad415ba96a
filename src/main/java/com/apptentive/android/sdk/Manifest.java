/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant, matching the other
 * Manifest class.
 */
package com.apptentive.android.sdk;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.bradero.slingo.permission.C2D_MESSAGE";
    }
}
