/*
 * Lets the user pick the season for a favorite that is being built, then passes the favorite on to
 * DaysActivity. Two buttons are shown with the current season on top. Each button carries the
 * season code in its tag and the localized name as its text. A tap writes the code into the
 * favorite and starts the next screen.
 */
package com.gallavo.mostrans.activity.privates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;

import java.text.ParseException;
import java.util.Calendar;

public class SeasonActivity extends Activity {

	Favorite favorite;
	DisplayMetrics metrics;

	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_season);
	    
		Bundle extras = getIntent().getExtras();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		metrics = new DisplayMetrics();
		favorite = (Favorite) extras.get("favorite");
		favorite.getPrivateId();
		try {
			drawSeasons();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
	}

	
	private void drawSeasons() throws ParseException{

		// Calendar.MONTH counts from 0, so values 4 to 8, May to September, count as summer. June
		// gives 5 and counts as summer; October gives 9 and counts as winter.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		boolean summer = false;
		if(month> 3 && month < 9){
			summer = true;
		}
		Button seasonTop = findViewById(R.id.seasonTop);
		// The tags hold the codes "SUMMER" and "WINTER" that later screens compare against, while
		// the button texts are display strings only.
		seasonTop.setTag(summer ? "SUMMER" : "WINTER");
		seasonTop.setText(summer ? getText(R.string.summer) : getText(R.string.winter));

		Button seasonBottom = findViewById(R.id.seasonBottom);
		seasonBottom.setTag(summer ? "WINTER" : "SUMMER");
		seasonBottom.setText(summer ? getText(R.string.winter) : getText(R.string.summer));
		

	    TextView seasonsTextView = findViewById(R.id.seasonsTextView);
	    seasonsTextView.setText(Html.fromHtml(getResources().getString(R.string.seasons_description)));
	    
	}
	
	
	public void showDaysActivity(View view) {
		Button btn = (Button) view;
		// The season code comes from the tapped button's tag, not from its text.
		favorite.setSeason((String)btn.getTag());
	    Intent intent = new Intent(this, DaysActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("favorite", favorite);
	    intent.putExtras(bundle);
	    startActivity(intent);
	}	
	

}
