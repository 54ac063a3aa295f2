/*
 * Stand-in for the Android ffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg): told when the
 * machine's ffmpeg can't run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onFailure() {
    }

}
