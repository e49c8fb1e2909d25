/*
 * Gives each detection outcome a fixed int so Unity can receive it through Listener.onReceived as
 * a plain number.
 */
package com.mellelia.jackpot;

/**
 * Each kind carries a fixed integer from 0 to 5, returned by getKindInt.
 */
public enum ResemaraDetectionIdResultKind {
	Succeeded(0),
	Failed(1),
	GooglePlayServicesNotAvailable(2),
	GooglePlayServicesRepairable(3),
	GooglePlayServicesDisconnect(4),
	UnknownError(5);

	private int mKind;

	ResemaraDetectionIdResultKind(int kind) {
		mKind = kind;
	}

	public int getKindInt() {
		return mKind;
	}
}
