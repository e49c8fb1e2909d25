/*
 * Sharing features called from Unity. showShareList only shows five targets and reports the pick,
 * or a cancel, back to PlatformMessageReceiver; Unity then calls one of the shareVia methods. Each
 * public shareVia method takes UnityPlayer.currentActivity and delegates to a private overload
 * that builds and starts the intent. Facebook and LINE go through generateSendIntent. It pins the
 * intent to an activity in that app's package and throws NotFoundException when none exists, in
 * which case the app's Play Store page opens instead.
 */
package com.mellelia.jackpot.social.invitation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class SocialInvitation {
    @SuppressWarnings("unused") // called from Unity
    public static void showShareList(@NonNull final String title,
                                     @NonNull final String twitterButtonText,
                                     @NonNull final String facebookButtonText,
                                     @NonNull final String lineButtonText,
                                     @NonNull final String emailButtonText,
                                     @NonNull final String otherButtonText) {
        Log.d("Invitation.showShareList(" +
                title + ", " + twitterButtonText + ", " + facebookButtonText +
                ", " + lineButtonText + ", " + emailButtonText + ", " + otherButtonText + ")");
        final Activity currentActivity = UnityPlayer.currentActivity;
        // Dialogs must be built and shown on the UI thread, while Unity calls in from its own
        // thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog shareListDialog =
                        new AlertDialog.Builder(new ContextThemeWrapper(currentActivity,
                                android.R.style.Theme_Holo_Light_Dialog))
                                .setTitle(title)
                                .setItems(new String[]{
                                        facebookButtonText,
                                        twitterButtonText,
                                        lineButtonText,
                                        emailButtonText,
                                        otherButtonText
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case LIST_ITEM_FACEBOOK:
                                                sendPlatformMessage("SocialInvitationShareViaFacebook");
                                                break;
                                            case LIST_ITEM_TWITTER:
                                                sendPlatformMessage("SocialInvitationShareViaTwitter");
                                                break;
                                            case LIST_ITEM_EMAIL:
                                                sendPlatformMessage("SocialInvitationShareViaEmail");
                                                break;
                                            case LIST_ITEM_LINE:
                                                sendPlatformMessage("SocialInvitationShareViaLine");
                                                break;
                                            case LIST_ITEM_OTHER:
                                                sendPlatformMessage("SocialInvitationShareViaOther");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        sendPlatformMessage("SocialInvitationCancel");
                                    }
                                })
                                .create();
                shareListDialog.show();
            }
        });
    }

    @SuppressWarnings("unused") // called from Unity
    public static void shareViaTwitter(@NonNull final String message) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        shareViaTwitter(message, currentActivity);
    }

    private static void shareViaTwitter(@NonNull String message,
                                        @NonNull Activity currentActivity) {
        // The message is percent-encoded into the tweet query, e.g. "hi & bye" becomes
        // "hi%20%26%20bye"; ACTION_VIEW lets whatever handles the link open it.
        String url = TWITTER_TWEET_URI + Uri.encode(message);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        currentActivity.startActivity(shareIntent);
    }

    @SuppressWarnings("unused") // called from Unity
    public static void shareViaLine(@NonNull final String message) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        shareViaLine(message, currentActivity);
    }

    private static void shareViaLine(@NonNull String message,
                                     @NonNull Activity currentActivity) {
        try {
            // Targets LINE's own send activity; when LINE offers none, NotFoundException leads to
            // its store page instead.
            Intent shareIntent = generateSendIntent(LINE_PACKAGE_NAME,"text/plain",
                    currentActivity);
            //noinspection ConstantConditions
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            currentActivity.startActivity(shareIntent);
        } catch (NotFoundException e) {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + LINE_PACKAGE_NAME));
            currentActivity.startActivity(shareIntent);
        }
    }

    @SuppressWarnings("unused") // called from Unity
    public static void shareViaFacebook(@NonNull final String invitationUrl) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        shareViaFacebook(invitationUrl, currentActivity);
    }

    private static void shareViaFacebook(@NonNull String invitationUrl,
                                         @NonNull Activity currentActivity) {
        try {
            // Same pattern as LINE, with the invitation URL as the text and no extra flags.
            Intent shareIntent = generateSendIntent(FACEBOOK_PACKAGE_NAME, "text/plain", currentActivity);
            shareIntent.putExtra(Intent.EXTRA_TEXT, invitationUrl);
            currentActivity.startActivity(shareIntent);
        } catch (NotFoundException e) {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + FACEBOOK_PACKAGE_NAME));
            currentActivity.startActivity(shareIntent);
        }
    }

    @SuppressWarnings("unused") // called from Unity
    public static void shareViaEmail(@NonNull final String message,
                                     @NonNull final String title,
                                     @NonNull final String imagePath) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        shareViaEmail(message, title, imagePath, currentActivity);
    }

    /**
     * message/rfc822 narrows the choice to mail apps; imagePath is attached as a file URI only
     * when it is neither null nor empty.
     */
    private static void shareViaEmail(@NonNull String message,
                                      @NonNull String title,
                                      @Nullable String imagePath,
                                      @NonNull Activity currentActivity) {
        Log.d("SocialInvitation.shareViaEmail(" +
                message + ", " + title + ", " + imagePath + ", " + "activity)");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (!TextUtils.isEmpty(imagePath)) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        currentActivity.startActivity(shareIntent);
    }

    @SuppressWarnings("unused") // called from Unity
    public static void shareViaOther(@NonNull String invitationUrl) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        shareViaOther(invitationUrl, currentActivity);
    }

    /**
     * A plain text send with no package set, so any app that accepts text/plain can take it.
     */
    private static void shareViaOther(@NonNull String invitationUrl,
                                      @NonNull Activity currentActivity) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, invitationUrl);
        currentActivity.startActivity(shareIntent);
    }

    /**
     * Queries activities that accept ACTION_SEND of the given type with the default category,
     * takes the first whose package matches, and pins the intent to it; setComponent returns the
     * same intent. No match throws NotFoundException naming the package and type.
     */
    @NonNull
    private static Intent generateSendIntent(@NonNull final String packageName,
                                             @NonNull final String type,
                                             @NonNull final Activity activity)
            throws NotFoundException {
        String activityName = null;
        PackageManager packageManager = activity.getPackageManager();
        @SuppressWarnings("ConstantConditions")
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        List<ResolveInfo> resolves = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolves) {
            ActivityInfo info = resolveInfo.activityInfo;
            //noinspection ConstantConditions
            if (info.packageName.equals(packageName)) {
                activityName = info.name;
                break;
            }
        }
        if (activityName == null) {
            throw new NotFoundException("package name: " + packageName + ", type: " + type);
        }
        ComponentName componentName = new ComponentName(packageName, activityName);
        return shareIntent.setComponent(componentName);
    }

    private static void sendPlatformMessage(String methodName) {
        sendPlatformMessage(methodName, "");
    }

    /**
     * Same receiver object as the URL scheme bridge; every shown call passes an empty parameter.
     */
    private static void sendPlatformMessage(String methodName, String parameter) {
        UnityPlayer.UnitySendMessage("PlatformMessageReceiver", methodName, parameter);
    }

    private static final String TWITTER_TWEET_URI = "https://twitter.com/intent/tweet?text=";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    /**
     * The package name is appended to form the store details link.
     */
    private static final String PLAY_STORE_DETAILS_URI = "market://details?id=";

    // List items
    private static final int LIST_ITEM_FACEBOOK = 0;
    /**
     * These values are the row positions passed to setItems, so reordering the rows means changing
     * them too.
     */
    private static final int LIST_ITEM_TWITTER = 1;
    private static final int LIST_ITEM_LINE = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_OTHER = 4;
}
