/*
 * Turns one picture into a grey pencil sketch that the user can crop and save. onCreate decodes
 * the file named by the intent's data path, downscaled so its longer side is at most the
 * "picresolution" extra (1024 when absent). It runs pencilSketch once and adds one button per
 * "tool_title" entry, of which only "CROP" does anything. Touches become cropRect in sketch
 * pixels, and showSketch draws that rectangle on a copy, so sketchBmp stays unmarked. cropSketch
 * replaces sketchBmp with the marked part, and saveSketch writes it as PNG and returns the file's
 * URI as the result.
 */
package com.cynorex.photosketch.pencilsketch.sketchphoto.pencil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRemake extends AppCompatActivity {

    private ImageView sketchImage;
    /**
     * The current sketch with no marking on it; crop replaces it and save writes it.
     */
    private Bitmap sketchBmp;
    /**
     * The marked area in sketch pixels, clipped to the sketch; null when nothing is marked or the
     * drag lies wholly outside.
     */
    private Rect cropRect;
    /**
     * Where the current drag began, in sketch pixels.
     */
    private float startX, startY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_remake);
        // The data URI's path is used directly as a file path.
        Bitmap picture = decodeBitmap(getIntent().getData().getPath(),
                getIntent().getIntExtra("picresolution", 1024));
        if (picture == null) {
            Toast.makeText(getApplicationContext(), "unsupported image file", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The sketch is computed only here; every redraw afterwards just copies it.
        sketchBmp = pencilSketch(picture);
        sketchImage = findViewById(R.id.sketchImage);
        sketchImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                markCropRect(event);
                return true;
            }
        });
        showSketch();

        LinearLayout tools = findViewById(R.id.tools);
        String[] toolTitles = getIntent().getStringArrayExtra("tool_title");
        // A missing tool list gives no buttons.
        for (final String title : toolTitles != null ? toolTitles : new String[0]) {
            Button toolButton = new Button(this);
            toolButton.setText(title);
            toolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Titles other than CROP still get a button, but it does nothing.
                    if ("CROP".equals(title)) cropSketch();
                }
            });
            tools.addView(toolButton);
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSketch();
            }
        });
    }

    // Decodes the picture with its longer side at most maxSide pixels; null when it can't be read
    public static Bitmap decodeBitmap(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longerSide = Math.max(options.outWidth, options.outHeight);
        // A file that can't be read leaves the size at zero or below.
        if (longerSide <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longerSide / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        // The exact fit is done by scaling: a 2000x1500 decode with maxSide 1024 gets 0.512 and
        // becomes 1024x768; a picture already within maxSide comes back unscaled.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) return bitmap;
        // Math.max(1, …) keeps a very thin picture at least one pixel wide and high.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // Grey picture, colour-dodged with its inverted and blurred self
    static Bitmap pencilSketch(Bitmap picture) {
        int width = picture.getWidth(), height = picture.getHeight();
        // The work is done on flat row-major arrays, so index i is pixel (i % width, i / width).
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grey = new int[pixels.length], blurred = new int[pixels.length], rowBlurred = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer luma with the BT.601 weights scaled by 1000 gives 0..255; alpha is dropped.
            grey[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            blurred[i] = 255 - grey[i];
        }
        // The inverted grey is blurred along the rows, then along the columns back into blurred
        int radius = Math.max(2, Math.max(width, height) / 100);
        // The radius is a hundredth of the longer side but at least 2, e.g. 8 for an 800x400
        // picture, a 17-pixel window; rowBlurred holds the result between the two passes.
        for (int y = 0; y < height; y++) blurLine(blurred, rowBlurred, y * width, 1, width, radius);
        // Starting at x with step width walks down column x.
        for (int x = 0; x < width; x++) blurLine(rowBlurred, blurred, x, width, height, radius);
        for (int i = 0; i < pixels.length; i++) {
            // Colour dodge: in a flat area blurred equals 255 - grey, so grey*255/grey gives
            // white. A pixel darker than its surroundings stays grey, e.g. grey 120 where the blur
            // averages grey 155 (blurred 100) gives 120*255/155 = 197. A blurred value of 255
            // would divide by zero and is taken as white.
            int v = blurred[i] >= 255 ? 255 : Math.min(255, grey[i] * 255 / (255 - blurred[i]));
            pixels[i] = Color.rgb(v, v, v);
        }
        // Every pixel is grey and fully opaque, and the size matches the input.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Box-blurs count values spaced step apart, starting at start, from src into dst. Each output
     * is the integer mean of the inputs within radius of it. At the ends the window is cut short
     * rather than padded, e.g. with radius 2 the first output averages positions 0..2 (n = 3). src
     * and dst must be separate arrays, or outputs would feed later windows.
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int count, int radius) {
        for (int i = 0; i < count; i++) {
            int sum = 0, n = 0;
            for (int j = Math.max(0, i - radius); j <= Math.min(count - 1, i + radius); j++, n++) {
                sum += src[start + j * step];
            }
            dst[start + i * step] = sum / n;
        }
    }

    private void markCropRect(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        Matrix viewToBitmap = new Matrix();
        // The inverse of the view's image matrix maps the touch into sketch pixels, whatever
        // scaling or fit the ImageView uses.
        sketchImage.getImageMatrix().invert(viewToBitmap);
        viewToBitmap.mapPoints(point);
        // Only ACTION_DOWN sets the anchor; every later move or up event stretches the rectangle
        // from it to the current point, in whichever direction the drag goes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = point[0];
            startY = point[1];
        }
        cropRect = new Rect((int) Math.min(startX, point[0]), (int) Math.min(startY, point[1]),
                (int) Math.max(startX, point[0]), (int) Math.max(startY, point[1]));
        // intersect clips the rectangle to the sketch in place; a drag wholly outside gives null,
        // so nothing is drawn or cropped.
        if (!cropRect.intersect(0, 0, sketchBmp.getWidth(), sketchBmp.getHeight())) cropRect = null;
        showSketch();
    }

    private void showSketch() {
        // The red outline goes on a mutable copy, so sketchBmp never carries it into a crop or a
        // save.
        Bitmap shown = sketchBmp.copy(Bitmap.Config.ARGB_8888, true);
        if (cropRect != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.RED);
            new Canvas(shown).drawRect(cropRect, paint);
        }
        sketchImage.setImageBitmap(shown);
    }

    private void cropSketch() {
        // A tap without a drag can leave a zero-size rectangle that survives the clip, so
        // emptiness is checked as well.
        if (cropRect == null || cropRect.isEmpty()) {
            Toast.makeText(this, "Mark the part to crop on the sketch first", Toast.LENGTH_SHORT).show();
            return;
        }
        // cropRect is in sketch pixels and inside the sketch, so this takes exactly the marked
        // part, e.g. 40,20 to 140,80 gives 100x60.
        sketchBmp = Bitmap.createBitmap(sketchBmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        // The old rectangle was in the uncropped sketch's coordinates, so it is dropped.
        cropRect = null;
        showSketch();
    }

    private void saveSketch() {
        // The file goes in the app's own pictures folder on external storage, named after the
        // current time in milliseconds.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "sketch_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            sketchBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // If the file can't be opened or written, the editor stays open with no result.
            Toast.makeText(this, "Could not save the sketch", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Saved to " + file.getPath(), Toast.LENGTH_SHORT).show();
        // The caller gets the saved file's URI.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
