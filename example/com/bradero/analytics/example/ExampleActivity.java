/*
 * Shows the calls a game's activity makes into the SDK across its lifecycle. onCreate starts the
 * telnetec Message, then initializes the SDK with game, app, token and user ids in a string map
 * keyed by the SDK's PARAM_ constants. onResume and onPause report the activity's state, and
 * onDestroy tears the SDK down.
 */
package com.bradero.analytics.example;

import android.app.Activity;
import android.os.Bundle;

import com.bradero.analytics.BradeRoAnalytics;

import java.util.HashMap;
import java.util.Map;

import telnetec.custom.Message;

/**
 * What a game's activity does with the SDK and the mod's message.
 */
public class ExampleActivity extends Activity {

    static final String GAME_ID = "example-game";
    static final String APP_ID = "example-app";
    static final String TOKEN = "example-token";
    static final String USER_ID = "player-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Message.Start(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put(BradeRoAnalytics.PARAM_GAME_ID, GAME_ID);
        params.put(BradeRoAnalytics.PARAM_APP_ID, APP_ID);
        params.put(BradeRoAnalytics.PARAM_TOKEN, TOKEN);
        params.put(BradeRoAnalytics.PARAM_USER_ID, USER_ID);
        BradeRoAnalytics.initialize(this, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BradeRoAnalytics.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is told of the pause before super.onPause runs, the reverse of onResume, which
        // reports after super.onResume.
        BradeRoAnalytics.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BradeRoAnalytics.destroy();
        super.onDestroy();
    }
}
