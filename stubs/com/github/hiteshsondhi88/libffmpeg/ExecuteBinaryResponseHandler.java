/*
 * Stand-in for the Android ffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg): the callbacks of
 * one ffmpeg run, each called on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** One line that ffmpeg printed. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with 0; message is all it printed. */
    public void onSuccess(String message) {
    }

    /** ffmpeg exited with an error, or could not start; message is all it printed. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }

}
