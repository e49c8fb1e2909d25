/*
 * Checked exception thrown when no installed activity in a given package accepts the requested
 * send intent, so callers can fall back to a store page.
 */
package com.mellelia.jackpot.social.invitation;

import android.support.annotation.Nullable;

public class NotFoundException extends Exception {
    public NotFoundException() {
        super();
    }

    public NotFoundException(@Nullable String message) {
        super(message);
    }

    public NotFoundException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public NotFoundException(@Nullable Throwable cause) {
        super(cause);
    }
}
