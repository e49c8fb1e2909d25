/*
 * Drives a runtime request for one permission and reports the outcome to a single
 * PermissionListener. getInstance keeps one instance in the current activity's InstanceHolder
 * store, so JackpotActivity's result callbacks reach the same object. That object holds the
 * listener set by startRequestPermission. dispose drops the listener, after which events are
 * ignored.
 */
package com.mellelia.jackpot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionRequest{

	public static final String PERMISSION_PREFIX = "Permission";
	private PermissionListener mListener;
	
	PermissionRequest(){
		
	}
	
	/**
	 * The current activity must implement InstanceHolder or the cast throws; the instance is
	 * created on the first call and reused.
	 */
	public static PermissionRequest getInstance(){
		InstanceHolder holder = (InstanceHolder)UnityPlayer.currentActivity;
		
		if(holder.get(PERMISSION_PREFIX) == null){
			holder.set(PERMISSION_PREFIX,new PermissionRequest());
		}
		
		return (PermissionRequest) holder.get(PERMISSION_PREFIX);
	}
	
	/**
	 * Below Android M permissions are granted at install, so success is reported at once. If the
	 * permission is missing and a rationale applies, the client gets an AppFinish explanation
	 * instead of a prompt. Otherwise the prompt uses REQUEST_PERMISSION_FIRST.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void startRequestPermission(String permission,PermissionListener listener){
		Activity activity = UnityPlayer.currentActivity;
		mListener = listener;
		//ビジネスロジックを開始できるパーミッションが許可されているか
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			handlePermissionGranted();
			return;
		}
		if(PermissionChecker.checkSelfPermission(activity.getApplicationContext(),permission)!= PackageManager.PERMISSION_GRANTED){
			//説明表示後にアプリを終了させる
			if(activity.shouldShowRequestPermissionRationale(permission)){
				handlePermissionNeedExplain(PermissionExplainType.AppFinish, permission);
			}else{
				requestPermission(permission,JackpotActivity.REQUEST_PERMISSION_FIRST);
			}
		}else{
			handlePermissionGranted();
		}
	}
	
	//パーミッション許可要求
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(String permission,int requestCode){	
		// requestCode is matched in onRequestPermissionsResult.
		UnityPlayer.currentActivity.requestPermissions(new String[] {permission},requestCode);
	}
	
	/**
	 * Opens this app's details screen; the return reaches onActivityResult as REQUEST_SETTINGS,
	 * where the permission is rechecked.
	 */
	public void openSettings(){
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
 		Uri uri = Uri.fromParts("package",activity.getPackageName(),null);
 		intent.setData(uri);
 		activity.startActivityForResult(intent,JackpotActivity.REQUEST_SETTINGS);
	}
	
	//許可が下りた場合
	public void handlePermissionGranted(){
		// Events with no listener, for example after dispose, are dropped.
		if(mListener != null){
			mListener.requestPermissionGranted();
		}
	}
	
	//許可が下りなかった場合
	public void handlePermissionDenied(){
		if(mListener != null){
			mListener.requestPermissionDenied();
		}
	}
	
	//ユーザーに許可を求める必要がある場合
	public void handlePermissionNeedExplain(PermissionExplainType type,String permission){
		if(mListener != null){
			mListener.requestPermissionNeedExplain(type.getType(),permission);
		}
	}
	
	public void dispose(){
		mListener = null;
	}
}
