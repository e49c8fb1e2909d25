package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services is missing on this device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
