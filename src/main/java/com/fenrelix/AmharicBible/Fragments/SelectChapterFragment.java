/*
 * Shows a grid of one book's chapters, headed by a "Go" entry, and forwards the user's choice to
 * MainActivity. The book id comes from the fragment arguments, or from the shared view model when
 * that id is outside 1–66. onCreate builds the chapter strings from the master list's chapter
 * count. Choosing "Go", pressing the Go menu item, or picking in a one-chapter book opens the book
 * through the callback listener. Any other chapter opens the verse screen through MainActivity.
 * The instance is retained, so the list and adapter can outlive a recreated view.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.SelectChapterAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.RecyclerViewAutoFit;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;
import com.fenrelix.AmharicBible.SharedViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter reports chapter picks through onChapterSelected; the book and verse callbacks do
 * nothing here.
 */
public class SelectChapterFragment extends Fragment implements SelectBibleBookContentListener{
    private MainActivityCallbackListener mListener;
    private final String bookIdKey = "bookId";

    /**
     * Position 0 holds "Go" and positions 1..n hold "1".."n", so a list position equals its
     * chapter number.
     */
    private List<String> mChapterNumbersList;
    private SelectChapterAdapter mAdapter;

    private TextView mHeaderView;
    private boolean useGeezTitles;

    private Book mBook;
    private int mBookId;

    private SharedViewModel mViewModel = null;

    public SelectChapterFragment() {}

    /**
     * This fragment is controlled via the Main Activity, therefore, whenever we *instantiate* this
     * fragment, we provide the listener to use
     * @param listener This is the listener to use specific to MainActivity
     * @param bookId The book whose chapters are listed
     * @return Returns a new instance of this fragment
     */
    public static SelectChapterFragment newInstance(MainActivityCallbackListener listener, int bookId)
    {
        SelectChapterFragment fragment = new SelectChapterFragment();
        fragment.setActivityCallbackListener(listener);
        Bundle args = new Bundle();
        args.putInt(fragment.bookIdKey, bookId);
        fragment.setArguments(args);

        return fragment;
    }
    
