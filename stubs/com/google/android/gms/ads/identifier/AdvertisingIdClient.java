package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Stand-in for the advertising-id client of Google Play services, an ad service that gives an id
 * only through Google's signed Play services app. The id comes from the system property
 * "advertising.id"; without it this behaves as a device without Play services.
 */
public class AdvertisingIdClient {
    public static final String ID_PROPERTY = "advertising.id";

    /**
     * Unlike the Play services client, which throws IllegalStateException on the main thread, this
     * stub answers on any thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        String id = System.getProperty(ID_PROPERTY);
        if (id == null) {
            throw new GooglePlayServicesNotAvailableException();
        }
        return new Info(id);
    }

    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
