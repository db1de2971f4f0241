// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): the full-screen ad activity
// the stand-in opens on show. Created, it reports the ad opened and its impression data;
// finished (the player closes it), it reports the close, after the reward for a rewarded ad.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class StandInAdActivity extends Activity {

    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Ad (IronSource stand-in)");
        setContentView(text);
        IronSource.onAdActivityCreated();
    }

    @Override
    public void finish() {
        super.finish();
        if (closed)
            return;
        closed = true;
        IronSource.onAdActivityFinished();
    }
}
