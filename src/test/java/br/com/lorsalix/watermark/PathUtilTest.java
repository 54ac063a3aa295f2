/*
 * Checks that PathUtil resolves a media document Uri through the MediaStore, which is served here
 * by the fake provider from VideoFragmentTest.
 */
package br.com.lorsalix.watermark;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import br.com.lorsalix.watermark.ui.video.VideoFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {

    @Test
    public void aMediaDocumentIsLookedUpInTheMediaStoreByItsId() throws Exception {
        Robolectric.setupContentProvider(VideoFragmentTest.MediaProvider.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // The provider numbers rows by insertion order, so these two rows get ids 1 and 2.
        for (String path : new String[]{"/storage/a.mp4", "/storage/b.mp4"}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, path);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        String documents = "com.android.providers.media.documents";
        // The document id "video:2" splits into "video", which picks the video collection, and
        // "2", queried as _ID; row 2 holds /storage/b.mp4.
        assertEquals("/storage/b.mp4", PathUtil.getPath(context, DocumentsContract.buildDocumentUri(documents, "video:2")));
    }

}
