// Stand-in for the AppLovin MAX SDK (not the vendor's code): the full-screen ad activity the
// stand-in opens on showAd. Created, it reports the ad displayed and its revenue; finished (the
// player closes it), it reports the ad hidden from the main looper, after the reward for a
// rewarded ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class StandInAdActivity extends Activity {

    private int showId;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Ad (AppLovin MAX stand-in)");
        setContentView(text);
        showId = getIntent().getIntExtra(FullScreenAd.EXTRA_SHOW_ID, 0);
        FullScreenAd.onAdActivityCreated(showId);
    }

    @Override
    public void finish() {
        super.finish();
        if (closed)
            return;
        closed = true;
        // Reported from the main looper after finish() returns, as the SDK reports a closed ad.
        int id = showId;
        new Handler(Looper.getMainLooper()).post(() -> FullScreenAd.onAdActivityFinished(id));
    }
}
