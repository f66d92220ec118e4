package com.cynorex.photosketch.pencilsketch.helper;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;

public class MyApplication extends Application {
    // Built once when the phone is online, then shared by the screens that show ads
    public AdRequest adRequest;
}
