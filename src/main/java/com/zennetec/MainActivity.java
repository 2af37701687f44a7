/*
 * Runs the app's main screen: a navigation drawer whose items each swap a fragment into one
 * content frame, with the toolbar title taken from the chosen item. onCreate first forwards a
 * notification bundle, if there is one, to the auction item detail screen. It then sets up
 * push-token registration, the drawer, and a header that shows the stored user name and switches
 * between two drawer menus. It ends by selecting the first menu item so a starting fragment
 * appears. Token registration works through a local broadcast: onCreate sends it once Play
 * services check out, and a receiver, registered from onCreate or onResume until onPause, posts
 * the stored token with the saved credentials.
 */
package com.zennetec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennetec.auction.AuctionItemDetailActivity;
import com.zennetec.auction.AuctionListFragment;
import com.zennetec.myaccount.MyBiddingFragment;
import com.zennetec.myaccount.MyCreditLimitFragment;
import com.zennetec.myaccount.MyInvoiceFragment;
import com.zennetec.myaccount.MyWantListFragment;
import com.zennetec.myaccount.MyWatchListFragment;
import com.zennetec.myaccount.PreviousWantListFragment;
import com.zennetec.myaccount.myprofile.MyProfileMenuItemsFragment;
import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the config preferences named by R.string.FILE_CONFIG. It is assigned in onCreate and
     * read by the drawer handler for the help flag and logout, and by sendRegistrationToServer for
     * the credentials.
     */
    SharedPreferences sp;
    NavigationView navigationView;
    ImageButton ibMenuChange;
    Toolbar toolbar;
    /**
     * Guards registerReceiver so that the call in onCreate and the one in the following onResume
     * register only once. onPause clears it so that the next onResume registers again.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * True while the main drawer menu (activity_nav_drawer) is inflated and false while the
     * account menu is. menuChange flips it together with the header arrow.
     */
    boolean mainMenuShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MAIN ACTIVITY", "ONCREATE");
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A notification launch opens the detail screen on top of this one, while onCreate carries
        // on and builds the drawer beneath it.
        if (getIntent().hasExtra("notificationBundle")) {
            Log.d("bundle", "yes");
            Bundle extras = getIntent().getBundleExtra("notificationBundle");
            String auctionid, lotno;
            int isEAuction;
            auctionid = extras.getString("auctionid");
            lotno = extras.getString("lotno");
            // getInt yields 0 when the key is absent, so a bundle without isEAuction is handled as
            // an ecumfloor item.
            isEAuction = extras.getInt("isEAuction");
            Log.d("bundle data", auctionid + " " + lotno + " " + isEAuction);
            Intent mIntent = new Intent(this, AuctionItemDetailActivity.class);
            mIntent.putExtra("auctionId", auctionid);
            mIntent.putExtra("txtLotNo", lotno);

            // Any non-zero value picks the e-auction search type; for example, 1 gives
            // eauctionsearch.
            if (isEAuction == 0) {//ecumfloor
                mIntent.putExtra("type", "currentitemsearch");
            } else {                //eauction
                mIntent.putExtra("type", "eauctionsearch");
            }

            mIntent.putExtra("categoryId", "0");

            startActivity(mIntent);

        }

        //firebase stuff
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The token is sent only when the sentTokenToServer flag in the default
                // preferences is true. The token itself is read from those same default
                // preferences, while the credentials come from sp.
                boolean sentToken = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    String fcmtoken = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext()).getString("regToken", "");
                    Log.v("REGTOKEN--", fcmtoken + "");
                    sendRegistrationToServer(fcmtoken);
                }
            }
        };

        // The receiver must be registered before the broadcast below is sent, because a local
        // broadcast reaches only the receivers registered when it is sent.
        registerReceiver();

        // checkPlayServices returns true only when Play services report SUCCESS; otherwise no
        // broadcast is sent during this onCreate. LocalBroadcastManager.sendBroadcast queues
        // delivery on the main thread, so onReceive runs after onCreate returns, by which time sp
        // has been assigned.
        if (checkPlayServices()) {
            Intent intent = new Intent("registrationComplete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }


        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar lets the toggle use the toolbar's navigation icon to open and close
        // the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);

                //Hide Keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // With no focused view there is no window token to hide the keyboard from, so the
                // call is skipped.
                if (getCurrentFocus()!=null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                //Hide Keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden on open as well as on close, so a drawer opened over a
                // text field is not covered by the keyboard.
                if (getCurrentFocus()!=null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        };
        drawer.setDrawerListener(toggle);
        // syncState sets the toolbar indicator to match whether the drawer is currently open.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView( 0 );
        headerView.setClickable( true );

        TextView tvNavFirstname=( TextView ) headerView.findViewById( R.id.nav_header_firstname);
        TextView tvNavSurname=( TextView ) headerView.findViewById( R.id.nav_header_surname);

        sp = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), MODE_PRIVATE);
        String fullname = sp.getString("fullname", "");
        // Words are split on runs of whitespace, and each then loses every non-word character. For
        // example, "Mr. John Smith" becomes Mr, John, Smith. An empty fullname splits into a
        // single empty string, so neither text view is set.
        String[] name = fullname.split( "\\s+" );

        for (int i = 0; i < name.length; i++) {
            name[i] = name[i].replaceAll( "[^\\w]", "" );
        }

        // The title comes first; a name with fewer words leaves the missing parts blank.
        if(name.length==4)
            tvNavSurname.setText( name[3] );
        else if(name.length>2)
            tvNavSurname.setText( name[2] );

        // Index 1 is the first name, after the title at index 0. For Mr, John, Smith (length 3),
        // this sets John here and Smith as the surname. A five-word name takes its third word as
        // the surname, because only a length of exactly four uses the last word.
        if(name.length>1)
            tvNavFirstname.setText( name[1] );

        ibMenuChange = ( ImageButton ) headerView.findViewById( R.id.ib_menu_change );

        LinearLayout llNavUser=( LinearLayout ) headerView.findViewById( R.id.ll_nav_user );

        // The down arrow matches the starting state, where the main menu is shown.
        ibMenuChange.setImageResource( R.drawable.ic_down_arrow );
        // The arrow button and the whole user row both toggle the drawer menu.
        ibMenuChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuChange();
            }
        });


        llNavUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuChange();
            }
        });

        // Selecting the first item shows its fragment at start and sets the toolbar title as if it
        // had been tapped, then closes the drawer.
        onNavigationItemSelected( navigationView.getMenu().getItem( 0 ));
    }

    /**
     * The menu is cleared before inflating because inflateMenu adds items to the existing menu
     * rather than replacing it. The arrow points up while the account menu is in place and down
     * while the main menu is.
     */
    private void menuChange() {
        if (mainMenuShown) {
            ibMenuChange.setImageResource( R.drawable.ic_up_arrow );
            navigationView.getMenu().clear();
            navigationView.inflateMenu( R.menu.menu_myaccount );
            mainMenuShown = false;
        } else {
            ibMenuChange.setImageResource( R.drawable.ic_down_arrow );
            navigationView.getMenu().clear();
            navigationView.inflateMenu( R.menu.activity_nav_drawer );
            mainMenuShown = true;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first. Only when the drawer is closed does it ask to exit,
        // and the No button has no listener, so it just dismisses the dialog.
        if (drawer.isDrawerOpen( GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("Do you really want to exit?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.finish();
                                }
                            }).create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated R.menu.main menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        Fragment fragment;
        // The title is set before the switch, so it changes for every item, including logout and
        // any id that no case matches.
        toolbar.setTitle( item.getTitle() );

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // Each case builds a new fragment and replaces whatever sits in R.id.frame, tagged with a
        // fixed name. commit schedules the transaction on the main thread rather than running it
        // at once.
        switch (id) {

            case R.id.nav_profile:
                fragment = new MyProfileMenuItemsFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "MY PROFILE" )
                        .commit();


                break;
            case R.id.nav_bankdetail:
                fragment = new BankDetailFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "BANK DETAIL" )
                        .commit();
                break;
            case R.id.nav_dashboard:
                fragment = new HomeFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "HOME" )
                        .commit();

                Log.d("MENU CHECK", String.valueOf( sp.getBoolean( "helpmenucheck",false ) ));
                // A missing helpmenucheck key counts as false. The help fragment is added into
                // instruction_frame, a container separate from R.id.frame, so it sits alongside
                // the home fragment instead of replacing it.
                if (!sp.getBoolean( "helpmenucheck",false )) {
                    fragment = new DashboardHelpFragment();
                    fragmentManager.beginTransaction()
                            .add( R.id.instruction_frame, fragment )
                            .commit();
                }
                break;
            case R.id.nav_auctionarchive:
                // One AuctionListFragment class serves the archive, ecumfloor and e-auction lists,
                // told apart by the search type string passed to newInstance.
                fragment = AuctionListFragment.newInstance( "archivesearch" );
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "AR AUCTION" )
                        .commit();
                break;
            case R.id.nav_contactus:
                fragment = new ContactUsFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "CONTACT US" )
                        .commit();
                break;
            case R.id.nav_aboutus:
                fragment = new AboutUsFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "About Us" )
                        .commit();
                break;
            case R.id.nav_newsevents:
                fragment = new NewsFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "NEWS" )
                        .commit();
                break;
            case R.id.nav_errata:
                fragment = new ErrataFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "ERRATA" )
                        .commit();
                break;
            case R.id.nav_e_cumfloor:
                fragment = AuctionListFragment.newInstance( "currentitemsearch" );
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "ECUMFLOOR" )
                        .commit();

                break;
            case R.id.nav_e_auction:
                fragment = AuctionListFragment.newInstance( "eauctionsearch" );
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "EAUCTION" )
                        .commit();
                break;
            case R.id.nav_bidding:
                fragment = new MyBiddingFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "MY BIDDING" )
                        .commit();
                break;
            case R.id.nav_watchlist:
                fragment = new MyWatchListFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "MY WANT LIST" )
                        .commit();
                break;
            case R.id.nav_creditlimit:
                fragment = new MyCreditLimitFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "CREDIT LIMIT" )
                        .commit();
                break;
            case R.id.nav_invoice:
                fragment = new MyInvoiceFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "MY INVOICE" )
                        .commit();
                break;
            case R.id.nav_bid_incremental:
                fragment = new BidIncrementalSlabFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "BID INCREMENTAL SLAB" )
                        .commit();
                break;
            case R.id.nav_dlbidform:
                fragment = new DownloadBidFormFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "DOWNLOAD BID FORM" )
                        .commit();
                break;
            case R.id.nav_price_realisation:
                fragment = new PriceRealisationFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "PRICE REALISATION" )
                        .commit();
                break;
            case R.id.nav_wantlist:
                fragment = new MyWantListFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "MY WANTLIST" )
                        .commit();
                break;
            case R.id.nav_prevwantlist:
                fragment = new PreviousWantListFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "PREVIOUS WANTLIST" )
                        .commit();
                break;
            case R.id.nav_buycatalogue:
                fragment = new BuyCatalogueFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "BUY CATALOGUE" )
                        .commit();
                break;
            case R.id.nav_subscribe:
                fragment = new SubscribeNowFragment();
                fragmentManager.beginTransaction()
                        .replace( R.id.frame, fragment, "SUBSCRIBE NOW" )
                        .commit();
                break;
            case R.id.nav_logout:
                // rememberme is cleared before the login screen opens. apply writes
                // asynchronously, and finish removes this screen so that Back does not return to
                // it.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean( "rememberme", false );
                editor.apply();

                startActivity( new Intent( this, LoginActivity.class ) );
                finish();
                break;
        }

        // This runs after every case, including logout and unmatched ids. Returning true marks the
        // tapped item as selected in the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
        drawer.closeDrawer( GravityCompat.START );
        return true;
    }

    /**
     * Sending the registration to server
     */
    void sendRegistrationToServer(final String token) {

        // Credentials fall back to empty strings when missing. The four values are posted to
        // baseURL plus registrationTokenStoreURL, and the reply is only logged. Any exception
        // while building or starting the request is printed and swallowed.
        try {
            String username = sp.getString( "username", "" );
            String password = sp.getString( "password", "" );
            String bidderId = sp.getString( "bidderid", "" );
            HashMap<String, String> parameter = new HashMap<>();

            parameter.put( "txtUserName", username );
            parameter.put( "txtPassword", password );
            parameter.put( "bidderId", bidderId );
            parameter.put( "regIdAndroid", token );

            DownloadJSONData downloadJSONData = new DownloadJSONData( getString( R.string.baseURL ) + getString( R.string.registrationTokenStoreURL )
                    , parameter, new Callback() {
                @Override
                public void getJSONData( String json ) {
                    Log.v( "RESPONSE", json + "" );
                }
            } );
            downloadJSONData.execute();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MAIN ACTIVITY", "DESTROY");
        // Removes showUpcomingDialog so that anything reading it finds it absent once this
        // activity is destroyed. commit writes synchronously, before onDestroy returns.
        SharedPreferences.Editor editor=getSharedPreferences( getString( R.string.FILE_CONFIG),MODE_PRIVATE).edit();
        editor.remove( "showUpcomingDialog" );
        editor.commit();
    }

    // check the google play services
    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // The method returns true only for SUCCESS. A user-resolvable error shows the Play
        // services dialog and keeps the activity open, while any other error finishes it. Both
        // failure paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("Google Play Service", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    //register Firebase reciver
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // Because the receiver is unregistered here and registered again in onResume, a
        // registration broadcast sent while the activity is paused is not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

}
