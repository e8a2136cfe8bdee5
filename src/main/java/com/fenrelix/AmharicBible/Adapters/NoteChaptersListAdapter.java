/*
 * Lists one book's notes; each row shows a chapter label and a preview of at most 100 characters,
 * and a tap sends the Note to the listener. When the stored bibleVersion is Ge'ez, the label is
 * the Ge'ez chapter word plus the chapter number. Otherwise it is the book title plus the number.
 * In that case mBook must already be set, by setListItems or updateBookInfo, before rows are
 * bound. The font size is read once and not range-checked here.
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
import com.fenrelix.AmharicBible.Objects.Note;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class NoteChaptersListAdapter extends RecyclerView.Adapter<NoteChaptersListAdapter.ViewHolder> {
	private List<Note> mNotes;
	private NoteSelectedListener mListener;
	private int textSize;
	private UserData mUserdata;
	private Book mBook;
    private String geezChapterName;

	public NoteChaptersListAdapter(NoteSelectedListener listener, List<Note> items) {
		mNotes = items;
		mListener = listener;
		mUserdata = new UserData(BibleApp.instance);
		textSize = mUserdata.getInt("contentFontSize");
        geezChapterName = BibleApp.instance.getString(R.string.chapter_name_geez);
	}

	public void updateBookInfo(int bookId) {
		mBook = BibleApp.instance.getBookFromMasterList(bookId);
	}

	public void setNoteSelectedListener(NoteSelectedListener listener) {
		mListener = listener;
	}

	public boolean hasValidListener() {
		return mListener != null;
	}

	@Override
	public int getItemCount() {
		return mNotes == null ? 0 : mNotes.size();
	}

	public void setListItems(List<Note> notes) {
		mNotes = notes;
		// The book comes from the first note, so every note in the list is taken to belong to that
		// book. An empty or null list leaves the previous mBook.
		if (mNotes != null && mNotes.size() > 0) {
			mBook = BibleApp.instance.getBookFromMasterList(mNotes.get(0).bookId);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_verses_item, parent, false);
		return new ViewHolder(view, textSize);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		Note note = mNotes.get(position);
		holder.mNote = note;
		String chapName;
		// The version comes from stored user data on each bind, not from
		// BibleApp.currentBibleVersion.
		if (mUserdata.getInt("bibleVersion") == BibleApp.BIBLE_VERSION_GEEZ) {
			chapName = geezChapterName + " " + note.chapterId;
		}

		else {
			chapName = mBook.title + " " + note.chapterId;
		}
		holder.showTextData(chapName, truncatedNote(note.note));

		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onChapterNoteSelected(holder.mNote);
				}
			}
		});
	}

	/**
	 * Trims the note and turns newlines into spaces. A note longer than 100 characters keeps its
	 * first 100, trimmed, plus "....", so 130 characters give at most 104. Null becomes an empty
	 * string.
	 */
	private String truncatedNote(String originalNote) {
		//We want to ensure we don't show too many characters for a preview
		if (originalNote != null) {
			originalNote = originalNote.trim().replace("\n", " ").replaceAll("  ", " ");
			if (originalNote.length() > 100) {
				originalNote = originalNote.substring(0, 100).trim() + "....";
			}
		}
		else {
			originalNote = "";
		}
		return originalNote;
	}
	
	static class ViewHolder extends RecyclerView.ViewHolder {
		final View mView;
		final TextView noteTextView, chapterTextView;
		Note mNote;

		/**
		 * Both text views get the custom typeface and the same DIP size, set once per holder.
		 */
		ViewHolder(View view, int textSize) {
			super(view);
			mView = view;
			chapterTextView = mView.findViewById(R.id.bm_chapter_id);
			noteTextView = view.findViewById(R.id.bm_verse_text);
			chapterTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
			noteTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
			noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			chapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}

		void showTextData(String chapterName, String notePreview) {
			chapterTextView.setText(chapterName);
			noteTextView.setText(notePreview);
		}
	}
}
