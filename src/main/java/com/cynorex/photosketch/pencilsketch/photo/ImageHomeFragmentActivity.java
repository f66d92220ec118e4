/*
 * Lets the user pick pictures from the device's media store and hands their paths back by
 * broadcast. onCreate builds a grid adapter over imagePaths, which loadImages fills newest first
 * once read permission is granted, either at once or in onRequestPermissionsResult. Taps toggle
 * paths in selectedPaths, which the adapter also reads to fade chosen cells. Done broadcasts the
 * selection and closes.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.sketchphoto.pencil.ImageRemake;
import com.learnncode.mediachooser.MediaChooser;

import java.util.ArrayList;

public class ImageHomeFragmentActivity extends AppCompatActivity {

    /**
     * Android 13 (TIRAMISU) and later have a separate permission for pictures; older versions need
     * the storage read permission.
     */
    private static final String READ_IMAGES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The adapter is built over this very list, so adding paths and calling notifyDataSetChanged
     * is all it takes to show them.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Kept in tap order and sent as is on Done; the click handler stops adding once its size
     * reaches MediaChooser.getSelectionLimit().
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private ArrayAdapter<String> imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_home);
        // Each cell is a square a third of the screen wide, e.g. 360 pixels on a 1080-pixel
        // screen, and pictures are decoded to at most that size rather than in full.
        final int thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        // Layout resource 0 is never inflated, because getView builds its own ImageViews.
        imageAdapter = new ArrayAdapter<String>(this, 0, imagePaths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This adapter only ever hands out ImageViews, so a recycled view can be cast back
                // to one.
                ImageView thumb = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                thumb.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = imagePaths.get(position);
                // Selected pictures show faded
                thumb.setAlpha(selectedPaths.contains(path) ? 0.4f : 1f);
                // A view that already shows this picture keeps it: a tap rebinds every visible thumbnail
                if (!path.equals(thumb.getTag())) {
                    thumb.setTag(path);
                    // An unreadable file decodes to null and leaves the cell blank; the tag is
                    // still set, so later rebinds don't try it again.
                    thumb.setImageBitmap(ImageRemake.decodeBitmap(path, thumbSize));
                }
                return thumb;
            }
        };
        GridView imageGrid = findViewById(R.id.imageGrid);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                // remove returns true when the path was already chosen, so a second tap deselects
                // it; otherwise the path is added only below the limit, e.g. with a limit of 1 and
                // one picture chosen, a tap on another only shows the toast.
                if (!selectedPaths.remove(path)) {
                    if (selectedPaths.size() < MediaChooser.getSelectionLimit()) {
                        selectedPaths.add(path);
                    } else {
                        Toast.makeText(getApplicationContext(), "You can select up to "
                                + MediaChooser.getSelectionLimit() + " pictures", Toast.LENGTH_SHORT).show();
                    }
                }
                // Rebinds the visible cells so the fading follows the new selection.
                imageAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select a picture first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The paths leave as the string list extra "list" of a broadcast, not as an
                // activity result.
                sendBroadcast(new Intent("lNc_imageSelectedAction").putStringArrayListExtra("list", selectedPaths));
                finish();
            }
        });

        // Pictures load only with read permission; without it the answer comes back in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, READ_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{READ_IMAGES}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result when the request is cancelled, leaves the grid empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadImages();
    }

    private void loadImages() {
        // Only the file path column is read, so getString(0) below is that column; the sort puts
        // the newest pictures first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor from the resolver leaves the list empty.
        if (cursor == null) return;
        while (cursor.moveToNext()) imagePaths.add(cursor.getString(0));
        cursor.close();
        imageAdapter.notifyDataSetChanged();
    }
}
