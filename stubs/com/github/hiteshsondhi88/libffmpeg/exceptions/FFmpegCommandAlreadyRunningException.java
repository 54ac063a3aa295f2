/*
 * Stand-in for the Android ffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg): thrown when a
 * command is started while another one runs.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }

}
