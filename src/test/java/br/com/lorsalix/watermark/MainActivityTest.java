/*
 * Starts MainActivity under Robolectric and checks that it opens on the Image screen and that
 * choosing the video item swaps in the Video screen, recognizing each screen by its fragment class
 * and by a view from its layout.
 */
package br.com.lorsalix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import br.com.lorsalix.watermark.ui.image.ImageFragment;
import br.com.lorsalix.watermark.ui.video.VideoFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheImageScreenAndNavigatesToTheVideoScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // onCreate publishes the started activity as the static instance.
        assertSame(activity, MainActivity.instance);
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof ImageFragment);
        assertNotNull(activity.findViewById(R.id.seekbarPosX));

        BottomNavigationView navView = activity.findViewById(R.id.navView);
        assertEquals(2, navView.getMenu().size());
        navView.setSelectedItemId(R.id.navigation_video);
        // The selection's replace transaction is queued; idling the main looper runs it before the
        // container is read again.
        ShadowLooper.idleMainLooper();

        screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof VideoFragment);
        assertNotNull(activity.findViewById(R.id.spinnerPositions));
    }

}
