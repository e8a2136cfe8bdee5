package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.MainContentAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.HistoryDataSource;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.NewContentData;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.Objects.VerseStub;
import com.fenrelix.AmharicBible.R;
import com.fenrelix.AmharicBible.SharedViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Shows the verse list of the main screen and keeps the action bar title in step with it
public class MainActivityFragment extends Fragment implements View.OnClickListener {
    
    private MainContentAdapter mAdapter; // viewer for our list of verses
    public RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private SharedViewModel mViewModel = null;	// the class that holds a lot of the data/selection for us
    private UserData mUserdata = null;


    /**
     * Listen for click events of the prev and next chapter buttons
     */
    @Override
    public void onClick(View v) {
        // While an action mode is open, a button press only ends it and the chapter does not
        // change.
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            if (ma.mActionMode != null) {
                ma.endActionMode();
                return;
            }
        }

        switch(v.getId()) {
            case R.id.fab_previousButton:
                loadPreviousChapter();
                break;

            case R.id.fab_nextButton:
                loadNextChapter();
                break;
        }
    }
    
    
    // When the fragment is attached to an activity, hook up the adapter
    // that will display the verse list
    @Override
    public void onAttach(Context context) 
    {
    	super.onAttach(context);

    	// Created once; a retained instance keeps its adapter across reattachment.
    	if (mAdapter == null) {
    		mAdapter = new MainContentAdapter(null, null);

    		if (context instanceof MainActivity) {
    			MainActivity ma = (MainActivity) context;
    			mAdapter.setMainActivityCallbackListener(ma);
    		}
    	}
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	mUserdata = new UserData(BibleApp.instance);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Don't attach the inflated view to the container
        return inflater.inflate(R.layout.main_content_fragment_layout, container, false);
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
        // setup our recycler view with our adapter

        mRecyclerView = view.findViewById(R.id.recycler_view_main);
        mRecyclerView.setHasFixedSize(true);

        // Need a linear layout before displaying the list
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // if we already have a valid adapter,
        // then likely we are restoring the activity after a screen rotation..
        if (mAdapter == null) {
            mAdapter = new MainContentAdapter(null, null);
        }

        // A new RecyclerView comes with each new view, so the kept adapter is attached again here.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) // wait 'til the activity is attached before doing anything with it
    {
    	super.onActivityCreated(savedInstanceState); // call the superclass method first

        // The instance survives configuration changes, so mAdapter and mViewModel already hold
        // data when the activity is recreated, and the null checks below skip rebuilding them.
        setRetainInstance(true); // DO NOT DIE on orientation changes....

    	if (mAdapter == null) {
    		mAdapter = new MainContentAdapter(null, null);
      	}
        
        boolean doingNewContentLoad = false;
        
        // The Activity with all the info
    	final MainActivity ma = (MainActivity) getActivity();

    	// The view model is fetched only once per instance, and only then is the verse list
    	// loaded.
    	if (ma != null)
    	{
    		// 'mViewModel' is our view model that holds shared data between the activity and fragment
    		if (mViewModel == null) {    
    			mViewModel = ma.getViewModel();

   				// as 'mViewModel' is 'new', load in the verses we need to display
                mViewModel.loadVerseList();
        	} 

    		// Store the context, so later we can get back and handle any onclick() callbacks
    		 mAdapter.setMainActivityCallbackListener(ma);

    		// Listen for scrolling of the list and the prev / next chapter buttons
    		initListClickListener(ma);
    		
    		// check if the activity has new content for us to show
        	doingNewContentLoad=ma.hasNewContentData();
        	
    	}

    	if(MainActivity.bookmarksCleared == true) {	// clean up any previously selected verses
			mViewModel.setDataNeedsLoading(true);
		}
				

    	// ALLOW user to drag the drawer again
    	if (ma != null)
    		ma.mDrawerLayout.setDrawerLockMode(ma.mDrawerLayout.LOCK_MODE_UNLOCKED);

    	
    	// When the activity has new content, onResume() passes it on to onChangeNewContent(), so
    	// nothing is loaded here.
    	if (doingNewContentLoad == false)
    	{
    		// no new content passed to us by the activity
    		// - means we need to restore our view, but not load any NEW verse(s) into adapter
    		
	    	if (mViewModel.doesDataNeedLoading())
	    	{
	    		mAdapter.clear();
	    		
	    		// so the next load will reload/recreate the adapter
	    		new initializeLoadVersesTask(MainActivityFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	    	}
	    	else
	    	{	// RE-ATTACH all the loaded verses to the view
	    		// This compares references: the adapter is refilled only when it holds a different
	    		// list object than the view model.
	    		if(mAdapter.getVerseList() != mViewModel.getVerseList() ) {
	    			mAdapter.setItems(mViewModel.getVerseList());
	    		}

	    		setupRecyclerViewScrolling();
	    	}
    	}

    }
    
    
	/**
	 * Returns null when there is no view model yet and the fragment is not attached to an
	 * activity.
	 */
	private SharedViewModel getViewModel() {
		if(mViewModel != null)
			return mViewModel;

		MainActivity ma = (MainActivity)getActivity();
		
		if(ma != null)
			mViewModel = ma.getViewModel();
		
		return mViewModel;
	}


    private void initListClickListener(final MainActivity ma)
    {
    	mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any scroll state change during an action mode ends it and skips the button and
				// position handling, but the title is still refreshed below.
				if(ma.mActionMode != null) {
					ma.endActionMode();
				}
				else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if(mUserdata == null) {
						mUserdata = new UserData(ma);
					}

					if (mUserdata.getBool("hideNextPrevious") == false) {
						ma.showPreviousNextButtons(true);
					}

					recyclerViewListScrolled(mLayoutManager.findFirstVisibleItemPosition(),
											mLayoutManager.findLastVisibleItemPosition(),
											mAdapter.getItemCount());
				} else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					if (mUserdata.getBool("hideNextPrevious") == false) {
						ma.showPreviousNextButtons(false);
					}
				}

				setActivityTitle();
			}
		});
        // Both chapter buttons are routed to onClick().
        ma.prevChapterButton.setOnClickListener(this);
        ma.nextChapterButton.setOnClickListener(this);
    }

	// Called when the list stops scrolling.
	// IF first position OR last Position is showing, we need to load in new content (new verses)

    // STASH current verseIds so we can jump to these verses when we reload
	private void recyclerViewListScrolled(int currentFirstVisiblePosition, int currentLastVisiblePosition, int totalitemcount) {


		// getItem() may return null for positions outside the list, such as -1, and then nothing
		// is stored.
		if(mAdapter != null && mAdapter.getItemCount() != 0) {
			Verse firstVerse = (Verse) mAdapter.getItem(currentFirstVisiblePosition);
			Verse lastVerse = (Verse) mAdapter.getItem(currentLastVisiblePosition);

			if(firstVerse == null || lastVerse == null) {
				return;
			}

			if(mViewModel == null) {
				mViewModel = getViewModel();
			}

			// The first visible verse becomes the selection, book and verse number kept in the
			// view model.
			mViewModel.mSelectedVerseId = firstVerse.id;

			mViewModel.mChapterId = firstVerse.chapterId;
			if(mViewModel.mBook == null || firstVerse.bookId != mViewModel.getBookId()) {
				mViewModel.setBook(firstVerse.bookId);
			}
			mViewModel.mVerseNum = firstVerse.verseNum;


			boolean gotoVerse=false;
			// Reaching the top row while verse ids above 1 exist, or the bottom row while ids
			// below mBibleLastVerseId exist, means the loaded list ends before the Bible does, so
			// the list is rebuilt around the selected verse instead of just saving the position.
			if(currentFirstVisiblePosition == 0 && firstVerse.id > 1) {
				gotoVerse = true; 	// want to display previous verse before this one..
			}
			else if(currentLastVisiblePosition == totalitemcount-1
					&& lastVerse.id < mViewModel.mBibleLastVerseId) {
				gotoVerse = true; 	// want to display following verse after this one..

				// put the cursor back on the last verse, with its book, chapter and verse number
				mViewModel.mSelectedVerseId = lastVerse.id;
				mViewModel.mChapterId = lastVerse.chapterId;
				if(lastVerse.bookId != mViewModel.getBookId()) {
					mViewModel.setBook(lastVerse.bookId);
				}
				mViewModel.mVerseNum = lastVerse.verseNum;
			}

			// A value of 2 makes the next setActivityTitle() update the existing history entry; 1
			// saves a new entry instead, and 0 writes nothing.
			mViewModel.mSaveHistoryId = 2;

			if(gotoVerse == true) {
				// Display the screen at the verse we desire being selected..
				mViewModel.setDataNeedsLoading(true);
				mAdapter.clear();
				new initializeLoadVersesTask(MainActivityFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			else {
				mViewModel.saveUserSelection();
			}
		}

	}


    	
    public MainContentAdapter getAdapter() {
    	return mAdapter;
    }
    
    
    /**
     * Scrolls the first visible row flush to the top as a side effect. Any exception, such as an
     * invalid position, returns null.
     */
    private Verse getTopVisibleVerse() {

		if(mViewModel == null) {
			mViewModel = getViewModel();
		}

		try {
			int first_visible_item_pos = mLayoutManager.findFirstVisibleItemPosition();
			mLayoutManager.scrollToPositionWithOffset(first_visible_item_pos, 0);

			Verse verse = (Verse) mAdapter.getItem(first_visible_item_pos);
			if (verse != null) {
				mViewModel.mVerseNum = verse.verseNum;
			}

			return verse;
		} catch (Exception e) {
		}

    	return null;
    }


	// For the selected verse(es), return the data that can then be used to search for cross references
	public List<VerseStub> crossReferencesForSelectedVerses() {
		List<Verse> lv = mAdapter.getSelectedVerseList();
		List<VerseStub> crossRefs = new ArrayList<VerseStub>();

		if(lv.size() > 0) {
			// Only version 0 expands a ranged verse name into one stub per verse.
			boolean includeSubsequentVerseNumsIfThereAreMoreThanOneVerse =
					BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ ? true : false;

			for (int n = 0; n < lv.size(); n++) {
				Verse v = lv.get(n);

				// Create a verse stub and stash it
				VerseStub vs = VerseStub.CreateFromVerse(v);
				crossRefs.add(vs);

				if (includeSubsequentVerseNumsIfThereAreMoreThanOneVerse == true &&
						v.verseName.contains("-") == true) {

					// For example, if a user selected verse 15-18,
					// then we need to search for every verse in between
					try {
						// For a verseName of "15-18" and verseNum 15, sa is {"15","18"} and stubs
						// for 16, 17 and 18 are added. A name that does not split into exactly two
						// parts adds nothing more, and a non-numeric end is swallowed, so only the
						// first stub is kept.
						String[] sa = v.verseName.split("-");
						if (sa.length == 2) {

							int lastverse = Integer.parseInt(sa[1]);

							// Now add every verse after the one user selected up to and including the lastverse
							// - bearing in mind the first verse has already been added
							// e.g. for 15-18, we add 16, 17 and 18
							for (int v2 = v.verseNum + 1; v2 <= lastverse; v2++) {
								vs = VerseStub.Create(v.bookId, v.chapterId, v2);
								crossRefs.add(vs);
							}
						}
					}
					catch (Exception ex) {
					}
				}
			}
		}

		return crossRefs;
	}

	// Show the range of visible verses in the action bar title
	private void showVisibleVersesVerseNumberRange() {
		if(mViewModel == null) {
			mViewModel = getViewModel();
		}

		int first_visible_item_pos = mLayoutManager.findFirstVisibleItemPosition();
		int last_visible_item_pos = mLayoutManager.findLastVisibleItemPosition();

		// -1 means no item is visible, e.g. the list is empty or not laid out yet.
		if(first_visible_item_pos == -1 || last_visible_item_pos == -1) {
			return;
		}

		Book book_resource = mViewModel.getBook();
		if (book_resource == null) {
			return;
		}

		int chapterId = mViewModel.mChapterId;

		// Show the book and, for books with more than one chapter, the chapter number
		String sBook = book_resource.titleGeezShort;
		if (book_resource.chapters > 1) {
			sBook += ' ' + String.valueOf(chapterId);
		}

		ActionBar ab = null;
		MainActivity ma = (MainActivity) getActivity();

		if (ma != null) {
			ab = ma.getSupportActionBar();
		}

		if (ab == null) {
			return;
		}

		if(first_visible_item_pos < 0 || last_visible_item_pos < 0) {
			return;
		}
		Verse firstVerse = mAdapter.getVisibleItem(first_visible_item_pos);
		Verse lastVerse = mAdapter.getVisibleItem(last_visible_item_pos);

		if (firstVerse == null || lastVerse == null) {
			return;
		}

		int topverse = firstVerse.verseNum;
		int bottomverse = lastVerse.verseNum;
		// Verse numbers below 1 are shown as 1.
		if(topverse < 1) {
			topverse = 1;
		}

		if(bottomverse < 1) {
			bottomverse = 1;
		}

		sBook += ":" + String.valueOf(topverse);


		// Same chapter gives "<book> 3:5-12"; another chapter of the same book gives "<book>
		// 3:20-4:2"; another book appends " - ", the first two characters of its short title and
		// "chapter:verse".
		if(firstVerse.bookId == lastVerse.bookId) {
			if(firstVerse.chapterId == lastVerse.chapterId) {
				sBook += "-" + bottomverse;
			}
			else {
				sBook += "-" + lastVerse.chapterId + ":" + bottomverse;
			}
		}
		else {
			Book book = BibleApp.instance.getBookFromMasterList(lastVerse.bookId);
			sBook += " - " + book.titleGeezShort.substring(0, 2);
			sBook += ' ' + String.valueOf(lastVerse.chapterId) + ':' + bottomverse;
		}


		// Two non-breaking spaces put a gap before the title text.
		final SpannableString document1 =
				new SpannableString(Constants.SPACER + sBook);

		document1.setSpan(new TypefaceSpan(BibleApp.instance, Constants.TITLE_FONT), 0, document1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		final ActionBar abf = ab;
		UiThreadTaskHandler.runUiTask(new Runnable() {
			public void run() {
				abf.setTitle(document1);
			}
		}, 10);

	}


	// Set Activity Title - called from onScrollStateChanged()
	private void setActivityTitle() {

		// This is true whenever at least one row is visible; only then is the title replaced,
		// otherwise just the subtitle changes.
		boolean showTitle = mLayoutManager.findLastVisibleItemPosition() > -1;

		MainActivity ma = (MainActivity) getActivity();
		ActionBar ab = null;
		if(ma != null) {
			ab = ma.getSupportActionBar();
		}

		if(ab == null) {
			return;
		}

		if(mViewModel == null) {
			mViewModel = getViewModel();
		}

		Book book_resource = mViewModel.getBook();
		if (book_resource == null) {
			return;
		}

		int chapterId = mViewModel.mChapterId;

		// Prefix the subtitle with the English version in use
		String sSubtitle;
		// Version 0 has no prefix, 1 gives "KJV " and any other value "WEB ", e.g. "KJV <title>
		// 3".
		if(BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) {
			sSubtitle = "";
		}
		else if(BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_KJV) {
			sSubtitle = "KJV ";
		}
		else {
			sSubtitle = "WEB ";
		}

		String sBook = sSubtitle + book_resource.title + ' ' + String.valueOf(chapterId);

		String szBook = book_resource.titleGeezShort;
		if (book_resource.chapters > 1) {
			szBook += ' ' + String.valueOf(chapterId);
		}

		sSubtitle = sBook;

		ActionBar abf = ab;
		String sSubtitlef = sSubtitle;
		String szBookf = szBook;

		UiThreadTaskHandler.runUiTask(new Runnable() {
			public void run() {
				abf.setSubtitle(Constants.SPACER + sSubtitlef);

				if (showTitle == true) {
					final SpannableString document =
							new SpannableString(Constants.SPACER + szBookf);
					document.setSpan(new TypefaceSpan(BibleApp.instance, Constants.TITLE_FONT), 0, document.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					abf.setTitle(document);
					// Runs inside the delayed task, so it replaces the title set just above with
					// the visible verse range after a further 10 ms.
					showVisibleVersesVerseNumberRange();
				}
			}
		}, 100);


		if(mViewModel == null) {
            mViewModel = getViewModel();
        }

        if (mViewModel != null) {
            // The flag is reset to 0 before the task starts, so later scroll stops write no more
            // history until a chapter, version or scroll change sets it again.
            if (mViewModel.mSaveHistoryId == 1
                    || mViewModel.mSaveHistoryId == 2) {
                int updateHistoryId = mViewModel.mSaveHistoryId;

                // reset it
                mViewModel.mSaveHistoryId = 0;

                // The verse id is copied here because the task runs later on another thread, while
                // mSelectedVerseId keeps changing as the user scrolls.
                final int selectedverseid = mViewModel.mSelectedVerseId;
				new saveUpdateHistoryVerseTask(selectedverseid, updateHistoryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            }
        }
	}




    // Load Previous chapter
    private void loadPreviousChapter() {
        if(mViewModel == null) {
            mViewModel = getViewModel();
        }

        int bookId = mViewModel.mBook.id;
        int newVerse=0;

        // Go back 1 chapter
        int newChapter = mViewModel.mChapterId - 1;

        // Stepping back from chapter 1 of book 1 or lower wraps to chapter 1 of book 40. Otherwise
        // stepping back from chapter 1 moves to the last chapter of the book before, e.g. book 2
        // chapter 1 goes to book 1, chapter book1.chapters.
        if(bookId <= 1) {
            if(newChapter < 1) {
            	// Reached first chapter of first Book, so HOP to chapter 1 of book 40
                newChapter = 1;
                bookId = 40;     // Book 40= 'Matt'
                mViewModel.mBook = BibleApp.instance.getBookFromMasterList(bookId);
            }
        }
        else {
            if(newChapter < 1) {
                mViewModel.mBook = BibleApp.instance.getBookFromMasterList(--bookId);
                newChapter = mViewModel.mBook.chapters;

            }
        }

        mViewModel.mChapterId = newChapter;
        
        // Verse 0 with tagged 0 makes readSelectedVerseTask look up the chapter by book and
        // chapter only.
        VerseStub vs = VerseStub.Create(bookId, newChapter, newVerse);
        vs.tagged=0;
        
        // save the new chapter to history so next time we can re-display where user left off
        mViewModel.mSaveHistoryId = 2;

        mViewModel.setDataNeedsLoading(true);
        
        // look up the first verse of this chapter, then reload
        new readSelectedVerseTask(MainActivityFragment.this, vs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    
    
    private void loadNextChapter() {
        
    	if(mViewModel == null) {
            mViewModel = getViewModel();
        }
        
        int newVerse=0;
        int newChapter = mViewModel.mChapterId + 1;
        int bookId = mViewModel.mBook.id;

        // Stepping past chapter 22 of book 66 or later wraps to book 1 chapter 1; any other step
        // past a book's last chapter moves to chapter 1 of the next book id.
        if(bookId >= 66 && newChapter > 22) {
            // Reached last chapter of last Book, so HOP to first book, first chapter
            bookId = newChapter = 1;
            mViewModel.mBook = BibleApp.instance.getBookFromMasterList(bookId);
        }
        else if(newChapter > mViewModel.mBook.chapters) {
            // we've picked a new book, so reset chapter_index to the start
            mViewModel.mBook = BibleApp.instance.getBookFromMasterList(++bookId);
            newChapter = 1;
        }

        mViewModel.mChapterId = newChapter;

        VerseStub vs = VerseStub.Create(bookId, newChapter, newVerse);
        vs.tagged=0;
        
        // save the new chapter to history so next time we can re-display where user left off
        mViewModel.mSaveHistoryId = 2;

        mViewModel.setDataNeedsLoading(true);

        // look up the first verse of this chapter, then reload
        new readSelectedVerseTask(MainActivityFragment.this, vs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    
    
    // Another activity has specified what we need to load up
    private void onChangeNewContent(int bookId, int chapterId, int verseId) {

        if(mViewModel == null) {
            mViewModel = getViewModel();
        }

        // No verse given, so look up the first verse of the given chapter
        VerseStub vs = null;
        // A verse id below 1 means none was given, so the first verse of the chapter is looked up
        // in the background; otherwise the id is used directly.
        if(verseId < 1) {
            vs = VerseStub.Create(bookId, chapterId, 0);
            vs.tagged=0;
        }
        else {
            mViewModel.mSelectedVerseId = verseId;
        }
       
        // The last verse id of the current translation bounds the "more verses below" check in
        // recyclerViewListScrolled().
        mViewModel.mBibleLastVerseId = VersesDataSource.lastVerseIdForTranslation();
        mViewModel.setDataNeedsLoading(true);
        mAdapter.setBibleVersion(BibleApp.currentBibleVersion);

        if(vs != null) {
            new readSelectedVerseTask(this, vs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
        else {
            // Restart the view with verse id mViewModel.mSelectedVerseId
            mAdapter.clear();
            new initializeLoadVersesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

            // FINALY record user data so in future we can re-start the app at the same place,
            mViewModel.saveUserSelection();
        }
    }

    
    // Switch the displayed Bible version
    public void ChangeBibleVersion(int langNum)
    {
        int currLang = BibleApp.currentBibleVersion;

        // Sanity..
        if(currLang == langNum) {
            return;
        }

       
        if(mViewModel == null) {
            mViewModel = getViewModel();
        }

        if(langNum == BibleApp.BIBLE_VERSION_GEEZ) {
            // mPrevEngVersion always ends up holding the latest non-zero version: leaving a
            // non-zero version for 0 records the one being left, and choosing a non-zero version
            // records that one.
            mViewModel.mPrevEngVersion = BibleApp.currentBibleVersion;    // keep a record of what translation was previously being used
        }
        else {
            mViewModel.mPrevEngVersion = langNum;
        }

        BibleApp.currentBibleVersion = langNum;

        if(mUserdata == null) {
            mUserdata = new UserData(getContext());
        }

        mUserdata.put("bibleVersion", langNum);

        mViewModel.mBibleLastVerseId = VersesDataSource.lastVerseIdForTranslation();

        mViewModel.mSaveHistoryId = 1;
        mViewModel.setDataNeedsLoading(true);    // force a re-load from database

        VerseStub vs = null;
        // Only a switch to or from version 0 looks the position up again, by verse number when a
        // verse is visible (tagged 1) or as the first verse of the chapter (tagged 0). A switch
        // between two non-zero versions reloads around the unchanged mSelectedVerseId.
        if(currLang == BibleApp.BIBLE_VERSION_GEEZ || langNum == BibleApp.BIBLE_VERSION_GEEZ) {	// reloading
            // if no verse currently visible, then show the first verse of the chapter
            Verse topverse = getTopVisibleVerse();
            if(topverse == null) {
                vs = VerseStub.Create(mViewModel.mBook.id, mViewModel.mChapterId, 0);
                vs.tagged=0;
            }
            else {
                vs = VerseStub.CreateFromVerse(topverse);
                vs.tagged=1;
            }
        }

        // Tell our adapter which version we need to display verses for
        mAdapter.setBibleVersion(langNum);

        if(vs != null) {
            new readSelectedVerseTask(MainActivityFragment.this, vs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            // Restart the view with new language...
            mAdapter.clear();
            new initializeLoadVersesTask(MainActivityFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

            // FINALY record user data so in future we can re-start the app at the same place,
            mViewModel.saveUserSelection();
        }
    }

    

	private void setupRecyclerViewScrolling() {
		final ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first, so the scroll to the selected verse runs once per call, after the
				// next layout pass. The observer it was added to holds it unless that one was merged
				// into the window's when the view was attached. A list detached in between (another
				// screen replaced the reader) is not scrolled and sets no title.
				(vto.isAlive() ? vto : mRecyclerView.getViewTreeObserver()).removeOnGlobalLayoutListener(this);
				if(ViewCompat.isAttachedToWindow(mRecyclerView)) {
					makeSelectedVerseVisible();	// let's wait till all the views have been layed out..
				}
			}
		});
	}



	/**
     * Once the list contents has loaded,
     * make the selected verse visible... 
     */
    private void makeSelectedVerseVisible() {
    	if(mAdapter == null) {
    		return;
    	}
    
        if(mViewModel == null) {
            mViewModel = getViewModel();
        }
        
        // Display the screen at the verse we desire being selected..
        int pos = 0;
        // With no selected verse the list scrolls to the first row.
        if(mViewModel.mSelectedVerseId > 0) {
            pos = mAdapter.getVersePosition(mViewModel.mSelectedVerseId);
        }

        Verse verse = (Verse)mAdapter.getItem(pos);
        if(verse != null) { // save newly selected verse number
            mViewModel.saveVerseNumber(verse.verseNum);
        }

        mLayoutManager.scrollToPositionWithOffset(pos, 0);

		UiThreadTaskHandler.runUiTask(new Runnable() {
			public void run() {
				setActivityTitle();
			}
		}, 100);
    }


	/**
     * onStart is called after onCreate(...) or after onRestart 
     */
    @Override
    public void onStart() 
    {
    	super.onStart();
    	
    	MainActivity ma = (MainActivity) getActivity();
    	if (ma == null)
    		return;
    	
    	if(mViewModel == null) {
            mViewModel = ma.getViewModel();
        }

    	// Store the context, so later we can get back and handle any onclick() callbacks
    	mAdapter.setMainActivityCallbackListener(ma);

    	ActionBar ab = ma.getSupportActionBar();
    	if(ab != null) {
	    	ab.setIcon(R.drawable.icon);
	    	ab.setDisplayHomeAsUpEnabled(false);
    	}
    	
    	if(mUserdata == null) {
        	mUserdata = new UserData(ma);
    	}

    	// hide the top toolbar until user scrolls the screen
		if(mUserdata.getBool("hideToolbarOnScroll") == true) {
			ma.enableScrollFlags(true);
		}

    }

 
    
    @Override
    public void onResume() 
    {
		// The toolbar and bottom toolbar are set before super.onResume().
		MainActivity ma = (MainActivity) getActivity();
		if(ma != null) {
			ma.handleToolbarAndMenuVisibility(true);
            ma.setBottomToolbarVisibility(false);
		}

    	super.onResume();

		if(ma != null && ma.webViewOpened == true) {
			ma.setDefaultNightMode(true);
		}
		
		if(ma != null) {
			// Pending content is handled once and then cleared, so a later resume does not reload
			// it.
			NewContentData ncd = ma.getNewContentData();
			if(ncd != null) {
				onChangeNewContent(ncd.mBookId, ncd.mChapterId, ncd.mVerseId);
				ma.clearNewContentData();
			}
		}
	}
    
    
    @Override
    public void onPause() 
    {
   		super.onPause();

   		MainActivity ma = (MainActivity) getActivity();

    	if(ma != null) {
    		// Don't allow the user to drag the drawer in and change things from underneath
    		ma.mDrawerLayout.setDrawerLockMode(ma.mDrawerLayout.LOCK_MODE_LOCKED_CLOSED);

	    	// Pausing for a share only clears the flag and leaves the action mode and scroll flags
	    	// as they are.
	    	if(ma.shareProviderStarted == true) {
				ma.shareProviderStarted = false;
			}
    		else {
	    		// Reset here; onActivityCreated() forces a reload when it finds this set.
	    		MainActivity.bookmarksCleared = false;

				ma.endActionMode();

				if(mUserdata == null) {
						mUserdata = new UserData(ma);
				}

				if(mUserdata.getBool("hideToolbarOnScroll") == true) {
					ma.enableScrollFlags(false);
				}

	    	}
    	}
    	
       
    }
    
      
    /**
     * Saves or updates the history entry for the selected verse in the background
     */
    private static class saveUpdateHistoryVerseTask extends AsyncTask<Void, Void, String>
    {
    	/**
    	 * Holds only ids, no reference to the fragment, so it can outlive it.
    	 */
    	private final int selectedVerseId;
    	private final int saveHistoryId;


		saveUpdateHistoryVerseTask(int verseid, int historyid) {
    		selectedVerseId = verseid;
    		saveHistoryId = historyid;
		}
    	
    	@Override
    	protected String doInBackground(Void... params) 
    	{
			Verse verse = VersesDataSource.getVerseFromId(selectedVerseId);
    		int currlang = BibleApp.currentBibleVersion;
    		if(verse != null) {
    			// 1 saves a new history entry; any other value updates the existing one.
    			if(saveHistoryId == 1) {
    				HistoryDataSource.saveHistoryFromVerse(verse, currlang);
    			}
    			else {
    				HistoryDataSource.updateHistoryItemFromVerse(verse, currlang);
    			}
    		}
    		
    		return null;
   		}
    } 

	   
    
    /**
     * Loads the verse list in the background
     */
    private static class initializeLoadVersesTask extends AsyncTask<Void, Void, String> 
    {
        /**
         * A weak reference, so a pending load does not keep a destroyed fragment alive.
         */
        private final WeakReference<MainActivityFragment> fragmentReference;

        initializeLoadVersesTask(MainActivityFragment context) 
        {    
            fragmentReference = new WeakReference<MainActivityFragment>(context);
        }

        @Override
        protected String doInBackground(Void... params) 
        {
        	MainActivityFragment fragment = fragmentReference.get();
        	FragmentActivity fa = fragment != null ? fragment.getActivity() : null;
            // A finishing activity cancels the task, and AsyncTask then calls onCancelled()
            // instead of onPostExecute(), so the adapter is not refilled.
            if(fa == null || fa.isFinishing() == true) { // back button?
            	this.cancel(true);
            	return null;
            }
            
        	// The verse list is read off the main thread; the adapter is refilled in
        	// onPostExecute().
        	fragment.mViewModel.loadVerseList();

            return null;
        }

        @Override
        protected void onPostExecute(String result) 
        {
        	MainActivityFragment fragment = fragmentReference.get();
            if (fragment != null)
            	fragment.loadVersesTaskCompleted();
        }
        
    }    
    

    // Called after the verse list has been loaded
    private void loadVersesTaskCompleted() {

        MainActivity ma = (MainActivity) getActivity();
    	if(ma == null || ma.isFinishing() == true) {
    		return;
    	}

    	if(mViewModel == null) {
            mViewModel = getViewModel();
        }

    	// A missing adapter is created with the activity and the loaded list; an existing one is
    	// refilled with the list.
    	if(mAdapter == null) 
    	{
        	mAdapter = new MainContentAdapter(ma, mViewModel.getVerseList());
    	}
    	else {
    		mAdapter.setMainActivityCallbackListener(ma);
    		mAdapter.setItems(mViewModel.getVerseList());
    	}

    	ma.enableBookmarksButton();

		setupRecyclerViewScrolling();
   	}


   
    /**
     * Looks up the verse id for a book / chapter (/ verse) in the background
     */
    private static class readSelectedVerseTask extends AsyncTask<Void, Void, int[]> 
    {
        private final WeakReference<MainActivityFragment> fragmentReference;
        private final VerseStub verseStub;

        readSelectedVerseTask(MainActivityFragment context, VerseStub _vs) 
        {    
            fragmentReference = new WeakReference<MainActivityFragment>(context);
            verseStub = _vs;
        }

        @Override
        protected int[] doInBackground(Void... params) 
        {
        	MainActivityFragment fragment = fragmentReference.get();
        	if(fragment == null)
        		return null;

			int verseId;
        	// tagged 0 looks up the chapter by book and chapter; any other value also uses
        	// verseNum.
        	if(verseStub.tagged == 0)
        		verseId = VersesDataSource.getBookChapterVerseIdForChapterId(verseStub.bookId, verseStub.chapterId);
        	else
        		verseId = VersesDataSource.getBookChapterVerseIdForVerseNum(verseStub.bookId, verseStub.chapterId, verseStub.verseNum);

            // Always a single id; readSelectedVerseTaskCompleted() accepts only a one-element
            // array.
            return new int[]{verseId};
        }

        @Override
        protected void onPostExecute(int[] verseIds) 
        {
        	MainActivityFragment fragment = fragmentReference.get();
            if (fragment != null)
            	fragment.readSelectedVerseTaskCompleted(verseIds);
        }
    }    
      
      
    
    // Called after the selected verse id has been looked up
    private void readSelectedVerseTaskCompleted(int[] verseIds) {
    
    	// A null or wrongly sized result leaves mSelectedVerseId unchanged, but the list is still
    	// reloaded.
    	if(verseIds != null && 1 == verseIds.length) {
    		mViewModel.mSelectedVerseId = verseIds[0];
    	}

		// save the selection so next time we can re-display where user left off
		mViewModel.saveUserSelection();

		// clear the current verse list, then reload
    	mAdapter.clear();
        new initializeLoadVersesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
   }
 
}
