/*
 * Creates an AudioFocusRequest.Builder for a given focus-gain value; the caller sets the rest and
 * builds it.
 */
package com.miberen.mapapp;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {

    public static AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
