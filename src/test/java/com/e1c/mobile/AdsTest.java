/*
 * Checks how AdvertisingManagerImpl reports a fullscreen banner and a rewarded video to the
 * engine. Each test launches the app, calls the manager, runs the main looper and compares the
 * ordered AdvertisingManagerImpl events taken from the engine journal. setUp clears the journal
 * and MobileAds.applicationId, so the id read at launch starts from null in every test. The tests
 * vary three inputs: an app id in the manifest meta-data, unit ids set or missing, and a developer
 * asset added to the app's assets.
 */
package com.e1c.mobile;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() {
        Engine.reset();
        MobileAds.applicationId = null;
    }

    /** The ads calls the engine received, without the class name. */
    private static List<String> adEvents() {
        List<String> events = new ArrayList<>();
        for (String line : Engine.journal) {
            if (line.startsWith("AdvertisingManagerImpl.")) {
                events.add(line.substring("AdvertisingManagerImpl.Native".length()));
            }
        }
        return events;
    }

    @Test
    public void aBannerAndARewardedVideoShowAndReportTheirStatesAndReward() throws Exception {
        Bundle metaData = new Bundle();
        // The meta-data goes into the package info before launch, so Start.launch can pass it on
        // to MobileAds.applicationId, as checked below.
        metaData.putString("com.e1c.mobile.admob.appid", "ca-app-pub-1~1");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metaData;
        Start.launch(null);
        assertEquals("ca-app-pub-1~1", MobileAds.applicationId);

        // The 7 comes back as the first argument of every event, which ties the callbacks to this
        // manager.
        AdvertisingManagerImpl ads = new AdvertisingManagerImpl(7);
        ads.setFullscreenBannerId("banner");
        // A show with no earlier request still loads: the banner's events run through all of its
        // states before it closes.
        ads.showFullscreenBanner();
        ShadowLooper.idleMainLooper();
        ads.setRewardedVideoId("video");
        ads.requestNewRewardedVideo();
        ShadowLooper.idleMainLooper();
        ads.showRewardedVideo();
        ShadowLooper.idleMainLooper();

        // Each unit reports statuses 1, 2, 3 and 0 in that order, then one close. The banner
        // closes with 0 and an empty reward, the video with 1 and "reward".
        assertEquals("[OnAdUnitChangedStatus(7, \"banner\", 1), OnAdUnitChangedStatus(7, \"banner\", 2),"
                + " OnAdUnitChangedStatus(7, \"banner\", 3), OnAdUnitChangedStatus(7, \"banner\", 0),"
                + " OnAdUnitClosed(7, \"banner\", 0, \"\"),"
                + " OnAdUnitChangedStatus(7, \"video\", 1), OnAdUnitChangedStatus(7, \"video\", 2),"
                + " OnAdUnitChangedStatus(7, \"video\", 3), OnAdUnitChangedStatus(7, \"video\", 0),"
                + " OnAdUnitClosed(7, \"video\", 1, \"reward\")]", adEvents().toString());
    }

    @Test
    public void anAdThatFailsToLoadEndsAPendingShowWithNoReward() throws Exception {
        Start.launch(null);
        AdvertisingManagerImpl ads = new AdvertisingManagerImpl(8);
        // No unit id: the loads fail. A second request while loading starts no second load.
        ads.requestNewFullscreenBanner();
        ads.showFullscreenBanner();
        ads.showRewardedVideo();
        ShadowLooper.idleMainLooper();

        assertEquals("[OnAdUnitChangedStatus(8, \"\", 1), OnAdUnitChangedStatus(8, \"\", 1),"
                + " OnAdUnitChangedStatus(8, \"\", 0), OnAdUnitClosed(8, \"\", 0, \"\"),"
                + " OnAdUnitChangedStatus(8, \"\", 0), OnAdUnitClosed(8, \"\", 0, \"\")]", adEvents().toString());
    }

    @Test
    public void withTheDeveloperAssetTheTestUnitsLoadInPlaceOfTheGivenOnes() throws Exception {
        App app = Start.launch(null);
        // The test supplies the developer asset: a package holding assets/developer, added to the app's assets.
        File apk = File.createTempFile("developer", ".apk");
        // A zip holding one empty entry "assets/developer" serves as the package that supplies the
        // developer asset.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/developer"));
            zip.closeEntry();
        }
        // addAssetPath is hidden from the public API, so it is called by reflection to make that
        // asset visible through app.getAssets().
        ReflectionHelpers.callInstanceMethod(AssetManager.class, app.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
        AdvertisingManagerImpl ads = new AdvertisingManagerImpl(9);
        ads.showFullscreenBanner();
        ads.showRewardedVideo();
        // No unit ids are set here, yet both loads reach statuses 2 and 3 and the video pays its
        // reward, unlike the failing loads in the test above. The two units' events interleave
        // because both loads run in the same looper pass.
        ShadowLooper.idleMainLooper();

        assertEquals("[OnAdUnitChangedStatus(9, \"\", 1), OnAdUnitChangedStatus(9, \"\", 1),"
                + " OnAdUnitChangedStatus(9, \"\", 2), OnAdUnitChangedStatus(9, \"\", 2),"
                + " OnAdUnitChangedStatus(9, \"\", 3), OnAdUnitChangedStatus(9, \"\", 0), OnAdUnitClosed(9, \"\", 0, \"\"),"
                + " OnAdUnitChangedStatus(9, \"\", 3), OnAdUnitChangedStatus(9, \"\", 0), OnAdUnitClosed(9, \"\", 1, \"reward\")]",
                adEvents().toString());
    }
}
