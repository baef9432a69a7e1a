/*
 * Shows a fixed HTML string resource as formatted text in a single TextView.
 */
package com.gallavo.mostrans.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.gallavo.mostrans.R;

public class ServerSituationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_server_situation);
	    TextView textView = findViewById(R.id.serverTextView);
	    textView.setText(Html.fromHtml(getResources().getString(R.string.server_situation)));

    }
}
