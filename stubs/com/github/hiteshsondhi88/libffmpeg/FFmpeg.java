/*
 * Stand-in for the Android ffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg). The served one
 * ships only Android-device executables, which can't run here, so this one hands each command to
 * the machine's own ffmpeg (Debian's package), as an argument array, on a background thread, and
 * posts its callbacks to the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;
    private boolean loaded;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks once that the machine's ffmpeg runs; it fails when ffmpeg can't be started, or can't
     * print its version.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (loaded) {
            return;
        }
        try {
            Process process = new ProcessBuilder(BINARY, "-version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            loaded = process.waitFor() == 0;
            if (!loaded) {
                handler.onFailure();
            }
        } catch (IOException | InterruptedException e) {
            throw new FFmpegNotSupportedException(e.getMessage());
        }
    }

    public synchronized void execute(String[] command, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        List<String> arguments = new ArrayList<>();
        arguments.add(BINARY);
        arguments.addAll(List.of(command));
        new Thread(() -> run(arguments, handler)).start();
    }

    private void run(List<String> arguments, ExecuteBinaryResponseHandler handler) {
        mainHandler.post(handler::onStart);
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            // ffmpeg would wait for an answer on stdin before it overwrites a file.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                String progress = line;
                mainHandler.post(() -> handler.onProgress(progress));
            }
            success = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
        }
        synchronized (this) {
            running = false;
        }
        String result = output.toString();
        boolean succeeded = success;
        mainHandler.post(() -> {
            if (succeeded) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }

}
