/*
 * Adds nothing to UnityPlayer; the constructor only passes the context on, so it behaves exactly
 * as UnityPlayer.
 */
package com.mellelia.jackpot;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The content view of JackpotActivity when meta-data com.mellelia.jackpot.UseJackpotUnityPlayer is
 * true.
 */
public class JackpotUnityPlayer extends UnityPlayer {
	public JackpotUnityPlayer(Context context) {
		super(context);
	}
}
