/*
 * Shows the favorite stops kept in Paper storage under keys that start with "tmr-", either as a
 * flat list or as an expandable list grouped by route number and vehicle type, as the
 * "fav_grouped" setting picks. Tapping a favorite fetches the stop list for its route, direction
 * and date, swaps in the stop with the same name and starts ScheduleActivity; when offline or with
 * "favSource" off it starts the schedule at once. A one-time pass in onCreate requests stop lists
 * for every group and writes each stop's position back as its ordinal, which the lists sort by.
 * The tapped row's view and original color sit in fields, so the click handlers, dialogs and
 * progress dialog share them to tint and later restore that row.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.FavoritesAdapter;
import com.gallavo.mostrans.adapter.GroupedFavoritesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.SettingsUtils;
import com.gallavo.mostrans.utils.StopsUtils;
import com.gallavo.mostrans.utils.YandexUtils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.paperdb.Paper;
import io.paperdb.PaperDbException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import static java.util.Comparator.comparingInt;

public class FavoritesActivity extends AppCompatActivity {


    /**
     * Holds the intent most recently built by openScheduleActivity.
     */
    Intent intent = null;
    /**
     * Progress dialog shared by openSchedule and checkAndUpdateOrdinals; each createProgressDialog
     * call replaces it, so callbacks always show and dismiss whichever dialog was created last.
     */
    ProgressDialog pd;
    /**
     * Row that onResume scrolls the flat list to; it starts at the first row.
     */
    int selectedPos = 0;

    /**
     * Row view that was last tapped or long-pressed, tinted while its action runs; it stays null
     * until the first tap, which the progress dialog's dismiss listener checks for.
     */
    View selectedFavoriteView;


    /**
     * Background color the selected row had before tinting, read from its ColorDrawable so it can
     * be put back when the action ends.
     */
    int selectedFavoriteColor;

    /**
     * Read once in onCreate and passed to both list adapters.
     */
    boolean isAccessibilityEnabled = false;

    /**
     * Theme style id read from settings, with ThemeDark as the default.
     */
    int themeStyleId;

    /**
     * Chooses the old row layout for the flat list.
     */
    boolean isOldTheme = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the chosen
        // theme's attributes.
        themeStyleId = SettingsUtils.getInt("theme", R.style.ThemeDark, this);
        isOldTheme = themeStyleId == R.style.ThemeOld;
        getTheme().applyStyle(themeStyleId, true);
        setContentView(R.layout.activity_favorites);

        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        isAccessibilityEnabled = am.isEnabled();
        // Runs before onResume shows the list; any stop requests it starts write ordinals back
        // later, as their replies arrive.
        checkAndUpdateOrdinals();

        YandexUtils.showAdvBlock("R-M-0000000-0", this);

        showTooltip();
    }

    /**
     * Each tooltip shows until it is dismissed once; the dismiss listener saves its flag, so it
     * never shows again, and on a first visit both can appear together.
     */
    private void showTooltip() {
        if (!SettingsUtils.getBoolean("favoritesGroupTooltipShown", false, this)) {
            new SimpleTooltip.Builder(this)
                    .anchorView(findViewById(android.R.id.content))
                    .text(R.string.tooltip_group_favorites)
                    .gravity(Gravity.TOP)
                    .onDismissListener(t -> SettingsUtils.saveBoolean("favoritesGroupTooltipShown", true, this))
                    .build()
                    .show();
        }
        if (!SettingsUtils.getBoolean("favoritesRenameTooltipShown", false, this)) {
            new SimpleTooltip.Builder(this)
                    .anchorView(findViewById(android.R.id.content))
                    .text(R.string.tooltip_rename_favorite)
                    .gravity(Gravity.CENTER)
                    .onDismissListener(t -> SettingsUtils.saveBoolean("favoritesRenameTooltipShown", true, this))
                    .build()
                    .show();
        }
    }


    private void showFavorites() {
        if (isGrouped()) {
            showGroupedFavorites();
        } else {
            showUngroupedFavorites();
        }
    }

    /**
     * Builds the expandable list from the map returned by getGroupedFavoritesMap and hides the
     * flat list; any exception is printed and the views are left as they were.
     */
    private void showGroupedFavorites() {
        try {
            // With no favorites the ungrouped view is shown instead, as it holds the empty text.
            if (getFavorites().size() == 0) {
                showUngroupedFavorites();
                return;
            }

            Map<String, List<Favorite>> groupedFavoritesHash = getGroupedFavoritesMap();

            for (String k : groupedFavoritesHash.keySet()) {
                // List.sort exists only from Android N, so on older releases each group keeps the
                // order given by getFavorites (number, then direction, then ordinal).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    groupedFavoritesHash.get(k).sort(comparingInt(a -> a.getStop().getOrdinal()));
                }
            }


            findViewById(R.id.favoritesListView).setVisibility(View.INVISIBLE);
            ExpandableListView groupedFavoritesView = findViewById(R.id.favoritesGroupedListView);
            groupedFavoritesView.setVisibility(View.VISIBLE);


            // The adapter gets the same map object that the click handler below indexes into.
            groupedFavoritesView.setAdapter(new GroupedFavoritesAdapter(this, groupedFavoritesHash, isAccessibilityEnabled, getTheme()));

            groupedFavoritesView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {
                // The row is tinted only outside the old theme, and its color is saved first so
                // openScheduleActivity can restore it.
                if (!SettingsUtils.isThemeOld(this)) {
                    selectedFavoriteView = view;
                    selectedFavoriteColor = ((ColorDrawable) view.getBackground()).getColor();
                    selectedFavoriteView.setBackgroundColor(Color.parseColor("#BBBBBB"));
                }
                // groupPosition is resolved through the map's insertion order, so the adapter must
                // list groups in that same order.
                openSchedule(groupedFavoritesHash.get(groupedFavoritesHash.keySet().toArray()[groupPosition]).get(childPosition));
                // Returning false leaves the child click reported as unhandled.
                return false;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the flat list of favorites, or the empty text when there are none; the adapter is
     * cleared first, so a failure further down leaves no stale rows.
     */
    private void showUngroupedFavorites() {
        try {
            findViewById(R.id.favoritesGroupedListView).setVisibility(View.INVISIBLE);
            ListView favoritesView = findViewById(R.id.favoritesListView);
            favoritesView.setAdapter(null);
            favoritesView.setVisibility(View.VISIBLE);

            final TextView emptyView = findViewById(R.id.favorites_empty);
            emptyView.setText(R.string.favorites_empty);
            favoritesView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);

            List<Favorite> favoritesList = getFavorites();
            if (favoritesList.size() > 0) {
                // The adapter takes an array, so the sorted list is copied into one in the same
                // order.
                Favorite[] favorites = favoritesList.toArray(new Favorite[favoritesList.size()]);
                FavoritesAdapter adapter = new FavoritesAdapter(this, isOldTheme ? R.layout.favorites_list_item_old:  R.layout.favorites_list_item, favorites, isAccessibilityEnabled, getTheme());

                favoritesView.setAdapter(adapter);

                favoritesView.setOnItemClickListener((adapterView, view, position, id) -> {
                    if (!SettingsUtils.isThemeOld(this)) {
                        selectedFavoriteView = view;
                        selectedFavoriteColor = ((ColorDrawable) view.getBackground()).getColor();
                        selectedFavoriteView.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
                    }
                    // The Favorite is read from the row's tag rather than looked up by position.
                    openSchedule((Favorite) view.getTag());
                });

                favoritesView.setOnItemLongClickListener((adapterView, view, position, id) -> {
                    if (!SettingsUtils.isThemeOld(FavoritesActivity.this)) {
                        selectedFavoriteView = view;
                        selectedFavoriteColor = ((ColorDrawable) view.getBackground()).getColor();
                        view.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
                    }
                    showContextMenu((Favorite) view.getTag());

                    // Returning true consumes the long press so the item click does not fire as
                    // well.
                    return true;
                });
            } else {
                favoritesView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Errors go to errorlog.txt in private storage; without append mode each write
            // replaces the previous text, and a null message is written as "null".
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("errorlog.txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(String.valueOf(e.getMessage()));
                outputStreamWriter.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Takes the online path only when the network is available and "favSource" is on (default
     * true); otherwise the stored favorite opens unchanged.
     */
    private void openSchedule(Favorite favoriteObj) {
        if (ConnectionUtils.isNetworkAvailable(this) && SettingsUtils.getBoolean("favSource", true, this)) {
            // A new request queue is made per tap and stopped again in both the response and error
            // callbacks.
            final RequestQueue queue = Volley.newRequestQueue(this);

            createProgressDialog(R.string.loading);

            pd.show();

            String url = createRouteDetailsUrl(favoriteObj);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, ConnectionUtils.redirect(url), null,
                    response -> {
                        queue.stop();
                        pd.incrementProgressBy(2);
                        if (response.length() > 0) {
                            try {
                                List<Stop> stops = StopsUtils.getStopsFromJson(response);
                                Stop stop = null;
                                for (Stop s: stops) {
                                    // Stops are matched by exact name and the first match wins;
                                    // the stop from the reply replaces the stored one before the
                                    // schedule opens.
                                    if (s.getName().compareTo(favoriteObj.getStop().getName()) == 0) {
                                        stop = s;
                                        break;
                                    }
                                }

                                if (stop != null) {
                                    favoriteObj.setStop(stop);
                                    openScheduleActivity(favoriteObj);
                                    // The dialog is dismissed after the activity is scheduled, and
                                    // its dismiss listener restores the row color.
                                    pd.dismiss();
                                } else {
                                    pd.dismiss();
                                    Toast.makeText(FavoritesActivity.this, R.string.no_such_stop, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                pd.dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            // An empty reply holds no stop to match.
                            pd.dismiss();
                            Toast.makeText(FavoritesActivity.this, R.string.no_such_stop, Toast.LENGTH_LONG).show();
                        }
                    }, error -> {
                queue.stop();
                pd.dismiss();
                Toast.makeText(FavoritesActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            });

            // A 50000 ms timeout with up to 5 retries, using Volley's default backoff multiplier.
            req.setRetryPolicy(new DefaultRetryPolicy(50000,5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            queue.add(req);
        } else {
            openScheduleActivity(favoriteObj);
        }

    }

    /**
     * Starts ScheduleActivity with the favorite as the serializable "favorite" extra after a 100
     * delay via CommonUtils.delay, then restores the row color; outside the old theme this needs
     * selectedFavoriteView, which the click handlers set before calling here.
     */
    private void openScheduleActivity(final Favorite favoriteObj) {
        CommonUtils.delay(() -> {
            intent = new Intent(this, ScheduleActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("favorite", favoriteObj);
            intent.putExtras(b);
            startActivity(intent);

            if (!SettingsUtils.isThemeOld(this)) {
                selectedFavoriteView.setBackgroundColor(selectedFavoriteColor);
            }
            return null;
        }, 100);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is rebuilt each time it is prepared, so its items follow the current grouping
        // and storage state.
        menu.clear();

        // This counts every key in the book, not only those with the "tmr-" prefix.
        if (Paper.book().getAllKeys().size() > 0) {
            //Если список сгруппирован - добавить пункт меню "Разгруппировать список"
            if (isGrouped()) {
                menu.add(0, 0, 0, R.string.favorites_ungroup);
            }
            else {
                //Иначе - добавить пункт меню "Сгруппировать список"
                menu.add(0, 0, 0, R.string.favorites_group);
            }
        }
        //Если есть элементы в избранном - добавить пункт меню "Очистить избранное"
        if (Paper.book().getAllKeys().size() > 0) {
            menu.add(1, 1, 0, R.string.favorites_clear);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 toggles grouping and id 1 clears, matching the ids given in
        // onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case(0):
                groupFavorites();
                break;
            case(1):
                clearFavorites();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Reads every "tmr-" entry from storage, converts entries of the older stored type, and
     * returns them sorted by route number, direction and stop ordinal.
     */
    private List<Favorite> getFavorites() throws Exception {
        List<String> allKeys = Paper.book().getAllKeys();
        List<Favorite> favoritesList = new ArrayList<>();
        for (String k : allKeys) {
            if (k.startsWith("tmr-")) {
                try {
                    Favorite f;

                    // An entry of the older type is turned into a Favorite in memory only; storage
                    // keeps the older type.
                    if (Paper.book().read(k) instanceof FavoriteTransportMosRu) {
                        FavoriteTransportMosRu oldFavorite = Paper.book().read(k);
                        f = new Favorite(oldFavorite);
                    } else {
                        f = Paper.book().read(k);
                    }

                    // An entry with no route id is deleted from storage and left out of the list.
                    if (f.getRouteId() == null) {
                        Paper.book().delete(k);
                        continue;
                    }

                    favoritesList.add(f);
                } catch (PaperDbException e) {
                    e.printStackTrace();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("errorlog.txt", Context.MODE_PRIVATE));
                    outputStreamWriter.write(String.valueOf(e.getMessage()));
                    outputStreamWriter.close();
                }
            }
        }


        Collections.sort(favoritesList, (o1, o2) -> {
            // Numbers compare by their digits only, so "12к" and "м12" both sort as 12. A number
            // with no digits left after stripping sorts as 0. Equal numbers fall back to
            // direction id, then stop ordinal.
            int res = Integer.parseInt("0" + o1.getNumber().replaceAll("[^\\d.]", "")) - Integer.parseInt("0" + o2.getNumber().replaceAll("[^\\d.]", ""));
            if (res != 0 ) return res;

            // Example: two favorites on route 12 with direction ids 0 and 1 sort by direction; the
            // same direction then falls back to the stop's ordinal.
            if (o1.getDirectionId().compareTo(o2.getDirectionId()) != 0) {
                return o1.getDirectionId().compareTo(o2.getDirectionId());
            } else {
                return o1.getStop().getOrdinal().compareTo(o2.getStop().getOrdinal());
            }
        });

        return  favoritesList;
    }

    /**
     * Sets every favorite's stop ordinal to 0 and writes each favorite back under "tmr-" plus the
     * hash of its toString.
     */
    private void resetOrdinals() {
        try {
            Map<String, List<Favorite>> groupedFavorites = getGroupedFavoritesMap();

            for (String k : groupedFavorites.keySet()) {
                for (Favorite f : groupedFavorites.get(k)) {
                    f.getStop().setOrdinal(0);
                    Paper.book().write("tmr-" + f.toString().hashCode(), f);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void checkAndUpdateOrdinals() {
        try {
            // The flag is saved before any work, so this pass runs at most once, even when its
            // requests fail.
            boolean alreadyUpdated = SettingsUtils.getBoolean("ordinalsUpdated", false, this);

            if (alreadyUpdated) return;
            else {
                SettingsUtils.saveBoolean("ordinalsUpdated", true, this);
            }

            Map<String, List<Favorite>> groupedFavoritesHash = getGroupedFavoritesMap();
            // With no favorites there is nothing to request and no dialog is shown.
            if (groupedFavoritesHash.size() == 0) return;

            createProgressDialog(R.string.favorites_updating);

            pd.show();

            // Total number of favorites in all groups; once the shared counter reaches it, every
            // favorite is accounted for and the dialog closes.
            int allStopsCount = getFavorites().size();
            // A local class gives the lambdas a counter they can change, since captured locals
            // must be effectively final.
            class FavCounter {public int counter = 0;}
            FavCounter favCounter = new FavCounter();





            for (final String k : groupedFavoritesHash.keySet()) {
                List<Favorite> routes = groupedFavoritesHash.get(k);
                //Если все маршруты обновлены, выходим
                if (routes.get(0).getStop().getOrdinal() != 0) {
                    pd.dismiss();
                    return;
                }


                // One query is built per distinct date and direction, taking route id and weekend
                // flag from the first favorite with that date; a group with favorites on two dates
                // gives four requests.
                final Set<Date> dates = routes.stream().map(Favorite::getDate).collect(Collectors.toSet());
                List<Favorite> futureStopsList = new ArrayList<>();

                dates.stream().forEach(date -> {
                    Favorite fav = routes.stream().filter(r -> Objects.equals(r.getDate(), date)).findFirst().get();
                    Favorite f = new Favorite();

                    f.setRouteId(fav.getRouteId());
                    f.setWeekend(fav.isWeekend());
                    f.setDate(date);
                    f.setDirectionId(0);
                    futureStopsList.add(f);

                    f = new Favorite();
                    f.setRouteId(fav.getRouteId());
                    f.setWeekend(fav.isWeekend());
                    f.setDate(date);
                    f.setDirectionId(1);
                    futureStopsList.add(f);
                });

                // Each group gets its own request queue.
                RequestQueue queue = Volley.newRequestQueue(this);

                for (final Favorite query : futureStopsList) {
                    // Counts the favorites of this query when its reply brings no stops, so the
                    // count still reaches the total and the dialog closes.
                    final Runnable countWithoutStops = () -> {
                        // Adds the number of favorites in this group with the query's date and
                        // direction, so failed or empty replies still move the count toward the
                        // total.
                        favCounter.counter += routes.stream().filter(f -> Objects.equals(f.getDate(), query.getDate()) && f.getDirectionId() == query.getDirectionId()).count();
                        if (favCounter.counter >= allStopsCount) pd.dismiss();
                    };

                    String url = createRouteDetailsUrl(query);
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, ConnectionUtils.redirect(url), null,
                            response -> {
                                // Reopens the dialog only while favorites are still uncounted, so an
                                // answer that comes after the count is complete leaves it closed.
                                if (favCounter.counter < allStopsCount && !pd.isShowing()) pd.show();
                                if (response.length() > 0) {
                                    try {
                                        List<Stop> stops = StopsUtils.getStopsFromJson(response);
                                        if (stops != null && stops.size() > 0) {
                                            routes.stream()
                                                    .filter(f -> Objects.equals(f.getDate(), query.getDate()) && f.getDirectionId() == query.getDirectionId())
                                                    .forEach(favorite -> {
                                                        // A favorite's stop is found by id in the reply, and
                                                        // its ordinal becomes that stop's 1-based position,
                                                        // so the third stop in the reply gets ordinal 3.
                                                        Stop stop = stops.stream().filter(s -> s.getId().compareTo(favorite.getStop().getId()) == 0).findFirst().orElse(null);
                                                        // The counter grows even when the stop is not found,
                                                        // so unmatched favorites still count toward the
                                                        // total.
                                                        favCounter.counter++;

                                                        if (stop != null) {
                                                            favorite.getStop().setOrdinal(stops.indexOf(stop) + 1);
                                                            // Only matched favorites are written back, under the
                                                            // key built from their toString hash.
                                                            Paper.book().write("tmr-" + favorite.toString().hashCode(), favorite);
                                                        }

                                                        if (favCounter.counter >= allStopsCount) {
                                                            pd.hide();
                                                            pd.dismiss();
                                                            groupedFavoritesHash.values();
                                                        }

                                                    });

                                        } else countWithoutStops.run();
                                    } catch (JSONException e) {
                                        pd.dismiss();
                                        e.printStackTrace();
                                        countWithoutStops.run();
                                    }
                                } else countWithoutStops.run();
                            }, error -> {
                        // A failed request counts its favorites, closes the dialog and shows a
                        // connection error.
                        countWithoutStops.run();
                        pd.dismiss();
                        Toast.makeText(FavoritesActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    });

                    req.setRetryPolicy(new DefaultRetryPolicy(50000,5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    queue.add(req);
                }
            }
        } catch (Exception e) {
            // Any exception closes the dialog and is rethrown unchecked.
            pd.dismiss();
            throw new RuntimeException(e);
        }


    }

    /**
     * Flips the stored grouping flag and redraws in the new mode.
     */
    private void groupFavorites() {
        SettingsUtils.saveBoolean("fav_grouped", !isGrouped(), this);
        showFavorites();

    }

    /**
     * Groups the sorted favorites by getKey; the LinkedHashMap keeps groups in first-appearance
     * order, so they follow the route-number sort, and each list keeps that sorted order.
     */
    private Map<String, List<Favorite>> getGroupedFavoritesMap() throws Exception {
        List<Favorite> favorites = getFavorites();

        Map<String, List<Favorite>> groupedFavoritesHash = new LinkedHashMap<>();
        for (Favorite f : favorites) {
            String key = getKey(f);

            List<Favorite> fav = groupedFavoritesHash.get(key);
            if (fav == null) fav = new ArrayList<>();
            fav.add(f);
            groupedFavoritesHash.put(key, fav);
        }

        return groupedFavoritesHash;
    }

    /**
     * The key is the route number, "|", then the vehicle type, so the same number on different
     * vehicle types forms separate groups.
     */
    private String getKey(Favorite f) {
        return (f.getNumber() + "|" + f.getVehicleType());
    }

    /**
     * Builds API_URL + "stops/{routeId}/{directionId}/{date}", where the date comes from
     * DateUtils.getNextDate with the favorite's date and weekend flag, then formatted.
     */
    private String createRouteDetailsUrl(Favorite favoriteObj) {
        StringBuilder url = new StringBuilder(ConnectionUtils.API_URL + "stops/");
        url.append(favoriteObj.getRouteId())
                .append("/")
                .append(favoriteObj.getDirectionId())
                .append("/")
                .append(DateUtils.formatDate(DateUtils.getNextDate(favoriteObj.getDate(), favoriteObj.isWeekend())));
        return url.toString();
    }

    private void clearFavorites() {
        // The "yes" label sits on the negative button, so BUTTON_NEGATIVE is the branch that
        // clears.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // destroy empties the whole default book, not only "tmr-" keys, and the
                        // activity then finishes.
                        Paper.book().destroy();
                        FavoritesActivity.this.finish();
                        Toast.makeText(FavoritesActivity.this, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        //Ничего не делаем
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.really_clear).setNegativeButton(R.string.yes, dialogClickListener)
                .setPositiveButton(R.string.no, dialogClickListener).show();
    }

    private void showContextMenu(final Favorite favoriteObj) {
        // The first item reads "own description" when no custom name exists and "change
        // description" otherwise; either way index 0 renames and index 1 deletes.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        if (StringUtils.isEmpty(favoriteObj.getCustomName())) {
            arrayAdapter.add(getResources().getString(R.string.own_description));
        } else {
            arrayAdapter.add(getResources().getString(R.string.change_description));
        }
        arrayAdapter.add(getResources().getString(R.string.favorite_remove));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(
                arrayAdapter,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            renameFavorite(favoriteObj);
                            break;
                        case 1:
                            deleteFavorite(favoriteObj);
                            break;
                    }
                });
        // Closing the menu by any path restores the row's saved color.
        builder.setOnDismissListener(dialog -> {
            if (!SettingsUtils.isThemeOld(this)) {
                selectedFavoriteView.setBackgroundColor(selectedFavoriteColor);
            }
        });
        builder.show();
    }

    private void renameFavorite(final Favorite favoriteObj) {
        if (!SettingsUtils.isThemeOld(this)) {
            // The row is tinted again because closing the context menu restored its color.
            selectedFavoriteView.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is capped at 50 characters, the limit shown in the title.
        input.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(50)
        });
        input.setText(favoriteObj.getCustomName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.own_description) + " (50)").setNegativeButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        favoriteObj.setCustomName(input.getText().toString());
                        // The favorite is written under "tmr-" plus the hash of its toString after
                        // the name is set.
                        Paper.book().write("tmr-" + favoriteObj.toString().hashCode(), favoriteObj);

                        // Only the flat list is redrawn, since only the flat list offers the
                        // long-press menu that leads here.
                        showUngroupedFavorites();
                    }
                });
        builder.setView(input);
        builder.setOnDismissListener(dialog -> {
            if (!SettingsUtils.isThemeOld(FavoritesActivity.this)) {
                selectedFavoriteView.setBackgroundColor(selectedFavoriteColor);
            }
        });
        builder.show();
    }

    private void deleteFavorite(final Favorite favoriteObj) {
        if (!SettingsUtils.isThemeOld(this)) {
            selectedFavoriteView.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
        }
        DialogInterface.OnClickListener dialogOnClickListener = (dialog, which) -> {
            switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // The key is built the same way as on write; Integer.toString yields the same
                    // text as string concatenation.
                    Paper.book().delete("tmr-" + Integer.toString(favoriteObj.toString().hashCode()));
                    Toast.makeText(this, R.string.remove_success, Toast.LENGTH_SHORT).show();
                    showFavorites();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    //Ничего не делаем
                    break;
            }
        };

        AlertDialog.Builder deleteFromFavoritesAlert = new AlertDialog.Builder(this);
        deleteFromFavoritesAlert.setOnDismissListener(dialog -> {
            if (!SettingsUtils.isThemeOld(this)) {
                selectedFavoriteView.setBackgroundColor(selectedFavoriteColor);
            }
        });
        // As in clearFavorites, "yes" is the negative button, so BUTTON_NEGATIVE deletes.
        deleteFromFavoritesAlert.setMessage(R.string.sure_to_delete_item).setNegativeButton(R.string.yes, dialogOnClickListener)
                .setPositiveButton(R.string.no, dialogOnClickListener).show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Favorites are reloaded from storage each time the activity resumes.
        showFavorites();

        ListView view = findViewById(R.id.favoritesListView);
        view.setSelection(selectedPos);
    }

    private boolean isGrouped() {
        // Lists are ungrouped until the user toggles grouping.
        return SettingsUtils.getBoolean("fav_grouped", false, this);
    }

    /**
     * Creates a new indeterminate horizontal progress dialog with number and percent text hidden;
     * it is not shown here, so callers call show themselves.
     */
    private void createProgressDialog(int titleId) {
        pd = new ProgressDialog(FavoritesActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(true);
        pd.setTitle(titleId);
        pd.setProgressNumberFormat("");
        pd.setProgressPercentFormat(null);
        pd.setOnDismissListener(dialog -> {
            //Восстанавливаем цвет текущего фаворита
            if (selectedFavoriteView != null) {
                selectedFavoriteView.setBackgroundColor(selectedFavoriteColor);
            }
        });
    }


}
