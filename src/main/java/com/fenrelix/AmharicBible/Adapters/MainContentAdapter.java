/*
 * Displays a flat list of Verse rows in a RecyclerView and tracks a multi-row selection over them.
 * Each row's contentId picks the layout and holder: plain headers, subtitles, cross-reference
 * subtitles and verse rows. selectView records each selected position, the row view it
 * highlighted, and how many selected verses have cross-references. removeSelection repaints those
 * views and resets all three. Sharing, bookmark toggling and tag counting read the selection in
 * SparseBooleanArray key order, which is ascending position. Stored positions index mVerseList
 * directly, so they only make sense while the list still holds the same rows.
 */
package com.fenrelix.AmharicBible.Adapters;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.Objects.VerseStub;
import com.fenrelix.AmharicBible.R;

import java.util.ArrayList;
import java.util.List;

public class MainContentAdapter extends RecyclerView.Adapter<MainContentAdapter.ViewHolder> {
	private List<Verse> mVerseList;
	private int bibleVersion;
	public MainActivityCallbackListener mListener;
	/**
	 * Selected adapter positions. Deselecting deletes the key rather than storing false, so size()
	 * is the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * The row view highlighted for each selected position, kept so removeSelection can repaint it
	 * later. Its size is what canAddSelectionItem caps at 10.
	 */
	private SparseArray<View> mOriginalSelectedViews;
	/**
	 * Indexed by Verse.tagged. Index 0 holds no colour because callers paint untagged rows
	 * transparent instead; 1 to 5 pick a bookmark colour, and any other tag value would be out of
	 * bounds.
	 */
	private static final int[] colorRes = new int[] {0, R.color.bkm_yellow, R.color.bkm_pink, R.color.bkm_purple, 
		R.color.bkm_green, R.color.bkm_blue};	
	/**
	 * Number of selected verses whose extra value (cross-reference count) is above zero.
	 * getSelectedVerseList returns an empty list while this is 0.
	 */
	public int crossRefCount = 0;
			

	public MainContentAdapter(MainActivityCallbackListener listener, List<Verse> items) {
		mVerseList = items;
		mListener = listener;
		// Starts from the app-wide version; setBibleVersion can override it, and onBindViewHolder
		// copies it into each holder.
		bibleVersion = BibleApp.currentBibleVersion;
		mSelectedItemsIds = new SparseBooleanArray();		
		mOriginalSelectedViews = new SparseArray<View>();

	}

	public void setMainActivityCallbackListener(MainActivityCallbackListener listener) {
		mListener = listener;
	}
	
	public List<Verse> getVerseList() {
		return mVerseList;
	}
	
	/**
	 * Clears the list object itself, so the list the caller passed in is emptied as well.
	 */
	public void clear() {
		if (mVerseList != null) {
			mVerseList.clear();
			this.notifyDataSetChanged();
		}
	}

	public void setBibleVersion(int version) {
		bibleVersion = version;
	}

	public void setItems(List<Verse> itemList) {
		mVerseList = itemList;
		this.notifyDataSetChanged();
	}

	/**
	 * Returns null instead of throwing for out-of-range positions, for example -1 or
	 * getItemCount().
	 */
	public Object getItem(int position) {
		int itemCount = getItemCount();
		Object returnObject = null;
		if (position > -1 && position < itemCount) {
			returnObject = mVerseList.get(position);
		}
		return returnObject;
	}

	private Verse getVerseItem(int position) {
		return (Verse)getItem(position);
	}
	
	//Returns null if the position is out of range
	public Verse getVisibleItem(int position) {
		int itemCount = getItemCount();
		Verse returnObject = null;
		if (position > -1 && position < itemCount) {
			returnObject = mVerseList.get(position);
		}
		return returnObject;
	}

