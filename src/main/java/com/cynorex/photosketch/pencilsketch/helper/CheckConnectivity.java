/*
 * Answers whether the device has a connected active network, asking the system ConnectivityManager
 * afresh on each call.
 */
package com.cynorex.photosketch.pencilsketch.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectivity {
    private final Context mContext;

    public CheckConnectivity(Context mContext) {
        this.mContext = mContext;
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return ni != null && ni.isConnected();
    }
}
