/*
 * One callback that hands back an id with its result kind as an int.
 */
package com.mellelia.jackpot;

/**
 * Implemented by Unity's scripts: receives the re-install detection id and a
 * ResemaraDetectionIdResultKind's getKindInt().
 */
public interface Listener {
	void onReceived(String id, int kind);
}
