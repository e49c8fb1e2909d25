/*
 * Tells the client how to present a permission explanation; the int from getType() is what the
 * listener receives.
 */
package com.mellelia.jackpot;

public enum PermissionExplainType {
	//説明表示のみ
	Normal(1),
	//説明表示時後アプリ終了
	AppFinish(2),
	//設定画面で許可させる
	OpenSettings(3);
	
	private int mType;
	
	PermissionExplainType(int type){
		mType = type;
	}
	//クライアント側での表示制御のためにTypeを戻す
	public int getType(){
		return mType;
	}
}
