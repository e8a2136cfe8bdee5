/*
 * Shows the reading history as a list, loading entries in the background and offering a menu item
 * that clears all history. onActivityCreated settles the listener, hands it to the adapter, and
 * either starts initHistoryListTask or reuses the retained list. completeFinalInitialization then
 * fills the adapter, sets the action bar titles and shows the item count in the bottom toolbar. An
 * empty history does not close the fragment; the footer title is blanked instead. Clearing runs
 * clearHistoryTask, which then removes the fragment from the back stack after a short delay.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.HistoryAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.HistoryDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.HistoryDetail;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class HistoryFragment extends Fragment {
    /**
     * Can come from newInstance, onAttach or onActivityCreated; onDetach clears it.
     */
    private MainActivityCallbackListener mListener;

    private HistoryAdapter mAdapter;
    /**
     * Null until the load task finishes; retained with the instance so a recreated view can reuse
     * it.
     */
    private List<HistoryDetail> mHistoryList = null;
    private Toolbar mBottomToolbar;

    public HistoryFragment() {}

    /**
     * No arguments bundle is used; the only input is the listener.
     */
    public static HistoryFragment newInstance(MainActivityCallbackListener listener) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.setActivityCallbackListener(listener);

        return fragment;
    }

    private void setActivityCallbackListener(MainActivityCallbackListener callbackListener) {
        mListener = callbackListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike onAttach in the bookmark list, this only fills the listener when none was given,
        // so a listener from newInstance is kept.
        if (mListener == null && context instanceof MainActivityCallbackListener)
            mListener = (MainActivityCallbackListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to run and show the clear item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_footer_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //set divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(view.getContext(),R.drawable.grey_line);
        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter may be built with a null listener here; onActivityCreated passes it the
        // resolved one afterwards.
        if (mAdapter == null)
            mAdapter = new HistoryAdapter(mListener, null);

        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps mHistoryList and mAdapter across activity recreation, which the reuse branch below
        // depends on.
        setRetainInstance(true);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            if (mListener == null) {
                mListener = activity;
            }
            // A retained adapter still holds the listener of the activity it was made for.
            mAdapter.setListener(mListener);

            mBottomToolbar = activity.getBottomToolbar();
        }

        // An empty retained list is treated like a missing one and loaded again.
        if (mHistoryList == null || mHistoryList.size() == 0)
            new initHistoryListTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            completeFinalInitialization(null, false);
    }

    private static class initHistoryListTask extends AsyncTask<Void, Void, List<HistoryDetail>> {
        private final WeakReference<HistoryFragment> fragmentReference;

        initHistoryListTask(HistoryFragment fragment) {
            // only retain a weak reference to the fragment
            this.fragmentReference = new WeakReference<>(fragment);
        }

        protected List<HistoryDetail> doInBackground(Void... unused) {
            // 0 means the id is not set yet, so it is asked from HistoryDataSource; the result is
            // used only locally and BibleApp.currentHistoryId is not updated here.
            int currentHistoryId = BibleApp.currentHistoryId;

            if (currentHistoryId == 0) {
                currentHistoryId = HistoryDataSource.initCurrentHistoryId();
            }

            return HistoryDataSource.getHistoryList(currentHistoryId);
        }

        protected void onPostExecute(List<HistoryDetail> result) {
            // get a reference to the fragment if it is still there
            final HistoryFragment fragment = fragmentReference.get();
            if (fragment == null) return;

            fragment.completeFinalInitialization(result, true);
        }
    }

    /**
     * Posts the removal 100 ms later and skips it when there is no activity or it is finishing;
     * the captured activity is used when the runnable fires.
     */
    private void removeSelfFromBackStack() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            UiThreadTaskHandler.runUiTask(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.removeFragmentFromBackStack(HistoryFragment.this);
                }
            }, 100);
        }
    }

    /**
     * mHistoryList is read when the runnable runs: with 4 entries the title is "4 History Items
     * found", with a null or empty list it is blank.
     */
    private void updateFooter() {

        if (mBottomToolbar == null)
            return;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {

                if (mHistoryList == null || mHistoryList.size() == 0) {
                    mBottomToolbar.setTitle("");
                }
                else {
                    mBottomToolbar.setTitle(mHistoryList.size() + " History Items found");
                }
            }
        }, 0);
    }

    /**
     * Sets a Ge'ez title in TITLE_FONT and an English subtitle, both on the UI thread through
     * UiThreadTaskHandler.
     */
    private void setActivityTitle() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;

        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar == null)
            return;

        final ActionBar finalActionBar = actionBar;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {

                String titleString = activity.getString(R.string.history_title_geez);

                SpannableString spannable = new SpannableString(titleString);
                spannable.setSpan(
                        new TypefaceSpan(getActivity(), Constants.TITLE_FONT),
                        0,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                finalActionBar.setTitle(spannable);

                finalActionBar.setSubtitle(activity.getString(R.string.history_title_eng));
            }
        }, 0);
    }

    /**
     * Unlike the bookmark list, a null or empty result is still handed to the adapter, and the
     * fragment stays open.
     */
    private void completeFinalInitialization(List<HistoryDetail> historyList, boolean initialize) {
        if (initialize) {
            mHistoryList = historyList;
        }

        mAdapter.setListItems(mHistoryList);

        setActivityTitle();
        updateFooter();
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // The up button is enabled each time the fragment resumes, and the activity hides its main
        // toolbar and menu and shows the bottom toolbar used for the count.
        if (activity != null && activity.getSupportActionBar() != null) {
            // Set the ActionBar icon to null in this fragment to hide it
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Uses the same clear_list_menu as the bookmark list, so both handle R.id.menu_clear_list.
        menuInflater.inflate(R.menu.clear_list_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Handle item selection
            switch (item.getItemId()) {
                // The clear task starts only on YES; NO only dismisses the dialog.
                case R.id.menu_clear_list:
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle(R.string.clear_history_head)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.clear_history_desc)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new clearHistoryTask(HistoryFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            })
                            .setNegativeButton("NO", null)
                            .show();

                      // Returning true marks the clear item as handled.
                      return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private static class clearHistoryTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<HistoryFragment> fragmentReference;

        clearHistoryTask(HistoryFragment fragment) {
            // only retain a weak reference to the fragment
            this.fragmentReference = new WeakReference<>(fragment);
        }

        protected String doInBackground(Void... unused) {
            // Clears the whole history, not only the entries of the current history id.
            HistoryDataSource.clearHistory();
            return null;
        }

        protected void onPostExecute(String result) {
            // get a reference to the fragment if it is still there
            final HistoryFragment fragment = fragmentReference.get();
            if (fragment == null) return;

            // After clearing there is nothing left to show, so the fragment removes itself.
            fragment.removeSelfFromBackStack();
        }
    }
}
