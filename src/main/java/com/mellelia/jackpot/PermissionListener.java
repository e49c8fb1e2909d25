/*
 * Receives a permission request's outcome: granted, denied, or an explanation type telling the
 * script what to show next.
 */
package com.mellelia.jackpot;

/**
 * Implemented by Unity's scripts and handed to PermissionRequest.startRequestPermission.
 */
public interface PermissionListener {
	void requestPermissionGranted();

	void requestPermissionDenied();

	/**
	 * type is a PermissionExplainType's getType(): 1 Normal, 2 AppFinish, 3 OpenSettings.
	 */
	void requestPermissionNeedExplain(int type, String permission);
}
