/*
 * Lists books for note browsing; each row shows the Ge'ez title and the English title at the
 * user's content font size. Tapping a row sends that book's id to the NoteSelectedListener. The
 * font size is read once in the constructor, so a change needs a new adapter.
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
import com.fenrelix.AmharicBible.Interfaces.NoteSelectedListener;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class NoteBooksListAdapter extends RecyclerView.Adapter<NoteBooksListAdapter.ViewHolder> {
	private List<Book> mBooks;
	private NoteSelectedListener mListener;
	private int textSize;

	public NoteBooksListAdapter(NoteSelectedListener listener, List<Book> items) {
		mBooks = items; 
		mListener = listener;
		textSize = new UserData(BibleApp.instance).getInt("contentFontSize");
		// Values outside MIN_FONT_SIZE..MAX_FONT_SIZE, including an unset stored value outside
		// that range, fall back to DEFAULT_FONT_SIZE.
		if (textSize < Constants.MIN_FONT_SIZE || textSize > Constants.MAX_FONT_SIZE) {
			textSize = Constants.DEFAULT_FONT_SIZE;
		}
	}

	public void setNoteSelectedListener(NoteSelectedListener listener) {
		mListener = listener;
	}

	public boolean hasValidListener() {
		return mListener != null;
	}

	@Override
	public int getItemCount() {
		return mBooks == null ? 0 : mBooks.size();
	}

	public void setListItems(List<Book> books) {
		mBooks = books;
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the list object itself, shared with the caller, and only notifies if it held items.
	 */
	public void clear() {
		if (mBooks != null) {
			int oldSize = mBooks.size();
			mBooks.clear();
			if (oldSize > 0) {
				this.notifyDataSetChanged();
			}
		}		
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {		
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_books_item, parent, false);
		return new ViewHolder(view, textSize);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.mBook = mBooks.get(position);
		holder.showTextData();
		// The book is read from the holder at click time, so a recycled holder reports the book it
		// was most recently bound to.
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBookSelected(holder.mBook.id);
				}
			}
		});
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final View mView;
		final TextView geezTextView, engTextView;
		Book mBook;

		/**
		 * Only the Ge'ez title gets the custom typeface; both titles get the same DIP size.
		 */
		ViewHolder(View view, int textSize) {
			super(view);
			mView = view;
			geezTextView = mView.findViewById(R.id.bm_geeztitle);
			geezTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
			engTextView = view.findViewById(R.id.bm_engtitle);
			geezTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			engTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}

		void showTextData() {
			geezTextView.setText(mBook.titleGeez);
			engTextView.setText(mBook.title);
		}
	}
}
