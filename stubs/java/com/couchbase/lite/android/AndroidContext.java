// Stand-in for com.couchbase.lite.android.AndroidContext of Couchbase Lite's Android module, whose
// SQLite storage is a native library that loads on Android only. Files go where the app's context
// says, SQLite runs on sqlite-jdbc (JdbcStorageEngine), and the network state comes from Android.
package com.couchbase.lite.android;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context wrapped;
    private NetworkReachabilityManager networkReachabilityManager;

    public AndroidContext(android.content.Context wrapped) {
        // the receiver below outlives any one activity or service
        this.wrapped = wrapped.getApplicationContext();
    }

    @Override
    public File getFilesDir() {
        return wrapped.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return wrapped.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public synchronized NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            networkReachabilityManager = new ConnectivityReachability();
            networkReachabilityManager.startListening();
        }
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return new SQLiteStorageEngineFactory() {
            @Override
            public SQLiteStorageEngine createStorageEngine() {
                return new JdbcStorageEngine();
            }
        };
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/1.4.1 (Android)";
    }

    /** Tells the replicators when the device goes on or off line. */
    private class ConnectivityReachability extends NetworkReachabilityManager {

        private BroadcastReceiver receiver;
        private boolean online;

        @Override
        public synchronized void startListening() {
            if (receiver != null)
                return;
            online = isOnline();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    boolean now = isOnline();
                    if (now == online)
                        return;
                    online = now;
                    if (now)
                        notifyListenersNetworkReachable();
                    else
                        notifyListenersNetworkUneachable();
                }
            };
            wrapped.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public synchronized void stopListening() {
            if (receiver == null)
                return;
            wrapped.unregisterReceiver(receiver);
            receiver = null;
        }

        @Override
        public boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) wrapped.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
