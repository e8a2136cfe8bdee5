/*
 * Shows a list of book titles and tracks which book is current, highlighting its row and reporting
 * taps as book ids. Row positions become book ids through getBookId, whose offset depends on
 * mNumberOfBooks, a value the subclasses set right after the base constructor returns. Each bind
 * compares the row's id with mCurrentBookId to choose a background, with the highlight color
 * following BibleApp's night mode. A tap stores the new id, then notifies the highlight callback
 * before the content listener, each only if it is set.
 */
package com.fenrelix.AmharicBible.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.Objects.BookTitles;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public abstract class SelectBookAdapter
    extends RecyclerView.Adapter<SelectBookAdapter.ViewHolder> {
  public int mCurrentBookId;
  /**
   * Stays 0 until a subclass constructor sets it, and 0 selects the plus-40 offset in getBookId.
   */
  int mNumberOfBooks = 0;
  int mTestamentId = 1;
  private SelectBibleBookContentListener mListener;
  private final List<BookTitles> mBookTitleList;
  private OnBookHighlightedListener callback;

  SelectBookAdapter(SelectBibleBookContentListener listener,
                    List<BookTitles> bookTitlesList, int currentBookId) {
    this.mListener = listener;
    this.mCurrentBookId = currentBookId;
    this.mBookTitleList = bookTitlesList;
  }


  @Override
  public int getItemCount() {
    // A null list gives zero rows, so onBindViewHolder never reads it.
    if (mBookTitleList == null) return 0;
    return mBookTitleList.size();
  }


  // Get Book Id based on the number of books and selected index..
  private int getBookId(int index) {
    int bookId;
    // Example: with 39 books, row 0 maps to id 1 and row 38 to 39; with 27 books, row 0 maps to 40
    // and row 26 to 66.
    if (mNumberOfBooks > 30) {
      bookId = (index + 1);
    } else {
      bookId = (index + 40);
    }
    return bookId;
  }

  // Set the listener notified when a book is highlighted.
  public void setOnBookSelectedListener(OnBookHighlightedListener listener) {
    this.callback = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.books_menu_title_list_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // Bind view Data
    holder.mBookTitles = mBookTitleList.get(position);
    holder.showTextData();
    // Set highlight color if this item is selected..
    int bookId = getBookId(position);
    // Every branch sets a background because recycled row views keep the previous row's color.
    if (bookId == mCurrentBookId) {
      // Book selected.
      if (BibleApp.instance.getNightMode()) {
        holder.mView.setBackgroundResource(R.color.blueish);
      } else {
        holder.mView.setBackgroundResource(R.color.cde);
      }
    } else {
      holder.mView.setBackgroundResource(R.color.transparent);
    }

    // Add listener events.
    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads the position at click time, since the bound position can be stale once rows move.
        int position = holder.getAdapterPosition();
        mCurrentBookId = getBookId(position);
        if (callback != null) {
          callback.onBookHighlighted(mCurrentBookId);
        }

        // pass the book id to the fragment.
        if (mListener != null) {
          mListener.onBookSelected(mCurrentBookId);
        }
      }
    });
  }

  // # ViewHolder
  static class ViewHolder extends RecyclerView.ViewHolder {

    final View mView;
    final TextView mTitleTextView;
    final TextView mSubtitleTextView;
    BookTitles mBookTitles;

    ViewHolder(View view) {
      super(view);
      mView = view;
      mTitleTextView = view.findViewById(R.id.book_title_item);
      // The font is set once per holder here rather than on every bind.
      mTitleTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
      mSubtitleTextView = view.findViewById(R.id.book_subtitle_item);
    }

    void showTextData() {
      mTitleTextView.setText(mBookTitles.title);
      mSubtitleTextView.setText(mBookTitles.subTitle);
    }
  }

  // # OnBookHighlightedListener
  public interface OnBookHighlightedListener {
    void onBookHighlighted(int selectedBookId);
  }
}
