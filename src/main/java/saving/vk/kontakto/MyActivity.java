/*
 * Hosts the main screen: a navigation drawer of sections, an action bar with a popup selector or a
 * plain title, a search field, a swipe-to-refresh list and banner plus interstitial ads. Picking a
 * drawer row stores its position in the field active and in the "app" preferences, then
 * updateActionBar rebuilds the selector menu, starts the list-loading task for that section and
 * installs a matching refresh listener. The public methods setUser, setPost, setIm and goSearch
 * let the list tasks switch what is shown, through the shared fields active, activeUser and
 * activeItem. Setup needs a saved login, otherwise the login screen is started instead.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Each loading task receives the same list, empty-state text, progress bar, refresh layout and
 * search field, so whichever task ran last decides what the shared list shows.
 */
public class MyActivity extends ActionBarActivity {

    /**
     * Drawer position of the current section, also saved under "active" so a restart reopens it;
     * 10 is the search section and 1 is the default.
     */
    private Integer active = 1;
    /**
     * True while the search field replaces the menu and search icons; onBackPressed uses it to
     * decide whether to close the search.
     */
    private Boolean search = false;
    /**
     * True when the section shows the popup selector (showSelect) and false when it shows the
     * plain topTitle; hideSearch and showSearch use it to pick which of the two to toggle.
     */
    private Boolean list = true;
    /**
     * Owner whose audio section 1 loads; it starts as the logged-in id from preferences and is
     * reset to it on every ordinary drawer pick.
     */
    private Integer activeUser = 0;
    /**
     * Row chosen from a list by setUser, setPost or setIm; when non-null the drawer grows a 14th
     * row at position 13 that shows it, and no section row is highlighted.
     */
    private HashMap<String, String> activeItem = null;

    private ActionBarDrawerToggle toggle;
    private Context context;
    private LayoutInflater layoutInflater;
    private SharedPreferences share;
    private AdView mAdView;
    private SQLiteDatabase db;
    private ImageView showMenu, showSearch, backButton, cancelInput;
    private RelativeLayout showSelect;
    private EditText searchInput;
    private TextView topTitle, listTitle, noData;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ListView listView, lv_navigation_drawer;

    /**
     * setStatusBarColor exists only from API 21, so setActionBar calls this only after its version
     * check.
     */
    public void setStatusBar() {
        getWindow().setStatusBarColor(Color.parseColor(share.getString("statusBarColor", "#000000")));
    }

