package jp.co.quarorex.bcdmhome;

import androidx.activity.OnBackPressedCallback;

/**
 * Enabled from construction, so back is always consumed and does nothing.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback() {
        super(true);
    }

    // the back button is consumed and ignored
    @Override
    public final void handleOnBackPressed() {

    }
}
