/*
 * Decides when to show a rating dialog and builds it. app_launched keeps a launch counter and a
 * first-launch timestamp in a private preferences file, and once both thresholds are met it calls
 * newRatingBarView. The dialog connects a rating bar and three logo images to Play Store intents,
 * each trying the market: scheme first and falling back to a web store URL. Closing the dialog or
 * choosing a rating dismisses it and finishes the host activity, so the Context passed in must be
 * an Activity. A stored "dontshowagain" flag set to true skips the whole check.
 */
package com.cynorex.photosketch.pencilsketch.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;

public class AppRater {
    /**
     * APP_PNAME and APP_PNAME1 hold the same package id; both are public because FirstActivity's
     * menu builds its rate and developer-page URLs from them.
     */
    public final static String APP_PNAME = "cartoon.yourself.cartoonphotoeditor";
    public final static String APP_PNAME1 = "cartoon.yourself.cartoonphotoeditor";
    private final static String APP_TITLE = "Cartoon Photo Editor";

    /**
     * With zero days the elapsed-time test passes as soon as the first launch is recorded, unless
     * the clock has gone back, so only the launch count gates the prompt.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    /**
     * Compared with >= against a counter that keeps growing: launches 1 and 2 skip the dialog,
     * while launch 3 and every launch after it show it.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
    private final static String STAR_TITLE = "Photo Sketch";

    /**
     * Call once per launch. It returns early without touching the counter when the opt-out flag is
     * set. Otherwise it stages the new values and may show the dialog, then saves the staged
     * values.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("pencilsketch.photosketch", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The new count is only staged here; it reaches storage at the commit at the end, after
        // the dialog may already have been shown.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero stands for "never recorded", so the first call stamps the current time and later
        // calls keep that original stamp.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Days are converted to milliseconds and added to the first-launch time; with
            // DAYS_UNTIL_PROMPT at 0 the sum is the first-launch time itself.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // The handlers inside cast this Context to Activity to finish it, so the caller
                // must pass an Activity.
                newRatingBarView(mContext);
            }
        }

        // commit() writes synchronously. Without it the stored count would stay at its old value
        // and the threshold would never be reached.
        editor.commit();
    }

    /**
     * Builds and shows the rating dialog. It is reached from app_launched and directly from
     * FirstActivity's back handling. mContext must be an Activity whose resources provide the
     * user_rating layout, the font asset and the zoomout animation.
     */
    public static void newRatingBarView(Context mContext) {
        final Dialog dialog = new Dialog(mContext);

        dialog.setContentView(R.layout.user_rating);
        dialog.setCancelable(true);

        // The font is loaded from assets on each call and applied to both texts and the button.
        Typeface custom_font1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/ostri_ori_regular.ttf");

        TextView tv = dialog.findViewById(R.id.textRate);
        TextView tv1 = dialog.findViewById(R.id.text);

        tv.setText("Please give Cartoon Photo Editor, FIVE stars. Thanks for your support!");
        tv.setTypeface(custom_font1);
        tv1.setTypeface(custom_font1);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Clicking this button dismisses the dialog and finishes the host activity without opening
        // any store page.
        Button noThanks = dialog.findViewById(R.id.rateButton);
        noThanks.setTypeface(custom_font1);

        final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

        ImageView logofitness = dialog.findViewById(R.id.logofitness);
        ImageView logocontacts = dialog.findViewById(R.id.logocontacts);
        ImageView logoWater = dialog.findViewById(R.id.logoWater);
        // One Animation instance drives all three logos, so they run with the same timing.
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.zoomout);
        logofitness.startAnimation(anim);
        logocontacts.startAnimation(anim);
        logoWater.startAnimation(anim);

        // Use the theme's ripple background on Lollipop and newer, a drawable selector before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] attrs = new int[]{R.attr.selectableItemBackground /* index 0 */};
            TypedArray ta = mContext.obtainStyledAttributes(attrs);
            // The attribute array has a single entry, so index 0 refers to it; 0 is the fallback
            // if the theme does not define it.
            int selectedBackgroundSolid = ta.getResourceId(0, 0);
            noThanks.setBackgroundResource(selectedBackgroundSolid);
            ratingBar.setBackgroundResource(selectedBackgroundSolid);
            logofitness.setBackgroundResource(selectedBackgroundSolid);
            logocontacts.setBackgroundResource(selectedBackgroundSolid);
            logoWater.setBackgroundResource(selectedBackgroundSolid);
            // recycle() must come after the last read from the TypedArray.
            ta.recycle();
        } else {
            // Before Lollipop, the app's own selector drawable supplies the pressed-state feedback
            // in place of the theme attribute.
            noThanks.setBackgroundResource(R.drawable.image_selector);
            ratingBar.setBackgroundResource(R.drawable.image_selector);
            logofitness.setBackgroundResource(R.drawable.image_selector);
            logoWater.setBackgroundResource(R.drawable.image_selector);
            logocontacts.setBackgroundResource(R.drawable.image_selector);
        }

        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) mContext).finish();
            }
        });
        // Whichever branch runs, the dialog is dismissed and the activity finished, so only the
        // first rating change is acted on.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any value strictly above 3 opens this app's store page. For example, 4 or 5
                // qualifies, and so would 3.5 if the bar allows half steps. A value of 3 or less
                // opens a different store listing and shows a thank-you toast.
                if (rating > 3) {

                    // The market: scheme needs an installed store app. If no activity handles it,
                    // ActivityNotFoundException switches to the web URL below.
                    Uri uri = Uri.parse("market://details?id=" + APP_PNAME1);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it as its own task rather than inside this app's task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // The web fallback is outside any try, so an exception it raises
                        // propagates out of the listener.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME)));
                    }
                    // The dialog is dismissed before the activity finishes, so it does not outlive
                    // the window it belongs to.
                    dialog.dismiss();
                    ((Activity) mContext).finish();

                } else {

                    Uri uri = Uri.parse("market://details?id=" + "com.cynorex.ringtonecutter.ringtonemaker");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + "com.cynorex.ringtonecutter.ringtonemaker")));
                    }
                    // The toast uses mContext, which is still valid because finish() is only
                    // called after it.
                    Toast.makeText(mContext, "Thank you for your feedback", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                    ((Activity) mContext).finish();
                }
            }

        });
        // The three logo handlers only open store pages. Unlike the rating path, they leave the
        // dialog open and the activity running.
        logocontacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=amplifier.volume.booster");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + "amplifier.volume.booster")));
                }
            }
        });
        logoWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=hairstyles.haircut.hairstyleapp");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=hairstyles.haircut.hairstyleapp")));

                }

            }
        });
        logofitness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=speed.booster.fast.cleaner.battery.saver.security");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=speed.booster.fast.cleaner.battery.saver.security")));

                }

            }
        });

        // show() comes last, so every listener and background is in place before the user can
        // touch the dialog.
        dialog.show();
    }
}
