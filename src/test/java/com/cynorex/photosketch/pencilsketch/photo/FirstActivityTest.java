/*
 * Robolectric tests of FirstActivity, judged only by its views, menu, dialogs, toasts, started
 * intents and the shared MyApplication.adRequest. start builds and resumes an activity and runs
 * the posts already due on the main looper. goOffline removes the active network, and nextStarted
 * reads the data URI of the next intent an activity started. Robolectric gives each test a fresh
 * application and preferences, so launch counts begin anew in every test.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.helper.AppRater;
import com.cynorex.photosketch.pencilsketch.helper.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private static FirstActivity start(Intent intent) {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        // idle() runs only work that is already due; the splash delay needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity's online check fails, as the last test shows.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String nextStarted(FirstActivity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void startShowsToolbarThenGalleryAfterSplash() {
        FirstActivity activity = start(null);
        assertEquals("Pencil Sketch", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topRel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomRel).getVisibility());

        // Within six seconds the splash part topRel hides and bottomRel with the gallery button
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.findViewById(R.id.topRel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomRel).getVisibility());
        assertTrue(activity.findViewById(R.id.PickFromGallery).isShown());
        assertEquals("Gallery", ((TextView) activity.findViewById(R.id.textGallery)).getText().toString());
    }

    @Test
    public void adRequestIsBuiltOnceWhenOnlineAndNotOffline() {
        MyApplication app = (MyApplication) start(null).getApplication();
        assertNotNull(app.adRequest);
        Object first = app.adRequest;
        // A second start while online keeps the same request object instead of building a new one.
        start(null);
        assertSame(first, app.adRequest);

        // Clearing the field and then starting offline shows that a start without network builds
        // none.
        app.adRequest = null;
        goOffline();
        start(null);
        assertNull(app.adRequest);
    }

    @Test
    public void menuOpensStorePagesAndHomeShowsRating() {
        FirstActivity activity = start(null);
        // Each menu item's store page is read back from the intent the activity started.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=" + AppRater.APP_PNAME1, nextStarted(activity));
        shadowOf(activity).clickMenuItem(R.id.action_more);
        assertEquals("market://developer?id=" + AppRater.APP_PNAME, nextStarted(activity));
        // The up button opens a dialog instead of leaving.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Pressing back is how the rating dialog is reached; the latest dialog Robolectric saw shown
     * is taken to be it.
     */
    private static Dialog backToRating(FirstActivity activity) {
        activity.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingDialogSendsHighRatingsToTheStore() {
        FirstActivity activity = start(null);
        ((RatingBar) backToRating(activity).findViewById(R.id.ratingBar)).setRating(5);
        assertEquals("market://details?id=" + AppRater.APP_PNAME1, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingDialogThanksLowRatingsAndItsButtonAndAppsWork() {
        FirstActivity activity = start(null);
        Dialog dialog = backToRating(activity);
        // The logo inside the dialog opens another app's store page.
        dialog.findViewById(R.id.logoWater).performClick();
        assertEquals("market://details?id=hairstyles.haircut.hairstyleapp", nextStarted(activity));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        assertEquals("market://details?id=com.cynorex.ringtonecutter.ringtonemaker", nextStarted(activity));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = start(null);
        // A fresh activity checks that the dialog's own button finishes it too.
        backToRating(activity).findViewById(R.id.rateButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptShowsFromTheThirdLaunchUnlessTurnedOff() {
        start(null);
        start(null);
        // Two launches show no prompt and the third does, so the count persists from one activity
        // instance to the next.
        assertNull(ShadowDialog.getLatestDialog());
        start(null);
        assertNotNull(ShadowDialog.getLatestDialog());

        // Forgetting the third launch's dialog means a null below proves that no new one appeared.
        ShadowDialog.reset();
        // Setting the dontshowagain flag in the preferences file that the activity reads turns the
        // prompt off even after the third launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("pencilsketch.photosketch", Context.MODE_PRIVATE)
                .edit().putBoolean("dontshowagain", true).commit();
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void getImageTurnsAndScalesThePictureAndRefusesUnreadableFiles() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 800x400 picture is tagged as turned 90 degrees, so it should come back portrait,
            // twice as high as wide.
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        FirstActivity activity = start(new Intent().putExtra("imagePath", file.getPath()));
        activity.GetImage();
        // The expected longer side is the screen width capped at 550, e.g. a 480-pixel screen
        // gives 240x480.
        int maxResolution = Math.min(550, activity.getResources().getDisplayMetrics().widthPixels);
        Bitmap picture = activity.getResizedOriginalBitmap();
        assertEquals(maxResolution / 2, picture.getWidth());
        assertEquals(maxResolution, picture.getHeight());
        assertFalse(activity.isFinishing());

        // A path with no file behind it gets a toast and finishes the activity.
        activity = start(new Intent().putExtra("imagePath", file.getPath() + ".missing"));
        activity.GetImage();
        assertEquals("unsupported image file", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkOnlineStateFollowsTheNetwork() {
        FirstActivity activity = start(null);
        // The test expects Robolectric to start with a connected network.
        assertTrue(activity.checkOnlineState());
        goOffline();
        assertFalse(activity.checkOnlineState());
    }
}
