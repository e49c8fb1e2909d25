/*
 * Maps battery charging states to fixed integer codes, read through getKindInt(), with 0 meaning
 * unknown.
 */
package com.mellelia.jackpot;

public enum BatteryStatusKind {
	Unknown(0),
	Discharging(1),			//充電されてない。
	Charging(2),			//充電中
	Full(3);				//フル充電
	
	private int mKind;
	
	BatteryStatusKind(int kind) {
		mKind = kind;
	}
	
	public int getKindInt() {
		return mKind;
	}
}
