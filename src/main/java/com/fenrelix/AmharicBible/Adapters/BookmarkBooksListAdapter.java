/*
 * Shows bookmarked Bible books as RecyclerView rows, each with the book's Ge'ez title in the
 * VG_FONT typeface and its English title, both sized from the stored contentFontSize. A tap
 * reports the row's book id to the SelectBibleBookContentListener. The adapter holds the caller's
 * list by reference, so setListItems swaps it and clear empties the caller's own list, each
 * followed by a full refresh.
 */
package com.fenrelix.AmharicBible.Adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class BookmarkBooksListAdapter extends RecyclerView.Adapter<BookmarkBooksListAdapter.ViewHolder> {

    private SelectBibleBookContentListener mListener;
    private List<Book> mBooks;

    /**
     * Stores the given list itself, not a copy. Either argument may be null: getItemCount treats a
     * null list as empty, and clicks are ignored while the listener is null.
     */
    public BookmarkBooksListAdapter(SelectBibleBookContentListener listener, List<Book> items) {
        mBooks = items;
        mListener = listener;
    }

    public void setContentChangeListener(SelectBibleBookContentListener listener) {
        mListener = listener;
    }

    public void setListItems(List<Book> items) {
        mBooks = items;
        notifyDataSetChanged();
    }

    public void clear() {
        if (mBooks != null) {
            mBooks.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The font size is read from UserData each time a holder is created. Holders made after
        // the setting changes use the new size, while recycled existing holders keep the size they
        // were built with.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookmark_books_item, parent, false);
        UserData userData = new UserData(BibleApp.instance);
        //set the contentFontSize to layout
        int fontSize = userData.getInt("contentFontSize");
        return new ViewHolder(view, fontSize);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mBook = mBooks.get(position);
        holder.showTextData();
        // The listener reads holder.mBook when the tap happens, not when the listener is attached.
        // A recycled holder therefore reports the book it is bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface that an item has been selected.
                    mListener.onBookSelected(holder.mBook.id);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if (mBooks == null) {
            return 0;
        }
        return mBooks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView geezTextView;
        final TextView engTextView;
        Book mBook;

        ViewHolder(View view, int fontSize) {
            super(view);
            mView = view;
            geezTextView = view.findViewById(R.id.bm_geeztitle);
            engTextView = view.findViewById(R.id.bm_engtitle);
            geezTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
            geezTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            engTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        }

        void showTextData() {
            geezTextView.setText(mBook.titleGeez);
            engTextView.setText(mBook.title);
        }

    }
}
