/*
 * Shows the 66 Bible books as two scrolling lists, books 1–39 in one and 40–66 in the other, and
 * passes the user's pick on to MainActivity. The starting book id comes from the fragment
 * arguments, or from the shared view model when that id is outside 1–66. onCreate builds the title
 * lists and adapters. onViewCreated wires the adapters to the lists and scrolls the matching list
 * to that book. onActivityCreated fills in the headers and action bar title. A book with one
 * chapter opens at once through the callback listener; any other book moves on to the chapter
 * screen, and a highlight in one list clears the highlight in the other.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.SelectBookAdapter;
import com.fenrelix.AmharicBible.Adapters.SelectBookAdapterNT;
import com.fenrelix.AmharicBible.Adapters.SelectBookAdapterOT;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.BookTitles;
import com.fenrelix.AmharicBible.Objects.BooksListInfo;
import com.fenrelix.AmharicBible.R;
import com.fenrelix.AmharicBible.SharedViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Both adapters call back into this fragment: onBookSelected when a book is chosen and
 * onBookHighlighted when one is marked.
 */
public class SelectBookFragment extends Fragment implements SelectBibleBookContentListener,
        SelectBookAdapter.OnBookHighlightedListener
{
    /**
     * Set by newInstance, replaced in onAttach, restored in onStart and cleared in onDetach, so
     * every use first checks it for null.
     */
    private MainActivityCallbackListener mListener;
    /**
     * Bundle key under which newInstance stores the book id and onCreate reads it back.
     */
    private final String bookIdKey = "bookId";

    /**
     * The OT list holds master-list indexes 0–38 and the NT list holds 39–65; initDataSource
     * clears and refills these same list objects.
     */
    private List<BookTitles> mBookTitleListOT;
    private List<BookTitles> mBookTitleListNT;
    private SelectBookAdapterOT mAdapterOT;
    private SelectBookAdapterNT mAdapterNT;

    /**
     * Chosen once in onCreate from the global Bible version; it decides whether the headers show
     * the Ge'ez or the English strings.
     */
    private boolean useGeezTitles;

    private TextView headerOT;
    private TextView headerNT;

    private SharedViewModel mViewModel = null;

    /**
     * 1-based book number from 1 to 66; it picks which list to scroll and is handed to both
     * adapters as the initial highlight.
     */
    private int mCurrentBookId = 1;


    /**
     * This is our default constructor. The newInstance() method calls this. This constructor isn't
     * allowed arguments, because if the activity is destroyed, it won't be able to reconstruct this
     * fragment properly.
     */
    public SelectBookFragment() {}

    /**
     * This fragment is controlled via the Main Activity, therefore, whenever we *instantiate* this
     * fragment, we provide the listener to use
     * @param listener This is the listener to use specific to MainActivity
     * @param lastBookId The book to scroll to and highlight initially
     * @return Returns a new instance of this fragment
     */
    public static SelectBookFragment newInstance(MainActivityCallbackListener listener, 
                                                 int lastBookId)
    {
        SelectBookFragment fragment = new SelectBookFragment();
        // The listener lives only in a field and is not kept through fragment recreation, which is
        // why onAttach, onActivityCreated and onStart take it again from the activity.
        fragment.setActivityCallbackListener(listener);
        Bundle args = new Bundle();
        // The book id goes into the arguments Bundle so the framework restores it when it
        // recreates the fragment.
        args.putInt(fragment.bookIdKey, lastBookId);
        fragment.setArguments(args);

        return fragment;
    }
    
    private void setActivityCallbackListener(MainActivityCallbackListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only a MainActivity host supplies the shared view model, and it then replaces any
        // listener that newInstance set.
        if (context instanceof MainActivity)
        {
            MainActivity activity = (MainActivity) context;
            mViewModel = activity.mViewModel;
            mListener = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useGeezTitles = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ;

        if (getArguments() != null)
        {
            mCurrentBookId = getArguments().getInt(bookIdKey);
        }

        // A missing argument reads as 0, so it falls back here too; for example, lastBookId 0 or
        // 70 is replaced by the view model's current book.
        if ( mCurrentBookId <  1 || mCurrentBookId > 66)
        {
            mCurrentBookId = mViewModel.getBookId();
        }

        // Builds the adapters before any view exists; onViewCreated repeats the call, which
        // rebuilds only if an adapter is missing or empty.
        initializeAdaptersIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.books_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initializeAdaptersIfNeeded();

        // Setup OT Recycler view
        LinearLayoutManager layoutManagerOT = new LinearLayoutManager(getActivity());
        RecyclerView recyclerViewOT = view.findViewById(R.id.recycler_view_ot);
        recyclerViewOT.setHasFixedSize(true);
        recyclerViewOT.setAdapter(mAdapterOT);
        recyclerViewOT.setLayoutManager(layoutManagerOT);
        // One divider decoration instance is shared by both RecyclerViews.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(BibleApp.instance,
                DividerItemDecoration.VERTICAL);
        recyclerViewOT.addItemDecoration(dividerItemDecoration);
        mAdapterOT.setOnBookSelectedListener(this);

        // Ids 1–39 belong to the OT list at position id − 1; for example, id 1 scrolls to position
        // 0 and id 39 to position 38.
        if ( mCurrentBookId <  40 )
        {
            layoutManagerOT.scrollToPosition(mCurrentBookId - 1 );
        }

        // Setup NT Recycler view
        LinearLayoutManager layoutManagerNT = new LinearLayoutManager(getActivity());
        RecyclerView recyclerViewNT = view.findViewById(R.id.recycler_view_nt);
        recyclerViewNT.setHasFixedSize(true);
        mAdapterNT.setOnBookSelectedListener( this );
        recyclerViewNT.setAdapter(mAdapterNT);
        recyclerViewNT.setLayoutManager(layoutManagerNT);
        recyclerViewNT.addItemDecoration(dividerItemDecoration);

        // Ids 40–66 map to NT positions id − 40; for example, id 40 scrolls to position 0 and id
        // 66 to position 26.
        if ( mCurrentBookId >=  40 )
        {
            layoutManagerNT.scrollToPosition( mCurrentBookId - 40 );
        }

        // Only the typeface is set here; the header text is filled in later by setHeaderText,
        // which needs both header fields to be assigned first.
        headerOT = view.findViewById(R.id.book_header_ot);
        headerOT.setTypeface(TypeFaces.get(getActivity(), Constants.VG_FONT));

        headerNT = view.findViewById(R.id.book_header_nt);
        headerNT.setTypeface(TypeFaces.get(getActivity(), Constants.VG_FONT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps the lists and adapters through configuration changes, so
        // initializeAdaptersIfNeeded can reuse them.
        setRetainInstance( true );

        // Takes the view model and listener from the activity if onAttach left either of them
        // unset.
        if ( (mViewModel == null || mListener == null) && getActivity() != null )
        {
            MainActivity activity = (MainActivity) getActivity();
            mViewModel = activity.mViewModel;
            mListener = activity;
        }

        setActivityTitle();
        setHeaderText();
    }

    private void initializeAdaptersIfNeeded()
    {
        // Rebuilds both adapters together, even if only one is missing or empty, so that both
        // start from freshly filled lists and the same current book id.
        if (mAdapterOT == null || mAdapterNT == null ||
                mAdapterNT.getItemCount() == 0 || mAdapterOT.getItemCount() == 0)
        {
            initDataSource();
            mAdapterOT = new SelectBookAdapterOT(this, mBookTitleListOT, mCurrentBookId );
            mAdapterNT = new SelectBookAdapterNT(this, mBookTitleListNT, mCurrentBookId );
        }
    }

    private void initDataSource()
    {
        // Clearing rather than appending stops repeated calls from duplicating entries in a list
        // that already exists.
        if ( mBookTitleListNT == null )    // if for some reason, this gets cleared out
        {
            mBookTitleListNT = new ArrayList<>();
        }
        else
        {
            mBookTitleListNT.clear();
        }

        if ( mBookTitleListOT == null )    // if for some reason, this gets cleared out
        {
            mBookTitleListOT = new ArrayList<>();
        }
        else
        {
            mBookTitleListOT.clear();
        }

        List<Book> books;
        BibleApp theApp = BibleApp.instance;
        // Prefers the app singleton, then the activity's Application; if neither is available, the
        // list comes from BooksListInfo.getAllBooks("").
        if ( theApp == null && getActivity() != null )
        {
            theApp = (BibleApp)getActivity().getApplication();
        }

        if ( theApp == null )
        {
            books = BooksListInfo.getAllBooks("");
        }
        else
        {
            books = theApp.getMasterBooksList();
        }

        // Entry ids are the 0-based master-list index, unlike the 1-based mCurrentBookId; each
        // entry has the Ge'ez name as its title and the other name as its subtitle.
        for (int i = 0; i < 39; i ++)
        {
            BookTitles bookTitles = new BookTitles();
            bookTitles.id = i;
            Book book = books.get(i);
            bookTitles.title = book.titleGeez;
            bookTitles.subTitle = book.title;
            mBookTitleListOT.add(bookTitles);
        }

        for (int i = 39; i < 66; i ++)
        {
            BookTitles bookTitles = new BookTitles();
            bookTitles.id = i;
            Book book = books.get(i);
            bookTitles.title = book.titleGeez;
            bookTitles.subTitle = book.title;
            mBookTitleListNT.add(bookTitles);
        }

        books.clear();
    }

    private void setHeaderText()
    {
        // The header strings follow the Bible version captured in onCreate.
        if (useGeezTitles)
        {
            headerOT.setText(R.string.geez_ot);
            headerNT.setText(R.string.geez_nt);
        }
        else
        {
            headerOT.setText(R.string.eng_ot);
            headerNT.setText(R.string.eng_nt);
        }
    }

    private void setActivityTitle()
    {
        MainActivity activity = (MainActivity)getActivity();
        ActionBar actionBar = null;

        if (activity != null && activity.getSupportActionBar() != null )
        {
            actionBar = activity.getSupportActionBar();
        }

        // Leaves the title untouched when the host is missing or has no support action bar.
        if ( actionBar == null ) return;

        final ActionBar ab = actionBar;

        // Posted with zero delay through UiThreadTaskHandler. The Ge'ez title gets TITLE_FONT
        // across its whole length, and the English string becomes the subtitle.
        UiThreadTaskHandler.runUiTask( new Runnable() {
            @Override
            public void run()
            {
                String appTitle = activity.getString(R.string.open_book_geez);
                SpannableString s = new SpannableString(appTitle);
                s.setSpan(new TypefaceSpan(activity, Constants.TITLE_FONT), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Update the action bar title with the TypefaceSpan instance
                ab.setTitle(s);
                appTitle = activity.getString(R.string.open_book_eng);
                ab.setSubtitle( appTitle );
            }
        }, 0L);
    }

    @Override
    public void onChapterSelected(int bookId, int chapterNum )
    {
        // Nothing to do here.
    }

    @Override
    public void onBookSelected( int bookId )
    {
        Book book = BibleApp.instance.getBookFromMasterList(bookId);

        // The chapter count comes from the master list, so a single-chapter book skips the chapter
        // screen.
        if (book.chapters == 1 )
        {
            if (mListener != null )
            {
                // A single-chapter book is opened directly
                mListener.onChangeContent(bookId, 1, 0, 1);
            }
        }
        else
        {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                // Ids below 1 become 40 before being stored and passed on; for example, 0 opens
                // the chapter screen for book 40.
                if (bookId < 1) bookId = 40;
                mCurrentBookId = bookId;
                activity.setupSelectChapterFragment(bookId);
            }
        }
    }

    @Override
    public void onVerseSelected(int bookId, int chapterNumber, int verseNumber )
    {
        // Nothing to do here since these fragments go no deeper than the chapter list
    }

    /**
     * Called when a book is highlighted in one of the lists; clears the highlight in the
     * other list.
     * @param bookId The book that is highlighted
     */
    @Override
    public void onBookHighlighted(int bookId)
    {
        // Ids below 40 are in the OT list, so the NT adapter's highlight is cleared; for example,
        // 41 clears the OT adapter instead. Only the adapter field changes here.
        if (bookId < 40)
        {
            mAdapterNT.mCurrentBookId = 0; // effectively turns off highlighting
        }
        else
        {
            mAdapterOT.mCurrentBookId = 0; // effectively turns off highlighting
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MainActivity activity = (MainActivity)getActivity();
        if ( activity != null ) {
            // After onDetach has cleared the listener, re-attaching restores it and registers this
            // fragment again with both adapters.
            if (mListener == null) {
                mListener = activity;
                mAdapterOT.setOnBookSelectedListener(this);
                mAdapterNT.setOnBookSelectedListener(this);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();

        if ( actionBar != null )
        {
            // Shows the up arrow instead of an icon while this screen is visible.
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Passes false for both the main toolbar/menu and the bottom toolbar while books are being
        // chosen.
        activity.handleToolbarAndMenuVisibility(false);
        activity.setBottomToolbarVisibility(false);
    }

    @Override
    public void onDetach()
    {
        // Set the CallbackListener to null so we don't keep stale references to activities.
        mListener = null;
        super.onDetach();
    }

}
