/*
 * Runs the signed-in main screen: a sliding menu with a left navigation panel and a right panel
 * listing chat partners, around a content area that swaps between search results, profile and
 * settings fragments. onCreate sends a user with no stored id (null or id 0) to ActivityStart.
 * Otherwise it builds the menu, wires the clicks, shows the search fragment and requests the
 * user's preferences to refresh the star count. The flags flagforHome, flagForProfile and
 * flagForsetting record which fragment is shown; onClick and goToHome set them and
 * prepareActionBar reads them to restyle the top bar. Opening the right panel registers
 * updateMessagesListener with the messages worker, whose first call runs
 * BackgroundTaskForFindLikeMatched on the activity's own thread pool, and that task rebuilds
 * arryList on the UI thread before the adapter is notified.
 */
package com.android.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.talrodor.Chatandlearn.pojo.LikeMatcheddataForListview;
import com.talrodor.Chatandlearn.utility.AlertDialogManager;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.ConnectionDetector;
import com.talrodor.Chatandlearn.utility.ScalingUtilities;
import com.talrodor.Chatandlearn.utility.SessionManager;
import com.talrodor.Chatandlearn.utility.Ultilities;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.ActivityStart;
import com.lorvino.chatlearn.api.v1.FindUsers;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.utils.CLSherlockFragmentActivity;
import com.lorvino.utils.Thunk;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the six left-menu rows, as the open listener for the right panel,
 * and as the StarDialogOpener whose openDialogBuyStars shows the shared buy-stars dialog.
 */
