/*
 * On a background thread, it MD5-hashes the Google advertising ID joined to the app's package name
 * and reports the result to a Listener with a result code. Each Play Services failure maps to its
 * own ResemaraDetectionIdResultKind, reported with an empty ID. The listener is called on that
 * worker thread, not the UI thread.
 */
package com.mellelia.jackpot;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mellelia.jackpot.notification.Log;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ResemaraDetectionIdentifierRequest{
	
	private Listener mListener;
	
	public ResemaraDetectionIdentifierRequest(Listener listener){
		mListener = listener;
	}
	
	/**
	 * The advertising ID lookup blocks and can't run on the main thread, so each call starts a new
	 * thread.
	 */
	public void createResemaraDetectionId(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Google Adsの広告識別用IDを取得
					String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext()).getId();
					String bundleId = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
					String resultId = md5(advertisingId + bundleId);
					// md5 returns an empty string only when hashing fails, so that case is
					// reported as Failed.
					if(!resultId.isEmpty()){
						sendMessage(resultId,ResemaraDetectionIdResultKind.Succeeded);
					}else{
						sendMessage("",ResemaraDetectionIdResultKind.Failed);
					}
				} catch (GooglePlayServicesNotAvailableException e) {
					sendMessage("",ResemaraDetectionIdResultKind.GooglePlayServicesNotAvailable);
				} catch (IOException e) {
					sendMessage("",ResemaraDetectionIdResultKind.GooglePlayServicesDisconnect);
				} catch (GooglePlayServicesRepairableException e) {
					sendMessage("",ResemaraDetectionIdResultKind.GooglePlayServicesRepairable);
				}catch(Exception e){
					sendMessage("",ResemaraDetectionIdResultKind.UnknownError);
				}
				
			}
		}).start();
	}
	
	private String md5(String input){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(input.getBytes("UTF-8"));
			byte[] bd = md.digest();
			BigInteger bi = new BigInteger(1,bd);
			String strHash = bi.toString(16);
			// toString(16) drops leading zeros; a digest starting with byte 0x0a gives 31
			// characters, and padding restores "0a" and the full 32.
			while(strHash.length() < 32){
				strHash = "0" +strHash;
			}
			return strHash;
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			return "";
		}
	}
	
	/**
	 * Passes the kind's int code, so the listener side works with plain integers.
	 */
	private void sendMessage(String resultId,ResemaraDetectionIdResultKind kind){
		if(mListener != null){
			mListener.onReceived(resultId, kind.getKindInt());
		}
	}
	
}
