/*
 * Adds the callback with the activity as its lifecycle owner, so the dispatcher only calls it
 * while the activity is started and removes it on destroy.
 */
package jp.co.quarorex.bcdmhome;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

/**
 * Registers a back callback with an activity's OnBackPressedDispatcher, for as long as the
 * activity lives.
 */
public final class OnBackPressHelper {
    private OnBackPressHelper() {
    }

    public static void register(ComponentActivity activity, OnBackPressedCallback callback) {
        activity.getOnBackPressedDispatcher().addCallback(activity, callback);
    }
}
