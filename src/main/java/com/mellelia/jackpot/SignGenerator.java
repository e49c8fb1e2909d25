/*
 * Hashes the app's signing certificate. The constructor takes the first signature from the package
 * info, parses it as an X.509 certificate and keeps its encoded bytes. A failure at any step
 * leaves those bytes null, which available() reports. get() can be called repeatedly until close()
 * clears the bytes.
 */
package com.mellelia.jackpot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignGenerator {

	private byte[] mBytes;

	public static SignGenerator open(){
		return new SignGenerator();
	}

	public boolean available(){
		return mBytes != null;
	}

	/**
	 * Uses the same type codes as AssetsDigestGenerator: 0 for MD5, 1 for SHA-1, anything else for
	 * SHA-256. Returns null when no certificate was loaded.
	 */
	public String get(int type){
		String ret = null;
		if (available()){
			MessageDigest digester = null;
			try{
				if (type == 0){
					digester = MessageDigest.getInstance("md5");
				}else if (type == 1){
					digester = MessageDigest.getInstance("sha1");
				}else{
					digester = MessageDigest.getInstance("sha256");
				}
			} catch (NoSuchAlgorithmException e){
			}
			if (digester != null){
				byte[] digest = digester.digest(mBytes); 
				BigInteger bigInt = new BigInteger(1, digest);
				// The width is twice the digest length so leading zeros are kept; SHA-256's 32
				// bytes give 64 hex characters.
				ret = String.format("%0" + (digest.length << 1) +"X", bigInt).toLowerCase();
			}
		}

		return ret;
	}

	public void close(){
		mBytes = null;
	}
	
	private SignGenerator(){	
		Activity activity = UnityPlayer.currentActivity;	
		Signature sign = null;
		try{
			// Only the first signature is used, so with several signers the result follows the
			// order the package manager returns.
			Signature[] signs = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signs != null && signs.length > 0){
				sign = signs[0];
			}
		} catch (PackageManager.NameNotFoundException e){
		}
		if (sign != null){
			byte[] bytes = sign.toByteArray();
			if (bytes != null){
				InputStream stream = new ByteArrayInputStream(bytes);
				CertificateFactory fact = null;
				try {
					fact = CertificateFactory.getInstance("X509");
				} catch (CertificateException e) {
				}
				if (fact != null){
					X509Certificate cert = null;
					try{
						// The bytes are kept only if they parse as a certificate, and then as
						// getEncoded returns them.
						cert = (X509Certificate)fact.generateCertificate(stream);
					} catch (CertificateException e){
					}
					if (cert != null){
						try{
							mBytes = cert.getEncoded();
						} catch (CertificateEncodingException e){
						}
					}
				}
			}
		}
	}
}