    private void setActivityCallbackListener(MainActivityCallbackListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and adds the Go item.
        setHasOptionsMenu( true );
        useGeezTitles = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ;

        if (getArguments() != null)
        {
            mBookId = getArguments().getInt(bookIdKey);
        }

        // A missing argument reads as 0 and falls back to the view model's book, as does any id
        // above 66.
        if ( mBookId <  1 || mBookId > 66)
        {
            mBookId = mViewModel.getBookId();
        }

        mBook = BibleApp.instance.getBookFromMasterList(mBookId);
        // The chapter list must be filled before the adapter is built on it here.
        initDataSourceIfNeeded();
        mAdapter = new SelectChapterAdapter(this, mChapterNumbersList, mBookId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.recycler_view_grid_header_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Refills the list if it is empty; an adapter already created on this list object sees the
        // refilled entries.
        initDataSourceIfNeeded();

        // The layout's recycler_view must be a RecyclerViewAutoFit, or this cast throws.
        RecyclerView recyclerView = (RecyclerViewAutoFit) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // if adapter is null, then we're probably resuming from a change in configuration
        // and we'll need to create the adapter again
        if ( mAdapter == null )
        {
            mAdapter = new SelectChapterAdapter(this, mChapterNumbersList, mBookId);
        }

        recyclerView.setAdapter(mAdapter);

        mHeaderView = view.findViewById(R.id.fragment_header);
        mHeaderView.setTypeface(TypeFaces.get(getActivity(), Constants.VG_FONT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Keeps mBookId, mBook and the adapter across configuration changes.
        setRetainInstance( true );

        setActivityTitle();

        setHeaderText();
    }

    private void initDataSourceIfNeeded()
    {
        // Builds only when the list is null or empty, so repeated calls add nothing; for example,
        // a book with 3 chapters yields ["Go","1","2","3"].
        if ( mChapterNumbersList == null || mChapterNumbersList.size() == 0 )
        {
            if ( mChapterNumbersList == null )    // if for some reason, this gets cleared out
            {
                mChapterNumbersList = new ArrayList<>();
            }

            // mBook can still be null when this runs before onCreate has looked it up, so it is
            // fetched from the master list here.
            if ( mBook == null )
            {
                mBook = BibleApp.instance.getBookFromMasterList(mBookId);
            }
            int chapterCount = mBook.chapters;

            // Create a 1-based list, with the "Go" entry at position 0.
            mChapterNumbersList.add( "Go" );

            for ( int i = 0; i < chapterCount; ++i )
            {
                mChapterNumbersList.add( Integer.toString( i+1 ));
            }
        }
    }

    private void setHeaderText()
    {
        // Uses the book's Ge'ez name or its other name, to match the Bible version captured in
        // onCreate.
        if ( useGeezTitles )
        {
            mHeaderView.setText( mBook.titleGeez );
        }
        else
        {
            mHeaderView.setText( mBook.title );
        }
    }

    private void setActivityTitle()
    {
        MainActivity activity = (MainActivity)getActivity();
        ActionBar actionBar = null;

        if (activity != null )
        {
            actionBar = activity.getSupportActionBar();
        }

        // Without an action bar there is nothing to title.
        if ( actionBar == null ) return;

        final ActionBar ab = actionBar;

        UiThreadTaskHandler.runUiTask( new Runnable() {
            @Override
            public void run()
            {
                // The subtitle joins the book's title and the English string as "<title>:
                // <open_chap_eng>", while the Ge'ez string is shown in TITLE_FONT as the title.
                Book book = BibleApp.instance.getBookFromMasterList(mBookId);
                String appTitle = activity.getString(R.string.open_chap_geez);
                SpannableString s = new SpannableString(appTitle);
                s.setSpan(new TypefaceSpan(getContext(), Constants.TITLE_FONT), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Update the action bar title with the TypefaceSpan instance
                ab.setTitle(s);
                appTitle = activity.getString(R.string.open_chap_eng);
                appTitle = book.title + ": " + appTitle;
                ab.setSubtitle( appTitle );
            }
        }, 0L);
    }

    @Override
    public void onChapterSelected(int bookId, int chapterIndex)
    {
        Book book = BibleApp.instance.getBookFromMasterList(bookId);
        int chapterCount = book.chapters;

        // Chapter 0 is the "Go" entry, and a single-chapter book has nothing to choose,
        // so in both cases the book is opened directly.
        if (chapterIndex < 1 || chapterCount == 1 )
        {
            if ( mListener != null )
            {
                mListener.onChangeContent(bookId, 1, 0, 1);
            }
        }
        else
        {
            MainActivity activity = (MainActivity)getActivity();
            if ( activity != null )
            {
                // Ids below 1 are stored as 40, but setupSelectVerseFragment receives the bookId
                // exactly as it was passed in.
                mBookId = bookId < 1 ? 40 : bookId;
                activity.setupSelectVerseFragment(bookId, chapterIndex);
            }
        }
    }

    @Override
    public void onVerseSelected(int bookId, int chapterNumber, int verseNumber) {
        // This fragments style doesn't display verses.
    }

    /**
     * Book choices do not come from this screen.
     */
    @Override public void onBookSelected( int bookId ){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the menu that holds the choose_menu_go item handled below.
        inflater.inflate(R.menu.choose_book, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if (item.getItemId() == R.id.choose_menu_go)
        {
            // Chapter index 0 fails the chapterIndex < 1 test in onChapterSelected, so the Go item
            // opens the current book just as the "Go" entry does.
            onChapterSelected(mBookId, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MainActivity activity = (MainActivity)getActivity();
        if ( activity != null ) {
            // After onDetach has cleared the listener, this restores it and registers this
            // fragment with the adapter again.
            if (mListener == null) {
                mListener = activity;
                mAdapter.setContentChangeListener(this);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The book id is checked again on resume and, if out of range, taken from the view model.
        if ( mBookId <  1 || mBookId > 66 )
        {
            mBookId = mViewModel.getBookId();
        }

        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();

        if ( actionBar != null )
        {
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        
        activity.handleToolbarAndMenuVisibility(false);
        activity.setBottomToolbarVisibility(false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast is unconditional, so the host must be a MainActivity.
        MainActivity activity = (MainActivity)context;
        mViewModel = activity.mViewModel;
        if (mListener == null) {
            mListener = activity;
            // On the first attach the adapter does not exist yet, since onCreate builds it later;
            // it is only wired here when re-attaching a retained instance.
            if (mAdapter != null)
                mAdapter.setContentChangeListener(this);
        }
    }

    @Override
    public void onDetach()
    {
        // Set the CallbackListener to null so we don't keep stale references to activities.
        mListener = null;
        super.onDetach();
    }
}
