/*
 * Lets the user set up a Bible search and saves it for SearchResultsFragment to run. The three
 * spinners map positions to stored values through parallel arrays. initializeFragment pre-selects
 * those spinners and fills the text box from the values last saved in UserData. processSearch
 * reads the controls back, normalizes quotes, counts matches with SearchDataSource and retries an
 * all-words search as an exact phrase. Only when something matches does it write the parameters to
 * UserData and ask MainActivity to remove this fragment; onResume hides the bottom toolbar, and
 * onPause shows it again and closes the keyboard.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.SearchDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.R;

public class SearchWordsFragment extends Fragment {
	
	// UI Elements
	private EditText searchEditText;
	private Spinner searchTypeSpinner;
	private Spinner searchTitleSpinner;
	private Spinner bookListSpinner;
	
	// Search option labels and their stored values
	private final String[] searchWords = {"All Words", "Exact Phrase", "Any Word"};
	/**
	 * Index-aligned with searchWords: position 1 ("Exact Phrase") stores "exact", the value
	 * processSearch also uses for quoted text and for its fallback.
	 */
	private final String[] searchWordValues = {"all", "exact", "any"};
	
	private final String[] searchTitles = {"Titles Only", "Verses + Titles", "Verses Only"};
	/**
	 * Index-aligned with searchTitles; position 2 is "Verses Only", the value forced for non-Geez
	 * versions and for non-Geez text.
	 */
	private final int[] searchTitleValues = {Constants.SEARCH_TITLES, Constants.SEARCH_BOTH, Constants.SEARCH_VERSES};
	
	private final String[] searchBooks = {"Entire Bible", "Old Testament", "Books of Moses",
										  "Historical Books", "Wisdom Books", "Major Prophets", "Minor Prophets", 
										  "New Testament",  "Gospels & Acts",
										  "All Epistles", "Pauline Epistles", "Revelation"};
	
	/**
	 * firstBooks and lastBooks give the book ids for each searchBooks entry by position. For
	 * example, position 3 "Historical Books" covers books 6 to 17, and a single book such as
	 * Revelation uses 66 at both ends.
	 */
	private final int[] firstBooks = {1, 1, 1, 6, 18, 23, 28, 40, 40, 45, 45, 66};
	private final int[] lastBooks = {66, 39, 5, 17, 22, 27, 39, 66, 44, 65, 57, 66};
	
	// END OF CONSTANT DECLARATIONS

	private UserData userdata;
	
	public static SearchWordsFragment newInstance() {
		return new SearchWordsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	    // Built from BibleApp.instance, so it is available in onCreate before any view or activity
	    // callback runs.
	    userdata = new UserData(BibleApp.instance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.search_words, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	    searchEditText = view.findViewById(R.id.search_text);
	    searchTypeSpinner = view.findViewById(R.id.search_type);
	    searchTitleSpinner = view.findViewById(R.id.search_titles);
	    bookListSpinner = view.findViewById(R.id.search_books);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Retaining the instance keeps userdata and the array fields when the activity is
        // recreated.
        this.setRetainInstance(true);
        
        initializeFragment();
	}
	
	private void initializeFragment() {
	    // Initializing UI

	    final FragmentActivity activity = getActivity();

	    // Without an activity nothing is set up, including the editor listener, so the form stays
	    // unfilled.
	    if (activity == null) return;

	    // Set Search Words
	    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, searchWords);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(adapter);
       
        int searchWordsCount = searchWordValues.length;
        
        String storedSearchType = userdata.getString("searchType");
        
        // An empty stored type, or one not in searchWordValues, leaves the spinner on its first
        // entry, "All Words".
        if (storedSearchType.length() > 0) {
	        for (int i = 0; i < searchWordsCount; i++) {
	        	if (searchWordValues[i].equals(storedSearchType)) {
	        		// Set Spinner to User Default Value
	        		searchTypeSpinner.setSelection(i);
	        		break;
	        	}
	        }
        }
        
        // Initialize Search Titles Spinner
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, searchTitles);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTitleSpinner.setAdapter(adapter);
       
        int searchTitleItems = searchTitleValues.length;
        
        int storedSearchTitle = userdata.getInt("searchTitles");
        
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Matches the stored int against searchTitleValues; a value not in the array leaves the
        // first entry selected, and the keyboard is hidden only when a match is found.
        for (int i = 0; i < searchTitleItems; i++) {
        	if (searchTitleValues[i] == storedSearchTitle) {
        		// Hide input until it's time to show
        		if (imm != null) imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        		
        		// Set Spinner to User Default Value
        		searchTitleSpinner.setSelection(i);
        		break;
        	}
        }

        // Non-Geez versions search verses only
        if (BibleApp.currentBibleVersion != BibleApp.BIBLE_VERSION_GEEZ) searchTitleSpinner.setSelection(2);
        
        // Initialize Book List Spinner 
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, searchBooks);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bookListSpinner.setAdapter(adapter);
        
        int itemCount = searchBooks.length;
        
        int firstBookUserData = userdata.getInt("searchStartBookId");
        int lastBookUserData = userdata.getInt("searchLastBookId");
        
        // Both ends must match because start ids repeat; for example, 1 starts Entire Bible, Old
        // Testament and Books of Moses, and a stored 1 and 39 selects position 1, Old Testament.
        for (int i = 0; i < itemCount; i++) {
        	if (firstBooks[i] == firstBookUserData && lastBooks[i] == lastBookUserData) {
        		// Set Search Books to User Default Values
        		bookListSpinner.setSelection(i);
        		
        		break;
        	}
        }
        
        // Initializing Search Box

        String searchStr;

        if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) { // GEEZ
            searchStr = userdata.getString("searchTextGeez");

            // An empty stored text falls back to a default string resource, so the box is not
            // empty when the screen opens.
            if (TextUtils.isEmpty(searchStr)) searchStr = getString(R.string.default_search_geez);
        } else {  // ENGLISH
            searchStr = userdata.getString("searchTextEng");

            if (TextUtils.isEmpty(searchStr)) searchStr = getString(R.string.default_search_eng);
        }
        
        // Placing cursor at end of text
        searchEditText.setText(searchStr);
        // setSelection takes a character index, so passing the length puts the cursor after the
        // last character.
        searchEditText.setSelection(searchStr.length());
        searchEditText.setTypeface(TypeFaces.get(BibleApp.instance, Constants.VG_FONT));
        
        // Triggering search action on return
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action runs the search; returning false for any other
				// action leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					processSearch();
					
					return true;
				}
				
				return false;
			}        	
	        });
        
        setActivityTitle(); // Set Title and Subtitle
	}

	/**
	 * Called from the keyboard search action and from the menu item. It reads all three spinners
	 * by position, so each value array must keep the same length and order as its labels.
	 */
	private void processSearch() {
        // Saving Search State, Search Text, and Search Titles to Shared Preferences
        int searchTypePos = searchTypeSpinner.getSelectedItemPosition();
        int searchTitlesPos = searchTitleSpinner.getSelectedItemPosition();
        int booksListPos = bookListSpinner.getSelectedItemPosition();
         
        String searchType = searchWordValues[searchTypePos];

        int firstBook = firstBooks[booksListPos];
        int lastBook = lastBooks[booksListPos];

        int searchTitle = searchTitleValues[searchTitlesPos];
        String searchStr = "";
        
        // Search Text
        if (searchEditText.length() > 0) {
        	searchStr = searchEditText.getText().toString();
        }
        
        if (searchStr.isEmpty()) {
        	BibleApp.simpleInfoDialog(getActivity(), R.string.search_no_text);
        } else {
        	// Strip surrounding quotes (single or double) and search the exact phrase
        	if (searchStr.length() >= 2 && ((searchStr.startsWith("'") && searchStr.endsWith("'")) || (searchStr.startsWith("\"") && searchStr.endsWith("\"")))) {
        		searchType = searchWordValues[1];
        		searchStr = searchStr.substring(1, searchStr.length() - 1);
        	}
        	
        	// Converting double quotes to single
        	if (searchStr.contains("\"")) searchStr = searchStr.replace("\"", "'");
        	
        	// The language is judged from the typed text rather than the current Bible version,
        	// and it decides both the title rule and which text key gets saved.
        	boolean isGeezSearchText = BibleApp.geezSearchTextLanguage(searchStr);
        	
        	if (!isGeezSearchText && searchTitle != Constants.SEARCH_VERSES) searchTitle = Constants.SEARCH_VERSES; // Verses Only
        	
	        int searchCount = SearchDataSource.countVerses(firstBook, lastBook, searchStr, searchType, searchTitle);

	        // No results for all words: retry as an exact phrase
	        if (searchCount == 0 && searchType.equalsIgnoreCase(searchWordValues[0])) {
	        	searchCount = SearchDataSource.countVerses(firstBook, lastBook, searchStr, searchWordValues[1], searchTitle);
	        	
	        	if (searchCount > 0) {
	        		searchType = searchWordValues[1];
	        	}
	        }
	        
	        // Nothing is saved on zero hits, so the stored search stays as it was.
	        if (searchCount > 0) {
	        	// Save Search Words to Shared Preferences
	        	userdata.put("searchStartBookId", firstBook);
	        	userdata.put("searchLastBookId", lastBook);
	        	userdata.put("searchType", searchType);
	        	
	        	if (isGeezSearchText) {
	        		userdata.put("searchTextGeez", searchStr);
	        	} else {
	        		userdata.put("searchTextEng", searchStr);
	        	}
	        	userdata.put("searchTitles", searchTitle);
	        	
	        	// Remove this fragment to return to the search results
	        	MainActivity activity = (MainActivity) getActivity();
	        	
	        	if (activity != null) {
	        		// SearchResultsFragment reads these same keys in its onActivityCreated.
	        		activity.removeFragmentFromBackStack(this);
	        	}
	        } else {
	        	BibleApp.showError(getContext(), R.string.search_not_found, R.string.search);
	        }
        }
	}
	
	/**
	 * Sets a fixed title in TITLE_FONT and a subtitle with the version suffix, posted through
	 * UiThreadTaskHandler with a 0 argument.
	 */
	private void setActivityTitle() {
		MainActivity activity = (MainActivity) getActivity();
		ActionBar actionBar = null;
		
    	// Set Activity Title
    	if (activity != null && activity.getSupportActionBar() != null) {
    		actionBar = activity.getSupportActionBar();
    	}
		
		if (actionBar == null) return;
    	
		final ActionBar finalActionBar = actionBar;
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// The version here comes from the stored "bibleVersion" key, while
				// initializeFragment uses BibleApp.currentBibleVersion.
				int bibleVersion = userdata.getInt("bibleVersion");
				
				String sVersion = "";

				// Bible Version
				if (bibleVersion == BibleApp.BIBLE_VERSION_KJV) { 
					sVersion = " (KJV)";
				} else if (bibleVersion == BibleApp.BIBLE_VERSION_WEB) {
					sVersion = " (WEB)";
				}

				String str = activity.getString(R.string.search_words_title);
            	SpannableString s = new SpannableString(str);
            	s.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	finalActionBar.setTitle(s);
            	
            	str = activity.getString(R.string.search_words_subtitle);
            	finalActionBar.setSubtitle(str + sVersion);
			}
		};
		
		UiThreadTaskHandler.runUiTask(task, 0);
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		
		inflater.inflate(R.menu.menu_search, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	  boolean ret = true;
	  
	  switch (menuItem.getItemId()) {
	      // On this screen the search icon runs the search directly instead of opening another
	      // screen.
	      case R.id.search_menu_search:
	    	  processSearch();
	    	  
	    	  ret = true;
	        break;
	          
	      default:
	          ret = super.onOptionsItemSelected(menuItem);
	  }
	  
	  return ret;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		MainActivity activity = (MainActivity) getActivity();
		
		if (activity != null && activity.getSupportActionBar() != null) {
			ActionBar actionBar = activity.getSupportActionBar();

			if (actionBar != null) {
				actionBar.setIcon(null);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
			
			activity.handleToolbarAndMenuVisibility(false);
			// The bottom toolbar is hidden while the search form is shown, and onPause turns it
			// back on for the screen underneath.
			activity.setBottomToolbarVisibility(false);
		}
	}
	
	@Override
	public void onPause() {
		MainActivity activity = (MainActivity) getActivity();
		
		if (activity != null) {
			activity.setBottomToolbarVisibility(true);
		}
		
		// Hiding Keyboard
		hideSoftKeyboard();
		
		super.onPause();
	}
	
	/**
	 * Uses the search box's window token, so it needs searchEditText from onViewCreated; it does
	 * nothing when there is no activity or no input service.
	 */
	private void hideSoftKeyboard() {
		FragmentActivity activity = getActivity();
		
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (imm != null) {
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			}
		}
	}


}
