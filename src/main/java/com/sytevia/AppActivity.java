/*
 * Ties the analytics agent to the activity lifecycle. onCreate registers the activity with
 * SyteviaUtil and initializes the agent, onResume starts the queue's heartbeat and onPause stops
 * it, and onDestroy destroys the agent. Permission results go to the superclass first and then to
 * SyteviaUtil.
 */
package com.sytevia;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.cocos.analytics.CAAgent;
import com.sdkbox.plugin.SDKBoxActivity;

/**
 * The activity Android launches: hands itself to the script bridge and runs the analytics agent
 * with the app's lifecycle.
 */
public class AppActivity extends SDKBoxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyteviaUtil.getInstance().Init(this);
        // Must come before onResume, which dereferences the queue that init creates.
        CAAgent.sharedInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CAAgent.sharedInstance().getEventQueue().startHeartbeat();
    }

    @Override
    protected void onPause() {
        CAAgent.sharedInstance().getEventQueue().stopHeartbeat();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves the agent's queue null; the next onCreate builds a new one.
        CAAgent.sharedInstance().destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SyteviaUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
