/*
 * Checks the lowercase hex digests from AssetsDigestGenerator for a bundled asset and from
 * SignGenerator for the app's signing certificate, for types 0, 1 and 2. Each generator is opened,
 * queried with get(type) and then closed. When there is nothing to hash (a missing asset or no
 * signature), open() still returns a generator, but available() is false and get returns null.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DigestTest {
    /**
     * Only the signing test uses it, to reach the package manager whose package info it fills in.
     */
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    /**
     * Closes the generator in finally so it is released even when get throws, and returns the
     * digest for the given type as a hex string.
     */
    private static String assetDigest(String name, int type) {
        AssetsDigestGenerator generator = AssetsDigestGenerator.open(name);
        try {
            return generator.get(type);
        } finally {
            generator.close();
        }
    }

    /**
     * Full width means leading zero digits are kept: types 0, 1 and 2 must give exactly 32, 40 and
     * 64 hex characters, twice the digest's byte count.
     */
    @Test
    public void assetDigestsAreFullWidthLowerCaseHex() {
        assertEquals("a1fb764e160806df2e85218e082d0194", assetDigest("sample.txt", 0));
        assertEquals("a2003518cea7a8b12107984655539004317c49be", assetDigest("sample.txt", 1));
        assertEquals("d9a84c53949e4ee500bb3ccf6e91cf52d02124d0d488cbf358ea3e4df6366ae3",
                assetDigest("sample.txt", 2));
    }

    @Test
    public void missingAssetIsNotAvailable() {
        // A missing asset gives a generator rather than an exception; only available() and get
        // show that the asset is absent.
        AssetsDigestGenerator generator = AssetsDigestGenerator.open("missing.txt");
        assertFalse(generator.available());
        assertNull(generator.get(0));
    }

    @Test
    public void signingCertificateDigests() throws Exception {
        byte[] der;
        try (InputStream in = getClass().getResourceAsStream("/signing-cert.der")) {
            der = in.readAllBytes();
        }
        // Replaces the signatures of this app's package info in Robolectric's package manager with
        // the one certificate, so it must run before SignGenerator.open().
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{new Signature(der)};

        SignGenerator generator = SignGenerator.open();
        assertTrue(generator.available());
        assertEquals("0f78eacb6c9e89d7d869b32fb24d99d5", generator.get(0));
        assertEquals("cf6d2bad2cb48d6eaf65cd5a8033e82f42517fad", generator.get(1));
        assertEquals("895ec49b70db41dbf2e97bdba870c20f204a97b61c51dc3c3fecfa1fc842566a", generator.get(2));
        // After close(), available() reports false, so a closed generator is not to be queried
        // again.
        generator.close();
        assertFalse(generator.available());
    }

    @Test
    public void noSignatureIsNotAvailable() {
        // With no signature set on the package, open() still succeeds but reports nothing
        // available.
        SignGenerator generator = SignGenerator.open();
        assertFalse(generator.available());
        assertNull(generator.get(2));
    }
}
