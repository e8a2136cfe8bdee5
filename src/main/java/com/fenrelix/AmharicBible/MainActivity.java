/*
 * Hosts the Bible reading screen and swaps full-screen fragments in a single container, adding
 * each on top of the back stack with its class name as tag, so later lookups, pops and
 * bring-to-top calls all work by that tag. Selecting verses in the reading list starts a support
 * action mode whose menu bookmarks in colours, copies, shares or opens cross references; bookmark
 * toggling runs on a background thread and posts its result back. Drawer and toolbar toggles for
 * Bible version, font size, night mode and button visibility are stored through UserData. The
 * audio button opens the media player dialog, or first gets storage permission and downloads the
 * book's audio file in a cancellable AsyncTask that reports progress into a bottom panel.
 */
package com.fenrelix.AmharicBible;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.fenrelix.AmharicBible.Adapters.MainContentAdapter;
import com.fenrelix.AmharicBible.AudioPlayer.BibleAudioItem;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Fragments.BookmarkBooksListFragment;
import com.fenrelix.AmharicBible.Fragments.BookmarkChaptersListFragment;
import com.fenrelix.AmharicBible.Fragments.HistoryFragment;
import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;
import com.fenrelix.AmharicBible.Fragments.MediaPlayerFragment;
import com.fenrelix.AmharicBible.Fragments.NoteBooksListFragment;
import com.fenrelix.AmharicBible.Fragments.NoteChaptersListFragment;
import com.fenrelix.AmharicBible.Fragments.NoteEditNoteFragment;
import com.fenrelix.AmharicBible.Fragments.NoteViewNoteFragment;
import com.fenrelix.AmharicBible.Fragments.ParallelContentFragment;
import com.fenrelix.AmharicBible.Fragments.RelatedContentFragment;
import com.fenrelix.AmharicBible.Fragments.SearchResultsFragment;
import com.fenrelix.AmharicBible.Fragments.SearchWordsFragment;
import com.fenrelix.AmharicBible.Fragments.SelectBookFragment;
import com.fenrelix.AmharicBible.Fragments.SelectChapterFragment;
import com.fenrelix.AmharicBible.Fragments.SelectVerseFragment;
import com.fenrelix.AmharicBible.Fragments.WebViewFragment;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.HistoryDetail;
import com.fenrelix.AmharicBible.Objects.NewContentData;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.Objects.VerseStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MainActivityCallbackListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code go to the superclass handler.
     */
    private final int READ_WRITE_PERMISSIONS_REQUEST_CODE = 51530;
    /**
     * Preference store for toggles, font size and audio source; onCreate builds it with a null
     * argument, and other paths build one with a context only if the field is still null.
     */
    private UserData mUserData = null;
    /**
     * Non-null only while verses are selected; endActionMode reports whether one was active, which
     * lets the bottom navigation spend a tap on closing it.
     */
    public ActionMode mActionMode = null;

    public DrawerLayout mDrawerLayout;
    public SharedViewModel mViewModel = null;
    private MainActivity activity;

    /**
     * Set when help or about opens while night mode is on, and reset when setDefaultNightMode
     * restarts the activity.
     */
    public boolean webViewOpened = false;
    /**
     * mNavViewOpened makes the drawer title typeface setup run once; activityResumed gates every
     * fragment transaction and the pending content data so nothing is committed while the activity
     * is paused.
     */
    private boolean mNavViewOpened = false, activityResumed = false;
    public static boolean bookmarksCleared;
    /**
     * Floating chapter buttons; they switch between VISIBLE and INVISIBLE, never GONE, so the
     * layout keeps their space.
     */
    public View nextChapterButton, prevChapterButton;

    private BottomNavigationView mBottomNavBar;
    private NavigationView mNavigationView;

    private Toolbar mAppToolBar, mBottomToolBar;
    /**
     * The running audio download, set when a task starts and set to null when it completes or is
     * cancelled.
     */
    private DownloadZipAudioFileTask mDownloadTask;

    /**
     * True from the start of a download until it completes or is cancelled; while it is true the
     * audio button only shows the progress panel again instead of starting a second download.
     */
    private boolean mDownloadingZipFile = false;
    private TextView mAudioStatusView = null;
    private ProgressBar mZipDownloadProgress = null;
    private LinearLayout mAudioDownloadContainer;

    /**
     * Set when the user picks a share target from the action mode and cleared in onStop, so it
     * stays true only while the chosen share activity may be in front.
     */
    public boolean shareProviderStarted = false;
    private ShareActionProvider mActionProvider;
    /**
     * Callback for the verse-selection action mode that onListItemChecked starts on the first
     * selected verse.
     */
    private final ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The share provider gets its intent once here; onListItemChecked replaces it each
            // time the selection changes so the shared text follows the selected verses.
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            MenuItem shareItem = menu.findItem(R.id.share_action_provider);
            mActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            mActionProvider.setShareIntent(createShareIntent());
            mActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    // The provider starts the chosen activity itself. onStop resets the flag.
                    shareProviderStarted = true;
                    return true;
                }
            });


            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mActionMode != null)
                mActionMode.finish();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Colour choices under the bookmark item start hidden on each prepare, so the first
            // bookmark tap goes through makeColorMenuVisible before any colour can be picked.
            menu.findItem(R.id.context_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.share_action_provider).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            SubMenu colorSubMenu = menu.findItem(R.id.context_bookmark).getSubMenu();
            int size = colorSubMenu.size();
            for (int i = 0; i < size; i++)
                colorSubMenu.getItem(i).setVisible(false);

            // The cross-reference item shows only when the adapter counts at least one cross
            // reference among the selected verses; with no adapter the count stays 0 and it is
            // hidden.
            int countcref = 0;
            MainContentAdapter adapter = getContentAdapter();
            if (adapter != null) {
                countcref = adapter.crossRefCount;
            }
            menu.findItem(R.id.context_zoom_in).setVisible(countcref > 0);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Action codes sent to the adapter: 0 for the bookmark item itself when no colour
            // choice is offered, and 1 to 5 for yellow, pink, purple, green and blue.
            int action = 1;

            if (menuItem.getItemId() == R.id.context_bookmark) {
                // makeColorMenuVisible returns true when there is no usable menu or when it has
                // just revealed the colour choices; in both cases the click stops here and no
                // bookmark is toggled until a colour is picked.
                if (makeColorMenuVisible()) return false;
                action = 0;
            } else if (menuItem.getItemId() == R.id.context_zoom_in) {
                // Returning false after these actions leaves the item unconsumed; the helpers
                // themselves end or keep the action mode.
                setupRelatedContentFragment();
                return false;
            } else if (menuItem.getItemId() == R.id.context_copy) {
                shareVersesToClipboard();
                return false;
            } else if (menuItem.getItemId() == R.id.menu_yellow) {
                action = 1;
            } else if (menuItem.getItemId() == R.id.menu_pink) {
                action = 2;
            } else if (menuItem.getItemId() == R.id.menu_purple) {
                action = 3;
            } else if (menuItem.getItemId() == R.id.menu_green) {
                action = 4;
            } else if (menuItem.getItemId() == R.id.menu_blue) {
                action = 5;
            } else {
                // Any other item, such as the share provider, is reported as handled without
                // touching bookmarks.
                return true;
            }

            // Bookmarks are toggled only when the main fragment exists and has an adapter holding
            // the selection.
            if (getContentAdapter() != null) {
                ToggleBookmarksRunnable(action);
            }

            return false;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Layouts tagged as phone lock the orientation so the screen does not rotate with the
        // device sensor.
        if (getString(R.string.layout_type).equals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        mUserData = new UserData(null);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The provider is scoped to this activity, so the same view model is returned again after
        // the activity is recreated and shared with its fragments; getViewModel builds it the same
        // way.
        mViewModel = new ViewModelProvider(activity).get(SharedViewModel.class);
        mViewModel.initContentViewModel(activity);

        // Runs before setContentView so every view is inflated with the font scale forced to 1.0;
        // the reading text size comes from the stored contentFontSize instead.
        adjustFontScale(getResources().getConfiguration());

        // Fills history, last verse and previous English version into the view model before any
        // fragment reads them.
        initVariableDefaultValues();
        setContentView(R.layout.main_activity_fragment_container_layout);

        setupAudioDownloadControls();

        mAppToolBar = findViewById(R.id.app_toolbar);
        setSupportActionBar(mAppToolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        mBottomToolBar = findViewById(R.id.btm_toolbar);
        mBottomNavBar = findViewById(R.id.btm_nav_bar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Locked closed so a swipe cannot open the drawer; it opens only through openDrawer in
        // navigationViewWillOpen, which a locked drawer still allows.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        setupToggleButtonClicks();

        initDrawerListener();

        // On a restart after recreation the FragmentManager restores its own back stack, so the
        // main fragment is added only on a fresh start; it becomes the single entry that
        // onCreateOptionsMenu and onBackPressed count on.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment frag = new MainActivityFragment();
            String tag = frag.getClass().getName();

            fragmentManager.beginTransaction()
                    .replace(R.id.main_activity_fragment_container, frag, tag)
                    .addToBackStack(tag)
                    .commit();
        }


    }

    private void setupAudioDownloadControls() {
        mAudioDownloadContainer = findViewById(R.id.audio_download_container);
        mAudioStatusView = findViewById(R.id.audio_book_title);
        mZipDownloadProgress = findViewById(R.id.zip_download_progress);
        mDownloadingZipFile = false;
        // Panel starts hidden and appears only when prepareMediaPlayerFragment starts or resumes a
        // download.
        mAudioDownloadContainer.setVisibility(View.GONE);

        ImageView hideButton = findViewById(R.id.hide_view_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel leaves the download running; the audio button shows the panel
                // again while mDownloadingZipFile is set.
                showDownloadViewContainer(false);
            }
        });

        ImageView stopButton = findViewById(R.id.stop_download_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadTaskCancelled();
            }
        });
    }

    public void showDownloadViewContainer(boolean value) {
        mAudioDownloadContainer.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Reached from the stop button and from the task's onCancelled; it resets state in both cases,
     * so a second call only finds nothing left to cancel.
     */
    private void downloadTaskCancelled() {
        if (mDownloadingZipFile) {
            if ((mDownloadTask != null) && !mDownloadTask.isCancelled()) {
                mDownloadTask.cancel(true);
            }
        }
        mDownloadingZipFile = false;
        mDownloadTask = null;
        resetDownloadProgress();
        showDownloadViewContainer(false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stores the mode only when it differs, applies it app-wide, then finishes and restarts this
     * activity with its own intent; the zero transitions hide the restart from the user.
     */
    public void setDefaultNightMode(boolean nightMode) {
        webViewOpened = false;
        if (mViewModel == null) {
            mViewModel = getViewModel();
        }
        if (nightMode != mViewModel.mUserData.getBool("nightMode")) {
            mViewModel.mUserData.put("nightMode", nightMode);
        }
        BibleApp.instance.setDefaultNightMode(nightMode);
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    public Toolbar getBottomToolbar() {
        return mBottomToolBar;
    }

    /**
     * The download panel is hidden whenever the toolbar is hidden, and also when no download is
     * running, so a finished panel does not linger.
     */
    public void setBottomToolbarVisibility(boolean visible) {

        if (mBottomToolBar != null)
            mBottomToolBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Don't let Audio Download view display when main view is not visible
        if (mAudioDownloadContainer.isShown()) {
            if (!visible || !mDownloadingZipFile) {
                mAudioDownloadContainer.setVisibility(View.GONE);
            }
        }
    }

    private void setupToggleButtonClicks() {
        prevChapterButton = findViewById(R.id.fab_previousButton);
        nextChapterButton = findViewById(R.id.fab_nextButton);

        // INVISIBLE rather than GONE keeps the buttons' space in the layout when the preference
        // hides them.
        boolean hideNext = mUserData.getBool("hideNextPrevious");
        prevChapterButton.setVisibility(hideNext ? View.INVISIBLE : View.VISIBLE);
        nextChapterButton.setVisibility(hideNext ? View.INVISIBLE : View.VISIBLE);

        Menu menu = mNavigationView.getMenu();
        // Drawer items carry ToggleButton action views; their checked states are set from
        // preferences before any listener is attached, so these initial setChecked calls trigger
        // no handler.
        ToggleButton toggle = (ToggleButton) menu.findItem(R.id.hide_previous_next).getActionView();
        toggle.setChecked(mUserData.getBool("hideNextPrevious"));
        toggle = (ToggleButton) menu.findItem(R.id.hide_toolbar_on_scroll).getActionView();
        toggle.setChecked(mUserData.getBool("hideToolbarOnScroll"));

        ToggleButton toggleNextPrevious = (ToggleButton) menu.findItem(R.id.hide_previous_next).getActionView();
        toggleNextPrevious.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the buttons are updated, because
                // showPreviousNextButtons is passed the value read back from it.
                mUserData.put("hideNextPrevious", isChecked);
                mDrawerLayout.closeDrawers();
                showPreviousNextButtons(!mUserData.getBool("hideNextPrevious"));
            }
        });


        // Applies the stored scroll preference once at start-up; the listener below reapplies it
        // on each change.
        setScrollFlags();
        toggle = (ToggleButton) menu.findItem(R.id.hide_toolbar_on_scroll).getActionView();
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUserData.put("hideToolbarOnScroll", isChecked);
                mDrawerLayout.closeDrawers();
                setScrollFlags();


            }
        });

        ToggleButton toggleNight = (ToggleButton) menu.findItem(R.id.menu_nightMode).getActionView();
        toggleNight.setChecked(mUserData.getBool("nightMode"));
        toggleNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDrawerLayout.closeDrawers();
                // Changing night mode restarts the whole activity through setDefaultNightMode.
                setDefaultNightMode(isChecked);

            }
        });
    }

    /**
     * Posts the change through UiThreadTaskHandler with a 10 ms delay; both buttons always end in
     * the same state.
     */
    public void showPreviousNextButtons(boolean value) {

        final boolean show = value;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                prevChapterButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                nextChapterButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }, 10L);
    }

    /**
     * With SCROLL set, the toolbar scrolls away with the content, returns on any upward scroll and
     * snaps fully in or out; without SCROLL, AppBarLayout ignores ENTER_ALWAYS and SNAP, so the
     * toolbar stays fixed.
     */
    public void enableScrollFlags(boolean value) {
        final boolean enableScrollFlags = value;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mAppToolBar.getLayoutParams();
                layoutParams.setScrollFlags(enableScrollFlags
                        ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                        : AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                // New layout params take effect only after a layout pass, so one is requested
                // explicitly.
                mAppToolBar.requestLayout();
            }
        }, 10L);
    }

    private void setScrollFlags() {
        enableScrollFlags(mUserData.getBool("hideToolbarOnScroll"));
    }

    private void adjustFontScale(Configuration configuration) {

        // Only on SDK levels above 17; the base context's resources are updated with a font scale
        // of 1.0 so the system text-size setting does not enlarge the layout.
        if (android.os.Build.VERSION.SDK_INT > 17) {

            Context context = getBaseContext();
            configuration.fontScale = 1.0f;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());

        }

    }

    private void initVariableDefaultValues() {
        if (mViewModel == null) {
            mViewModel = getViewModel();
        }
        // mPrevEngVersion holds the English version to return to from Geez: the current version
        // when it is not Geez, otherwise KJV; for example starting in WEB stores WEB, starting in
        // Geez stores KJV.
        mViewModel.mSaveHistoryId = 1;
        mViewModel.mBibleLastVerseId = VersesDataSource.lastVerseIdForTranslation();
        mViewModel.mPrevEngVersion = (BibleApp.currentBibleVersion != BibleApp.BIBLE_VERSION_GEEZ ? BibleApp.currentBibleVersion : BibleApp.BIBLE_VERSION_KJV);

    }

    private void initDrawerListener() {

        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Any state change while the end drawer is closed ends verse selection, so an open
                // action mode never stays up across drawer use.
                boolean drawerIsOpen = mDrawerLayout.isDrawerOpen(Gravity.END);
                if (!drawerIsOpen)
                    endActionMode();
                // Settling while closed marks the start of an opening; the one-time title setup
                // runs then if it has not run yet.
                if (( newState == DrawerLayout.STATE_SETTLING) && !drawerIsOpen &&  !mNavViewOpened) {
                    prepareOpenDrawerLayout();
                }
            }
        });



    }
    /**
     * The typeface lookup runs only on the first opening; later openings skip it because
     * mNavViewOpened stays true.
     */
    private void prepareOpenDrawerLayout() {
        if (!mNavViewOpened) {
            mNavViewOpened = true;
            TextView textView = findViewById(R.id.nav_title);
            textView.setTypeface(TypeFaces.get(BibleApp.instance, Constants.TITLE_FONT));
        }
    }

    /**
     * Attached from onCreateOptionsMenu, so it is set again each time the options menu is rebuilt.
     */
    private void setBottomNavigationOnClickListener() {

        mBottomNavBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                // While verses are selected the first tap only ends the action mode and selects
                // nothing.
                if (activity.endActionMode()) return true;
                int id = item.getItemId();
                if (id == R.id.action_search) {
                    setupSearchResultsFragment();
                } else if (id == R.id.action_bookmarks) {
                    setupBookmarkBooksListFragment();
                } else if (id == R.id.action_history) {
                    setupHistoryFragment();
                } else if (id == R.id.action_notes) {
                    // Zeros for book and chapter mean the notes of the book and chapter currently
                    // open in the view model.
                    setupNoteViewNoteFragment(0, 0);
                } else if (id == R.id.action_audio) {
                    prepareMediaPlayerFragment();
                }
                return true;
            }
        });

    }

    /**
     * Detaching and attaching the main fragment rebuilds its view, so the new contentFontSize is
     * read without a transition; if the fragment is not found nothing happens.
     */
    public void resetContentFontSizeChanges() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment frag = fragmentManager.findFragmentByTag(MainActivityFragment.class.getName());

        if (frag != null) {
            // Recreate the fragment without using a transition.
            fragmentManager.beginTransaction()
                    .detach(frag)
                    .attach(frag)
                    .commit();


        }
    }

    /**
     * Steps by 2 with no bound here; the drawer disables this item once the stored size reaches
     * MAX_FONT_SIZE, for example a size of 18 becomes 20.
     */
    private void increaseTextFontSize() {
        int contentFontSize = mUserData.getInt("contentFontSize") + 2;
        mUserData.put("contentFontSize", contentFontSize);
        resetContentFontSizeChanges();
    }

    /**
     * Steps down by 2; the drawer disables this item once the size is no longer above
     * MIN_FONT_SIZE.
     */
    private void decreaseTextFontSize() {
        int contentFontSize = mUserData.getInt("contentFontSize") - 2;
        mUserData.put("contentFontSize", contentFontSize);
        resetContentFontSizeChanges();
    }

    private void defaultTextFontSize() {
        mUserData.put("contentFontSize", Constants.DEFAULT_FONT_SIZE);
        resetContentFontSizeChanges();
    }

    /**
     * Menu item states are refreshed on the UI thread just before the drawer opens, so they match
     * the current version and font size.
     */
    public void navigationViewWillOpen() {
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {

                enableBibleVersionMenuItems();
                mDrawerLayout.openDrawer(Gravity.END);
            }
        }, 0);
    }

    private void enableBibleVersionMenuItems() {
        int version = BibleApp.currentBibleVersion;
        Menu mainMenu = mNavigationView.getMenu();
        // The item for the version already shown is disabled so it cannot be chosen again.
        mainMenu.findItem(R.id.menu_GEEZ).setEnabled(version != BibleApp.BIBLE_VERSION_GEEZ);
        mainMenu.findItem(R.id.menu_KJV).setEnabled(version != BibleApp.BIBLE_VERSION_KJV);
        mainMenu.findItem(R.id.menu_WEB).setEnabled(version != BibleApp.BIBLE_VERSION_WEB);

        // Font items are enabled only while a step is still possible: decrease while above the
        // minimum, increase while below the maximum, reset while the size differs from the
        // default.
        int size = mUserData.getInt("contentFontSize");
        mainMenu.findItem(R.id.menu_dec_font).setEnabled(size > Constants.MIN_FONT_SIZE);
        mainMenu.findItem(R.id.menu_inc_font).setEnabled(size < Constants.MAX_FONT_SIZE);
        mainMenu.findItem(R.id.menu_def_font).setEnabled(size != Constants.DEFAULT_FONT_SIZE);

        prepareOpenDrawerLayout();


    }

    /**
     * Counts bookmarked verses on the thread pool and enables the bottom bookmark item only when
     * at least one exists; called on resume, on each options menu prepare and after every bookmark
     * toggle.
     */
    public void enableBookmarksButton() {

        MenuItem menuItem = mBottomNavBar.getMenu().findItem(R.id.action_bookmarks);
        if (menuItem != null) {
            new countBookmarkedVersesTask(menuItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds the menu item directly; the MenuItem parameters of doInBackground are not used.
     */
    private static class countBookmarkedVersesTask extends AsyncTask<MenuItem, Void, Integer> {
        private final MenuItem menuItem;

        countBookmarkedVersesTask(MenuItem item) {
            menuItem = item;
        }

        @Override
        protected Integer doInBackground(MenuItem... params) {
            return VersesDataSource.countBookmarkedVerses();

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (menuItem != null) {
                menuItem.setEnabled(result > 0);
            }
        }
    }

    private void shareVersesToClipboard() {

        String message = null;
        if (getContentAdapter() != null) {
            message = getContentAdapter().getVersesToShare();
        }

        // Null or text shorter than 10 characters is treated as nothing to copy; the method
        // returns early and leaves the action mode open.
        if ((message != null) && (message.length() >= 10)) {
            // everything is ok
        } else {
            return;
        }

        // Clipboard failures are swallowed; on every path past the length check the action mode is
        // ended afterwards.
        try {

            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Verse", message);
            // Set the clipboard's primary clip.
            if ((clip != null) && (clipboard != null)) {
                clipboard.setPrimaryClip(clip);
            }
            BibleApp.toast(this, "Verses copied to clipboard");
        } catch (Exception ex) {
        }
        endActionMode();

    }

    /**
     * Returns true only when an action mode was active; the field is cleared even if finish
     * throws.
     */
    public boolean endActionMode() {


        if (mActionMode != null) {
            try {
                mActionMode.finish();
            } catch (Exception ex) {
            }
            mActionMode = null;
            return true;
        }
        return false;
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the selected verses; returns null under the same
     * 10-character rule used for the clipboard.
     */
    private Intent createShareIntent() {

        String message = null;
        if (getContentAdapter() != null) {
            message = getContentAdapter().getVersesToShare();
        }
        if ((message != null) && (message.length() >= 10)) {
            // everything is ok
        } else {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        return shareIntent;
    }

    /**
     * Clears the adapter's selection whenever the action mode ends, unless the activity is
     * finishing and its views are going away.
     */
    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        if (!isFinishing()) {
            MainContentAdapter adapter = getContentAdapter();
            if (adapter != null) {
                try {
                    adapter.removeSelection();
                } catch (Exception ex) {
                }
            }
        }
        super.onSupportActionModeFinished(mode);

    }

    /**
     * Always ends the action mode and refreshes the bookmark item; recolouring needs both the
     * returned positions and the main fragment, and skips otherwise.
     */
    public void toggleBookmarksTaskCompleted(int[] verseTags) {
        endActionMode();
        enableBookmarksButton();
        if (verseTags == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag(MainActivityFragment.class.getName());
        if (frag == null)
            return;

        final MainActivityFragment mainFragment = (MainActivityFragment) frag;

        final int[] positionList = verseTags;

        // Recolouring is posted so it runs on the UI thread against the fragment's RecyclerView
        // after the toggle has been saved.
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                MainContentAdapter adapter = getContentAdapter();
                if (adapter != null) {
                    adapter.toggleTextColorOfSelectedVerses(mainFragment.mRecyclerView, positionList);
                }

            }
        }, 0);
    }

    public void ToggleBookmarksRunnable(final int action) {
        Runnable bookmarks = new Runnable() {
            public void run() {

                int[] verseTags = null;
                MainContentAdapter adapter = getContentAdapter();
                if (adapter != null) {
                    // The adapter returns the positions whose bookmark state changed, or null;
                    // that result is handed on unchanged.
                    verseTags = adapter.toggleBookmarkForSelectedVerses(action);
                }

                final int[] tags = verseTags;
                UiThreadTaskHandler.runUiTask(new Runnable() {
                    public void run() {
                        toggleBookmarksTaskCompleted(tags);
                    }
                }, 0);
            }
        };


        // The adapter toggles bookmarks on a plain background thread. toggleBookmarksTaskCompleted,
        // which ends the action mode and recolours the rows, is posted back to the UI thread.
        new Thread(bookmarks).start();
    }

    /**
     * Returns true to mean stop the click: when there is no action mode, menu or bookmark item, or
     * when selected verses are not yet bookmarked and the colours are shown. It returns false only
     * when countNewTags is 0, for example when every selected verse is already bookmarked, so the
     * caller sends action 0.
     */
    private boolean makeColorMenuVisible() {

        boolean ret = true;

        if (mActionMode == null) {
            return true;
        }

        Menu menu = mActionMode.getMenu();
        if (menu == null) {
            return true;
        }

        // The cross-reference item is refreshed here too, since the selection may have changed
        // since the last prepare.
        MenuItem item = menu.findItem(R.id.context_zoom_in);
        if (item != null) {
            int crefCount = 0;

            MainContentAdapter adapter = getContentAdapter();
            if (adapter != null) {
                crefCount = adapter.crossRefCount;
            }
            item.setVisible(crefCount > 0);
        }

        item = menu.findItem(R.id.context_bookmark);
        if (item == null)
            return true;

        SubMenu colorSubMenu = item.getSubMenu();
        if ((colorSubMenu != null) && (getContentAdapter() != null)) {
            int count = getContentAdapter().countNewTags();
            ret = count > 0;
            int size = colorSubMenu.size();
            for (int i = 0; i < size; i++)
                colorSubMenu.getItem(i).setVisible(count > 0);
        }

        return ret;
    }

    /**
     * Runs each time the options menu is prepared, keeping the bookmark item in step with the
     * stored bookmarks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        enableBookmarksButton();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        // A back stack of exactly one entry means only the main reading fragment is showing; the
        // version toggle, book selection and drawer button appear only then.
        boolean onMainFragment = getSupportFragmentManager().getBackStackEntryCount() == 1;
        menu.findItem(R.id.menu_geez_eng_toggle).setVisible(onMainFragment);
        menu.findItem(R.id.menu_select_books).setVisible(onMainFragment);
        menu.findItem(R.id.menu_show_drawer).setVisible(onMainFragment);

        setBottomNavigationOnClickListener();
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (mViewModel == null) {
            mViewModel = getViewModel();
        }
        int id = item.getItemId();

        // While the drawer is open, any item other than the drawer button only closes the drawer
        // and any open submenu.
        if (mDrawerLayout.isDrawerOpen(Gravity.END) && (id != R.id.menu_show_drawer)) {

            if (item.hasSubMenu()) {
                item.getSubMenu().close();
            }
            mDrawerLayout.closeDrawers();
            return true;
        }

        if (id == R.id.menu_select_books) {
            setupSelectBookFragment();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_geez_eng_toggle) {
            MainActivityFragment frag = getContentFragment();
            if (frag != null) {

                // Geez switches to the stored English version, any other version switches to Geez;
                // for example WEB goes to Geez, and Geez then goes back to mPrevEngVersion.
                int newVersion = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ ? mViewModel.mPrevEngVersion : BibleApp.BIBLE_VERSION_GEEZ;
                frag.ChangeBibleVersion(newVersion); // change from Geez
            }
            return true;
        } else if (id == R.id.menu_show_drawer) {

            // The drawer button toggles the drawer; opening goes through navigationViewWillOpen so
            // the item states are refreshed first.
            if (mDrawerLayout.isDrawerOpen(Gravity.END))
                mDrawerLayout.closeDrawers();
            else
                navigationViewWillOpen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle click item
        String title = "";
        int id = item.getItemId();

        // The drawer is closed before acting on any item.
        mDrawerLayout.closeDrawers();

        if (id == R.id.menu_app_help) {
            // The title also names the page: help becomes help.html and about becomes about.html
            // in setupWebViewFragment.
            title = "help";
            setupWebViewFragment(title);
        } else if (id == R.id.menu_app_about) {
            title = "about";
            setupWebViewFragment(title);
        } else if (id == R.id.menu_inc_font) {
            increaseTextFontSize();
        } else if (id == R.id.menu_dec_font) {
            decreaseTextFontSize();
        } else if (id == R.id.menu_def_font) {
            defaultTextFontSize();
        } else {
            // Version items act only while the main fragment is visible; otherwise the tap just
            // closes the drawer.
            MainActivityFragment frag = getContentFragment();
            if (frag != null) {
                // a bible based item has been selected
                if (id == R.id.menu_GEEZ) {
                    frag.ChangeBibleVersion(BibleApp.BIBLE_VERSION_GEEZ); // change to Geez
                } else if (id == R.id.menu_KJV) {
                    frag.ChangeBibleVersion(BibleApp.BIBLE_VERSION_KJV); // change to English KJV
                } else if (id == R.id.menu_WEB) {
                    frag.ChangeBibleVersion(BibleApp.BIBLE_VERSION_WEB); // change to English WEB
                }

            }

        }

        return true;
    }

    public void handleToolbarAndMenuVisibility(final boolean isVisible) {

        if (activity.isFinishing())
            return;

        if (mUserData == null) {
            mUserData = new UserData(BibleApp.instance);
        }

        // If Done request again then it means toolbar changed onScroll
        if (isVisible && (mBottomNavBar.getVisibility() == View.VISIBLE))
            return;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                mBottomNavBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                // The chapter buttons follow the bar only when the user has not hidden them;
                // otherwise they stay invisible.
                if (isVisible) {
                    if (!mUserData.getBool("hideNextPrevious")) {
                        prevChapterButton.setVisibility(View.VISIBLE);
                        nextChapterButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!mUserData.getBool("hideNextPrevious")) {
                        prevChapterButton.setVisibility(View.INVISIBLE);
                        nextChapterButton.setVisibility(View.INVISIBLE);
                    }
                }
                // Rebuilds the options menu so the main-fragment items match the current back
                // stack.
                invalidateOptionsMenu();
            }
        }, 0);
    }


    /**
     * Returns null unless the main fragment exists and is visible, so version changes and cross
     * references act only on the screen being shown.
     */
    private MainActivityFragment getContentFragment() {
        String tag = MainActivityFragment.class.getName();
        MainActivityFragment frag = (MainActivityFragment) findFragment(tag);
        return ((frag == null) || !frag.isVisible()) ? null : frag;
    }

    /**
     * Unlike getContentFragment this skips the visibility check, so the adapter is returned even
     * when the main fragment sits lower in the back stack.
     */
    private MainContentAdapter getContentAdapter() {
        String tag = MainActivityFragment.class.getName();
        Fragment frag = findFragment(tag);
        if (frag != null) {
            return ((MainActivityFragment) frag).getAdapter();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while paused or finishing so no fragment transaction runs after state
        // may have been saved.
        if (!activityResumed || isFinishing()) {
            return;
        }

        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawers();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                int count = fragmentManager.getBackStackEntryCount();
                // With one entry left, the main fragment, back finishes the activity instead of
                // popping it and leaving an empty container; a pop that throws after state is
                // saved is ignored.
                if (count > 1) {
                    super.onBackPressed();
                } else {
                    finish();
                }
            } catch (IllegalStateException ex) {
            }
        }

    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void removeFragmentFromBackStack(Fragment frag) {
        removeFragmentFromBackStack(frag.getClass().getName());
    }

    /**
     * With pop false, entries above the tagged one are removed and it becomes the top; with pop
     * true it is removed as well. The pop is posted with a 100 ms delay and does nothing if no
     * fragment has that tag.
     */
    public void bringFragmentToTop(String tag, boolean pop) {
        if (!activityResumed || isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = findFragment(tag);
        if (frag == null)
            return;

        final boolean removeFragment = pop;
        final FragmentManager manager = fragmentManager;
        final String fragmentTag = tag;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                try {
                    if (removeFragment) {
                        manager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        manager.popBackStack(fragmentTag, 0);
                    }
                } catch (IllegalStateException ignored) {

                }
            }
        }, 100);
    }

    /**
     * Pops the entry with this tag and every entry above it, after the same resumed and
     * existing-fragment checks, 100 ms later.
     */
    public void removeFragmentFromBackStack(String tag) {
        if (!activityResumed || isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = findFragment(tag);
        if (frag == null)
            return;

        final FragmentManager manager = fragmentManager;
        final String oldFragmentTag = tag;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                try {
                    manager.popBackStack(oldFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException ignored) {

                }
            }
        }, 100);
    }

    /**
     * Replaces the container content and pushes an entry named by the fragment's class name, which
     * is what findFragment and the pop methods search by; skipped while paused, and a commit that
     * fails after state is saved is dropped.
     */
    public void addNewFragmentOnTop(Fragment frag) {
        if (!activityResumed || isFinishing()) {
            return;
        }

        final Fragment fragment = frag;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                String tag = fragment.getClass().getName();
                FragmentManager fragmentManager = getSupportFragmentManager();

                try {
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_activity_fragment_container, fragment, tag)
                            .addToBackStack(tag)
                            .commit();
                } catch (IllegalStateException ignored) {

                }
            }
        }, 100);
    }

    private void setupHistoryFragment() {
        addNewFragmentOnTop(HistoryFragment.newInstance(activity));
    }

    public void setupNoteViewNoteFragment(int bookId, int chapterId) {
        if (mViewModel == null) {
            mViewModel = getViewModel();
        }
        if (mViewModel != null) {
            // Book 0 with chapter 0 means the notes for the book and chapter currently open.
            if ((bookId == 0) && (chapterId == 0)) {
                bookId = mViewModel.mBook.id;
                chapterId = mViewModel.mChapterId;
            }

            addNewFragmentOnTop(NoteViewNoteFragment.newInstance(bookId, chapterId));
        }

    }

    public void setupNoteEditNoteFragment(int bookId, int chapterId) {
        addNewFragmentOnTop(NoteEditNoteFragment.newInstance(bookId, chapterId));

    }

    public void setupNoteBooksListFragment(Fragment fragment) {
        if (fragment != null) {
            // The given fragment's entry and all entries above it are popped before the books list
            // is pushed; both steps are posted with the same 100 ms delay.
            removeFragmentFromBackStack(fragment);
        }
        addNewFragmentOnTop(NoteBooksListFragment.newInstance());

    }

    public void setupNoteChaptersListFragment(int bookId, String bookName) {
        addNewFragmentOnTop(NoteChaptersListFragment.newInstance(bookId, bookName));

    }

    public void setupSearchWordsFragment() {

        if (!activityResumed) {
            return;
        }
        addNewFragmentOnTop(SearchWordsFragment.newInstance());

    }
    private void setupSearchResultsFragment() {
        if (!activityResumed) {
            return;
        }
        addNewFragmentOnTop(SearchResultsFragment.newInstance(activity));
    }

    private void setupBookmarkBooksListFragment() {
        addNewFragmentOnTop(BookmarkBooksListFragment.newInstance(activity));
    }

    public void setupBookmarkChaptersListFragment(int bookId, String bookName) {
        addNewFragmentOnTop(BookmarkChaptersListFragment.newInstance(activity, bookId, bookName));
    }

    private void setupSelectBookFragment() {
        if (mViewModel == null) {
            mViewModel = getViewModel();
        }
        if (mViewModel != null) {
            addNewFragmentOnTop(SelectBookFragment.newInstance(activity, mViewModel.getBookId()));
        }

    }

    public void setupSelectChapterFragment(int bookId) {
        addNewFragmentOnTop(SelectChapterFragment.newInstance(activity, bookId));
    }

    public void setupSelectVerseFragment(int bookId, int chapterId) {
        addNewFragmentOnTop(SelectVerseFragment.newInstance(activity, bookId, chapterId));
    }

    public void setupRelatedContentFragment() {
            // Cross references come from the visible main fragment's selection; the
            // related-content fragment opens only for a non-empty list, and the action mode ends
            // in every case.
            List<VerseStub> stubList = null;
            MainActivityFragment frag = getContentFragment();
            if (frag != null) {
                stubList = frag.crossReferencesForSelectedVerses();
                if ((stubList != null) && (stubList.size() > 0)) {
                    addNewFragmentOnTop(RelatedContentFragment.newInstance(stubList));
                }
            }
            endActionMode();

    }

    private void setupWebViewFragment(String title) {
        // The title names both the HTML asset and the screen; night mode is noted in
        // webViewOpened.
        addNewFragmentOnTop(WebViewFragment.newInstance(title + ".html", title));
        if (mUserData.getBool("nightMode")) {
            webViewOpened = true;
        }
    }

    /**
     * Opens the site in an external activity; a failure to start one is ignored, and the drawer is
     * closed either way.
     */
    public void openWebsite(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bible-publisher.example")));
        } catch (Exception ignore) {

        }
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onListItemChecked(int position, View view) {

        MainContentAdapter adapter = getContentAdapter();

        if ((adapter == null) || (adapter.getItemCount() == 0)) {
            return;
        }

        // The adapter limits how many verses can be selected; past that limit a message is shown
        // and the tap changes nothing.
        if (!adapter.canAddSelectionItem(position)) {
            BibleApp.toast(activity, R.string.max_select);
            return;
        }

        adapter.toggleSelection(position, view);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        // The first selected verse starts the action mode, whose creation sets the share intent;
        // the last deselected verse ends it. Other taps refresh the colour choices and then the
        // share intent below.
        if (hasCheckedItems && mActionMode == null) {           // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(mActionModeCallBack);
            return;
        } else if (!hasCheckedItems && mActionMode != null) {   // there no selected items, finish the actionMode
            endActionMode();
            return;
        } else if (hasCheckedItems) {
            makeColorMenuVisible(); // change color bookmark menu items
        }

        if (mActionMode != null) {
            mActionProvider.setShareIntent(createShareIntent());
        }

    }

    /**
     * Target book, chapter and verse handed to the main fragment after onChangeContent; it is
     * readable only while the activity is resumed, and clearNewContentData drops it.
     */
    private NewContentData mNewContentData = null;
    public boolean hasNewContentData() {
        return (activityResumed && (mNewContentData != null));
    }
    public NewContentData getNewContentData(){
        if (activityResumed)
            return mNewContentData;
        else
            return null;
    }

    public void clearNewContentData() {
        mNewContentData = null;
    }
    @Override
    public void onChangeContent(int bookId, int chapterId, int verseId, int historyId) {

        if (mViewModel == null) {
            mViewModel = getViewModel();
        }

        // The view model gets the new position before the main fragment is shown, so the fragment
        // can read it when it comes to the top.
        mViewModel.setNewValues(bookId, chapterId, verseId, historyId);
        mNewContentData = new NewContentData(bookId, chapterId, verseId);

        String tag = MainActivityFragment.class.getName();
        Fragment frag = findFragment(tag);
        // When the main fragment is already in the back stack every entry above it is popped;
        // otherwise a new one is pushed.
        if (frag == null) {
            addNewFragmentOnTop(new MainActivityFragment());
        } else {
            bringFragmentToTop(tag, false);
        }

    }


    @Override
    public void onHistoryItemSelected(HistoryDetail historyItem) {

        // A verse id below 1 means the entry stores only book and chapter, so a verse id is looked
        // up on a background thread first.
        if (historyItem.verseId < 1) {
            new verseIdFromBookInfoTask(activity, historyItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            performHistoryItemSelected(historyItem);
        }

    }

    private void performHistoryItemSelected(final HistoryDetail historyItem) {

        // When the entry was read in another version, that version becomes current and is saved
        // before the content changes.
        if (BibleApp.currentBibleVersion != historyItem.bibleVersion) {
            BibleApp.currentBibleVersion = historyItem.bibleVersion;
            if (mUserData == null) {
                mUserData = new UserData(activity);
            }
            mUserData.put("bibleVersion", historyItem.bibleVersion);
        }
        BibleApp.currentHistoryId = historyItem.id;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                onChangeContent(historyItem.bookId, historyItem.chapterId, historyItem.verseId, 2);
            }
        }, 0);
    }


    /**
     * Holds the activity weakly so a pending lookup does not keep a finished activity alive; it
     * writes the found id into the history item and continues on the UI thread.
     */
    private static class verseIdFromBookInfoTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<MainActivity> activityReference;
        private final HistoryDetail historyItem;

        verseIdFromBookInfoTask(MainActivity context, HistoryDetail item) {
            activityReference = new WeakReference<>(context);
            historyItem = item;
        }

        @Override
        protected String doInBackground(Void... params) {

            historyItem.verseId = VersesDataSource.getBookChapterVerseIdForChapterId(historyItem.bookId, historyItem.chapterId);
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            final MainActivity activity = activityReference.get();

            if (activity != null) {

                activity.performHistoryItemSelected(historyItem);
            }

        }
    }

    @Override
    public void onShowCrossReference(Verse verse) {

        addNewFragmentOnTop(ParallelContentFragment.newInstance(verse));

    }

    public SharedViewModel getViewModel() {
        if (mViewModel == null) {
            mViewModel = new ViewModelProvider(activity).get(SharedViewModel.class);
            mViewModel.initContentViewModel(activity);
        }
        return mViewModel;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ensures a view model after the activity comes back, through the same provider used in
        // onCreate.
        mViewModel = getViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragment transactions and pending content data are allowed only from here until onPause.
        activityResumed = true;
        enableBookmarksButton();
    }

    @Override
    public void onPause() {
        // Selection ends before pausing so no action mode survives into the background.
        endActionMode();
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mViewModel != null) {
            // The current reading position is saved each time the activity stops.
            mViewModel.saveUserSelection();
        }
        shareProviderStarted = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void prepareMediaPlayerFragment() {

        // While a download runs the audio button only shows the progress panel again.
        if (mDownloadingZipFile) {
            showDownloadViewContainer(true);
            return;
        }

        BibleApp app = BibleApp.getInstance(activity);
        app.checkIfExpansionFileIsAvailable();

        if (mUserData == null) {
            mUserData = new UserData(activity);
        }
        // Two audio sources: expansion-file mode needs read permission and plays at once, while
        // downloaded-book mode needs the book's file, fetching it first if it is missing.
        boolean useObbMode = mUserData.getInt("audioFileSource") == Constants.AUDIO_FILE_SOURCE_OBB;

        boolean permissionGranted;
        boolean bookFileExists = false;
        if (useObbMode) {
            permissionGranted = mUserData.getBool("obbPermissionGranted");
            if (!permissionGranted) {
                // A false result means a permission request is now pending;
                // onRequestPermissionsResult continues once the user answers.
                permissionGranted = requestReadWritePermissionIfRequired();
            }
            if (!permissionGranted)
                return;
            mUserData.put("obbPermissionGranted", true);
        } else {
            bookFileExists = app.isBookAudioFileDownloaded(mViewModel.getBookId());
        }

        if (!useObbMode && !bookFileExists) {
            Book book = mViewModel.getBook();
            resetDownloadProgress();
            // The panel shows the book title and chapter before permission is asked, so it is
            // visible whether the download starts now or from the permission callback.
            mAudioStatusView.setText(getString(R.string.audio_download_book, book.title, mViewModel.mChapterId));
            showDownloadViewContainer(true);

            permissionGranted = requestReadWritePermissionIfRequired();
            if (permissionGranted) {
                mUserData.put("zipPermissionGranted", true);
                mDownloadingZipFile = true;

                // The task is built with the book id read now, so a book change during the
                // download does not change which file is written.
                mDownloadTask = new DownloadZipAudioFileTask(activity, mViewModel.getBookId());
                mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.audio_url));
            }
        } else {
            startMediaPlayerFragment();
        }

    }

    @SuppressLint("InlinedApi")
    private boolean requestReadWritePermissionIfRequired() {

        /*
         * Check Runtime Permissions first
         */
        if (Build.VERSION.SDK_INT < 23) {
            // Below API 23 permissions are granted at install time, so no runtime request is
            // needed.
            return true;
        }

        if (mUserData == null) {
            mUserData = new UserData(activity);
        }
        // Expansion-file mode needs only read access; the download needs write access to store the
        // file.
        String permission = mUserData.getInt("audioFileSource") == Constants.AUDIO_FILE_SOURCE_OBB ?
                android.Manifest.permission.READ_EXTERNAL_STORAGE :
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            return true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The user has denied the request previously: it is asked again, and the outcome
            // arrives in onRequestPermissionsResult as below.
            requestPermissions(new String[]{permission}, READ_WRITE_PERMISSIONS_REQUEST_CODE);
            return false;
        } else {
            // On first request, or after the user denied with "don't ask again", the system
            // answers at once through onRequestPermissionsResult.
            requestPermissions(new String[]{permission}, READ_WRITE_PERMISSIONS_REQUEST_CODE);
            return false;
        }

    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == READ_WRITE_PERMISSIONS_REQUEST_CODE) {

            // An empty result array, as when the request is interrupted, is treated like a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Permission has been granted
                if (mUserData == null) {
                    mUserData = new UserData(activity);
                }
                // The granted flags for the two sources are kept exclusive, and the step the
                // request had interrupted continues: the player for expansion files, otherwise the
                // download.
                if (mUserData.getInt("audioFileSource") == Constants.AUDIO_FILE_SOURCE_OBB) {
                    mUserData.put("obbPermissionGranted", true);
                    mUserData.put("zipPermissionGranted", false);
                    startMediaPlayerFragment();
                } else {
                    mUserData.put("obbPermissionGranted", false);
                    mUserData.put("zipPermissionGranted", true);
                    mDownloadingZipFile = true;

                    mDownloadTask = new DownloadZipAudioFileTask(this, mViewModel.getBookId());
                    mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getString(R.string.audio_url));

                }
                return;
            }

            // Permission request was denied.
            BibleApp.toast(activity, R.string.audio_permission);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the player as a full-screen dialog fragment 100 ms later; a show that fails after
     * state is saved is ignored.
     */
    public void startMediaPlayerFragment() {
        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {
                MediaPlayerFragment mediaPlayerFragment = new MediaPlayerFragment();
                mediaPlayerFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);

                try {
                    mediaPlayerFragment.show(getSupportFragmentManager(),
                            MediaPlayerFragment.class.getName());
                } catch (Exception ignored) {

                }
            }
        }, 100);
    }

    /**
     * Determinate with a maximum of 100, so the percentages the task publishes map straight onto
     * the bar.
     */
    private void resetDownloadProgress() {

        mZipDownloadProgress.setIndeterminate(false);
        mZipDownloadProgress.setMax(100);
        mZipDownloadProgress.setProgress(0);

    }

    private void updateDownloadProgress(int percent) {

            mZipDownloadProgress.setProgress(percent);

    }

    /**
     * Always posted to the UI thread; clears the task and hides the panel, then shows an error and
     * deletes the partial file, or opens the player when error is null.
     */
    public void DownloadFileTaskCompleted(final String error, final int bookId) {

        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {

                // By the time this runs from onPostExecute the task has finished, so cancel only
                // marks it.
                if ((mDownloadTask != null) && !mDownloadTask.isCancelled()) {
                    mDownloadTask.cancel(true);
                }
                mDownloadTask = null;
                mDownloadingZipFile = false;
                showDownloadViewContainer(false);
                resetDownloadProgress();
                if (error != null) {
                    mAudioStatusView.setText(R.string.no_network_try);
                    BibleApp.toast(activity, "Server Error: " + error);
                    DeletePartialFileIfExists(bookId);
                } else {

                    startMediaPlayerFragment();
                }

            }
        }, 0);
    }

    private void DeletePartialFileIfExists(int bookId) {

        // The book of the download that failed, which the reader may have left since.
        String audioBookName = BibleAudioItem.remoteAudioResourceName(bookId);
        String audioBookPath = BibleApp.internalAudioStoragePath() + audioBookName;

        try {
            File file = new File(audioBookPath);
            if (file.exists() && file.delete()) {
                Log.i("", "");
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Takes the base URL as its argument and returns null on success or an error text; the
     * activity is held weakly so a long download does not keep it alive.
     */
    private static class DownloadZipAudioFileTask extends AsyncTask<String, Integer, String> {

        private final WeakReference<MainActivity> activityReference;
        private PowerManager.WakeLock mWakeLock;
        final int bookId;

        DownloadZipAudioFileTask(MainActivity context, int book) {
            activityReference = new WeakReference<>(context);
            bookId = book;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) BibleApp.instance.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                try {
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    // The timeout releases the CPU lock after five minutes even if neither
                    // onPostExecute nor onCancelled runs.
                    mWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
                } catch (Exception ignore) {
                    mWakeLock = null;
                }
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {

            MainActivity activity = activityReference.get();
            // With the activity gone or finishing, the task cancels itself before opening any
            // connection, so onCancelled reports back instead of onPostExecute.
            if ((activity == null) || activity.isFinishing()) {
                cancel(true);
                return "ERROR: Download Cancelled\"";
            }

            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;


            String result = null;
            String audioBookPath = BibleApp.internalAudioStoragePath();

            String audioBookName = BibleAudioItem.remoteAudioResourceName(bookId);
            String audioBookFullPath = audioBookPath + audioBookName;

            try {
                URL url = new URL(sUrl[0] + audioBookName);
                connection = (HttpURLConnection) url.openConnection();

                // Connect and read each time out after 30 seconds; a timeout lands in the
                // SocketTimeoutException branch.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "ERROR: Problem Connecting to Server: " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // When the server sends no length (-1), the size stored for this book is used so
                // progress can still be shown; if that is also 0 no progress is published.
                int fileLength = connection.getContentLength();
                if (fileLength < 1) {
                    fileLength = BibleAudioItem.getFileSize(BibleApp.instance, bookId);
                }

                input = connection.getInputStream();
                // The file is opened in overwrite mode, so an earlier partial file is replaced
                // rather than appended to.
                output = new FileOutputStream(audioBookFullPath, false);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked before and after each 4096-byte write, so stopping
                    // takes effect within one buffer.
                    if (isCancelled()) {
                        input.close();
                        output.close();
                        return "ERROR: Download Cancelled\"";
                    }
                    total += count;
                    if (fileLength > 0) {
                        // total is a long so total * 100 cannot overflow; for example 500,000 of
                        // 2,000,000 bytes gives 25. As an int the product would overflow once
                        // total passed 21,474,836 bytes.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                    if (isCancelled()) {
                        result = "CANCELLED";
                        break;
                    }
                }
            } catch (UnknownHostException e) {
                result = "Problem Connecting to Server";
            } catch (SocketTimeoutException e) {
                result = "Connection Timed Out";
            } catch (Exception e) {
                // An exception without a message still reports a failure.
                result = (e.getMessage() != null) ? e.getMessage() : e.toString();
            } finally {
                // Streams and the connection are released on every path, including early returns.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    // Do nothing
                }

                if (connection != null)
                    connection.disconnect();
            }

            return result;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.updateDownloadProgress(progress[0]);
            }
        }

        @Override
        protected void onCancelled(String result) {

            if (mWakeLock != null) {
                try {
                    mWakeLock.release();
                } catch (Exception e) {
                    // do nothing
                }
                mWakeLock = null;
            }
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.downloadTaskCancelled();
            }



        }

        @Override
        protected void onPostExecute(String result) {

            // The CPU lock is released before the result is handed to the activity, which then
            // shows the error or opens the player.
            if (mWakeLock != null) {
                try {
                    mWakeLock.release();
                } catch (Exception e) {
                    // do nothing
                }
                mWakeLock = null;
            }
            if ((result != null) && (isCancelled())) {
                result = null;
            }
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.DownloadFileTaskCompleted(result, bookId);
            }
        }
    }
}
