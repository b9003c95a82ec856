/*
 * Reports whether the device has a connected network by asking the ConnectivityManager system
 * service for its active network.
 */
package jp.co.elbelia.sanseidoapp.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続チェック
 */
public class NetworkCheck {

    // 接続中のネットワークがあればtrue
    public static boolean netWorkCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the check returns false without
        // calling isConnected.
        return ni != null && ni.isConnected();
    }
}
