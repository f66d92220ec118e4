/*
 * Drives the picture picker the way the app reaches it. openPicker writes two small PNG files and
 * installs MediaStoreProvider, so the picker's media query returns their paths. It then grants the
 * picture permission, starts FirstActivity and opens the picker with the intent the gallery button
 * started. pickDone presses Done, lets the broadcast be delivered and returns what FirstActivity
 * starts next.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.sketchphoto.pencil.ImageRemake;
import com.learnncode.mediachooser.MediaChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageHomeFragmentActivityTest {

    // The phone's media store, holding two pictures that the test makes
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by openPicker before any query; each query returns these paths as rows, ignoring
         * selection and sort order.
         */
        static String[] paths;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the columns the caller asked for, so the picker's single path column
            // is column 0.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private FirstActivity first;
    private ImageHomeFragmentActivity picker;
    private GridView grid;

    private void openPicker() throws Exception {
        MediaStoreProvider.paths = new String[2];
        for (int i = 0; i < 2; i++) {
            File file = File.createTempFile("picture", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MediaStoreProvider.paths[i] = file.getPath();
        }
        // Registered under the authority "media", so queries on the media store's image URI reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // This is the permission the picker checks on Android 13 and later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Robolectric records started activities without running them, so the picker is built by
        // hand from the recorded intent.
        first.findViewById(R.id.PickFromGallery).performClick();
        picker = Robolectric.buildActivity(ImageHomeFragmentActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        grid = picker.findViewById(R.id.imageGrid);
    }

    private Intent pickDone() {
        picker.findViewById(R.id.done).performClick();
        // The broadcast reaches FirstActivity only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(first).getNextStartedActivity();
    }

    @Test
    public void pickedPictureOpensTheSketchEditor() throws Exception {
        openPicker();
        assertEquals(2, grid.getCount());
        // Position 1 selects the second path.
        grid.performItemClick(null, 1, 1);
        Intent remake = pickDone();
        assertEquals(ImageRemake.class.getName(), remake.getComponent().getClassName());
        assertEquals(MediaStoreProvider.paths[1], remake.getData().toString());
        // FirstActivity passes the screen width as the resolution and CROP as the only tool.
        assertEquals(first.getResources().getDisplayMetrics().widthPixels, remake.getIntExtra("picresolution", 0));
        assertArrayEquals(new String[]{"CROP"}, remake.getStringArrayExtra("tool_title"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void selectionStopsAtTheLimitAndDoneNeedsOnePicture() throws Exception {
        openPicker();
        // Done with nothing selected only shows a toast and keeps the picker open.
        pickDone();
        assertEquals("Select a picture first", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // With a limit of 1 the clicks select 0, refuse 1, deselect 0 and select 1, so only the
        // second path is sent.
        MediaChooser.setSelectionLimit(1);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("You can select up to 1 pictures", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        pickDone();
        // The first recorded broadcast comes from the successful Done; the earlier empty Done sent
        // none.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Arrays.asList(MediaStoreProvider.paths[1]), sent.getStringArrayListExtra("list"));
    }
}
