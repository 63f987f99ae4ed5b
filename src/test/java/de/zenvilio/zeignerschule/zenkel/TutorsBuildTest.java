/*
 * Checks, in the tutors build, that the main plan and the branch plans load tutors' pages and
 * answer HTTP auth with the tutors' credentials, even with pupils' credentials also stored. It
 * reuses the preference, start and auth helpers of VPAActivityTest. The branch part stores
 * branch_mode and starts a fresh activity.
 */
package de.zenvilio.zeignerschule.zenkel;

import static de.zenvilio.zeignerschule.zenkel.VPAActivityTest.authAnswer;
import static de.zenvilio.zeignerschule.zenkel.VPAActivityTest.prefs;
import static de.zenvilio.zeignerschule.zenkel.VPAActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the tutors build alone: mvn -Ptutors test */
@RunWith(RobolectricTestRunner.class)
public class TutorsBuildTest {

    @Test
    public void tutorsPlansLoadWithTutorsCredentials() {
        prefs().edit().putString("pupils_username", "max").putString("pupils_password", "geheim")
                .putString("tutors_username", "lehmann").putString("tutors_password", "kreide").commit();
        WebView main = VPAActivityTest.mainWebView(start().get());
        assertEquals("https://www.school.example/vertretungsplaene/hauptstelle_lehrer/",
                shadowOf(main).getLastLoadedUrl());
        assertEquals("lehmann:kreide", authAnswer(main));

        prefs().edit().putBoolean("branch_mode", true).commit();
        VPAActivity activity = start().get();
        int page = activity.mViewPager.getCurrentItem();
        // For the current page, getItem is expected to hand back the very fragment held in the
        // tutors array, not a pupils one.
        assertEquals(activity.mBranchPagerAdapter.mTutorsFragments[page], activity.mBranchPagerAdapter.getItem(page));
        WebView branch = activity.mBranchPagerAdapter.mTutorsFragments[page].myWebView;
        // Page index 0 maps to file 001, hence page plus one.
        assertEquals("https://www.plans.example/vertretungsplaene/aussenstelle_lehrer/V_DT_00" + (page + 1) + ".html",
                shadowOf(branch).getLastLoadedUrl());
        assertEquals("lehmann:kreide", authAnswer(branch));
    }
}
