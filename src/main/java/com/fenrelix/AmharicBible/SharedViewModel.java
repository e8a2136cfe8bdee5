/*
 * Holds the reader's position (book, chapter, verse number and a selected verse id) and a window
 * of loaded verses. initContentViewModel restores the position from UserData, setNewValues moves
 * it, and saveUserSelection writes the same four keys back. loadVerseList fills the window around
 * mSelectedVerseId; mDataNeedsLoading lets callers skip a reload while the window is still
 * current. Callers must set mBibleLastVerseId before loading, since it bounds the end of the
 * window.
 */
package com.fenrelix.AmharicBible;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.fenrelix.AmharicBible.Database.BaseDataSource;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Verse;

import java.util.List;

public class SharedViewModel extends ViewModel {

    private List<Verse> mVerseList;

    UserData mUserData;

    private boolean mDataNeedsLoading = true;

    public Book mBook = null;
    public int mChapterId = 1;

    public int mVerseNum = 0;
    public int mPrevEngVersion;
    public int mSaveHistoryId;
    public int mSelectedVerseId;
    public int mBibleLastVerseId;


    void initContentViewModel(Context c) {

        BibleApp bibleApp = BibleApp.instance;
        if (c == null) {
            mUserData = new UserData(bibleApp);
        } else {
            mUserData = new UserData(c.getApplicationContext());
        }

        // Any stored size below MIN_FONT_SIZE is reset to DEFAULT_FONT_SIZE before the adapters
        // read contentFontSize.
        if (mUserData.getInt("contentFontSize") < Constants.MIN_FONT_SIZE) {
            mUserData.put("contentFontSize", Constants.DEFAULT_FONT_SIZE);
        }

        int bookId =  mUserData == null ? 40 : mUserData.getInt("bookId");
        mChapterId = mUserData == null ? 1 : mUserData.getInt("chapterId");
        mSelectedVerseId = mUserData == null ? 0 : mUserData.getInt("verseId");
        mVerseNum = mUserData == null ? 1 : mUserData.getInt("verseNum");

        if (bibleApp != null) {
            mBook = bibleApp.getBookFromMasterList(bookId);
        }

        // A stored chapter of 0 becomes 1. The verseId read above is then replaced by an id looked
        // up from book, chapter and verse number, so verseNum is what restores the position.
        if(mChapterId == 0){
            mChapterId = 1;
        }
        mSelectedVerseId = BaseDataSource.initSelectedVerseId(mBook.id, mChapterId, mVerseNum);

    }

    /**
     * An empty or null list forces the flag on and leaves it on, even if
     * setDataNeedsLoading(false) was called earlier.
     */
    public boolean doesDataNeedLoading() {
        if (mVerseList == null || mVerseList.size() == 0 ) {
            mDataNeedsLoading = true;
        }
        return mDataNeedsLoading;
    }

    public void setDataNeedsLoading(boolean dataNeedsLoading) {
        mDataNeedsLoading = dataNeedsLoading;
    }


    public void setBook(int bookId) {
        if (mBook == null || mBook.id != bookId) {
            mBook = BibleApp.instance.getBookFromMasterList(bookId);
        }
    }


    public Book getBook() {
        if (mBook == null) {
            initBook();
        }
        return mBook;
    }

    public int getBookId() {
        if (mBook != null) {
            return mBook.id;
        } else {
            initBook();
            return mBook.id;
        }
    }


    private void  initBook() {
        BibleApp bibleApp = BibleApp.instance;
        if (mUserData == null) {
            mUserData = new UserData(bibleApp);
        }

        if (mBook == null) {
            int bookId = mUserData.getInt("bookId");
            // Example: a stored bookId of 0 or 70 is outside 1 to 66 and loads book 40 instead.
            mBook = bibleApp.getBookFromMasterList(
                    bookId < 1 || bookId > 66 ? 40 : bookId);
        }


    }

    void setNewValues(int bookId, int chapterId, int verseId, int saveHistoryId) {
        setBook(bookId);
        mChapterId = chapterId;
        mSaveHistoryId = saveHistoryId;
        // A verseId below 1 means no verse was given. The id is then recomputed from the new book
        // and chapter using the current mVerseNum, which is not reset here.
        if (verseId < 1) {
            mSelectedVerseId = BaseDataSource.initSelectedVerseId(mBook.id, mChapterId, mVerseNum);
        } else {
            mSelectedVerseId = verseId;
        }
    }

    public void saveUserSelection() {
        if (mUserData == null) {
            mUserData = new UserData(BibleApp.instance);
        }
        mUserData.put("bookId", mBook.id);
        mUserData.put("chapterId", mChapterId);
        mUserData.put("verseNum", mVerseNum);
        mUserData.put("verseId", mSelectedVerseId);
    }

    public void saveVerseNumber(int verseNum) {
        mVerseNum = verseNum;
        // Uses mUserData directly, so initContentViewModel, initBook or saveUserSelection must
        // have run first.
        mUserData.put("verseNum", verseNum);
    }



    public List<Verse> getVerseList() {
        return mVerseList;
    }

    public void clearVerseList() {
        if (mVerseList != null) {
            mVerseList.clear();
        }
    }

    public void loadVerseList()  {

        // An unflagged window holding exactly VERSES_LOAD_COUNT verses is kept. A list of any
        // other size is reloaded on every call.
        if (!mDataNeedsLoading && mVerseList != null && mVerseList.size() == Constants.VERSES_LOAD_COUNT) {
            return;
        }

        // This empties the old list object itself, so a list returned earlier by getVerseList
        // becomes empty too.
        if (mVerseList != null) {
            mVerseList.clear();
        }

        // Load a window of 200 verses starting 50 before the selected verse
        int verseId = mSelectedVerseId - Constants.VERSES_TOP_OFFSET;

        // Example: selected verse 30 gives -20, which is clamped to 1; selected verse 120 starts
        // the window at 70. A window that would run past the last verse ends on it instead.
        if (verseId < 1) {
            verseId = 1;
        } else if (mBibleLastVerseId - verseId < Constants.VERSES_LOAD_COUNT){
            verseId = Math.max(1, mBibleLastVerseId - 199);
        }

        mVerseList = VersesDataSource.getChapterVerses(verseId, Constants.VERSES_LOAD_COUNT);

        mDataNeedsLoading = false;
    }

    @Override
    public void onCleared() {
        if (mVerseList != null && mVerseList.size() > 0) {
            mVerseList.clear();
        }
        mVerseList = null;
    }
}
