/*
 * Computes a lowercase hex digest of a file in the current Unity activity's assets. The private
 * constructor tries to open the asset stream and swallows any failure, so available() tells
 * whether a stream exists. get() reads that stream to its end, so a second call finds nothing left
 * and hashes no bytes. close() releases the stream and can be called more than once.
 */
package com.mellelia.jackpot;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetsDigestGenerator implements Closeable {
	private InputStream mStream;

	public static AssetsDigestGenerator open(String fileName) {
		return new AssetsDigestGenerator(fileName);
	}

	public boolean available() {
		return mStream != null;
	}

	/**
	 * Type 0 picks MD5, 1 picks SHA-1 and any other value SHA-256; the result is null when no
	 * stream is open, the algorithm is missing, or a read throws.
	 */
	public String get(int type) {
		String result = null;
		if (available()) {
			MessageDigest digester = null;
			try {
				if (type == 0) {
					digester = MessageDigest.getInstance("md5");
				} else if (type == 1) {
					digester = MessageDigest.getInstance("sha1");
				} else {
					digester = MessageDigest.getInstance("sha256");
				}
			} catch (NoSuchAlgorithmException e) {
			}
			if (digester != null) {
				int len = 0;
				byte[] buffer = new byte[8192];
				while(len != -1) {
					try {
						len = mStream.read(buffer);
					} catch (IOException e) {
						return result;
					}
					if (len > 0) {
						digester.update(buffer, 0, len);
					}
				}
				byte[] digest = digester.digest(); 
				BigInteger bigInt = new BigInteger(1, digest);
				// The width is twice the digest length so leading zero bytes survive; a 16-byte
				// MD5 digest gives "%032X", always 32 characters.
				result = String.format("%0" + (digest.length << 1) + "X", bigInt).toLowerCase();
			}
		}

		return result;
	}

	@Override
	public void close() {
		if (mStream != null) {
			try {
				mStream.close();
			} catch (IOException e) {
			}
			mStream = null;
		}
	}

	/**
	 * A failed open leaves mStream null, which available() and get() both check.
	 */
	private AssetsDigestGenerator(String fileName) {
		Activity activity = UnityPlayer.currentActivity;
		try {
			mStream = activity.getAssets().open(fileName);
		} catch (IOException e) {
		}
	}
}
