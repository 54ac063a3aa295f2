/*
 * Stand-in for the Matisse picker library's MIME type choice (com.zhihu.matisse), which no
 * registry here serves: the type the system's picker is asked for.
 */
package com.zhihu.matisse;

public enum MimeType {

    IMAGE("image/*"),
    VIDEO("video/*");

    final String type;

    MimeType(String type) {
        this.type = type;
    }

    public static MimeType ofImage() {
        return IMAGE;
    }

    public static MimeType ofVideo() {
        return VIDEO;
    }

}
