/*
 * Inherits all of JackpotActivity's behavior unchanged under another class name.
 */
package com.mellelia.jackpot.notification;

import com.mellelia.jackpot.JackpotActivity;

public class FirebaseMessagingActivity extends JackpotActivity {
}
