/*
 * Runs the start screen. It shows a toolbar with rate and more-apps entries, loads an ad when a
 * network is available, and after six seconds swaps the top panel for the bottom one. The gallery
 * image and its label both set a 20-item selection limit and open ImageHomeFragmentActivity. A
 * broadcast with action lNc_imageSelectedAction carrying a "list" of paths is received here, and
 * its first path is passed to ImageRemake as intent data. Pressing back shows the rating dialog
 * instead of leaving, and each creation updates the launch counter. A separate path reads an
 * imagePath extra and decodes a bitmap that is downsampled, scaled to a target capped at 550
 * pixels and rotated by EXIF.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.helper.AppRater;
import com.cynorex.photosketch.pencilsketch.helper.CheckConnectivity;
import com.cynorex.photosketch.pencilsketch.helper.MyApplication;
import com.cynorex.photosketch.pencilsketch.sketchphoto.pencil.ImageRemake;
import com.learnncode.mediachooser.MediaChooser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FirstActivity extends AppCompatActivity {

    ImageView btnstart;
    TextView action, textGallery;
    LinearLayout galleryLayout;
    /**
     * Target size filled in by getAspectRatio and read by getResizedOriginalBitmap, so
     * getAspectRatio must run first.
     */
    int imagwidth, imageheight;
    /**
     * EXIF rotation in degrees (0, 90, 180 or 270), applied by the matrix after scaling.
     */
    private float orientation;
    private Bitmap originalBmp;
    /**
     * Upper bound for the longer side of the decoded bitmap: the screen width, capped at 550.
     */
    private int MaxResolution;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String imagePath;
    private int widthPixel;
    /**
     * Registered in initializeAllAct and unregistered in onDestroy; each broadcast it receives
     * starts the editor.
     */
    BroadcastReceiver imageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringArrayListExtra gives null when "list" is absent, and imagedataSet reads
            // index 0, so a sender must supply at least one path.
            imagedataSet(intent.getStringArrayListExtra("list"));

        }
    };
    private RelativeLayout adViewContainer;
    private RelativeLayout topRelativeLayout, bottomRelativeLayout;
    private MyApplication myApp = null;
    private Toolbar toolbar;
    private CheckConnectivity checkConnectivity = null;
    private NativeExpressAdView nativeAdView;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static int imageFrom = 0;
    public static String selectedImagePath;
    protected static Uri outputFileUri = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as true, so the three handled items report the event as consumed; only the
        // default case defers to the superclass.
        boolean isConsumed = true;
        switch (menuItem.getItemId()) {
            case R.id.action_rate:
                Uri uri = Uri.parse("market://details?id=" + AppRater.APP_PNAME1);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + AppRater.APP_PNAME1)));
                }

                break;
            case R.id.action_more:

                // The more-apps item opens a store developer page built from the package-id
                // constant, using the same market-then-web fallback as the rate item.
                Uri uri1 = Uri.parse("market://developer?id=" + AppRater.APP_PNAME);
                Intent goToMarket1 = new Intent(Intent.ACTION_VIEW, uri1);
                goToMarket1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket1);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=" + AppRater.APP_PNAME)));
                }
                break;

            case android.R.id.home:

                // The up arrow goes through onBackPressed, which here shows the rating dialog
                // rather than closing the screen.
                onBackPressed();
                break;

            default:
                isConsumed = super.onOptionsItemSelected(menuItem);
                break;
        }
        return isConsumed;
    }

    public void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Pencil Sketch");
        setSupportActionBar(toolbar);

        // getSupportActionBar() is checked for null before the up arrow is enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering matches the registerReceiver call in initializeAllAct; without it the
        // receiver would outlive the activity.
        if (imageBroadcastReceiver != null) unregisterReceiver(imageBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_activity);
        initializeAllAct();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // After 6000 ms the top panel is hidden and the bottom one shown. A Handler created on the
        // main thread posts to its looper, so the views are changed on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topRelativeLayout.setVisibility(View.GONE);
                bottomRelativeLayout.setVisibility(View.VISIBLE);
            }
        }, 6000);
        // Counts this creation toward the rating prompt; once the launch threshold is met, the
        // dialog opens right away over this screen.
        AppRater.app_launched(this);

    }

    private void initializeAllAct() {

        topRelativeLayout = findViewById(R.id.topRel);
        bottomRelativeLayout = findViewById(R.id.bottomRel);
        // The application object caches the AdRequest, so initAdView builds one only when none
        // exists yet.
        myApp = (MyApplication) getApplication();

        initToolBar();
        checkConnectivity = new CheckConnectivity(this);
        // Check for network connectivity
        if (checkConnectivity.haveNetworkConnection()) {
            initAdView();

        }
        originalBmp = null;
        btnstart = findViewById(R.id.PickFromGallery);
        textGallery = findViewById(R.id.textGallery);

        // The receiver stays registered until onDestroy, so a selection broadcast still arrives
        // while the picker activity is on top.
        registerReceiver(imageBroadcastReceiver, new IntentFilter("lNc_imageSelectedAction"));
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        widthPixel = displaymetrics.widthPixels;

        // The screen width is capped at 550. For example, a 1080-pixel-wide screen gives 550,
        // while a 480-pixel screen keeps 480.
        MaxResolution = widthPixel;
        if (MaxResolution > 550) {
            MaxResolution = 550;
        }

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ostri_ori_regular.ttf");
        textGallery.setTypeface(custom_font);
        // Only Lollipop and newer get the borderless ripple; older versions keep the layout's own
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless /* index 0 */};
            TypedArray ta = obtainStyledAttributes(attrs);
            int backgroundResource = ta.getResourceId(0, 0);
            btnstart.setBackgroundResource(backgroundResource);
            textGallery.setBackgroundResource(backgroundResource);
            ta.recycle();
        }
        btnstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image and its label set the same 20-item limit and open the same picker, so
                // either tap behaves the same.
                MediaChooser.setSelectionLimit(20);
                Intent intent = new Intent(FirstActivity.this, ImageHomeFragmentActivity.class);
                startActivity(intent);
            }
        });

        textGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaChooser.setSelectionLimit(20);
                Intent intent = new Intent(FirstActivity.this, ImageHomeFragmentActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initAdView() {


        if (myApp.adRequest == null) {
            myApp.adRequest = new AdRequest.Builder().build();
        }
        nativeAdView = findViewById(R.id.adView);
        // The same cached request object is reused for every load.
        nativeAdView.loadAd(myApp.adRequest);
    }

    private void imagedataSet(List<String> data) {

        // Only the first selected path is used, although up to 20 can be picked.
        imagePath = data.get(0);
        StartImageRemaker(Uri.parse(imagePath));

    }

    /**
     * Reads the imagePath extra. Orientation and target size must be computed before decoding,
     * because getResizedOriginalBitmap reads orientation, imagwidth and imageheight. A null bitmap
     * or an OutOfMemoryError shows a toast and finishes the activity; any other exception only
     * clears the bitmap.
     */
    public void GetImage() {
        try {

            imagePath = getIntent().getStringExtra("imagePath");
            if (imagePath != null) {
                orientation = getImageOrientation(imagePath);
                getAspectRatio(imagePath);
                originalBmp = getResizedOriginalBitmap();
                if (originalBmp == null) {
                    Toast.makeText(getApplicationContext(), "unsupported image file",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        } catch (OutOfMemoryError memError) {

            Toast.makeText(getApplicationContext(),
                    "Insufficient memory, please free some memory space",
                    Toast.LENGTH_SHORT).show();
            originalBmp = null;
            finish();
        } catch (Exception e) {
            originalBmp = null;
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees for Matrix.postRotate. Mirrored or unrecognised
     * tags, and files that cannot be read, give 0.
     */
    private float getImageOrientation(String imageFilePath) {

        float degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(imageFilePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    private void getAspectRatio(String imageFile) {

        float currentWidth, currentHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);

        // The bounds-only decode gives the size without pixels. With MaxResolution 550, a
        // 4000x3000 image (ratio 1.333) becomes 550x412, and a 3000x4000 image (ratio 0.75)
        // becomes 412x550. A square image takes the else branch and becomes 550x550.
        float imageSideRatio = (float) options.outWidth / options.outHeight;
        if (imageSideRatio > 1) {
            currentWidth = MaxResolution;
            currentHeight = MaxResolution / imageSideRatio;
        } else {
            currentHeight = MaxResolution;
            currentWidth = MaxResolution * imageSideRatio;
        }
        imagwidth = (int) currentWidth;
        imageheight = (int) currentHeight;

    }

    /**
     * Decodes imagePath in two passes: a bounds pass that picks a power-of-two sample size, then a
     * pixel decode, followed by scaling and rotation with a matrix. Returns null if the file is
     * missing, cannot be decoded or fails with an IOException.
     */
    public Bitmap getResizedOriginalBitmap() {

        Bitmap resizeBitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            int newWidth = imagwidth;
            int newHeight = imageheight;
            int inSampleSize = 1;

            // Halve the size until it is no more than twice the target width
            while (true) {
                // Worked example with width 4000 and target 550: 2000 > 550 gives sample 2, then
                // 1000 > 550 gives sample 4, then 500 <= 550 stops. The decode is then about 1000
                // wide, between one and two times the target.
                if (width / 2 <= newWidth) {
                    break;
                }
                width /= 2;
                height /= 2;

                inSampleSize *= 2;
            }

            // sx and sy scale the predicted sampled size down to the target; in the example,
            // 550/1000 gives 0.55.
            float sx = ((float) newWidth / width);
            float sy = ((float) newHeight / height);

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            // inScaled false turns off density scaling, so sampling and the matrix are the only
            // size changes.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sampledSrcBitmap;
            // Open the file again; give up if it can no longer be read
            while (true) {
                // The loop runs at most once: success breaks out, and a missing file returns null.
                try {
                    FileInputStream stream = new FileInputStream(imagePath);
                    sampledSrcBitmap = BitmapFactory
                            .decodeStream(stream, null, options);
                    stream.close();
                    break;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // decodeStream gives null for data it cannot decode, and that null is passed to the
            // caller.
            if (sampledSrcBitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(sx, sy);
            // Rotation follows scaling. For a 90-degree image, the result's width and height are
            // swapped relative to imagwidth and imageheight.
            matrix.postRotate(orientation);
            // The filter flag turns on bilinear filtering while the matrix is applied.
            resizeBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(),
                    sampledSrcBitmap.getHeight(), matrix, true);
        } catch (IOException e) {

        }

        // An IOException from either pass leaves this null.
        return resizeBitmap;
    }

    @Override
    public void onBackPressed() {

        // Back never closes the screen directly; only the rating dialog's button or rating
        // finishes the activity.
        exitRatingDidalog();
    }

    public void exitRatingDidalog() {
        AppRater.newRatingBarView(FirstActivity.this);

    }

    /**
     * Starts ImageRemake with request code 5, passing the picked image as data, the uncapped
     * screen width as picresolution and a one-entry tool list.
     */
    private void StartImageRemaker(Uri resultUri) {

        String[] ortherTools = {"CROP"};
        Intent intent = new Intent(this, ImageRemake.class);
        intent.setData(resultUri);
        intent.putExtra("picresolution", widthPixel);
        intent.putExtra("tool_title", ortherTools);
        startActivityForResult(intent, 5);

    }

    public boolean checkOnlineState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is neither connected nor connecting, counts as offline.
        if (ni == null || !ni.isConnectedOrConnecting()) return false;
        return true;
    }

}
