/*
 * Shows chapter labels in a grid and reports a tapped chapter, together with the book id fixed at
 * construction, to a content listener. Labels are displayed as given; the chapter id sent is the
 * row position, not the label text. The listener can be swapped with setContentChangeListener, and
 * because each click reads the field at click time, a swap also affects rows that are already
 * bound.
 */
package com.fenrelix.AmharicBible.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class SelectChapterAdapter
    extends RecyclerView.Adapter<SelectChapterAdapter.ViewHolder> {
  private final List<String> mChapterNumbersList;
  private SelectBibleBookContentListener mListener;
  private int mBookId;

  public SelectChapterAdapter(SelectBibleBookContentListener listener,
                              List<String> chapterNumbersList,
                              int bookId) {
    mListener = listener;
    mChapterNumbersList = chapterNumbersList;
    mBookId = bookId;
  }


  // Set the listener notified when a chapter is selected.
  public void setContentChangeListener(SelectBibleBookContentListener listener) {
    mListener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.chapter_number_grid_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    holder.mTextView.setText(mChapterNumbersList.get(position));
    // Add listener events.
    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Zero-based: the first cell sends chapter 0, and the position is read at click time in
        // case rows have moved.
        int chapterId = holder.getAdapterPosition();
        // pass the book id, and chapter Id to the fragment.
        if (mListener != null) {
          mListener.onChapterSelected(mBookId, chapterId);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return mChapterNumbersList.size();
  }

  // # ViewHolder
  static class ViewHolder extends RecyclerView.ViewHolder {

    final TextView mTextView;
    final View mView;

    ViewHolder(View view) {
      super(view);
      mView = view;
      mTextView = view.findViewById(R.id.chapter_number_item);
    }
  }
}