    /**
     * Applies the saved action bar color to the bar and the refresh spinner; the "#212121"
     * fallback matches the second preset pair in onCreate.
     */
    public void setActionBar() {
        findViewById(R.id.actionBar).setBackgroundDrawable(new ColorDrawable(Color.parseColor(share.getString("actionBarColor", "#212121"))));
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(share.getString("actionBarColor", "#212121")));
        // The drawer paints the selected row's text in actionBarColor, so its rows are redrawn to
        // pick up a new color.
        lv_navigation_drawer.invalidateViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBar();
        }
    }

    /**
     * Order matters: preferences and views are bound first, colors are seeded before setActionBar
     * reads them, and the drawer, listeners, first load and ads are set up only when a login is
     * saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        context = this;
        // Writable database held for the activity's lifetime; the drawer header reads the profiles
        // table from it and onDestroy closes it.
        db = (new Sql(context)).getWritableDatabase();
        share = getSharedPreferences("app", MODE_PRIVATE);
        showMenu = (ImageView) findViewById(R.id.showMenu);
        mAdView = (AdView) findViewById(R.id.actionAds);
        showSearch = (ImageView) findViewById(R.id.showSearch);
        backButton = (ImageView) findViewById(R.id.backButton);
        cancelInput = (ImageView) findViewById(R.id.cancelInput);
        showSelect = (RelativeLayout) findViewById(R.id.showSelect);
        searchInput = (EditText) findViewById(R.id.searchInput);
        topTitle = (TextView) findViewById(R.id.topTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        listTitle = (TextView) findViewById(R.id.menuTitle);
        noData = (TextView) findViewById(R.id.noDate);
        lv_navigation_drawer = (ListView) findViewById(R.id.lv_navigation_drawer);
        // Restores the viewed owner and the last section from preferences so updateActionBar at
        // the end of setup reloads the same section.
        activeUser = share.getInt("id", 0);
        active = share.getInt("active", 1);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        layoutInflater = LayoutInflater.from(context);

        // The color pair is chosen only once: when no action bar color is stored yet, one of the
        // 18 preset pairs is picked at random, nextInt(18) giving an index from 0 to 17, and both
        // colors are saved together.
        if (share.getString("actionBarColor", "").equals("")) {

            ArrayList<HashMap<String, String>> colors = new ArrayList<>();

            HashMap<String, String> color = new HashMap<>();
            color.put("action", "#607D8B");
            color.put("status", "#37474F");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#212121");
            color.put("status", "#000000");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#795548");
            color.put("status", "#4E342E");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#FF5722");
            color.put("status", "#D84315");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#FF9800");
            color.put("status", "#EF6C00");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#FFEB3B");
            color.put("status", "#F9A825");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#CDDC39");
            color.put("status", "#9E9D24");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#8BC34A");
            color.put("status", "#558B2F");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#4CAF50");
            color.put("status", "#2E7D32");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#009688");
            color.put("status", "#00695C");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#00BCD4");
            color.put("status", "#00838F");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#03A9F4");
            color.put("status", "#0277BD");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#2196F3");
            color.put("status", "#1565C0");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#3F51B5");
            color.put("status", "#283593");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#673AB7");
            color.put("status", "#4527A0");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#9C27B0");
            color.put("status", "#6A1B9A");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#E91E63");
            color.put("status", "#AD1457");
            colors.add(color);

            color = new HashMap<>();
            color.put("action", "#F44336");
            color.put("status", "#C62828");
            colors.add(color);

            color = colors.get(new Random().nextInt(colors.size()));

            share.edit().putString("actionBarColor", color.get("action")).putString("statusBarColor", color.get("status")).apply();

        }

        // Needs swipeRefreshLayout and lv_navigation_drawer already bound, since it colors the one
        // and redraws the other.
        setActionBar();

        // The toggle is built even without a login, so onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected always find it set.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Without a saved login the login screen is opened and the rest of the setup is skipped,
        // so the drawer has no adapter and nothing is loaded.
        if (!share.getBoolean("login", false)) {
            startActivity(new Intent(context, VKLogin.class));
        } else {
            toggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(toggle);
            lv_navigation_drawer.setAdapter(new DrawerAdapter());
            lv_navigation_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the profile header and does nothing when tapped.
                    if (position == 0) {
                        return;
                    }
                    // Position 5 needs the "im" flag; without it the login screen is reopened with
                    // a "mail" extra and the current section stays active.
                    if (position == 5 && !share.getBoolean("im", false)) {

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("mail", true);

                        startActivity(new Intent(context, VKLogin.class).putExtras(bundle));

                        Toast.makeText(context, "Вам нужно дать доступ к личным сообщениям", Toast.LENGTH_LONG).show();
                    } else if (position == 9) {

                        // Position 9 does not change the section; it asks for a link in a dialog
                        // and hands a non-empty text to the Link task.
                        final View alertView = layoutInflater.inflate(R.layout.link, null, false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Скачать по ссылке").setCancelable(false).setView(alertView).setNegativeButton("Скачать!",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Prefixing an empty string turns the Editable into a
                                        // String so its length can be checked.
                                        String link = "" + ((EditText) alertView.findViewById(R.id.link)).getText();
                                        if (link.length() == 0) {
                                            Toast.makeText(context, "Введите ссылку", Toast.LENGTH_LONG).show();
                                        } else {
                                            new Link(context).execute(link);
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                        drawerLayout.closeDrawers();
                    } else if (position == 13) {
                        drawerLayout.closeDrawers();
                    } else {
                        // Any other row becomes the active section: the chosen item is cleared,
                        // which shrinks the drawer back to 13 rows, and the viewed owner is reset
                        // to the logged-in id.
                        activeItem = null;
                        hideSearch();
                        active = position;
                        activeUser = share.getInt("id", 0);
                        drawerLayout.closeDrawers();
                        lv_navigation_drawer.invalidateViews();
                        // commit writes the section synchronously before updateActionBar starts
                        // loading it.
                        share.edit().putInt("active", position).commit();
                        updateActionBar();
                    }
                }
            });

            showMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            showSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearch();
                }
            });

            cancelInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                }
            });

            // Leaving search from section 10 also falls back to section 1, because section 10 has
            // nothing to show without the search field.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearch();
                    if (active == 10) {
                        active = 1;
                        lv_navigation_drawer.invalidateViews();
                        share.edit().putInt("active", 1).commit();
                        updateActionBar();
                    }
                }
            });

            // Loads the restored section, so the list is filled on start without any tap.
            updateActionBar();

            // Runs only after login, because mAdView is used only from here on.
            commitAds();

        }
    }

    /**
     * Stays null until goAds creates it, and displayInterstitial checks for that.
     */
    private InterstitialAd interstitial = null;

    /**
     * Shows the interstitial only once it has loaded; an unloaded or missing ad is skipped
     * silently.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Stores the "adsAppBannerK" flag and then loads both the interstitial and the banner.
     */
    public void commitAds() {
        share.edit().putBoolean("adsAppBannerK", true).apply();
        goAds();
    }

    /**
     * Each call creates a new interstitial; the banner is shown only after it loads and is
     * destroyed and hidden once it is opened or leads out of the app.
     */
    public void goAds() {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(getString(R.string.my_activity_page));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                mAdView.destroy();
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                mAdView.destroy();
                mAdView.setVisibility(View.GONE);
            }

            // When the banner fails to load, the getnewapp task is run in its place.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                (new getnewapp(context)).execute();
            }
        });
    }

    /**
     * Restores the normal bar and empties the field; clearing the text happens before list or
     * active can change, and the text watcher added in search mode acts only while active is 10.
     */
    private void hideSearch() {
        showMenu.setVisibility(View.VISIBLE);
        showSearch.setVisibility(View.VISIBLE);
        cancelInput.setVisibility(View.GONE);
        search = false;
        searchInput.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        searchInput.setText("");
        searchInput.clearFocus();
        (list ? showSelect : topTitle).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the menu and search icons and gives the field focus; hideSearch undoes each of these
     * changes.
     */
    private void showSearch() {
        showMenu.setVisibility(View.GONE);
        showSearch.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        cancelInput.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        search = true;
        searchInput.requestFocus();
        (list ? showSelect : topTitle).setVisibility(View.GONE);
    }

    /**
     * Lets the drawer toggle handle the home button first; toggle is nulled in onDestroy, hence
     * the check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (toggle != null && toggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * syncState shows the drawer indicator in the state the drawer was restored to.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toggle != null) {
            toggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toggle != null) {
            toggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Destroys the banner and closes the database, then drops the view and helper references so
     * the destroyed activity keeps nothing alive through its fields.
     */
    @Override
    protected void onDestroy() {
        mAdView.destroy();
        db.close();
        toggle = null;
        context = null;
        layoutInflater = null;
        share = null;
        mAdView = null;
        db = null;
        showMenu = null;
        showSearch = null;
        backButton = null;
        cancelInput = null;
        showSelect = null;
        searchInput = null;
        topTitle = null;
        listTitle = null;
        noData = null;
        swipeRefreshLayout = null;
        progressBar = null;
        listView = null;
        lv_navigation_drawer = null;
        activeItem = null;
        super.onDestroy();
    }

    /**
     * Banner pausing and resuming follow the activity's lifecycle.
     */
    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }

    /**
     * Back only closes an open search; otherwise the press does nothing, since the super method is
     * never called.
     */
    @Override
    public void onBackPressed() {
        if (search) {
            hideSearch();
        }
    }

    /**
     * Switches to section 10 and puts q into the field; the watcher added by updateActionBar sees
     * the text change and starts the query.
     */
    public void goSearch(String q) {
        active = 10;
        updateActionBar();
        searchInput.setText(q);
        lv_navigation_drawer.invalidateViews();
    }

    /**
     * Shows another owner's audio in section 1. The sign comes from the item: with "type" equal to
     * "group" the id gets a minus, with another "type" it stays as is, and with no "type" it gets
     * a minus only when the groups section (3) is active. Example: id "42" on section 3 with no
     * "type" gives -42. If parsing throws, the exception is swallowed after activeItem is set and
     * the search is hidden, so the section does not change.
     */
    public void setUser(String id, HashMap<String, String> _activeItem) {

        try {

            activeItem = _activeItem;

            hideSearch();

            // group ids are negative
            activeUser = Integer.parseInt((_activeItem.containsKey("type") ? _activeItem.get("type").equals("group") ? "-" : "" : active == 3 ? "-" : "") + id);

            // Setting active to 1 makes updateActionBar load activeUser's list; the drawer is
            // redrawn to show the 14th row and scrolled to it.
            active = 1;
            updateActionBar();
            lv_navigation_drawer.invalidateViews();
            lv_navigation_drawer.setSelection(13);

        } catch (Exception ignored) {
        }

    }

    /**
     * Loads the audio of one post: owner and post id are parsed from strings and passed to
     * UserAudio together with the code 9191, using 0 for the first load and 1 from the refresh
     * listener. The title replaces the selector, and active is left unchanged.
     */
    public void setPost(String _owner, String _id, HashMap<String, String> _activeItem) {

        try {
            topTitle.setText("Музыка из поста");
            showSelect.setVisibility(View.GONE);
            topTitle.setVisibility(View.VISIBLE);
            activeItem = _activeItem;
            final Integer owner = Integer.parseInt(_owner);
            final Integer id = Integer.parseInt(_id);
            (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(owner, 9191, 0, id);

            // Replaces the refresh listener so pulling down reloads this post rather than the
            // previous section.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(owner, 9191, 1, id);
                }
            });
            lv_navigation_drawer.invalidateViews();
            // Jumps the drawer to position 13, the row for activeItem set above.
            lv_navigation_drawer.setSelection(13);
        } catch (Exception ignored) {
        }

    }

    /**
     * Loads the audio of one conversation through UserAudio with the code 1997; a non-numeric id
     * is swallowed by the catch before anything is loaded.
     */
    public void setIm(String id, String type, String title, HashMap<String, String> _activeItem) {
        try {
            activeItem = _activeItem;
            hideSearch();
            topTitle.setText("Переписка с " + title);
            showSelect.setVisibility(View.GONE);
            topTitle.setVisibility(View.VISIBLE);

            final Integer idIM = Integer.parseInt(id);
            // Only the type "chat" maps to 1; every other type maps to 0.
            final Integer typeID = type.equals("chat") ? 1 : 0;

            (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(idIM, 1997, 0, typeID);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(idIM, 1997, 1, typeID);
                }
            });
            lv_navigation_drawer.invalidateViews();
            lv_navigation_drawer.setSelection(13);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the action bar for the current value of active: a fresh popup menu, the start of
     * that section's load, and a refresh listener that repeats the same load with 1 as the third
     * argument instead of 0.
     */
    public void updateActionBar() {

        // A new popup is built on every call and attached to showSelect at the end, so the
        // selector always lists the current section's options.
        final PopupMenu menu = new PopupMenu(context, showSelect);
        showSelect.setVisibility(View.VISIBLE);
        showSearch.setVisibility(View.VISIBLE);
        topTitle.setVisibility(View.GONE);

        Menu _menu = menu.getMenu();

        // Sections 1, 2, 3, 4 and 6 use the popup selector; every other value falls into default,
        // which shows a plain title.
        switch (active) {
            // Loads activeUser's list with code 0; the "Стена" option later reloads it with code
            // 11.
            case 1: {
                list = true;
                listTitle.setText("Список");
                _menu.add(0, 10, 0, "Список");
                _menu.add(0, 11, 1, "Стена");
                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(activeUser, 0, 0);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(activeUser, 0, 1);
                    }
                });
            }
            break;
            // Friends_and_groups gets the id of the default menu option (20) as its mode, just as
            // the menu handler passes option ids 20 and 21.
            case 2: {
                list = true;
                listTitle.setText("Все друзья");
                _menu.add(0, 20, 0, "Все друзья");
                _menu.add(0, 21, 1, "Онлайн");
                (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(20, 0);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(20, 1);
                    }
                });
            }
            break;
            case 3: {
                list = true;
                listTitle.setText("Сообщества");
                _menu.add(0, 30, 0, "Сообщества");
                _menu.add(0, 31, 1, "Управляемые");
                (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(30, 0);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(30, 1);
                    }
                });
            }
            break;
            // The first load uses the code 98 with 999, the same value the "Популярные" option
            // (400) maps to below.
            case 4: {
                list = true;
                listTitle.setText("Популярные");
                _menu.add(0, 400, 0, "Популярные");
                _menu.add(0, 401, 1, "Rock");
                _menu.add(0, 402, 1, "Pop");
                _menu.add(0, 403, 1, "Rap & Hip-Hop");
                _menu.add(0, 404, 1, "Easy Listening");
                _menu.add(0, 405, 1, "Dance & House");
                _menu.add(0, 406, 1, "Instrumental");
                _menu.add(0, 407, 1, "Metal");
                _menu.add(0, 408, 1, "Alternative");
                _menu.add(0, 409, 1, "Dubstep");
                _menu.add(0, 410, 1, "Jazz & Blues");
                _menu.add(0, 411, 1, "Drum & Bass");
                _menu.add(0, 412, 1, "Trance");
                _menu.add(0, 413, 1, "Chanson");
                _menu.add(0, 414, 1, "Ethnic");
                _menu.add(0, 415, 1, "Acoustic & Vocal");
                _menu.add(0, 416, 1, "Reggae");
                _menu.add(0, 417, 1, "Classical");
                _menu.add(0, 418, 1, "Indie Pop");
                _menu.add(0, 419, 1, "Speech");
                _menu.add(0, 420, 1, "Electropop & Disco");
                _menu.add(0, 421, 1, "Other");
                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 98, 0, 999);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 98, 1, 999);
                    }
                });
            }
            break;
            // The first load matches the "Записи" option (60): code 101010 with the logged-in id.
            case 6: {
                list = true;
                listTitle.setText("Записи");
                _menu.add(0, 60, 0, "Записи");
                _menu.add(0, 61, 1, "Люди");
                _menu.add(0, 62, 1, "Ссылки");
                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 101010, 0, 0);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 101010, 1, 0);
                    }
                });
            }
            break;
            // Non-list sections hide the selector and set topTitle from the map; an active value
            // missing from the map gives a null title.
            default: {
                list = false;
                showSelect.setVisibility(View.GONE);
                topTitle.setVisibility(View.VISIBLE);

                // Also covers 11 and 12, whose drawer labels are "Загруженные" and "Настройки".
                Map<Integer, String> titles = new HashMap<>();
                titles.put(4, "Популярное");
                titles.put(5, "Переписка");
                titles.put(7, "Новости");
                titles.put(8, "Рекомендации");
                titles.put(11, "Загруженные");
                titles.put(12, "Настройки");
                topTitle.setText(titles.get(active));

                switch (active) {
                    case 5: {
                        (new Im(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute();
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new Im(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute();
                            }
                        });
                    }
                    break;
                    case 7: {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 7, 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 7, 1);
                            }
                        });
                    }
                    break;
                    case 8: {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 99, 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 99, 1);
                            }
                        });
                    }
                    break;
                    // Search starts with an empty result, showing noData and hiding the list and
                    // progress bar until text is typed.
                    case 10: {
                        showSearch();
                        noData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        // Each keystroke starts a new UserAudio query with code 9911 and the
                        // current text set through setQ.
                        searchInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The watcher stays on the field after leaving search, so it
                                // checks active to stay idle in other sections.
                                if (active == 10) {
                                    UserAudio userAudio = new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput);
                                    userAudio.setQ("" + s);
                                    userAudio.execute(share.getInt("id", 0), 9911, 0, 0);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                    break;
                    case 11: {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 777, 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 777, 1);
                            }
                        });
                    }
                    break;
                    // Settings fills the list itself; search and progress are hidden and pulling
                    // to refresh only shows a toast and stops the spinner.
                    case 12: {
                        new Settings(context, listView);
                        showSearch.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                Toast.makeText(context, "XEX", Toast.LENGTH_LONG).show();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                    break;
                }
            }
            break;
        }

        // Option ids encode both section and choice; the title of the chosen option becomes the
        // selector label before its list loads.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Options from the default section never exist, so only ids created in the switch
                // above can arrive here.
                listTitle.setText(menuItem.getTitle());
                switch (menuItem.getItemId()) {
                    case 20:
                    case 21:
                    case 30:
                    case 31: {
                        (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(menuItem.getItemId(), 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(menuItem.getItemId(), 1);
                            }
                        });
                    }
                    break;
                    case 60: {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 101010, 0, 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 101010, 1, 0);
                            }
                        });
                    }
                    break;
                    case 61: {
                        (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(menuItem.getItemId(), 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new Friends_and_groups(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(menuItem.getItemId(), 1);
                            }
                        });
                    }
                    break;
                    case 62: {
                        (new Links(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute();
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new Links(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute();
                            }
                        });
                    }
                    break;
                    // Option 10 reloads with code 0 like the first load of section 1, and option
                    // 11 passes 11 itself; both use activeUser, so a chosen group or person stays
                    // in view.
                    case 10:
                    case 11: {
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(activeUser, menuItem.getItemId() == 10 ? 0 : menuItem.getItemId(), 0);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(activeUser, menuItem.getItemId() == 10 ? 0 : menuItem.getItemId(), 1);
                            }
                        });
                    }
                    break;
                    case 400:
                    case 401:
                    case 402:
                    case 403:
                    case 404:
                    case 405:
                    case 406:
                    case 407:
                    case 408:
                    case 409:
                    case 410:
                    case 411:
                    case 412:
                    case 413:
                    case 414:
                    case 415:
                    case 416:
                    case 417:
                    case 418:
                    case 419:
                    case 420:
                    case 421: {
                        // Maps the option ids 400 to 421 onto the genre numbers UserAudio expects;
                        // they are not sequential, e.g. 407 gives 21 and 408 gives 7, and 400
                        // keeps 999 like the section's first load.
                        int genre = 999;
                        switch (menuItem.getItemId()) {
                            case 400:
                                genre = 999;
                                break;
                            case 401:
                                genre = 1;
                                break;
                            case 402:
                                genre = 2;
                                break;
                            case 403:
                                genre = 3;
                                break;
                            case 404:
                                genre = 4;
                                break;
                            case 405:
                                genre = 5;
                                break;
                            case 406:
                                genre = 6;
                                break;
                            case 407:
                                genre = 21;
                                break;
                            case 408:
                                genre = 7;
                                break;
                            case 409:
                                genre = 8;
                                break;
                            case 410:
                                genre = 9;
                                break;
                            case 411:
                                genre = 10;
                                break;
                            case 412:
                                genre = 11;
                                break;
                            case 413:
                                genre = 12;
                                break;
                            case 414:
                                genre = 13;
                                break;
                            case 415:
                                genre = 14;
                                break;
                            case 416:
                                genre = 15;
                                break;
                            case 417:
                                genre = 16;
                                break;
                            case 418:
                                genre = 17;
                                break;
                            case 419:
                                genre = 19;
                                break;
                            case 420:
                                genre = 22;
                                break;
                            case 421:
                                genre = 18;
                                break;
                        }
                        // Copied into a final local so the refresh listener can capture it.
                        final int finalGenre = genre;
                        (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 98, 0, finalGenre);
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                (new UserAudio(context, listView, noData, progressBar, swipeRefreshLayout, searchInput)).execute(share.getInt("id", 0), 98, 1, finalGenre);
                            }
                        });
                    }
                    break;
                }
                return true;
            }
        });

        // Tapping the selector opens the menu built by this call, replacing any listener from an
        // earlier call.
        showSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });

    }

    /**
     * Drawer rows: 0 is the profile header, 1 to 12 are labeled from getItem, and 13 exists only
     * while activeItem is set.
     */
    class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 13 fixed rows, plus the chosen-item row at index 13 when activeItem is non-null.
            return activeItem == null ? 13 : 14;
        }

        @Override
        public Object getItem(int position) {
            // Only indexes 0 to 12 exist; position 13 is drawn without calling this method.
            String[] data = new String[]{"User Name", "Моя музыка", "Друзья", "Группы", "Популярное", "Переписка", "Закладки", "Новости", "Рекомендации", "Скачать по ссылке", "Поиск", "Загруженные", "Настройки"};
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View unused, ViewGroup parent) {

            View view;

            if (position == 0) {
                // Reads the logged-in user's saved profile for the header background, round avatar
                // and name.
                Cursor query = db.query("profiles", new String[]{"wallpapers", "photo", "name"}, "id = ?", new String[]{"" + share.getInt("id", 0)}, null, null, null);
                view = layoutInflater.inflate(R.layout.profile, parent, false);

                Picasso picasso = Picasso.with(context);

                // Each matching row loads into the same views, so with several rows the last one
                // is what stays shown.
                if (query.moveToFirst()) {

                    do {
                        picasso.load(query.getString(query.getColumnIndex("wallpapers"))).into((ImageView) view.findViewById(R.id.background));
                        picasso.load(query.getString(query.getColumnIndex("photo"))).transform(new RoundImage()).into(((ImageView) view.findViewById(R.id.avatart)));
                        ((TextView) view.findViewById(R.id.name)).setText(query.getString(query.getColumnIndex("name")));
                    } while (query.moveToNext());

                } else {
                    // No saved profile means the login is not valid: the flag is cleared, the
                    // login screen opened and this activity finished.
                    share.edit().putBoolean("login", false).apply();
                    startActivity(new Intent(context, VKLogin.class));
                    finish();
                }
                query.close();
            } else if (position == 13) {
                // Shows activeItem's photo, name and text, with the launcher icon as a placeholder
                // while the photo loads.
                view = layoutInflater.inflate(R.layout.item_page, parent, false);
                Picasso.with(context).load(activeItem.get("photo")).transform(new RoundImage()).placeholder(R.drawable.ic_launcher).into((ImageView) view.findViewById(R.id.pagePhoto));
                ((TextView) view.findViewById(R.id.pageTitle)).setText(activeItem.get("name"));
                ((TextView) view.findViewById(R.id.pageText)).setText(activeItem.get("text"));
                view.findViewById(R.id.pageLayout).setBackgroundColor(Color.parseColor("#E8E8E8"));
            } else {
                view = layoutInflater.inflate(R.layout.item_menu, parent, false);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText((String) getItem(position));
                // The row matching active gets the action bar color and a darker background, but
                // only while no item is chosen; with activeItem set every row is drawn plain.
                title.setTextColor(Color.parseColor(activeItem == null ? position == active ? share.getString("actionBarColor", "#212121") : "#4D4D4D" : "#4D4D4D"));
                view.findViewById(R.id.main_layout).setBackgroundColor(Color.parseColor(activeItem == null ? position == active ? "#E8E8E8" : "#FAFAFA" : "#FAFAFA"));
            }

            return view;
        }
    }
}