public class MainActivity extends CLSherlockFragmentActivity implements
        View.OnClickListener, SlidingMenu.OnOpenListener, BuyStarsDialog.StarDialogOpener {
    private final static String TAG = "MainActivity";
    /**
     * Created in onCreate; every panel change in this class goes through toggle, showSecondaryMenu
     * or isMenuShowing on this object.
     */
    public SlidingMenu menu;
    private LinearLayout profilelayout, homelayout, settinglayout, messages,
            invitelayout, logoutLayout;
    private ImageView profileimage;
    private ConnectionDetector cd;
    private SharedPreferences preferences;
    /**
     * After onCreate exactly one of these is true, because each content switch sets one and clears
     * the other two; prepareActionBar tests them in the order home, profile, settings.
     */
    private boolean flagforHome, flagForProfile, flagForsetting;
    private EditText etSearchFriend;
    // ////////menu_right_ListView///////////////
    private ListView matcheslistview;

    // ///////ArrayList///////////////////////////////////

    private ArrayList<LikeMatcheddataForListview> arryList;

    // //////Adapter///////////////////////////////////
    private MatchedDataAdapter adapter;

    private ImageOptions options;
    /**
     * True only while the profile fragment is shown, which makes buttonRight open EditProfileNew
     * instead of the right panel.
     */
    private boolean isProfileclicked = false;

    // ///////Font/////////
    private Typeface topbartextviewFont;
    /**
     * Shows the stored score as an integer; setStars rewrites it.
     */
    private TextView tvStars;
    // ///////ImageButton//////////
    private ImageButton btMenu, buttonBuyStars, buttonRight, buttonChatList;

    // //////LinkedBlockingQueue////////////
    private ThreadPoolExecutor mThreadPoolExecutor;

    // /////////textview//////////////
    private TextView tvTitle;

    /**
     * Created lazily by the first openDialogBuyStars call and reused afterwards; onActivityResult
     * forwards purchase results to it.
     */
    private BuyStarsDialog mBuyStarsDialog;

    /**
     * Builds the whole screen, and the order of steps matters: initLayoutComponent must find the
     * menu views before their listeners are set, and the adapter must exist before initSearchData
     * attaches its filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---------- Checking user present in shared preferences or not -------------
        if (Utility.getInstance().getPreferences().userId() == null
                || Utility.getInstance().getPreferences().userId().id() == 0) {
            // The two flags make ActivityStart the root of a fresh task and clear this one, so
            // back cannot return here; the return skips all setup because no layout was set.
            Intent i = new Intent(this, ActivityStart.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            this.finish();
            return;
        }
        // ---------- Checking user present in shared preferences or not -------------

        final int corePoolSize = 60;
        final int maximumPoolSize = 80;
        final int keepAliveTime = 10;

        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maximumPoolSize);

        // Up to 60 core threads are started as tasks arrive, further tasks wait in the 80-slot
        // queue, and only when that queue is full do extra threads start, up to 80. A task beyond
        // that is rejected by the executor, and threads above the core count end after 10 idle
        // seconds.
        mThreadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue
        );

        cd = new ConnectionDetector(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        options = new ImageOptions();
        options.fileCache = true;
        options.memCache = true;

        // requestWindowFeature has to run before setContentView, or Android throws; here it
        // removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.slidmenuxamplemainactivity);

        tvTitle = (TextView) findViewById(R.id.activity_main_content_title);

        // ////////////Font/////////////
        topbartextviewFont = Utility.getInstance().getFont(
                Utility.RobotoSlabRegular);
        tvTitle.setTypeface(topbartextviewFont);
        tvTitle.setTextColor(Color.WHITE);
        // setTextSize(float) uses scaled pixels, so the title is 20sp.
        tvTitle.setTextSize(20);

        // customize the SlidingMenu
        menu = new SlidingMenu(this);
        // LEFT_RIGHT gives the menu a primary left panel and a secondary right panel;
        // TOUCHMODE_MARGIN opens it only by a swipe from the screen edge.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        // /Add code for menu right and left
        menu.setMenu(R.layout.leftmenu);
        menu.setSecondaryMenu(R.layout.rightmenu);
        menu.setSlidingEnabled(true);
        // Found through the menu rather than the activity, because the search box sits in one of
        // the panel layouts set just above.
        etSearchFriend = (EditText) menu.findViewById(R.id.et_serch_right_side_menu);
        final View leftMenuView = menu.getMenu();
        View rightMenuView = menu.getSecondaryMenu();
        // /Add code for menu right and left

        initLayoutComponent(leftMenuView, rightMenuView);
        // The listener makes onOpen run each time the right panel opens, and that in turn is what
        // leads to the chat list being loaded.
        menu.setSecondaryOnOpenListner(this);// when open Right Menu this
        // Interface resister call

        // /Click Event list view in Right Side menu
        matcheslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition asks the adapter, so while a search filter is active this is
                // the row actually shown, not the item at that index of arryList.
                LikeMatcheddataForListview matcheddataForListview =
                        (LikeMatcheddataForListview) parent.getItemAtPosition(position);
                UserId user_id = matcheddataForListview.userId();
                Bundle mBundle = new Bundle();

                // A row without a user id cannot open a chat, so the user gets a toast and the
                // panel stays open.
                if (user_id == null) {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.toast_open_chat_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
                // ChatActivity receives the friend as the string form of UserId under
                // Constants.FriendUserID.
                mBundle.putString(Constants.FriendUserID, user_id
                        .toString());
                Intent mIntent = new Intent(MainActivity.this, ChatActivity.class);
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                // Closes the right panel once the chat has started, so the content shows on
                // return.
                menu.toggle();
            }
        });

        // //////////////ImageButton/////////
        tvStars = (TextView) findViewById(R.id.tv_stars);
        tvStars.setTypeface(topbartextviewFont);
        buttonRight = (ImageButton) findViewById(R.id.button_right_menu);
        buttonBuyStars = (ImageButton) findViewById(R.id.button_buy_stars);
        buttonBuyStars.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialogBuyStars();
            }
        });
        buttonChatList = (ImageButton) findViewById(R.id.button_chat_list);
        buttonChatList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first, then shows the right panel.
                Utility.hideSoftKeyboard(MainActivity.this);
                toggleRightMenu(v);
            }
        });

        btMenu = (ImageButton) findViewById(R.id.button_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reloads the avatar on each press of the menu button, so a changed picture shows
                // in the left panel.
                setProfilePick(profileimage);
                toggleMenu(v);
                Utility.hideSoftKeyboard(MainActivity.this);
            }
        });

        // A failure while wiring the row listeners is logged and onCreate carries on.
        try {
            // /Add Event For Menu options
            profilelayout.setOnClickListener(this);
            homelayout.setOnClickListener(this);
            messages.setOnClickListener(this);
            settinglayout.setOnClickListener(this);
            invitelayout.setOnClickListener(this);
            logoutLayout.setOnClickListener(this);
            // /Add Event For Menu options
        } catch (Exception e) {
            AppLog.handleException("oncreate   Exception  ", e);
        }

        // The search results fragment is the starting content; flagforHome is set before
        // prepareActionBar so the top bar gets its home layout.
        try {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            Fragment fragment = new SearchResultsFragment();
            flagforHome = true;
            ft.add(R.id.activity_main_content_fragment, fragment);
            prepareActionBar();
            ft.commit();
            setProfilePick(profileimage);
        } catch (Exception e) {
            AppLog.handleException("onCreate Exception ",e);
        }
        Ultilities mUtilities = new Ultilities();
        int[] imageHeightAndWight = mUtilities
                .getImageHeightAndWidthForAlubumListview(this);

        // The adapter keeps this same list, and the find-users task clears and refills it in
        // place, so the rows change once notifyDataSetChanged runs.
        arryList = new ArrayList<LikeMatcheddataForListview>();
        adapter = new MatchedDataAdapter(this, arryList,
                imageHeightAndWight);
        matcheslistview.setAdapter(adapter);

        // buttonRight is hidden on the home screen; on the profile screen it opens EditProfileNew,
        // on the settings screen it opens the right panel.
        buttonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isProfileclicked) {
                    Intent mIntent = new Intent(MainActivity.this,
                            EditProfileNew.class);
                    startActivity(mIntent);
                } else {

                    Utility.hideSoftKeyboard(MainActivity.this);
                    toggleRightMenu(v);

                }
            }
        });

        initSearchData();

        /*
           * check fragment intent values when redirect Chat Activtiy then this
           * values are filled
           */
        if (getIntent().getIntExtra("fragmentIntent", 0) != 0) {
            // performClick runs onClick for the profile row at once, so the flags and fragment are
            // set before the toggle that follows.
            profilelayout.performClick();
            menu.toggle();
        }
		/*
           * this intent values filled when we redirect from chat activity
		 * messageFragment
		 */
        if (getIntent().getIntExtra("backfromchatactivity", 0) != 0) {
            // toggleRightMenu ignores its argument and opens the right panel, so any view will do
            // here.
            LayoutInflater inflater = LayoutInflater.from(this);
            View theInflatedView = inflater.inflate(R.layout.rightmenu, null);
            toggleRightMenu(theInflatedView);
        }

        // /Here we are set user ID when main activity is running and also set
        // MessageWorker
        // and some time MessageWorker is looped and set the user id.

        // ---------- Setting user params -------------
        Utility.getInstance().getMessagesWorker().setUserId(Utility.getInstance().getPreferences().userId());
        // ---------- Setting user params -------------

        // ---------- Request preferences for update score -------------
        GetPreferences gp = new GetPreferences(Utility.getInstance().getPreferences().userId(), PreferencesFields.ALL);
        // The star count is updated on the UI thread because setStars writes to tvStars.
        gp.send(new GetPreferences.Callback(this) {
            @Override
            public void fail() {
                // On failure only an error is logged, and the star count keeps its stored value.
                AppLog.Error(TAG, "Не могу войти на наш сервер.");
            }

            @Override
            public void success() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the fetched preferences with every field selected, then setStars
                        // reads the score back from Utility's preferences.
                        PreferencesFields pf = new PreferencesFields().andAll();
                        Utility.getInstance().setPreferences(preferences, pf);
                        setStars();
                    }
                });
            }
        });
        // ---------- Request preferences for update score -------------
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog exists only after openDialogBuyStars has run once, and results for the
        // purchase flow arrive here.
        mBuyStarsDialog.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the home screen it shows the app name at the left beside the menu button, plus the
     * buy-stars button, chat-list button and star count. For any other screen those are hidden,
     * the title is centred and buttonRight is shown, styled for profile or settings.
     */
    private void prepareActionBar() {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle
                .getLayoutParams();

        if (flagforHome) {
            tvTitle.setText(getResources().getString(com.andtinder.R.string.app_name));

            tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, btMenu.getId());
            buttonRight.setVisibility(View.GONE);
            buttonBuyStars.setVisibility(View.VISIBLE);
            buttonChatList.setVisibility(View.VISIBLE);
            tvStars.setVisibility(View.VISIBLE);
        } else {
            buttonRight.setVisibility(View.VISIBLE);
            buttonBuyStars.setVisibility(View.GONE);
            buttonChatList.setVisibility(View.GONE);
            tvStars.setVisibility(View.GONE);
            tvTitle.setGravity(Gravity.CENTER);
            // addRule replaces the previous anchor for RIGHT_OF, so switching screens overwrites
            // the rule instead of adding a second one.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, -1);
            if (flagForProfile) {
                tvTitle.setText(getResources().getString(R.string.myprofile));
                buttonRight.setBackgroundColor(Color.TRANSPARENT);
                buttonRight.setImageResource(R.drawable.ic_action_edit);
            } else if (flagForsetting) {
                // The settings style clears the edit icon and sets the selector background,
                // undoing the profile style if that was shown before.
                buttonRight
                        .setBackgroundResource(R.drawable.selector_for_message_button);
                buttonRight.setImageDrawable(null);
                tvTitle.setText(getResources().getString(
                        R.string.settings));
            }
        }
    }

    // Filters the chat list in the right menu as the search text changes
    private void initSearchData() {
        etSearchFriend.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change reruns the adapter filter with the trimmed text; ArrayAdapter
                // filters in the background, comparing against each item's toString(), then
                // republishes the visible rows.
                adapter.getFilter().filter(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    // This Interface is called when open secondary menu(RightMenu)
    @Override
    public void onOpen() {
        AppLog.Log("MainActivity", "onOpen");
        // Subscribing here ties loading of the chat list to the opening of the right panel rather
        // than to onCreate.
        Utility.getInstance().getMessagesWorker().addListener(updateMessagesListener);
    }

    // if Activity is back or onResume then set updated profile pick in menu
    @Override
    protected void onResume() {
        super.onResume();

        AppLog.Log("MainActivity", " MainActivity   onResume  called");

        setProfilePick(profileimage);

        // The stars are reread as well, because a purchase or the preferences request may have
        // changed the stored score.
        setStars();
    }

    // The messages listener and the pool belong to this instance, so they go with it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utility.getInstance().getMessagesWorker().removeListener(updateMessagesListener);
        // The null check covers the early return in onCreate for a user with no id, where no pool
        // was built.
        if (mThreadPoolExecutor != null) {
            // shutdown lets running and queued tasks finish but accepts no new ones; a find-users
            // task that is still polling keeps its thread until do_wait clears.
            mThreadPoolExecutor.shutdown();
        }
    }

    // Set Current user picture in menu
    private void setProfilePick(final ImageView userProfilImage) {
        // The avatar is downloaded on a new plain thread, since network access cannot run on the
        // UI thread. It is then cropped to an 80 by 80 square, made circular and set on the UI
        // thread.
        final Ultilities mUtilities = new Ultilities();
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // The link is read when the thread runs, so each call picks up the latest stored
                // avatar.
                final String imageUrl = Utility.getInstance().getPreferences()
                        .avatarLink();
                final Bitmap bitmapImage = Utility.getBitmapFromURL(imageUrl);
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AppLog.Log("MainActivity", "Profile Image Url:"
                                + imageUrl);
                        ScalingUtilities mScalingUtilities = new ScalingUtilities();
                        // When the download yields null, the image already in the view stays as it
                        // is.
                        if (bitmapImage != null) {
                            Bitmap cropedBitmap = mScalingUtilities
                                    .createScaledBitmap(bitmapImage,
                                            80, 80,
                                            ScalingUtilities.ScalingLogic.CROP);
                            // Each intermediate bitmap is recycled once the next one has been
                            // built from it, so only the final circular bitmap remains in use.
                            bitmapImage.recycle();
                            Bitmap mBitmap = mUtilities.getCircleBitmap(
                                    cropedBitmap, 1);
                            cropedBitmap.recycle();

                            userProfilImage.setImageBitmap(mBitmap);
                        }
                    }
                });

            }
        })).start();
    }

    public void setStars() {
        // Must run on the UI thread because it sets a view, which is why the network callbacks
        // post it with runOnUiThread.
        tvStars.setText(String.valueOf(Utility.getInstance().getPreferences().score().intValue()));
    }

    // Initialise components in both menu
    private void initLayoutComponent(View leftMenu, View rightMenu) {
        // / Display user's chat right side
        matcheslistview = (ListView) rightMenu
                .findViewById(R.id.menu_right_ListView);
        // The two panels are searched separately: the list comes from the right panel, every other
        // control from the left.
        profileimage = (ImageView) leftMenu.findViewById(R.id.profileimage);
        profilelayout = (LinearLayout) leftMenu.findViewById(R.id.profilelayout);
        homelayout = (LinearLayout) leftMenu.findViewById(R.id.homelayout);
        messages = (LinearLayout) leftMenu.findViewById(R.id.messages);
        settinglayout = (LinearLayout) leftMenu.findViewById(R.id.settinglayout);
        invitelayout = (LinearLayout) leftMenu.findViewById(R.id.invitelayout);
        logoutLayout = (LinearLayout) leftMenu.findViewById(R.id.logoutlayout);
    }

    // Loads the users the current user has chatted with into the right menu
    private void findLikedMatched() {
        AppLog.Log("MainActivity", "findLikedMatched");
        // Passes the stored value for this key, or an empty string when absent, but doInBackground
        // reads the user id from Utility, not from its params.
        String facebookUserId = preferences.getString("facebookid", "");

        BackgroundTaskForFindLikeMatched mBackgroundTaskForFindLikeMatched = new BackgroundTaskForFindLikeMatched();
        // executeOnExecutor runs the task on this activity's pool instead of AsyncTask's shared
        // serial executor, so its polling loop does not hold up other AsyncTasks.
        mBackgroundTaskForFindLikeMatched.executeOnExecutor(mThreadPoolExecutor,
                facebookUserId);

    }

    public void toggleMenu(View v) {
        menu.toggle();
    }

    public void toggleRightMenu(View v) {
        // Opens the right panel directly; calling it while the panel is already open leaves it
        // open.
        menu.showSecondaryMenu();
    }

    @Override
    public void onBackPressed() {

        // Back never leaves the activity: with the right panel open it shows that panel again,
        // otherwise it opens or closes the left panel.
        if (menu.isSecondaryMenuShowing()) {
            menu.showSecondaryMenu();
        } else {
            menu.toggle();
        }

    }

    // Implements Click event of menu layout
    @Override
    public void onClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;
        // A transaction is begun for every click but committed only when a fragment is replaced.
        FragmentTransaction ft = fm.beginTransaction();

        // Each content row follows one pattern. With no connection it shows a toast and the menu
        // stays open, and tapping the current screen's row just closes the menu. Otherwise the
        // flags are reset so one is true, the top bar is restyled, the fragment is replaced and
        // the menu closes.
        if (v.getId() == R.id.homelayout) {

            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();

            } else {
                if (flagforHome) {
                    menu.toggle();

                } else {
                    flagforHome = true;
                    flagForProfile = false;
                    flagForsetting = false;
                    isProfileclicked = false;
                    prepareActionBar();
                    fragment = new SearchResultsFragment();

                    if (fragment != null) {
                        ft.replace(R.id.activity_main_content_fragment, fragment);
                        ft.commit();
                    }
                    menu.toggle();
                }
            }

        } else if (v.getId() == R.id.profilelayout) {
            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();

            } else {
                if (flagForProfile) {
                    menu.toggle();
                } else {
                    isProfileclicked = true;
                    flagforHome = false;
                    flagForProfile = true;
                    flagForsetting = false;
                    prepareActionBar();
                    fragment = new UserProfile();

                    if (fragment != null) {
                        ft.replace(R.id.activity_main_content_fragment, fragment);
                        ft.commit();
                    }
                    menu.toggle();
                }
            }

        } else if (v.getId() == R.id.settinglayout) {
            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();

            } else {
                if (flagForsetting) {
                    menu.toggle();

                } else {
                    isProfileclicked = false;
                    flagforHome = false;
                    flagForProfile = false;
                    flagForsetting = true;
                    prepareActionBar();
                    fragment = new SettingFragment();

                    if (fragment != null) {
                        ft.replace(R.id.activity_main_content_fragment, fragment);
                        ft.commit();
                    }
                    menu.toggle();
                }
            }

        } else if (v.getId() == R.id.messages) {
            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();

            } else {
                // The messages row does not change the content; it only opens the right panel.
                toggleRightMenu(v);
            }

        } else if (v.getId() == R.id.invitelayout) {
            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();

            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getText(R.string.invite_message));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getText(R.string.invite_title));

                // The message/rfc822 type limits the chooser to apps that handle email messages.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                startActivity(Intent.createChooser(sendIntent,
                        getText(R.string.invite_send_mail)));
            }
        } else if (v.getId() == R.id.logoutlayout) {
            if (!cd.isConnectingToInternet()) {
                Toast.makeText(this, getString(R.string.toast_no_internet),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The menu closes first, then a confirmation dialog asks before any logout
                // happens.
                menu.toggle();
                logoutCurrentUser();
            }
        }

    }

    @Override
    public void openDialogBuyStars() {
        if (mBuyStarsDialog == null) {
            // The callback posts setStars to the UI thread because it touches a view.
            mBuyStarsDialog = new BuyStarsDialog(this, new BuyStarsDialog.OnBuyResult() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStars();
                        }
                    });
                }
            });
        }
        mBuyStarsDialog.showDialog();
    }

    // Switches the content to the search results and closes the menu
    public void goToHome() {
        // Does what the home row does in onClick, but checks isMenuShowing before each toggle, so
        // calling it while the menu is closed does not open it.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;
        FragmentTransaction ft = fm.beginTransaction();
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(this, getString(R.string.toast_no_internet),
                    Toast.LENGTH_SHORT).show();

        } else {
            if (flagforHome) {
                if (menu.isMenuShowing()) {
                    menu.toggle();
                }
            } else {
                flagforHome = true;
                flagForProfile = false;
                flagForsetting = false;
                isProfileclicked = false;
                prepareActionBar();
                fragment = new SearchResultsFragment();

                if (fragment != null) {
                    ft.replace(R.id.activity_main_content_fragment, fragment);
                    ft.commit();
                }
                if (menu.isMenuShowing()) {
                    menu.toggle();
                }
            }
        }
    }

    /**
     * Backs the right panel list with one row per chat partner, showing the name, a blurred avatar
     * and the last message stored for that user.
     */
    private class MatchedDataAdapter extends ArrayAdapter<LikeMatcheddataForListview> {
        private Activity mActivity;
        private LayoutInflater mInflater;
        private SessionManager sessionManager;

        private AQuery aQuery;

        public MatchedDataAdapter(Activity context,
                                  List<LikeMatcheddataForListview> objects,
                                  int[] imageHeigthAndWidth) {
            super(context, R.layout.matchedlistviewitem, objects);
            this.mActivity = context;
            mInflater = (LayoutInflater) mActivity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Supplies each row's last-message text, looked up by the item's getFacebookid value.
            sessionManager = new SessionManager(context);

            aQuery = new AQuery(context);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public LikeMatcheddataForListview getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // only when convertView is null, otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.matchedlistviewitem, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.userimage);
                holder.textview = (TextView) convertView.findViewById(R.id.userName);
                holder.lastMasage = (TextView) convertView.findViewById(R.id.lastmessage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final LikeMatcheddataForListview item = getItem(position);
            holder.textview.setId(position);
            holder.imageview.setId(position);
            holder.lastMasage.setId(position);
            holder.textview.setText(item.getUserName());

            // Loads with memory and file cache off, target width 0 and no fallback image. Because
            // the callback is overridden, AQuery does not set the bitmap itself; the callback
            // blurs it by the item's blur level and sets it only when the result is not null.
            aQuery.id(holder.imageview).image(item.getImageUrl(), false, false, 0, 0,
                    new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            Bitmap blurredImage = BitmapUtilities.getInstance().blurBitmap(bm,
                                    BitmapUtilities.BlurLevel.fromBlur(item.getBlur()));
                            if (blurredImage != null) {
                                iv.setImageBitmap(blurredImage);
                            }
                        }
                    });


            // A failure while reading the last message is logged and the rest of the row is still
            // returned.
            try {
                holder.lastMasage.setText(sessionManager
                        .getLastMessage(getItem(position).getFacebookid()));
            } catch (Exception e) {
                AppLog.handleException("MainActivity getView  Exception ", e);
            }

            return convertView;
        }

        class ViewHolder {
            TextView textview, lastMasage;
            ImageView imageview;
        }

    }

    /**
     * Wraps the callback-based FindUsers request in an AsyncTask: doInBackground sends the
     * request, then polls do_wait until a callback clears it, so onPostExecute runs only after the
     * list has been rebuilt or the request has failed.
     */
    private class BackgroundTaskForFindLikeMatched extends AsyncTask<String, Void, Void> {
        /**
         * Read by onPostExecute to decide whether to show the alert; written by doInBackground or
         * by the request callbacks.
         */
        private boolean isResponseSuccess = true;
        /**
         * volatile because it is cleared on the UI thread or a callback thread but polled on the
         * pool thread, and without it the loop might never see the change.
         */
        private volatile boolean do_wait = false;

        @Override
        protected Void doInBackground(String... params) {
            // ---------- Processing fbid of user -------------
            UserId userId = Utility.getInstance().getUserId_2();
            AppLog.wtf(TAG, "userId=%s", String.valueOf(userId));
            AppLog.wtf(TAG, "MainAtcivity.doInbackground %s", Utility.getInstance().getUserId_2());
            // With no user id no request is sent, the wait loop is skipped and onPostExecute shows
            // the alert.
            if (userId == null) {
                AppLog.Error("MainActivity.BackgroundTaskForFindLikeMatched.doInBackground", "fbid is null");
                do_wait = false;
                isResponseSuccess = false;
            } else {
                // Set before send, so a callback that arrives quickly cannot have its clearing of
                // the flag overwritten afterwards.
                do_wait = true;
                AppLog.Info("MainActivity.LoginFacebook.Success", String.format("user_id=%s", userId));
                // ---------- Processing fbid of user -------------

                //-------------Request find users -------------
                Utility.getInstance().getMessagesWorker().setUserId(userId);
                FindUsers fu = new FindUsers(userId);
                fu.send(new FindUsers.Callback(MainActivity.this) {
                    @Override
                    public void success() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared and rebuilt on the UI thread because the adapter reads
                                // arryList there.
                                arryList.clear();
                                AppLog.Info("MainActivity.FindUsers.Success", "Users: %d", users.size());
                                // A user is kept only if some worker message went to that user's
                                // id, and hasChat is reset after each match. Example: with
                                // messages to ids 5 and 9 and found users 5, 7 and 9, rows are
                                // added for 5 and 9 only.
                                boolean hasChat = false;
                                ArrayList<Message> messages = Utility.getInstance().getMessagesWorker().getMessages();
                                for (Preferences user : users) {
                                    AppLog.Info("MainActivity.FindUsers.Success", "User: %s", user.toString());
                                    for (Message message : messages) {
                                        if (user.userId().id() == message.toUserId().id()) {
                                            hasChat = true;
                                            break;
                                        }
                                    }
                                    if (hasChat) {
                                        LikeMatcheddataForListview data = new LikeMatcheddataForListview();
                                        data.setUserName(user.longShownName());
                                        data.userId(user.userId());
                                        data.setImageUrl(user.avatarLink());
                                        data.setBlur(user.blur());
                                        arryList.add(data);
                                        hasChat=false;
                                    }
                                }

                                // Cleared only after the list is filled, and this is what releases
                                // the background loop.
                                do_wait = false;
                                isResponseSuccess = true;
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        // A failure marks the response for the alert and releases the loop,
                        // leaving the list untouched.
                        isResponseSuccess = false;
                        do_wait = false;
                    }

                    // A network error is reported once instead of retrying without end.
                    @Override
                    public void ioerror() {
                        fail();
                    }
                });
                //-------------Request find users -------------
            }
            // Wait until the response has been handled on the UI thread or the request has failed
            while (do_wait) {
                try {
                    // Checks every 100 ms; an interrupt is printed and the loop goes on polling.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.Log("MainActivity", "BackgroundTaskForFindLikeMatched onPostExecute  ");
            if (!isResponseSuccess) {
                // The alert text is the same whatever caused the failure, including a missing user
                // id.
                AlertDialogManager.errorMessage(MainActivity.this, "Alert",
                        "Request timeout");
            }
            // Runs on the UI thread after the list is rebuilt, so the right menu shows the new
            // rows. A failed request leaves the list as it was.
            adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.Log("MainActivity", "BackgroundTaskForFindLikeMatched onPreExecute  ");
        }
    }

    private void logoutCurrentUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.logout_title));
        // setCancelable(false) stops back and outside taps from dismissing the dialog, so only the
        // two buttons close it.
        builder.setMessage(getString(R.string.logout_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Yes closes the dialog and passes this activity to Utility's
                                // logout.
                                Utility.getInstance().logout(MainActivity.this);
                            }
                        })
                .setNegativeButton(getString(R.string.alert_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Starts false for each new activity instance, so a recreated activity loads the chat list
     * again.
     */
    private boolean mMessagesReceived = false;
    /**
     * Field initialisers run before onCreate, so onOpen and onDestroy always get a non-null
     * listener to add or remove.
     */
    private Thunk updateMessagesListener = new Thunk() {
        @Override
        public void action() {
            AppLog.Log(TAG, "findUsers");
            // Runs the loader at most once per activity instance. The flag blocks repeat calls and
            // the listener removes itself, though onOpen adds it again every time the right menu
            // opens, until onDestroy removes it.
            if (!mMessagesReceived) {
                mMessagesReceived = true;
                findLikedMatched();
                Utility.getInstance().getMessagesWorker().removeListener(updateMessagesListener);
            }
        }
    };
}
