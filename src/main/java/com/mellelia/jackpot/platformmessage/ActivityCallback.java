/*
 * Checks each intent that launches or returns to the Unity activity. If its URL starts with a
 * scheme declared by the filters that resolve it, the intent goes to UnityBridge.obtainUrlScheme,
 * which saves and forwards it. onCreate passes the activity's current intent and onNewIntent
 * passes the new one, both through onIntent.
 */
package com.mellelia.jackpot.platformmessage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;

public class ActivityCallback {
    private ActivityCallback() {
    }

    public static void onCreate(@SuppressWarnings("unused") Bundle savedInstanceState) {
        log("ActivityCallback.onCreate(Bundle)");
        Intent intent = UnityPlayer.currentActivity.getIntent();
        onIntent(intent);
    }

    public static void onNewIntent(Intent intent) {
        log("ActivityCallback.onNewIntent(Intent)");
        onIntent(intent);
    }

    private static void onIntent(Intent intent) {
        // Intents with no data URI, such as a plain launcher start, are ignored.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String dataString = intent.getDataString();

        // GET_RESOLVED_FILTER fills ResolveInfo.filter, which the scheme loop needs; from M on,
        // MATCH_ALL also includes activities without the default category.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PackageManager.MATCH_ALL | PackageManager.GET_RESOLVED_FILTER :
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER;
        PackageManager packageManager = UnityPlayer.currentActivity.getApplication().getApplicationContext().getPackageManager();

        // Only action, data and type are copied, so categories and any explicit component of the
        // original intent do not narrow the query.
        Intent selector = new Intent(intent.getAction());
        selector.setDataAndType(intent.getData(), intent.getType());
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(selector, flag);

        boolean isSchemeMatched = false;
        target:
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.filter == null) {
                continue;
            }
            Iterator<String> iterator = resolveInfo.filter.schemesIterator();
            if (iterator == null) {
                continue;
            }
            while(iterator.hasNext()) {
                String urlScheme = iterator.next();
                if (dataString.startsWith(urlScheme)) {
                    isSchemeMatched = true;
                    break target;
                }
            }
        }

        if (isSchemeMatched) {
            UnityBridge.obtainUrlScheme(intent);
        } else {
            log("URL scheme does not match.");
        }
    }

    private static void log(String message) {
        Log.d("JackpotPlatformMessage", message);
    }
}
