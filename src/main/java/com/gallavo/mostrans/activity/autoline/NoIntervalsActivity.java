/*
 * Shows the fixed no-intervals layout only; it reads no extras, makes no request and keeps no
 * state.
 */
package com.gallavo.mostrans.activity.autoline;

import android.app.Activity;
import android.os.Bundle;

import com.gallavo.mostrans.R;

public class NoIntervalsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_intervals);
    }
}
