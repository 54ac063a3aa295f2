package br.com.lorsalix.watermark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * Gives the file path behind a picked Uri, for the code that needs a file (ffmpeg, the media
 * retriever).
 */
public class PathUtil {

    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    /**
     * A file:// Uri gives its own path. A content:// Uri gives the file the MediaStore reports for
     * it; a media document ("image:12", "video:12") is looked up in the MediaStore by its id.
     *
     * @throws URISyntaxException when no file stands behind the Uri.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {

        String path = null;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
            String[] document = DocumentsContract.getDocumentId(uri).split(":");
            Uri contentUri = "video".equals(document[0])
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{document[1]});
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }

        if (path == null) {
            throw new URISyntaxException(uri.toString(), "no file stands behind this Uri");
        }
        return path;

    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;

    }

}
