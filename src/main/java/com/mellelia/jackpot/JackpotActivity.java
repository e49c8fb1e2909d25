/*
 * A Unity native activity that relays its lifecycle calls by reflection to a list of callback
 * classes. It also keeps a key/value store for other components; PermissionRequest keeps its
 * single instance there. Permission results and the return from the settings screen are routed to
 * PermissionRequest. onCreate's first invokeMethod call creates the store and loads the class list
 * from manifest meta-data. A meta-data flag can swap the player view for JackpotUnityPlayer.
 */
package com.mellelia.jackpot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.mellelia.jackpot.notification.Log;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Forwards lifecycle calls to static methods on JackpotActivityCallback and on every class named
 * by a meta-data key whose value is "com.mellelia.jackpot.JackpotActivityProxy".
 */
public class JackpotActivity extends UnityPlayerNativeActivity implements InstanceHolder{

	/**
	 * Built once by getActivityClasses and then reused; null until the first lifecycle call.
	 */
	private ArrayList<Class> mActivityClasses;
	/**
	 * Created lazily in invokeMethod; set, get and remove rely on onCreate having made that first
	 * call.
	 */
	private InstanceHolderImpl mInstanceHolderImpl;
	/**
	 * Permission from the latest denied result, rechecked in onActivityResult after the user
	 * returns from the settings screen.
	 */
	private String mPermission;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 20000;
	/**
	 * FIRST marks the initial prompt, and FINAL marks a last attempt where a denial that still
	 * allows a rationale ends the flow as denied.
	 */
	public static final int REQUEST_PERMISSION_FIRST = 10001;
	public static final int REQUEST_PERMISSION_FINAL = 10002;
	public static final int REQUEST_SETTINGS = 10003;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		Log.d("onCreate(Bundle)");
		super.onCreate(saveInstanceState);

		// First invokeMethod call, which also creates the instance store and reads the callback
		// classes.
		invokeMethod("onCreate", new Class[]{Bundle.class}, new Object[]{saveInstanceState});

		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e.getMessage(), e);
		}
		// Without app info the meta-data flag can't be read, so the default player view stays.
		if(appInfo == null){
			return;
		}
		
		Bundle bundle = appInfo.metaData;
		
		// getBoolean returns false for a missing key, so only an explicit true swaps the player.
		if(bundle != null && bundle.getBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer")){
			// mUnityPlayer is inherited; replacing it and the content view changes what the
			// activity shows and what getUnityPlayer returns.
			mUnityPlayer = new JackpotUnityPlayer(this);
			setContentView(mUnityPlayer);
			mUnityPlayer.requestFocus();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("onNewIntent(Intent)");
	    super.onNewIntent(intent);

	    invokeMethod("onNewIntent", new Class[]{Intent.class}, new Object[]{intent});
	}

	@Override
	protected void onResume() {
		Log.d("onResume()");
		super.onResume();
		invokeMethod("onResume", new Class[]{}, new Object[]{});
	}

	@Override
	protected void onStop() {
		Log.d("onStop()");
		super.onStop();
		invokeMethod("onStop", new Class[]{}, new Object[]{});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		//アプリ起因による確認
		if(requestCode == REQUEST_PERMISSION_FIRST || requestCode == REQUEST_PERMISSION_FINAL){
			// Only the first entry is inspected, matching the single permission that
			// requestPermission asks for.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				PermissionRequest.getInstance().handlePermissionGranted();
			}else if(grantResults.length == 0){
				// An interrupted request delivers empty arrays; it counts as a denial.
				PermissionRequest.getInstance().handlePermissionDenied();
			}else{
				mPermission = permission[0];
				//シーケンス１～２回目
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, mPermission)){
					if(requestCode == REQUEST_PERMISSION_FIRST){
						PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.Normal,mPermission);
					}else if(requestCode == REQUEST_PERMISSION_FINAL){
						PermissionRequest.getInstance().handlePermissionDenied();
					}
				}
				//パーミッション３回目
				else{
					// No rationale after a denial means the system won't prompt again, so the user
					// is steered to the settings screen.
					PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.OpenSettings,mPermission);
				}
			}
		}else{
			// Request codes this class doesn't own go to the base activity.
			super.onRequestPermissionsResult(requestCode, permission, grantResults);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//端末設定からの確認
		if(requestCode == REQUEST_SETTINGS){
			// Uses the permission stored by the denial that led to the OpenSettings explanation.
			int isAllow = PermissionChecker.checkSelfPermission(getApplicationContext(),mPermission);
			if(isAllow != PackageManager.PERMISSION_GRANTED){
				PermissionRequest.getInstance().handlePermissionDenied();
			}else{
				PermissionRequest.getInstance().handlePermissionGranted();
			}
		}
	}
	
	/***********************
	 * Implements InstanceHolder
	 ***********************/
	@Override
	public void set(String key, Object value) {
		mInstanceHolderImpl.set(key, value);
	}

	@Override
	public Object get(String key) {
		return mInstanceHolderImpl.get(key);
	}

	@Override
	public void remove(String key) {
		mInstanceHolderImpl.remove(key);
	}

	/***********************
	 * Implements Own
	 ***********************/
	protected Class[] getDefaultClasses() {
		// Subclasses can override this; these classes come first in the list, so their callbacks
		// run before the manifest-declared ones.
		return new Class[]{JackpotActivityCallback.class};
	}
	
	/**
	 * The list is cached, so meta-data is read only on the first call; names that fail to load are
	 * logged and skipped.
	 */
	private List<Class> getActivityClasses() {
		if (mActivityClasses != null) {
			return mActivityClasses;
		}

		mActivityClasses = new ArrayList<Class>(Arrays.asList(getDefaultClasses()));
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(e.getMessage());
		}

		if (appInfo == null || appInfo.metaData == null) {
			return mActivityClasses;			
		}

		Set<String> keys = appInfo.metaData.keySet();
		for (String key : keys) {
			Object value = appInfo.metaData.get(key);
			if ("com.mellelia.jackpot.JackpotActivityProxy".equals(value)) {
				try {
					Class clazz = Class.forName(key);
					mActivityClasses.add(clazz);
				} catch (ClassNotFoundException e) {
					Log.d(e.getLocalizedMessage(), e);
				}
			}
		}

		return mActivityClasses;
	}
	
	/**
	 * For each class it looks up a public method with this exact name and parameter types, and
	 * skips classes that lack one. invoke with a null receiver needs the method to be static. Any
	 * exception from a callback is wrapped in RuntimeException, and later classes are not called.
	 */
	private void invokeMethod(String name, Class<?>[] parameterTypes, Object[] args) {
		if (mInstanceHolderImpl == null) {
			mInstanceHolderImpl = new InstanceHolderImpl();
		}
		List<Class> classes = getActivityClasses();

		for (Class clazz : classes) {
			// TODO: これどうやってキャッシュする？
			Method method = null;
			try {
				method = clazz.getMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				Log.d(e.getLocalizedMessage(), e);
				continue;
			}

			try {
				method.invoke(null, args);
			} catch (IllegalArgumentException | IllegalAccessException
					| InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the current player, which is the JackpotUnityPlayer when onCreate swapped it in.
	 */
	UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}
}
