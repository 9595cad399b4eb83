package com.lorrolix.master.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lorrolix.master.MyApplication;

/**
 * Parent of every screen: registers it with MyApplication so exit() can finish it, and finishes
 * it when the broadcast "unregist" says the session is gone.
 */
public class BaseActivity extends Activity {

    /** Finishes this screen; registered for "unregist", and by a screen for its own closing broadcast. */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        registerReceiver(finishReceiver, new IntentFilter("unregist"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onNavigationBarStatusChanged();
    }

    /**
     * Called once the layout is set; screens that keep content above the navigation bar override it.
     */
    protected void onNavigationBarStatusChanged() {
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
