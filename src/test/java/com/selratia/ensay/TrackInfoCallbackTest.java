/*
 * Runs one test for each listed screen activity, using the parameterized runner. The test starts
 * the screen through the Screens helper and opens dialog 3 directly, before any track is chosen.
 * It then idles, checks that the screen kept no dialog for that id and shows the
 * unable_to_get_track_info toast instead, and closes the screens.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info paths that only the screens with track-info callbacks have. The status page,
 * asset tag and unopenable asset paths run for every screen in ScreenTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoCallbackTest {
    /**
     * The name pattern labels each run with its screen class, so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio553963.class},
                {Audio553964.class},
                {Audio553965.class},
                {Audio553966.class},
                {Audio553967.class},
                {Audio553968.class},
                {Audio553969.class},
                {Audio553970.class},
                {Audio553971.class},
                {Audio553972.class},
        });
    }

    private final Class<? extends Activity> type;

    public TrackInfoCallbackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Test
    public void trackInfoWithoutAPendingItemShowsTheError() throws IOException {
        Screens screens = new Screens();
        Activity screen = screens.start(this.type);
        screen.showDialog(3);
        screens.idle();
        // Null shows that the screen built no dialog for this id.
        assertNull(shadowOf(screen).getDialogById(3));
        // getTextOfLatestToast returns the most recent toast, so the check is meaningful only
        // because the screen is opened fresh in this test.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        screens.close();
    }
}
