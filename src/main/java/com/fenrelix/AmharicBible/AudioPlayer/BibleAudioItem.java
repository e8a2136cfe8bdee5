package com.fenrelix.AmharicBible.AudioPlayer;

import android.content.Context;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;

import java.io.Serializable;

public class BibleAudioItem implements Serializable {
  private static final long serialVersionUID = -5409532016262876012L;
  public int mChapterId;
  private Book mBook;
  String path;

  // The book's id
  public int bookId() {
    return mBook == null ? 0 : mBook.id;
  }

  // The chapter id
  public int chapterId() {
    return mChapterId;
  }

  // The chapter title e.g "Chapter 1"
  String chapterTitle() {
    return mBook == null ? "" : "Chapter " + chapterId();
  }

  // The number of chapters in the book
  public int chapters() {
    return mBook.chapters;
  }

  // The book's title
  String bookTitle() {
    return mBook == null ? "" : mBook.title;
  }

  // New Instance of this class.
  public static BibleAudioItem newInstance(int bookId, int chapterId) {
    return new BibleAudioItem(bookId, chapterId);
  }

  // private Constructor.
  private BibleAudioItem(int bookId, int chapterId) {
    // A book id outside 1..66 falls back to 43, and a chapter outside 1..chapters falls back to 1.
    if (bookId < 1 || bookId > 66) bookId = 43;
    mBook = BibleApp.instance.getBookFromMasterList(bookId);
    this.mChapterId = ((chapterId > mBook.chapters) || (chapterId < 1)) ? 1 : chapterId;
    setAudioItemUrl();
  }

  // Build the mp3 file path for this book and chapter.
  private void setAudioItemUrl() {
    // Both parts are zero-padded to at least two digits: book 5 chapter 3 gives "05_03.mp3", book
    // 19 chapter 119 gives "19_119.mp3".
    path = (mBook.id < 10 ? "0" + mBook.id : "" + mBook.id) + "_" +
        (mChapterId < 10 ? "0" + mChapterId : "" + mChapterId) + ".mp3";
  }

  // return the book and chapter Title
  public String getBookChapterTitle() {
    String bookTitle;
    // A title of 8 characters or fewer goes in the brackets; a longer one is replaced by
    // mBook.name.
    if (mBook.title.length() <= 8) {
      bookTitle = mBook.titleGeezShort + " " + mChapterId + " (" + mBook.title + ")";
    } else {
      bookTitle = mBook.titleGeezShort + " " + mChapterId + " (" + mBook.name + ")";
    }
    return bookTitle;
  }

  // setup the next audio item.
  private void setupNextAudioItem() {
    int currentBookId = mBook.id;
    // At the last chapter of book 66 nothing changes, so the path stays the same.
    if (mChapterId < mBook.chapters) {
      mChapterId++;
    } else {
      if (mBook.id < 66) {
        mChapterId = 1;
        mBook = BibleApp.instance.getBookFromMasterList(currentBookId + 1);
      }
    }
    setAudioItemUrl();
  }

  // setup the previous audio item.
  private void setupPreviousAudioItem() {
    // Going back from chapter 1 moves to the last chapter of the previous book. At book 1 chapter
    // 1 nothing changes.
    if (mChapterId > 1) {
      mChapterId--;
    } else {
      if (mBook.id > 1) {
        mBook = BibleApp.instance.getBookFromMasterList(mBook.id - 1);
        mChapterId = mBook.chapters;
      }
    }
    setAudioItemUrl();
  }

  // Check if two Audio Item objects are the same.
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof BibleAudioItem)) {
      return false;
    }
    BibleAudioItem item = (BibleAudioItem) o;
    // Only the book id and chapter are compared; path is not.
    return mBook.id == item.bookId() && mChapterId == item.chapterId();
  }

  @Override
  public String toString() {
    return "AudioItem: bookId=" + bookId() + " chaptwrId=" + chapterId() + " " +
        "chapters=" + chapters() + " path=" + path;
  }


  // # Get the next AudioItem
  static BibleAudioItem getNextAudioItem(BibleAudioItem item) {
    // check if the last song is playing..
    if ((item.mBook.id >= 66) && (item.mChapterId > 21)) {
      return null;
    }

    // A new item is built so the passed item is left unchanged, and the constructor applies its
    // range checks again.
    BibleAudioItem nextItem = new BibleAudioItem(item.bookId(), item.chapterId());
    nextItem.setupNextAudioItem();
    return nextItem;
  }

  // Get the previous AudioItem from this one.
  static BibleAudioItem getPreviousAudioItem(BibleAudioItem item) {
    // check if the first song is playing..
    if ((item.bookId() <= 1) && (item.chapterId() <= 1)) {
      return null;
    }

    BibleAudioItem previousItem = new BibleAudioItem(item.bookId(), item.chapterId());
    previousItem.setupPreviousAudioItem();
    return previousItem;
  }

  // Get the file Resource name from a book id; some book ranges share one archive.
  public static String remoteAudioResourceName(int bookId) {
    // Books 31–37, 52–57 and 59–65 each share one archive. Other ids get their own, padded below
    // 10: 5 gives "05.zip", 40 gives "40.zip".
    if (bookId >= 31 && bookId <= 37) {
      return "3137.zip";
    } else if (bookId >= 52 && bookId <= 57) {
      return "5257.zip";
    } else if (bookId >= 59 && bookId <= 65) {
      return "5965.zip";
    } else if (bookId < 10) {
      return "0" + bookId + ".zip";
    } else {
      return bookId + ".zip";
    }
  }

  // get the file size of this book..
  public static int getFileSize(Context context, int bookId) {
    int[] fileSizes = context.getResources().getIntArray(R.array.file_sizes);
    // The array is indexed from 0, so book 1 reads entry 0. bookId must be between 1 and the array
    // length.
    return fileSizes[bookId - 1];
  }
}