	//Returns 0 if the verse is not found
	public int getVersePosition(int verseId) {
		int listSize = mVerseList.size();
		for (int i = 0; i < listSize; i++) {
			if (verseId == mVerseList.get(i).id) {
				if (i > 0) {
					Verse tempBack = mVerseList.get(i-1);
					if (tempBack.bookId == mVerseList.get(i).bookId && (tempBack.contentId == 3 || tempBack.contentId == 4)) {
						i--;
					}
				}
				return i;
			}
		}
		return 0;
	}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
		// Read every time a holder is created. Unlike NoteBooksListAdapter, the value is not
		// checked against the min/max font size.
		int fontsize = new UserData(BibleApp.instance).getInt("contentFontSize");
        // View types come from getItemViewType: 0 from contentId 0, 1 from contentId 1, 2 from
        // contentId 3 and 3 from contentId 4. Both 4 and 5 are verse rows and use the same layout.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.verse_book_item, parent, false);
            return new HeaderViewHolder(view, fontsize);
        }
        
        else if (viewType == 1) {
            view = layoutInflater.inflate(R.layout.verse_chapter_item, parent, false);
            return new HeaderViewHolder(view, fontsize);
        }
        
        else if (viewType == 2) {
            view = layoutInflater.inflate(R.layout.verse_subtitle_item, parent, false);
            return new TitleViewHolder(view, fontsize);
        }
        
        else if (viewType == 3) {
            view = layoutInflater.inflate(R.layout.verse_subtitle_cross_ref_item, parent, false);
            return new TitleRefViewHolder(view, fontsize);
        }
        
        else if (viewType == 4) {
            view = layoutInflater.inflate(R.layout.main_content_layout_item, parent, false);
            return new VerseViewHolder(view, fontsize);
        }	

        else {
            view = layoutInflater.inflate(R.layout.main_content_layout_item, parent, false);
            return new VerseViewHolder(view, fontsize);
        }
    }

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		Verse item = getVerseItem(position);
		if (item == null) {
			return;
		}
		// Both fields must be set before showTextData, because the holders read them there.
		holder.mBibleVersion = bibleVersion;
		holder.mVerse = item;
		holder.showTextData();
		// A listener is attached only for contentId 2 and 4. A recycled holder keeps an older
		// listener, but the handler re-checks the currently bound verse, so clicks on other rows
		// do nothing.
		if (item.contentId == 2 || item.contentId == 4) {
			holder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time, not captured at bind time, so it follows
					// the row if items shift.
					int listPos = holder.getAdapterPosition();
					Verse verse = holder.mVerse;
					if (mListener != null) {
						if (verse != null && verse.contentId == 4) {
							//Subtitle XRef - Show cross-references when sub-title is clicked 
							mListener.onShowCrossReference(verse);
						}

						else if (verse != null && verse.contentId == 2) {
							//Verse XRef - Show verse actions when clicked
							mListener.onListItemChecked(listPos, v);
						}

					}
				}
			});
		}
	}

	/**
	 * Builds share text from the selected verses in position order. A heading is written whenever
	 * the book or chapter changes, with a blank line before it except at the start, and other
	 * verses go on their own line. Ge'ez headings read "short Ge'ez title, chapter (title)" and
	 * use "፤ " after the verse name. Other versions read "title chapter (KJV or WEB) - short Ge'ez
	 * title" and use ": ". Example: verses 3 and 4 of one chapter give the heading, then "3: …",
	 * then "4: …" on the next line.
	 */
	public String getVersesToShare(){
		//Get individual translation labels for verse scripture
		String verseTranslation = null;
		if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) {
			verseTranslation = null;
		}

		else if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_KJV) {
			verseTranslation = "KJV";
		}

		else {
			verseTranslation = "WEB";
		}
		
		Book currentBook = null;		
		StringBuilder bufferStr = new StringBuilder(2048);
		int totalVerses = mSelectedItemsIds.size();
		// Both start at 0, so the first verse gets a heading unless its book and chapter ids are
		// both 0.
		int lastChapter = 0, lastBook = 0;
		for (int i = 0; i < totalVerses; i++) {
			Verse verse = getVerseItem(mSelectedItemsIds.keyAt(i));
			if (verse == null) {
				continue;
			}
			if (lastChapter != verse.chapterId || lastBook != verse.bookId) {
				if (i > 0) {
					bufferStr.append("\n\n");
				}
				// The book is looked up only when the book id changes, not once per verse.
				if (currentBook == null || currentBook.id != verse.bookId) {
					currentBook = BibleApp.instance.getBookFromMasterList(verse.bookId);
				}
				if (verseTranslation == null) {
					bufferStr.append(currentBook.titleGeezShort);
					bufferStr.append(" ");
					bufferStr.append(verse.chapterId);
					bufferStr.append(" (");
					bufferStr.append(currentBook.title);
					bufferStr.append(")");
				}

				else {
					bufferStr.append(currentBook.title);
					bufferStr.append(" ");
					bufferStr.append(verse.chapterId);
					bufferStr.append(" (");
					bufferStr.append(verseTranslation);
					bufferStr.append(") - ");
					bufferStr.append(currentBook.titleGeezShort);
				}
				bufferStr.append("\n");
				lastChapter = verse.chapterId;
				lastBook = verse.bookId;
			}

			else {
				if (i > 0) {
					bufferStr.append("\n");
				}
			}

			bufferStr.append(verse.verseName);
			bufferStr.append((verseTranslation == null) ? "፤ " : ": ");
			bufferStr.append(verse.verse);
			
		}
		return bufferStr.toString();
	}
	
	/**
	 * Returns the selected verses that have cross-references (extra > 0), in position order. It
	 * skips the loop entirely when crossRefCount says none were counted.
	 */
	public List<Verse> getSelectedVerseList() {
		List<Verse> newList = new ArrayList<>();
		if (crossRefCount == 0) {
			return newList;
		}
		Verse item = null;
		int listSize = mSelectedItemsIds.size(), listPos;
		
		for (int i = 0; i < listSize; i++) {
			listPos = mSelectedItemsIds.keyAt(i);
			item = mVerseList.get(listPos);
			if (item.extra > 0) {
				newList.add(mVerseList.get(listPos));
			}
		}		
		return newList;
	}

	//View - {position, view} kept to unselect it after an action
	public void toggleSelection(int listPos, View view) {
		if (view != null && mSelectedItemsIds != null) {
			selectView(listPos, !mSelectedItemsIds.get(listPos), view);
		}
	}

	//Returns true if it available to be selected
	public boolean canAddSelectionItem(int listPos) {
		if (mOriginalSelectedViews.size() < 10) {
			return true;
		}
		//Item is already selected
		return mSelectedItemsIds.get(listPos);
	}
	
	/**
	 * Repaints each remembered view with its verse's bookmark colour, or transparent if untagged,
	 * then discards all selection state. An exception while repainting ends the loop early, but
	 * the reset below still runs.
	 */
	public void removeSelection() {
		int originalViewsCount = mOriginalSelectedViews.size(), listPos;
		int verseTag;
		Verse verse;
		View view;
		try {
			for (int i = 0; i < originalViewsCount; i++) {
				listPos = mOriginalSelectedViews.keyAt(i);
				view = mOriginalSelectedViews.get(listPos);
				verse = getVerseItem(listPos);
				verseTag = (verse != null) ? verse.tagged : 0;
				if (verseTag != 0) {
					view.setBackgroundResource(colorRes[verseTag]);
				}
				else {
					view.setBackgroundColor(0x00000000);
				}
			}
		}
		catch(Exception e) {}
		crossRefCount = 0;
		mSelectedItemsIds = new SparseBooleanArray();		
		mOriginalSelectedViews = new SparseArray<>();
	}
	
	/**
	 * When selecting, stores the position and view, counts the verse's cross-references if not yet
	 * known, bumps crossRefCount when that count is positive, and highlights the row blue. When
	 * deselecting, the bookkeeping is undone, crossRefCount is kept from going below zero, and the
	 * bookmark background is restored.
	 */
	private void selectView(int listPos, boolean value, View view) {
		int verseTag;
		if (view == null) {
			return;
		}
		if (value) {			
			mSelectedItemsIds.put(listPos, true);
			mOriginalSelectedViews.put(listPos, view);
			Verse verse = mVerseList.get(listPos);
			// A negative extra means not yet counted. The database result is cached on the Verse,
			// so each verse is queried once.
			if (verse.extra < 0) {
				verse.extra = VersesDataSource.countCrossReferencesForVerse(verse);
			}
			if (verse.extra > 0) {
				++crossRefCount;
			}
			try {
				view.setBackgroundResource(R.color.blue_200);
			}
			catch (Exception e) {}
		}

		else {
			mSelectedItemsIds.delete(listPos);
			mOriginalSelectedViews.delete(listPos);
			if (mVerseList.get(listPos).extra > 0 && crossRefCount > 0) {
				--crossRefCount;
			}
			verseTag = mVerseList.get(listPos).tagged; 
			try {
				if (verseTag != 0) {
					view.setBackgroundResource(colorRes[verseTag]);
				}
				else {
					view.setBackgroundColor(0x00000000);
				}
			}
			catch (Exception e) {}
		}
	}

	public int getSelectedCount() {
		int count = (mSelectedItemsIds == null) ? 0 : mSelectedItemsIds.size();
		// An empty selection also forces crossRefCount back to 0, keeping the two consistent.
		if (count == 0) {
			crossRefCount = 0;
		}
		return count;
	}

	/**
	 * Reads the encoding from toggleBookmarkForSelectedVerses: a value of 0 or more is a newly
	 * tagged position and gets black text, a negative value marks position -value as untagged and
	 * gets white text. Only rows with a holder on screen change. Example: {5, -7} makes row 5
	 * black and row 7 white.
	 */
	public void toggleTextColorOfSelectedVerses(RecyclerView recyclerView, int[] dataList) {
		int listPos;
		try {
			for (int currentValue : dataList) {
				listPos = (currentValue < 0) ? -currentValue : currentValue;
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(listPos);
				if (holder != null && holder instanceof VerseViewHolder) {
					VerseViewHolder verseHolder = (VerseViewHolder)holder;
					int colorId = (currentValue > -1)? R.color.black: R.color.white;
					verseHolder.mTextView.setTextColor(ContextCompat.getColor(verseHolder.mView.getContext(), colorId));
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Toggles each selected verse: a tagged verse goes to 0 and an untagged one gets tag. The
	 * in-memory Verse is updated and all changes are saved in one database call. In night mode it
	 * returns the encoded positions for toggleTextColorOfSelectedVerses, otherwise null. Example:
	 * tag 3 with position 4 tagged and position 6 untagged gives {-4, 6}.
	 */
	public int[] toggleBookmarkForSelectedVerses(int tag) {
		int[] verseTags = null;
		int bookmarkTag, listPos;
		int listSize = mSelectedItemsIds.size();
		List<VerseStub> verseList = new ArrayList<>();
		Verse verse;
		boolean usingNightMode = BibleApp.instance.getNightMode();
		if (usingNightMode) {
			verseTags =  new int[listSize];
		}
		for (int i = 0; i < listSize; i++) {
			listPos = mSelectedItemsIds.keyAt(i);
			verse = mVerseList.get(listPos);
			//Toggle the tags - tagged verses are cleared, the others get the given tag
			bookmarkTag = (verse.tagged > 0) ? 0 : tag;
			VerseStub stub = VerseStub.CreateFromVerse(verse);
			stub.tagged = bookmarkTag;
			verseList.add(stub);
			verse.tagged = bookmarkTag;
			if (usingNightMode) {
				verseTags[i] = (bookmarkTag > 0) ? listPos : -listPos;
			}
		}

		if (verseList.size() > 0) {
			VersesDataSource.updateBookmarksForList(verseList, bibleVersion);
		}

		return verseTags;
	}

	/**
	 * Counts the selected verses that are currently untagged.
	 */
	public int countNewTags() {
		int tagCount = 0;
		int listSize = mSelectedItemsIds.size();
		for (int i = 0; i < listSize; i++) {
			if (mVerseList.get(mSelectedItemsIds.keyAt(i)).tagged == 0) {
				tagCount++;
			}
		}
		return tagCount;
	}

	@Override
	public int getItemCount() {
		if (mVerseList == null || mVerseList.size() == 0) {
			return 0;
		}

		return mVerseList.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Guards against calling get on an empty or null list.
		if (mVerseList == null || mVerseList.size() == 0) {
			return 0;
		}

		Verse verse = mVerseList.get(position);		

		if (verse.contentId == 0) {
			return 0;
		}

		else if (verse.contentId == 1) {
			return 1;
		}

		else if (verse.contentId == 3) {
			return 2;
		}

		else if (verse.contentId == 4) {
			return 3;
		}

		else if (verse.verseNum == 0) {
			return 4;		
		}

		else {
			return 5;
		}
	}
	
	/**
	 * Base holder that finds one TextView by id and sets the font and DIP size once at creation.
	 * mVerse and mBibleVersion are replaced on every bind.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final View mView;
		final TextView mTextView;
		Verse mVerse;
		final int mTextSize;
        int mBibleVersion;

		ViewHolder(View view, int textFieldId, int textSize) {
			super(view);
			mView = view;
			mTextSize = textSize;
			mTextView = mView.findViewById(textFieldId);
			mTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
		}

		void showTextData() {
			mTextView.setText(mVerse.verse);
		}
	}

	static class VerseViewHolder extends ViewHolder {
		/**
		 * Remembers the tag painted on this recycled view. A later untagged verse then resets the
		 * background and, in night mode, the white text.
		 */
		int mTagId = 0;

		VerseViewHolder(View view, int textSize) {
			super(view, R.id.verse_text, textSize);
		}

		@Override
		void showTextData() {
			boolean usingNightMode = BibleApp.instance.getNightMode();

			//We do this so that when the view is used for something else, it is not tagged
			if (mVerse.tagged != 0) {
				mView.setBackgroundResource(colorRes[mVerse.tagged]);
				mTagId = mVerse.tagged;
				if (usingNightMode) {
					mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.black));
				}
			}

			else if (mTagId > 0) {
				mView.setBackgroundResource(R.color.transparent);
				mTagId = 0;
				if (usingNightMode) {
					mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
				}
			}

			else {
				mView.setBackgroundResource(R.color.transparent);
			}
			// contentId 5 shows the raw text. Other rows are prefixed with verseName plus "፤ " for
			// Ge'ez or ". " otherwise, for example "3. text".
			String verseContent = (mVerse.contentId != 5) ?
					((mBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) ?
							String.format("%s፤ %s", mVerse.verseName, mVerse.verse) : String.format("%s. %s", mVerse.verseName, mVerse.verse)) :
					mVerse.verse;

			mTextView.setText(verseContent);
		}
	}

	static class HeaderViewHolder extends ViewHolder {
		HeaderViewHolder(View view, int textSize) {
			super(view, R.id.title, textSize);
		}
	}

	static class TitleViewHolder extends ViewHolder {
		TitleViewHolder(View view, int textSize) {
			super(view, R.id.title, textSize);
		}
	}

	static class TitleRefViewHolder extends ViewHolder {
		TitleRefViewHolder(View view, int textSize) {
			super(view, R.id.title, textSize);
		}

		@Override
		void showTextData() {
			// Every " (" becomes a line break plus "(", so "Title (Ref)" shows as two lines.
			mTextView.setText(mVerse.verse.replace(" (", "\n("));
		}
	}
}
