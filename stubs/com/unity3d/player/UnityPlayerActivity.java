// Stand-in for Unity's UnityPlayerActivity: an activity that shows a UnityPlayer view in place of the game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        // Unity's activity also passes pause, resume and destroy on to the player; this stub does
        // not.
        setContentView(mUnityPlayer);
    }
}
