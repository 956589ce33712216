// Stand-in for the PlayMad ad-conversion SDK (not served by Maven Central): it accepts the calls and sends nothing.
package cn.playmad.ads.gtch.google.com.playmadsdk;

import android.content.Context;

public class PlayMad {
    private static final PlayMad INSTANCE = new PlayMad();

    public static PlayMad getInstance() {
        return INSTANCE;
    }

    public PlayMad init(Context context) {
        return this;
    }

    public void sendOpenEvent() {
    }

    public void sendSignupEvent() {
    }

    public void sendSigninEvent() {
    }
}
