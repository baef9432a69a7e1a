/*
 * Serves as the start screen, where three buttons of equal height open the route list for bus,
 * trolleybus or tram and a fourth opens the favorites. With a network present, onCreate also sends
 * two asynchronous Volley spreadsheet queries: one may show a one-time notice, and the other turns
 * the ad setting on or off, with a follow-up query that turns it off again when a device account
 * name is in a returned list. onCreate then shows the change log when ChangeLog reports a first
 * run, and adds missing columns to the favorites table. The options menu opens the other screens
 * by item id.
 */
package com.gallavo.mostrans.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.Mode;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.ChangeLog;
import com.gallavo.mostrans.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeniclesActivity extends Activity {

	DisplayMetrics metrics;
	/**
	 * One sixth of the display height in pixels, set in onCreate and applied to each vehicle
	 * button.
	 */
	int buttonsHeight;
	Mode mode = Mode.VIEW;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off HTTP keep-alive for the process, so later URL connections are not reused.
		System.setProperty("http.keepAlive", "false");
		setContentView(R.layout.activity_venicles);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Context context = getApplicationContext();

		// Both queries are skipped without a network; an exception thrown while building or
		// queueing them is printed and swallowed, so the screen still loads.
		if (ConnectionUtils.isNetworkAvailable(this)) {
			try {
				showNotification();
				checkAdmob();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		final Button bus = findViewById(R.id.busButton);
		final Button trolleybus = findViewById(R.id.trolleybusButton);
		final Button tram = findViewById(R.id.tramButton);

		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Integer division, e.g. 1920 pixels gives 320 and 1000 gives 166.
		buttonsHeight = metrics.heightPixels / 6;

		// Each button's layout params are changed and set back so the new height takes effect.
		ViewGroup.LayoutParams busparams = bus.getLayoutParams();
		busparams.height = buttonsHeight;
		bus.setLayoutParams(busparams);
		ViewGroup.LayoutParams trolparams = trolleybus.getLayoutParams();
		trolparams.height = buttonsHeight;
		trolleybus.setLayoutParams(trolparams);
		ViewGroup.LayoutParams tramparams = tram.getLayoutParams();
		tramparams.height = buttonsHeight;
		tram.setLayoutParams(tramparams);

		// The listeners for the three vehicle buttons all go through showRoutes; the chosen
		// vehicle comes from the clicked button's tag.
		bus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRoutes(v);
			}
		});

		trolleybus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRoutes(v);
			}
		});

		tram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRoutes(v);
			}
		});

		final Button favoritesButton = findViewById(R.id.favoritesButton);

		favoritesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VeniclesActivity.this,
						FavoritesActivity.class);
				startActivity(intent);
			}
		});

		// Stays empty if the package lookup fails, which leaves the version label blank.
		String versionName = "";
		try {
			versionName = "v "
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView version = findViewById(R.id.version);
		version.setText(versionName);
		this.setTitle(R.string.venicle_type);

		ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun()) {
			cl.getLogDialog().show();
		}
		// Runs on every onCreate, after the screen has been set up.
		checkDB();
	}

	/**
	 * The view must be a Button whose tag is a String; that tag is sent twice, as the "venicle"
	 * extra and as the vehicle of a fresh Favorite sent as "favorite".
	 */
	public void showRoutes(View view) {
		Intent intent = new Intent(this, RoutesActivity.class);
		Button venicle = (Button) view;
		intent.putExtra("venicle", (String) venicle.getTag());
		Favorite favorite = new Favorite();
		favorite.setVenicle((String) venicle.getTag());
		intent.putExtra("favorite", favorite);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 0 to 4 are the ones matched in onOptionsItemSelected; items appear in the order
		// added, not in id order.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.title_activity_routes_change_list);
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.thank_author);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.server_situation_title);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.about_title);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case 0:
			Intent routesChangeIntent = new Intent(this, RoutesChangeListActivity.class);
			startActivity(routesChangeIntent);
			break;
		case 1:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case 2:
			Intent serverSituationIntent = new Intent(this, ServerSituationActivity.class);
			startActivity(serverSituationIntent);
			break;
		case 3:
			Intent donateIntent = new Intent(this, DonateActivity.class);
			startActivity(donateIntent);
			break;
		case 4:
		    Intent settingsIntent = new Intent(this, SettingsActivity.class);
		    startActivity(settingsIntent);
		    break;
		}
		// The parent result is returned even after a screen has been started.
		return super.onOptionsItemSelected(item);
	}

	private void showNotification() {
		// A new queue is built for each call and is stopped by whichever listener runs.
		final RequestQueue queue = Volley.newRequestQueue(this);
		String url = "https://spreadsheets.google.com/tq?&tq=select+A,B+WHERE+C=1&key=NOTIFICATION_SHEET_KEY&gid=2";

		final Activity activity = this;
		StringRequest messageRequest = new StringRequest(Request.Method.GET,
				ConnectionUtils.redirect(url), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Stops this one-request queue once its only response has arrived.
						queue.stop();
						// strip the JSONP wrapper around the JSON payload
						String result = response.substring(0,
								response.length() - 2);
						// Drops the trailing two characters and everything up to the first "(",
						// e.g. cb({"a":1}); becomes {"a":1}; the index can come from the untrimmed
						// response because both strings share the same prefix.
						result = result.substring(response.indexOf("(") + 1);
						try {

							JSONObject jsonObject = new JSONObject(result);
							JSONObject table = jsonObject.getJSONObject("table");
							JSONArray rows = table.getJSONArray("rows");
							JSONArray row = ((JSONObject) rows.get(0))
									.getJSONArray("c");
							// The first row's first cell, as its formatted "f" value, is the
							// notice id; its second cell's "v" value is the HTML text.
							int id = Integer
									.parseInt(row.getJSONObject(0).getString(
											"f"));
							SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
							// A notice is shown only once per id: with id 4 stored, id 5 is shown
							// and saved, while a repeat of 5 is skipped; since the stored default
							// is 0, id 0 is never shown on a fresh install.
							if (id >= 0
									&& sharedPref.getInt("notificationId", 0) != id) {
								String text = row.getJSONObject(1).getString(
										"v");

								// Does nothing; the neutral button only closes the dialog.
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								};
								AlertDialog.Builder builder = new AlertDialog.Builder(
										activity);
								builder.setMessage(Html.fromHtml(text))
										.setNeutralButton(R.string.ok,
												dialogClickListener).show();
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putInt("notificationId", id);
								// Writes the id to disk synchronously before the callback returns.
								editor.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();
						Toast.makeText(activity, R.string.connection_error,
								Toast.LENGTH_LONG).show();
					}
				});
		queue.add(messageRequest);

	}

	private void checkAdmob() {
		// The same queue also carries the follow-up donor query, and neither listener stops it.
		RequestQueue queue = Volley.newRequestQueue(this);
		String url = "https://spreadsheets.google.com/tq?&tq=select+A&key=ADMOB_SHEET_KEY&gid=2";
		StringRequest admobRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String result = response.substring(0,
								response.length() - 2);
						result = result.substring(response.indexOf("(") + 1);
						try {
							JSONObject jsonObject = new JSONObject(result);

							JSONArray rows = jsonObject.getJSONObject("table")
									.getJSONArray("rows");
							JSONArray row = ((JSONObject) rows.get(0))
									.getJSONArray("c");
							String text = row.getJSONObject(0).getString("f");
							// A first cell equal to "1" turns ads on and starts the donor query;
							// any other value turns them off.
							if (text != null && text.compareTo("1") == 0) {
								Settings.setAdmobEnabled(true,
										VeniclesActivity.this);

								String url = "https://spreadsheets.google.com/tq?&tq=select+A&key=DONATERS_SHEET_KEY&gid=2";
								StringRequest donatersRequest = new StringRequest(
										Request.Method.GET, ConnectionUtils.redirect(url),
										new Response.Listener<String>() {

											@Override
											public void onResponse(
													String response) {
												String result = response
														.substring(
																0,
																response.length() - 2);
												result = result
														.substring(response
																.indexOf("(") + 1);
												try {
													Pattern emailPattern = Patterns.EMAIL_ADDRESS;
													// Collects the name of each account on the device
													// for exact, case-sensitive comparison with the
													// first cell's "v" value in each returned row.
													Account[] accounts = AccountManager
															.get(VeniclesActivity.this.getApplicationContext())
															.getAccounts();
													List<String> emails = new ArrayList<String>();
													for (Account account : accounts) {
														emails.add(account.name);
													}
													JSONObject jsonObject = new JSONObject(
															result);

													JSONArray table = jsonObject
															.getJSONObject(
																	"table")
															.getJSONArray(
																	"rows");
													// donaters get the ads switched off
													for (int i = 0; i < table
															.length(); i++) {
														String email = ((JSONObject) table
																.get(i))
																.getJSONArray(
																		"c")
																.getJSONObject(0)
																.getString("v");
														if (emails
																.contains(email)) {
															// The first matching row turns ads off and ends the
															// scan.
															Settings.setAdmobEnabled(
																	false,
																	VeniclesActivity.this);
															break;
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}, new Response.ErrorListener() {
											// A failed donor query is ignored, so ads stay on as
											// set just above.
											@Override
											public void onErrorResponse(
													VolleyError error) {
											}
										});
								queue.add(donatersRequest);
							} else {
								Settings.setAdmobEnabled(false,
										VeniclesActivity.this);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					// A failed query leaves the stored ad setting unchanged.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		queue.add(admobRequest);
	}

	@Override
	public void onBackPressed() {
		// Ends the whole process instead of only finishing this screen.
		System.exit(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Button bus = findViewById(R.id.busButton);
		final Button trolleybus = findViewById(R.id.trolleybusButton);
		final Button tram = findViewById(R.id.tramButton);
		final Button favoritesButton = findViewById(R.id.favoritesButton);
		TextView version = findViewById(R.id.version);

		bus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		trolleybus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		tram.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		favoritesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	}

	private void checkDB() {
		// Checks the favorites table's columns and adds private_id and season when private_id is
		// absent.
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();

		// Null columns select every column, so the cursor reveals the table's current schema.
		Cursor cur = db.query("favorites", null, null, null, null,
				null, null);

		// upgrade an old favorites table that lacks the new columns
		if (cur.getColumnIndex("private_id") == -1) {
			// Each alter runs in its own try, so a failure adding private_id still lets season be
			// added; the outer finally closes the database either way.
			try {
				try {

					db.execSQL("alter table favorites add column private_id integer ");
				} catch (Exception ex) {
					// column may already exist
				}

				try {
					db.execSQL("alter table favorites add column season text ");
				} catch (Exception ex) {
					// column may already exist
				}
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} else {
			db.close();
		}
		// The cursor is closed last, after the database has been closed in both branches.
		cur.close();
	}
}
