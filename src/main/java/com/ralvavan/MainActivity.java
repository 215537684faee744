/*
 * Hosts the church map in a navigation drawer screen and turns toolbar search, the quick filter
 * radios and the advanced filter result into the map fragment's `search` and `filter` strings,
 * then calls `loadMarkers` to redraw it. The `filter` string is "" for none, "masses" or "open"
 * for the quick filters, or "type|dd/MM/yyyy|from|to" after the advanced screen returns, and
 * search and filter are cleared against each other on every change. onCreate builds the fragment,
 * asks for location permission and opens any screen requested by a push notification's extras; the
 * permission result, onResume and the settings dialog then keep the map's my-location layer in
 * step with permission and GPS state. Overlay cards for filter, search results and "no churches"
 * are shown and hidden by animating their bottom margin.
 */
package com.ralvavan;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Handles its own drawer item clicks through the listener interface, so onCreate registers the
 * activity itself on the navigation view.
 */
public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Replaced each time setUpLocationUI builds its dialog; the dialog's button lambdas read this
     * field to learn whether the box was ticked.
     */
    public CheckBox dontShowAgain;
    /**
     * Created fresh in onCreate; most methods here read its `mMap`, which stays null until the map
     * is ready, so they must check it before use.
     */
    MapFragment mapFragment;
    FragmentManager fragmentManager;
    SearchView searchView;
    MenuItem searchViewItem;
    Menu mainMenu;
    FirebaseAnalytics firebaseAnalytics;
    /**
     * False until getLocationPermission finds the permission already held or
     * onRequestPermissionsResult reports a grant.
     */
    boolean mLocationPermissionGranted;
    /**
     * Refreshed only by updateLocationServiceEnabled, which counts the GPS provider alone.
     */
    boolean mLocationServiceEnabled = false;

    //Filtro
    int ADVANCED_FILTER = 1;
    /**
     * Locale short date used for display and as the "day" extra for FilterActivity; the fragment
     * gets a separate fixed-pattern form built in onActivityResult.
     */
    String filterDay;
    /**
     * Keeps the day chosen on the advanced screen, so both the display string and the filter
     * string are formatted from the same instant.
     */
    Calendar filterDayCalendar = Calendar.getInstance();
    /**
     * These three values are what FilterActivity opens with until an advanced result replaces
     * them.
     */
    String filterFrom = "08:00";
    String filterTo = "20:00";
    String filterType = "open"; //Solo chiese aperte

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Dichiara la toolbar in alto come action bar per la schermata
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Registers the toolbar as action bar, so onCreateOptionsMenu inflates its items there and
        // the drawer toggle below can draw its icon in it.
        setSupportActionBar(toolbar);

        //Imposta filtro giorno a oggi
        Date today = new Date();
        // Default day is today in the device's short date format, so the value depends on the
        // locale and is only meant for display.
        filterDay = DateFormat.getDateInstance(DateFormat.SHORT).format(today);

        //Recupera Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Carica il fragment della mappa (che carica un'altra schermata nello spazio fornito)
        fragmentManager = getSupportFragmentManager();
        //Inizializza il fragment e passa questa pagina come padre (per avere un riferimento diretto)
        mapFragment = new MapFragment();
        // A new fragment is made on every onCreate, so this back reference always points at the
        // current activity.
        mapFragment.parentActivity = this;
        //Mantieni il fragment della mappa (e l'eventuale filtro impostato) quando l'activity viene ricreata
        mapFragment.setRetainInstance(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState below makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Sends drawer item taps to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        Log.i("DDD_Debug", "App loaded.");

        //Richiedi il permesso per la posizione
        getLocationPermission();

        //Carica la mappa
        fragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit();

        //Gestisci il tap su una notifica push
        Intent intent = getIntent();
        // Notification extras are checked in a fixed order and only the first matching case opens
        // a screen; a launch with none of these extras just shows the map.
        if (intent != null) {
            String churchID = intent.getStringExtra("uuid");
            String churchTitle = intent.getStringExtra("title");
            String churchAddress = intent.getStringExtra("address");
            // All three extras must be present to open the details screen; a payload with "uuid"
            // and "title" but no "address" falls through to the later checks.
            if (churchID != null & churchTitle != null & churchAddress != null) {
                //Apri i dettagli per quella chiesa
                Bundle bundle = new Bundle();
                bundle.putString("origin", "notification");
                bundle.putString("uuid", churchID);
                bundle.putString("title", churchTitle);
                bundle.putString("address", churchAddress);
                firebaseAnalytics.logEvent("open_details", bundle);
                Intent detailsIntent = new Intent(this, DetailsActivity.class);
                // DetailsActivity gets the church id under the key "id", while the analytics
                // bundle above uses "uuid" for the same value.
                detailsIntent.putExtra("id", churchID);
                detailsIntent.putExtra("title", churchTitle);
                detailsIntent.putExtra("address", churchAddress);
                startActivity(detailsIntent);
            } else if (intent.getStringExtra("evangelium") != null) {
                //Apri l'evangelium
                Bundle bundle = new Bundle();
                bundle.putString("origin", "notification");
                firebaseAnalytics.logEvent("open_evangelium", bundle);
                startActivity(new Intent(this, EvangeliumActivity.class));
            } else if (intent.getStringExtra("donate") != null) {
                //Apri la pagina donazioni
                Bundle bundle = new Bundle();
                bundle.putString("origin", "notification");
                firebaseAnalytics.logEvent("open_donate", bundle);
                // The donation page opens in whatever app handles the URL in the donate_url string
                // resource.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url))));
            } else if (intent.getStringExtra("myreports") != null) {
                //Apri la pagina I miei inserimenti
                Bundle bundle = new Bundle();
                bundle.putString("origin", "notification");
                firebaseAnalytics.logEvent("open_myreports", bundle);
                startActivity(new Intent(this, MyReportsActivity.class));
            }
        }

        //Registra ID del dispositivo nelle preferenze
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same preferences file is also used by the token listener below and by
        // zoomToLocation.
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Rewritten on each launch, so the stored value always reflects the current device id.
        editor.putString("android_id", android_id);
        editor.apply();

        //Recupera il token per le notifiche push e gestisci l'iscrizione alle notifiche
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            // Runs later, when the token request succeeds; passing the activity to
            // addOnSuccessListener ties the listener to this activity's lifecycle.
            SharedPreferences sharedPref1 = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = sharedPref1.edit();
            // The token is not written until apply at the end, together with the default
            // notification flag when that is set.
            editor1.putString("FCMToken", instanceIdResult.getToken());

            //Controlla se è la prima apertura e sottoscrivi alle notifiche
            boolean evangeliumNotifications;
            // A missing key marks the first run: the flag is then set to true and saved, so later
            // launches follow whatever the user chose.
            if (!sharedPref1.contains("evangelium_notification")) {
                //Set default notification subscription
                evangeliumNotifications = true;
                editor1.putBoolean("evangelium_notification", true);
                Log.i("DDD_Debug", "First open. Default notification subscription set.");
            } else {
                //Mantieni l'impostazione che ha l'utente
                evangeliumNotifications = sharedPref1.getBoolean("evangelium_notification", false);
            }
            // The topic subscription is renewed on every launch from the stored flag, so the
            // server-side state is brought back in line with the preference each time.
            if (evangeliumNotifications) {
                //Sottoscrivilo
                FirebaseMessaging.getInstance().subscribeToTopic("evangelium");
                Log.i("DDD_Debug", "Renewed evangelium subscription.");
            } else {
                //Annulla l'iscrizione
                FirebaseMessaging.getInstance().unsubscribeFromTopic("evangelium");
                Log.i("DDD_Debug", "Renewed evangelium unsubscription.");
            }
            // One apply writes both the token and, on first run, the default flag.
            editor1.apply();
        });
    }

    @Override
    protected void onResume() {
        // The user may come back from the location settings opened by setUpLocationUI, so GPS
        // state is read again before the map UI is updated.
        super.onResume();
        Log.i("DDD_Debug", "Main activity resumed.");
        //Aggiorna la posizione
        updateLocationServiceEnabled();
        // Does nothing while the map is not ready yet.
        updateLocationUI();
        //Aggiorna data filtro
        if (mapFragment.filter.equals("")) {
            // Only with no filter active is the day reset to today; while a filter is applied the
            // chosen day is kept, so the advanced screen reopens on it.
            Date today = new Date();
            filterDay = DateFormat.getDateInstance(DateFormat.SHORT).format(today);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The package name builds both store links for the review item.
        String appId = getPackageName();
        Intent intent = null;
        // Set only by the review branch, as the web fallback when no app handles the market link.
        Intent marketIntent = null;
        String analyticsEvent = null;

        Bundle bundle = new Bundle();
        // Every drawer event shares the "nav" origin; the sponsor branch adds a "name" entry too.
        bundle.putString("origin", "nav");

        if (id == R.id.nav_bookmarks) {
            intent = new Intent(this, BookmarksActivity.class);
            analyticsEvent = "open_bookmarks";
        } else if (id == R.id.nav_addchuch) {
            // This branch logs its own event and starts its own screen, so intent and
            // analyticsEvent stay null and the shared code below skips it.
            openAddChurchReport("nav");
        } else if (id == R.id.nav_feedback) {
            // SENDTO with a mailto URI limits the chooser to mail apps.
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + getString(R.string.feedback_email)));
            analyticsEvent = "open_send_feedback";
        } else if (id == R.id.nav_share) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            analyticsEvent = "open_share";
        } else if (id == R.id.nav_about) {
            intent = new Intent(this, AboutActivity.class);
            analyticsEvent = "open_about";
        } else if (id == R.id.nav_mass) {
            intent = new Intent(this, MassActivity.class);
            analyticsEvent = "open_what_is_mass";
        } else if (id == R.id.nav_review) {
            // The market scheme opens the store app directly; marketIntent below is the same page
            // as a web URL.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            analyticsEvent = "open_review_link";
        } else if (id == R.id.nav_donate) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url)));
            analyticsEvent = "open_donate";
        } else if (id == R.id.nav_effata) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://effata.it"));
            bundle.putString("name", "effata");
            analyticsEvent = "open_sponsor_link";
        } else if (id == R.id.nav_evangelium) {
            intent = new Intent(this, EvangeliumActivity.class);
            analyticsEvent = "open_evangelium";
        } else if (id == R.id.nav_myreports) {
            intent = new Intent(this, MyReportsActivity.class);
            analyticsEvent = "open_myreports";
        }

        //Analytics
        if (analyticsEvent != null) {
            // Logged before the launch, so the event is recorded even if no app can open the
            // intent.
            firebaseAnalytics.logEvent(analyticsEvent, bundle);
        }

        // When no app can handle the intent, only the review item has a second try, the web link;
        // any other failure is just logged.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException error) {
                if (marketIntent != null) {
                    try {
                        startActivity(marketIntent);
                    } catch (android.content.ActivityNotFoundException error2) {
                        Log.e("DDD_Debug", Objects.requireNonNull(error2.getLocalizedMessage()));
                    }
                } else {
                    Log.e("DDD_Debug", Objects.requireNonNull(error.getLocalizedMessage()));
                }
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed for every item, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mainMenu = menu;
        // onOptionsItemSelected, dismissFilter and the search expand listener read the menu
        // through mainMenu, so they rely on this method having run first.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        //Show evangelium option only for the Italian language
        if (!Locale.getDefault().getISO3Language().equals("ita")) {
            // The Gospel entry stays visible only when the device language's ISO 639-2 code is
            // "ita".
            MenuItem evangeliumOption = menu.findItem(R.id.action_evangelium);
            evangeliumOption.setVisible(false);
        }
        // Associo la searchable configuration con la SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view is the SearchView, and it is kept in fields so
        // dismissSearchResults can collapse it later.
        searchViewItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchViewItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        // Links the SearchView to this activity's searchable configuration, as looked up through
        // the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit replaces any active filter with the search text and reloads the markers
                // at once.
                Log.i("DDD_Debug", "Searching for '" + query + "'");
                //Esegui la ricerca
                mapFragment.search = query;
                // Search and filter do not apply together: setting one always clears the other.
                mapFragment.filter = "";
                mapFragment.loadMarkers(true);
                // Returning false lets the SearchView go on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // While search is open the filter button is disabled and the filter card hidden, so a
        // filter cannot be changed mid-search.
        searchViewItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                //Quando si apre la ricerca
                //Disattiva il bottone filtro
                mainMenu.findItem(R.id.action_filter).setEnabled(false);
                //Cancella notifica di applicazione del filtro
                hideFilterNotification();
                // Returning true allows the expand or collapse to happen.
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                //Quando si chiude la ricerca
                //Ricarica marker senza ricerca
                mapFragment.search = "";
                // Closing the search clears both search and filter and reloads, so the map goes
                // back to all churches.
                mapFragment.filter = "";
                mapFragment.loadMarkers();
                //Nascondi popup
                hideSearchResults();
                //Resetta risultati ricerca
                mapFragment.clearSearchItems();
                //Riattiva il bottone filtro
                mainMenu.findItem(R.id.action_filter).setEnabled(true);
                return true;
            }
        });
        // Returning false lets normal menu dispatch go on; onOptionsItemSelected ignores this item
        // because it is not in the radio group.
        menu.findItem(R.id.action_evangelium).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(getApplicationContext(), EvangeliumActivity.class));
            return false;
        });
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter radio items are handled here; every other item goes straight to super.
        if (item.getGroupId() == R.id.radio_group) {
            // The tapped item is checked first, so the isChecked probes below see the new choice
            // rather than the old one.
            if (item.isCheckable()) item.setChecked(true);
            String oldFilter = mapFragment.filter;
            // Starts equal to the current filter, so choosing "advanced" makes no change and no
            // reload here; that filter is applied in onActivityResult.
            String newFilter = oldFilter; //E non lo cambio se scelgo "advanced"
            // The first checked radio decides; since the group is a radio group, just one is
            // checked at a time.
            if (mainMenu.findItem(R.id.radio_all).isChecked()) {
                newFilter = "";
                //Mostro nessun filtro
                hideFilterNotification();
            } else if (mainMenu.findItem(R.id.radio_masses).isChecked()) {
                newFilter = "masses";
                //Mostro notifica del filtro
                showFilterNotification(getString(R.string.masses_filter_notification));
            } else if (mainMenu.findItem(R.id.radio_open).isChecked()) {
                newFilter = "open";
                //Mostro notifica del filtro
                showFilterNotification(getString(R.string.open_filter_notification));
            } else if (mainMenu.findItem(R.id.radio_advanced).isChecked()) {
                //Apri schermata avanzata
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("type", filterType);
                intent.putExtra("day", filterDay);
                intent.putExtra("from", filterFrom);
                intent.putExtra("to", filterTo);
                // The result comes back to onActivityResult with the ADVANCED_FILTER request code.
                startActivityForResult(intent, ADVANCED_FILTER);
                //Analytics
                Bundle bundle = new Bundle();
                bundle.putString("origin", "main_toolbar");
                firebaseAnalytics.logEvent("open_advanced_filter", bundle);
            }
            // A reload happens only on a real change; tapping "open" while "open" is already
            // active does nothing.
            if (!newFilter.equals(oldFilter)) {
                //Applica nuovo filtro
                Log.i("DDD_Debug", "Filtro aggiornato.");
                mapFragment.filter = newFilter;
                // Clearing search keeps the rule that a filter and a search never apply together.
                mapFragment.search = "";
                //Nascondi potenziale popup ricerca
                hideSearchResults();
                //Nascondi notifica nessuna chiesa
                hideNoChurchesNotification();
                mapFragment.loadMarkers();
                //Analytics
                Bundle bundle = new Bundle();
                bundle.putString("origin", "main_toolbar");
                bundle.putString("filter", newFilter);
                firebaseAnalytics.logEvent("quick_filter", bundle);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request code must match the check in onRequestPermissionsResult. If permission is already
     * granted, this method only sets the flag, and the location UI is applied in onResume.
     */
    private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // With the permission already held the flag is set here; the my-location UI is applied
            // later in onResume.
            mLocationPermissionGranted = true;
            Log.i("DDD_Debug", "Location permission already granted.");
        } else {
            Log.i("DDD_Debug", "Location permission not granted. Requesting…");
            // The answer arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MapFragment.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Called after a permission grant: with permission but GPS off it may ask the user to turn
     * location on; in every other case it just updates the map UI.
     */
    public void setUpLocationUI() {
        updateLocationServiceEnabled();
        //If the permission is granted but the location service is not, request to enable it
        if (mLocationPermissionGranted && !mLocationServiceEnabled) {
            //But first check that the user is ok with it
            SharedPreferences prefs = getSharedPreferences("locationDisabledDoNotShowAgain", MODE_PRIVATE);
            // Any stored value other than "YES", including the default when no key exists, means
            // the dialog is shown.
            String skipMessage = prefs.getString("skipMessage", "NOT checked");
            if (!skipMessage.equals("YES")) {
                //Build the alert message
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Inflated without a parent because the dialog's view takes over the layout.
                View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
                // Saved in a field because the button lambdas below read the box when the user
                // taps.
                dontShowAgain = checkBoxView.findViewById(R.id.skip);
                builder.setView(checkBoxView);
                builder.setTitle(R.string.location_disabled_alert);
                builder.setMessage(R.string.location_disabled_alert_description);
                builder.setPositiveButton(R.string.enable, (dialog, which) -> {
                    // The "don't show again" choice is saved only through the two buttons, so
                    // dismissing the dialog another way does not save it.
                    if (dontShowAgain.isChecked()) {
                        SharedPreferences.Editor editor = getSharedPreferences("locationDisabledDoNotShowAgain", MODE_PRIVATE).edit();
                        editor.putString("skipMessage", "YES");
                        editor.apply();
                    }
                    // After the user leaves the settings screen, onResume reads the GPS state
                    // again and updates the map.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (dontShowAgain.isChecked()) {
                        SharedPreferences.Editor editor = getSharedPreferences("locationDisabledDoNotShowAgain", MODE_PRIVATE).edit();
                        editor.putString("skipMessage", "YES");
                        editor.apply();
                    }
                    dialog.dismiss();
                });
                builder.show();
            }
        } else {
            // Also reached when permission is not held, where updateLocationUI turns the location
            // layer off.
            updateLocationUI();
        }
    }

    public void updateLocationServiceEnabled() {
        //Remember if the location service is enabled or not
        LocationManager locationManager;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Reset first so a failed lookup leaves the service counted as off.
        mLocationServiceEnabled = false;
        try {
            // Only the GPS provider counts; a device using network location alone is treated as
            // having location off.
            mLocationServiceEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (NullPointerException error) {
            Log.e("DDD_Debug", Objects.requireNonNull(error.getLocalizedMessage()));
        }
    }

    public void updateLocationUI() {
        // Nothing can be changed before the map exists, so this returns at once until mMap is set.
        if (mapFragment.mMap == null) {
            return;
        }
        try {
            // The my-location dot and button are on only when the permission is granted and GPS is
            // enabled; any other combination turns both off.
            if (mLocationPermissionGranted) {
                if (mLocationServiceEnabled) {
                    mapFragment.mMap.setMyLocationEnabled(true);
                    mapFragment.mMap.getUiSettings().setMyLocationButtonEnabled(true);
                } else {
                    mapFragment.mMap.setMyLocationEnabled(false);
                    mapFragment.mMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
                Log.i("DDD_Debug", "Location UI updated.");
            } else {
                mapFragment.mMap.setMyLocationEnabled(false);
                mapFragment.mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException e) {
            // setMyLocationEnabled throws SecurityException without location permission; the error
            // is only logged.
            Log.e("Exception: %s", Objects.requireNonNull(e.getMessage()));
        }
    }

    public void zoomToLocation(boolean forceSafeView) {
        // Vai all'ultima posizione salvata
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
        LatLng cameraCenter;
        int cameraZoom;
        // The saved camera is used only when all three keys exist, so the defaults given to
        // getFloat are never used in practice.
        if (sharedPref.contains("cameraCenterLat") && sharedPref.contains("cameraCenterLng") && sharedPref.contains("cameraZoom")) {
            cameraCenter = new LatLng(sharedPref.getFloat("cameraCenterLat", 41.8276F), sharedPref.getFloat("cameraCenterLng", 11.6845F));
            // The saved zoom is a float rounded to the nearest whole level, so 12.6 becomes 13.
            cameraZoom = Math.round(sharedPref.getFloat("cameraZoom", 5));
            Log.i("DDD_Debug", "Last saved location loaded.");
        } else {
            //Default location (and zoom): Italy
            cameraCenter = new LatLng(41.8276F, 11.6845F);
            cameraZoom = 5;
        }
        // forceSafeView is passed on unchanged to the fragment's zoomTo.
        mapFragment.zoomTo(cameraCenter, cameraZoom, forceSafeView);
    }

    public void hideFilterNotification() {
        // Hiding sets the card's bottom margin to the filter_notification_hide dimension, using
        // the same animation as showing.
        int bottomMargin = (int) getResources().getDimension(R.dimen.filter_notification_hide);
        animateMarginChange(findViewById(R.id.filterNotification), bottomMargin);
    }
    /**
     * Takes a View so it can be bound as a click handler from layout XML; it clears filter and
     * search and resets the radios to "all".
     */
    public void dismissFilter(View v) {
        //Applica nuovo filtro
        mapFragment.filter = "";
        mapFragment.search = "";
        mapFragment.loadMarkers();
        //Seleziona radio "Tutte"
        mainMenu.findItem(R.id.radio_all).setChecked(true);
        //Cancella notifica
        hideFilterNotification();
    }
    /**
     * Sets the text before the card slides in to the card_margin position.
     */
    public void showFilterNotification(String text) {
        TextView label = findViewById(R.id.filterNotificationText);
        label.setText(text);
        int bottomMargin = (int) getResources().getDimension(R.dimen.card_margin);
        animateMarginChange(findViewById(R.id.filterNotification), bottomMargin);
    }

    /**
     * Like the other show and hide methods, only the bottom margin changes; the card's content is
     * left as it is.
     */
    public void hideSearchResults() {
        int bottomMargin = (int) getResources().getDimension(R.dimen.search_notification_hide);
        animateMarginChange(findViewById(R.id.search_results_box), bottomMargin);
    }
    public void showNoChurchesNotification() {
        int bottomMargin = (int) getResources().getDimension(R.dimen.card_margin);
        animateMarginChange(findViewById(R.id.noChurchesNotification), bottomMargin);
        Log.i("DDD_Debug", "Notifica nessuna chiesa mostrata");
    }
    public void hideNoChurchesNotification() {
        int bottomMargin = (int) getResources().getDimension(R.dimen.no_churches_hide);
        animateMarginChange(findViewById(R.id.noChurchesNotification), bottomMargin);
        Log.i("DDD_Debug", "Notifica nessuna chiesa nascosta");
    }
    public void dismissSearchResults(View v) {
        //Applica nuovo filtro
        mapFragment.filter = "";
        mapFragment.search = "";
        mapFragment.loadMarkers();
        // Collapsing the search also runs the collapse listener in onCreateOptionsMenu, which
        // clears the same fields and reloads as well.
        searchViewItem.collapseActionView();
        //Cancella notifica
        hideSearchResults();
    }

    /**
     * Appended to the places header text; empty unless another class sets it.
     */
    public String SearchResultsLicense = "";
    /**
     * Builds one list with a church section and a places section, each under a header row, then
     * slides the results box up by a height that depends on the row count.
     */
    public void showSearchResultsList() {
        //Create list adapter
        ListView listView = findViewById(R.id.searchResultsList);
        List<Map<String, String>> data = new ArrayList<>();
        // Kept parallel to data: row i of the list view maps to markers.get(i), and header rows
        // map to null.
        final ArrayList<Marker> markers = new ArrayList<>();
        //Add churches marker results
        if (mapFragment.searchResults.size() > 0) {
            Map<String, String> header = new HashMap<>();
            header.put("type", "header");
            header.put("title", getString(R.string.search_results_header));
            data.add(header);
            // The null entry keeps the header row and the marker list aligned.
            markers.add(null);
            for (Marker marker : mapFragment.searchResults) {
                Map<String, String> resultItem = new HashMap<>();
                MapFragment.markerInfo markerInfo = (MapFragment.markerInfo) marker.getTag();
                // A skipped marker adds nothing to either list, so the two lists stay aligned.
                if (markerInfo == null) {
                    //Skip markers without info
                    continue;
                }
                resultItem.put("type", "result");
                resultItem.put("name", marker.getTitle());
                resultItem.put("address", markerInfo.address);
                data.add(resultItem);
                markers.add(marker);
            }
        }
        //Add places results
        if (mapFragment.searchPlaces.size() > 0) {
            Map<String, String> header = new HashMap<>();
            header.put("type", "header");
            header.put("title", getString(R.string.search_places_header) + " " + SearchResultsLicense);
            data.add(header);
            markers.add(null);
            for (Marker marker : mapFragment.searchPlaces) {
                Map<String, String> resultItem = new HashMap<>();
                MapFragment.markerInfo markerInfo = (MapFragment.markerInfo) marker.getTag();
                if (markerInfo == null) {
                    //Skip markers without info
                    continue;
                }
                resultItem.put("type", "result");
                resultItem.put("name", marker.getTitle());
                resultItem.put("address", markerInfo.address);
                data.add(resultItem);
                markers.add(marker);
            }
        }
        // SearchListAdapter gets each row as a map; the "type" key tells header rows from result
        // rows.
        listView.setAdapter(new SearchListAdapter(MainActivity.this, data));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Marker marker = markers.get(position);
            // A tap on a header row finds null here and does nothing.
            if (marker != null) {
                // Result taps zoom to level 14 around the marker and open its info window.
                mapFragment.zoomTo(marker.getPosition(), 14, true);
                marker.showInfoWindow();
            }
        });
        //Animate show
        int hideMargin = (int) getResources().getDimension(R.dimen.search_notification_hide);
        int itemHeight = (int) getResources().getDimension(R.dimen.search_list_item_height);
        // Header rows count toward the height too; with an assumed hide margin of -300 and a row
        // height of 60, three rows give min(0, -120) = -120 and six or more give 0, so the box
        // never rises past its fully shown position.
        int showMargin = Math.min(0, hideMargin + itemHeight * data.size());
        animateMarginChange(findViewById(R.id.search_results_box), showMargin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        mLocationPermissionGranted = false;
        // The flag is reset first, so a cancelled request with empty result arrays counts as a
        // denial.
        Log.i("DDD_Debug", "Location permission result:");
        // Only the request code of getLocationPermission is handled.
        if (requestCode == MapFragment.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) { if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            Log.i("DDD_Debug", "Location permission granted!");
            // A grant goes on to setUpLocationUI, which may ask for GPS to be turned on; a denial
            // leaves the map UI unchanged until the next onResume.
            setUpLocationUI();
        } else {
            Log.i("DDD_Debug", "Location permission denied.");
        }
        }
    }


    //Advanced filter result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the advanced screen changes anything; a cancel keeps the current
        // filter and the "advanced" radio stays checked.
        if (requestCode == ADVANCED_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                //Applica nuovo filtro
                filterType = data.getStringExtra("type");
                // A missing "day" extra gives 0, which the calendar reads as the epoch instant.
                long filterDayLong = data.getLongExtra("day", 0);
                filterDayCalendar.setTimeInMillis(filterDayLong);
                // Display form in the locale short date, shown in the notification and sent back
                // as the next "day" extra.
                filterDay = DateFormat.getDateInstance(DateFormat.SHORT).format(filterDayCalendar.getTime());
                filterFrom = data.getStringExtra("from");
                filterTo = data.getStringExtra("to");
                // The fragment gets the day in the fixed dd/MM/yyyy pattern, so a filter reads
                // like "open|<dd/MM/yyyy>|08:00|20:00", whatever the locale.
                SimpleDateFormat filterDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                mapFragment.filter = filterType + "|" + filterDateFormatter.format(filterDayCalendar.getTime()) + "|" + filterFrom + "|" + filterTo;
                mapFragment.search = "";
                mapFragment.loadMarkers();
                //Mostra la notifica del filtro
                String notificationText = getString(R.string.advanced_filter_notification);
                // A type that matches no case keeps the generic advanced_filter_notification text.
                switch (filterType) {
                    case "open":
                        // Each format string takes the day, the start time and the end time in
                        // that order.
                        notificationText = String.format(getString(R.string.advanced_filter_open_notification), filterDay, filterFrom, filterTo);
                        break;
                    case "masses":
                        notificationText = String.format(getString(R.string.advanced_filter_masses_notification), filterDay, filterFrom, filterTo);
                        break;
                    case "confession":
                        notificationText = String.format(getString(R.string.advanced_filter_confession_notification), filterDay, filterFrom, filterTo);
                        break;
                }
                showFilterNotification(notificationText);
            }
        }
    }

    /**
     * Assumes the view sits in a RelativeLayout, since its layout params are cast to
     * RelativeLayout.LayoutParams.
     */
    public void animateMarginChange(final View view, final int newBottomMargin) {
        final int oldBottomMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
        // Skipping equal margins avoids starting an animation that would change nothing.
        if (oldBottomMargin == newBottomMargin) return; //Ininfluente (salta l'overhead)
        Animation marginAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Interpolates linearly from the old margin: going from -200 to 16, at time 0.5
                // this gives round(-200 + 216 * 0.5) = -92.
                lp.bottomMargin = Math.round(oldBottomMargin + ((newBottomMargin - oldBottomMargin) * interpolatedTime));
                // The margin is changed in place, so a layout pass has to be requested on every
                // frame for it to show.
                view.requestLayout();
            }
        };
        // Every card moves over the same 500 ms.
        marginAnimation.setDuration(500);
        view.startAnimation(marginAnimation);
    }

    /**
     * Cannot be cancelled with back or an outside tap; with allowRetry the only button reloads the
     * markers and closes the dialog.
     */
    public void showMapAlert(String message, Boolean allowRetry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (allowRetry) {
            builder.setPositiveButton(R.string.connection_alert_retry, (dialog, id) -> {
                mapFragment.loadMarkers();
                dialog.cancel();
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showMap() {
        // Fades the map view to full opacity; the end action sets alpha to 1 directly so the final
        // value holds once the animation finishes.
        findViewById(R.id.map).animate().alpha(1.0f).setDuration(500).withEndAction(() -> findViewById(R.id.map).setAlpha(1.0f));
    }

    /**
     * Click handler for the map overlay button; it only sets the analytics origin.
     */
    public void clickAddChurch(View v) {
        openAddChurchReport("map_overlay");
    }

    public void openAddChurchReport(String origin) {
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("start_add_church", bundle);

        // The camera's target and zoom, when sent, let the add-church screen open at the place the
        // user is looking at.
        Intent intent = new Intent(this, AddChurchActivity.class);
        // The camera target is sent as floats. Zoom is already a float. Before the map is ready
        // no camera is sent, and the picker starts at its defaults.
        if (mapFragment.mMap != null) {
            // Latitude and longitude are doubles in the camera position and are cast to float for
            // the extras.
            intent.putExtra("latitude", (float) mapFragment.mMap.getCameraPosition().target.latitude);
            intent.putExtra("longitude", (float) mapFragment.mMap.getCameraPosition().target.longitude);
            intent.putExtra("zoom", mapFragment.mMap.getCameraPosition().zoom);
        }
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("DDD_Debug", "Configuration changed.");
        // super runs first so the resources already show the new night mode when applyTheme reads
        // them.
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    public void applyTheme() {
        // Before the map is ready there is nothing to style, so the call returns.
        if (mapFragment.mMap == null) {
            return;
        }
        //Update style
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                mapFragment.mMap.setMapStyle(new MapStyleOptions(MainActivity.this.getResources().getString(R.string.map_dark_theme_style_json)));
                Log.i("DDD_Debug", "Dark theme set.");
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                mapFragment.mMap.setMapStyle(new MapStyleOptions(MainActivity.this.getResources().getString(R.string.map_light_theme_style_json)));
                Log.i("DDD_Debug", "Light theme set.");
                break;
        }
    }
}
