/*
 * Tests the sketch editor on a real file. openEditor sends FirstActivity the picker's broadcast
 * with the file's path, plus a suffix that can make the path name nothing. It builds ImageRemake
 * from the intent FirstActivity starts, so the extras come from the real hand-over. shownSketch
 * reads the ImageView's bitmap, which is showSketch's copy of the sketch.
 */
package com.cynorex.photosketch.pencilsketch.sketchphoto.pencil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.photo.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImageRemakeTest {

    private ImageRemake remake;
    private ImageView sketchImage;

    // Opens the editor as FirstActivity's receiver does, on an 800x400 white picture with a black line at x 200
    private void openEditor(String suffix) throws Exception {
        File file = File.createTempFile("picture", ".png");
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // A default Paint is solid black, so x 200 to 204 becomes a 4-pixel dark stripe.
        new Canvas(picture).drawRect(200, 0, 204, 400, new android.graphics.Paint());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.sendBroadcast(new Intent("lNc_imageSelectedAction")
                .putStringArrayListExtra("list", new ArrayList<>(Collections.singletonList(file.getPath() + suffix))));
        shadowOf(Looper.getMainLooper()).idle();
        remake = Robolectric.buildActivity(ImageRemake.class, shadowOf(first).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sketchImage = remake.findViewById(R.id.sketchImage);
    }

    private Bitmap shownSketch() {
        return ((BitmapDrawable) sketchImage.getDrawable()).getBitmap();
    }

    @Test
    public void pictureIsShownAsAPencilSketchWithinTheResolution() throws Exception {
        openEditor("");
        Bitmap sketch = shownSketch();
        int resolution = remake.getResources().getDisplayMetrics().widthPixels;
        // Scaled to the screen width, the 800x400 picture keeps its 2:1 shape, e.g. 480x240.
        assertEquals(resolution, sketch.getWidth());
        assertEquals(resolution / 2, sketch.getHeight());
        // The stripe at x 200 of 800 lands a quarter of the way across.
        int line = sketch.getWidth() / 4;
        // Flat white far from the stripe dodges to exact white.
        assertEquals(Color.WHITE, sketch.getPixel(10, 10));
        // The stripe must stay clearly darker than a point 10 pixels to its left.
        assertTrue(Color.red(sketch.getPixel(line, 10)) < Color.red(sketch.getPixel(line - 10, 10)) - 50);
    }

    @Test
    public void cropCutsTheMarkedPartAndNeedsOne() throws Exception {
        openEditor("");
        LinearLayout tools = remake.findViewById(R.id.tools);
        // The CROP button is the only one added, after the layout's own first child, so it is
        // child 1.
        tools.getChildAt(1).performClick();
        assertEquals("Mark the part to crop on the sketch first", ShadowToast.getTextOfLatestToast());

        float[] corners = {40, 20, 140, 80};
        // Sketch corners are mapped into view coordinates, the reverse of markCropRect, so the
        // drag marks 40,20 to 140,80 of the sketch.
        sketchImage.getImageMatrix().mapPoints(corners);
        sketchImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corners[0], corners[1], 0));
        sketchImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, corners[2], corners[3], 0));
        tools.getChildAt(1).performClick();
        // A tolerance of 1 allows for rounding as the corners go to view floats and back to whole
        // pixels.
        assertEquals(100, shownSketch().getWidth(), 1);
        assertEquals(60, shownSketch().getHeight(), 1);
    }

    @Test
    public void saveWritesTheSketchAsPngAndReturnsIt() throws Exception {
        openEditor("");
        Bitmap sketch = shownSketch();
        remake.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(remake).getResultCode());
        String path = shadowOf(remake).getResultIntent().getData().getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // sameAs compares pixel for pixel; nothing is marked, so the shown copy equals the saved
        // sketch.
        assertTrue(BitmapFactory.decodeFile(path, options).sameAs(sketch));
        // outMimeType from the decode shows the file really is PNG.
        assertEquals("image/png", options.outMimeType);
        assertTrue(remake.isFinishing());
    }

    @Test
    public void unreadablePictureIsRefused() throws Exception {
        // The .missing suffix names no file, so decodeBitmap returns null.
        openEditor(".missing");
        assertEquals("unsupported image file", ShadowToast.getTextOfLatestToast());
        assertTrue(remake.isFinishing());
    }
}
