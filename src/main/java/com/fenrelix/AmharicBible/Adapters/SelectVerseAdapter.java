package com.fenrelix.AmharicBible.Adapters;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Grid of verse labels. A tap looks up the verse id on a background thread, then reports the book,
 * chapter and that id to the listener.
 */
public class SelectVerseAdapter
    extends RecyclerView.Adapter<SelectVerseAdapter.ViewHolder> {

  private List<String> mVerseNumbersList;
  private MainActivityCallbackListener mListener;
  private int mBookId;
  private int mChapterId;

  public SelectVerseAdapter(MainActivityCallbackListener listener,
                            List<String> verseNumbersList,
                            int bookId, int chapterId) {
    this.mListener = listener;
    this.mVerseNumbersList = verseNumbersList;
    this.mChapterId = chapterId;
    this.mBookId = bookId;
  }

  // Set a new click Listener for this verse..
  public void setContentChangeListener(MainActivityCallbackListener listener) {
    mListener = listener;
  }

  // Set an updated list of this book chapter verses..
  public void setListItems(List<String> verseNumbersList) {
    this.mVerseNumbersList = verseNumbersList;
    // Every cell is redrawn, since the new list may differ in both length and content.
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.verse_number_grid_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    holder.mTextView.setText(mVerseNumbersList.get(position));
    // Add listener events.
    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is taken at click time. It can be -1 while a row is being removed, and the
        // task's range check rejects that value.
        int pos = holder.getAdapterPosition();
        (new verseIdFromNameTask(SelectVerseAdapter.this, pos))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });
  }

  @Override
  public int getItemCount() {
    if (mVerseNumbersList == null) return 0;
    return mVerseNumbersList.size();
  }


  // # get verse id from verse name task async task callback
  private void getVerseIdTaskCompleted(int verseId) {
    if (mListener != null) {
      mListener.onChangeContent(mBookId, mChapterId, verseId, 1);
    }
  }

  /**
   * Static, so it holds no strong link to the adapter. The weak reference lets the adapter be
   * collected while the query runs.
   */
  private static class verseIdFromNameTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<SelectVerseAdapter> adapterReference;
    final int position;
    /** The list the tapped label belongs to, taken on the main thread when the task is made. */
    final List<String> verseNumbersList;
    /**
     * Stays 0 whenever the lookup is skipped, and onPostExecute still reports that 0.
     */
    int verseId = 0;

    verseIdFromNameTask(SelectVerseAdapter adapter, int position) {
      this.adapterReference = new WeakReference<>(adapter);
      this.position = position;
      this.verseNumbersList = adapter.mVerseNumbersList;
    }

    @Override
    protected String doInBackground(Void... voids) {
      SelectVerseAdapter adapter = adapterReference.get();
      // make sure the selected position is within the list. Position 0 is the "Go" cell, which
      // opens the chapter at its start (verse id 0).
      if (adapter != null && position > 0 &&
          position < verseNumbersList.size()) {
        // look up the verse id for the selected verse name.
        verseId = VersesDataSource.getVerseIdFromVerseName(adapter.mBookId,
            adapter.mChapterId, verseNumbersList.get(position));
      }
      return null;
    }

    @Override
    protected void onPostExecute(String s) {
      SelectVerseAdapter adapter = adapterReference.get();
      // Runs on the main thread. Nothing is reported if the adapter has been collected.
      if (adapter != null) adapter.getVerseIdTaskCompleted(verseId);
    }
  }

  // # ViewHolder
  static class ViewHolder extends RecyclerView.ViewHolder {
    final View mView;
    final TextView mTextView;

    ViewHolder(View view) {
      super(view);
      mView = view;
      mTextView = view.findViewById(R.id.verse_number_item);
    }
  }
}
