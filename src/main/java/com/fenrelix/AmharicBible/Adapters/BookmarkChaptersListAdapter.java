/*
 * Lists bookmarked verses as RecyclerView rows, showing a chapter-and-verse label and the verse
 * text in the VG_FONT typeface at the stored contentFontSize. Every row's label uses the title of
 * the one book whose id was given to the constructor. In the Ge'ez version the label also gets a
 * background colour chosen by the verse's tag. A tap passes the verse's book, chapter and verse
 * ids to the SelectBibleBookContentListener.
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
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class BookmarkChaptersListAdapter extends RecyclerView.Adapter<BookmarkChaptersListAdapter.ViewHolder> {

    private SelectBibleBookContentListener mListener;
    private List<Verse> mVerses;
    private String geezChapterName;

    /**
     * Indexed by Verse.tagged, so tagged must be 0 to 5. Slot 0 holds no colour resource, and
     * setBackgroundResource(0) clears the background, so untagged verses show plain.
     */
    private static final int[] colorRes = {0, R.color.bkm_yellow, R.color.bkm_pink,
            R.color.bkm_purple, R.color.bkm_green, R.color.bkm_blue};

    private int textSize;
    private Book mBook;

    /**
     * Font size, chapter word and book are fixed here for the adapter's life. A later font change
     * or a different book needs a new adapter.
     */
    public BookmarkChaptersListAdapter(SelectBibleBookContentListener listener, List<Verse> items, int bookId) {
        mVerses = items;
        mListener = listener;
        UserData userData = new UserData(BibleApp.instance);
        textSize = userData.getInt("contentFontSize");
        geezChapterName = BibleApp.instance.getString(R.string.chapter_name_geez);
        mBook = BibleApp.instance.getBookFromMasterList(bookId);
    }

    public void setContentChangeListener(SelectBibleBookContentListener listener) {
        mListener = listener;
    }

    public void setListItems(List<Verse> items) {
        mVerses = items;
        notifyDataSetChanged();
    }

    public void clear() {
        if (mVerses != null) {
            mVerses.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookmark_verses_item, parent, false);
        return new ViewHolder(view, textSize);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mVerse = mVerses.get(position);
        // The Bible version is read from BibleApp.currentBibleVersion at bind time, so after a
        // version switch, rows change as they are rebound.
        holder.showTextData(BibleApp.currentBibleVersion, mBook.title, geezChapterName);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids come from holder.mVerse at click time, so they match the verse the
                // recycled holder currently shows.
                int bookId = holder.mVerse.bookId;
                int chapterId = holder.mVerse.chapterId;
                int verseId = holder.mVerse.id;
                if (null != mListener) {
                    // Notify the active callbacks interface that an item has been selected.
                    mListener.onVerseSelected(bookId, chapterId, verseId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mVerses == null) {
            return 0;
        }
        return mVerses.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView chapterTextView;
        final TextView verseTextView;
        Verse mVerse;

        ViewHolder(View view, int fontSize) {
            super(view);
            mView = view;
            chapterTextView = view.findViewById(R.id.bm_chapter_id);
            verseTextView = view.findViewById(R.id.bm_verse_text);
            chapterTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
            verseTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
            verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            chapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        }

        void showTextData(int version, String eng, String geez) {
            String s;

            // Example: chapter 3 with verse number 16 and a verseName that is null or "0" gives
            // the chapter word, a space, 3, the separator character and 16 in Ge'ez. In the other
            // version it gives "Title 3. 16". A verseName other than "0" is shown in place of the
            // number.
            if (version == BibleApp.BIBLE_VERSION_GEEZ) {
                s = geez + " " + mVerse.chapterId;
                s += mVerse.verseName == null || mVerse.verseName.equals("0")
                        ? "\u1364" + mVerse.verseNum : "\u1364" + mVerse.verseName;
                chapterTextView.setBackgroundResource(colorRes[mVerse.tagged]);
            } else {
                s = eng + " " + mVerse.chapterId;
                s += mVerse.verseName == null || mVerse.verseName.equals("0")
                        ? ". " + mVerse.verseNum : ". " + mVerse.verseName;
            }

            chapterTextView.setText(s);
            verseTextView.setText(mVerse.verse);
        }

    }
}
