package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services is there but needs repair. The
 * advertising-id stand-in never throws it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
