/*
 * Shows search results as header, title and verse rows chosen from each SearchVerse.
 * getItemViewType picks header for null items or id 0, title for contentId 3 or 4, and verse for
 * everything else, and onCreateViewHolder builds the matching holder. onBindViewHolder stores the
 * verse on the holder and calls showTextData. Only rows with an id above 0 get a click listener,
 * and it asks the listener to open book, chapter and verse without changing the Bible version. The
 * tag colour table is static, so its contents are shared across instances even though the
 * reference is final.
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
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {
    /**
     * The array reference is final, but the constructor still writes slots 1 to 5, and slot 0
     * stays 0 for untagged rows.
     */
    private static final int[] colorRes = {0, 0, 0, 0, 0, 0};
    private MainActivityCallbackListener mListener;
    private List<SearchVerse> mVerseList;
    /**
     * Read once from "contentFontSize" when the adapter is built and passed to each holder.
     */
    private final int mTextSize;

    public SearchResultsAdapter(MainActivityCallbackListener listener, List<SearchVerse> items) {
        this.mListener = listener;
        this.mVerseList = items;

        mTextSize = new UserData(BibleApp.instance).getInt("contentFontSize");
        colorRes[1] = R.color.bkm_yellow;
        colorRes[2] = R.color.bkm_pink;
        colorRes[3] = R.color.bkm_purple;
        colorRes[4] = R.color.bkm_green;
        colorRes[5] = R.color.bkm_blue;
    }

    public void setListener(MainActivityCallbackListener listener) {
        this.mListener = listener;
    }

    public void setVerseList(List<SearchVerse> items) {
        this.mVerseList = items;
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list in place without notifying the RecyclerView, so the rows already shown stay
     * until something calls a notify method or setVerseList.
     */
    public void clearList() {
        if (mVerseList != null) {
            mVerseList.clear();
        }
    }

    @Override
    public SearchResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            view = inflater.inflate(R.layout.search_header_item, parent, false);
            return new HeaderViewHolder(view, mTextSize);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.search_list_item_title, parent, false);
            return new TitleViewHolder(view, mTextSize);
        } else {
            view = inflater.inflate(R.layout.search_list_item, parent, false);
            return new VerseViewHolder(view, mTextSize);
        }
    }

    @Override
    public void onBindViewHolder(final SearchResultsAdapter.ViewHolder holder, final int position) {
        holder.mVerse = mVerseList.get(position);
        holder.showTextData();

        // Rows with id 0, which are the header rows, get no listener. For rows with an id above 0,
        // a new listener reads holder.mVerse when clicked.
        boolean isClickable = holder.mVerse.id > 0;
        if (isClickable) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != holder.mVerse && null != mListener) {
                        mListener.onChangeContent(holder.mVerse.bookId, holder.mVerse.chapterId, holder.mVerse.id, 1);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return (mVerseList == null) ? 0 : mVerseList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the header type for an empty list, and for a null item or id 0, before any
        // contentId checks.
        if (mVerseList == null || mVerseList.size() == 0 ) {
            return 0;
        }
        SearchVerse item = mVerseList.get(position);
        if (item == null || item.id == 0) {
            return 0;
        } else if (item.contentId == 3 || item.contentId == 4) {
            return 1;
        } else {
            return 2;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        SearchVerse mVerse;
        int mTextSize;

        ViewHolder(View itemView, int textSize) {
            super(itemView);
            mView = itemView;
            mTextSize = textSize;
        }

        void showTextData() {

        }
    }

    static class HeaderViewHolder extends ViewHolder {
        final TextView mGeezEngTextView;

        HeaderViewHolder(View itemView, int textSize) {
            super(itemView, textSize);
            mGeezEngTextView = itemView.findViewById(R.id.geezEngTitle);
            mGeezEngTextView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mGeezEngTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

        }

        @Override
        void showTextData() {
            // Joins the two title fields with " - ", for example "A" and "B" give "A - B".
            String headerData = mVerse.titleGeez + " - " + mVerse.title;
            mGeezEngTextView.setText(headerData);
        }
    }

    static class TitleViewHolder extends ViewHolder {
        final TextView mChapterView;
        final TextView mTextView;

        TitleViewHolder(View itemView, int textSize) {
            super(itemView, textSize);

            mChapterView = itemView.findViewById(R.id.chapter_title);
            mTextView = itemView.findViewById(R.id.verse_title);

            mChapterView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mChapterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

            mTextView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }

        @Override
        void showTextData() {
            // Reference line in the form "titleGeez chapter:verse", for example chapterId 3 and
            // verseNum 16 give "... 3:16".
            String chapterTitle = mVerse.titleGeez + " " + mVerse.chapterId + ":" + mVerse.verseNum;
            mChapterView.setText(chapterTitle);

            // For contentId 4, every " (" in the text is replaced by a line break followed by "(",
            // so "Name (note)" shows as "Name" and "(note)" on two lines. contentId 3 text is left
            // as it is.
            if (mVerse.contentId != 3) {
                mTextView.setText(mVerse.verse.replace(" (", "\n("));
            } else {
                mTextView.setText(mVerse.verse);
            }
        }
    }

    static class VerseViewHolder extends ViewHolder {
        final TextView mChapterView;
        final TextView mTextView;
        /**
         * Set to 1 after a tagged bind, so a recycled holder is reset on its next untagged bind.
         */
        int tagId = 0;

        VerseViewHolder(View itemView, int textSize) {
            super(itemView, textSize);

            mChapterView = itemView.findViewById(R.id.chapter_title);
            mTextView = itemView.findViewById(R.id.verse_text);

            mChapterView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mChapterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

            mTextView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }

        @Override
        void showTextData() {
            String chapterTitle = mVerse.titleGeez + " " + mVerse.chapterId + ":" + mVerse.verseNum;
            mChapterView.setText(chapterTitle);

            // Only the background changes here. Tagged values from 1 to 5 pick a colour from
            // colorRes, and untagged rows become transparent whatever tagId held.
            if (mVerse.tagged != 0) {
                mView.setBackgroundResource(colorRes[mVerse.tagged]);
                tagId = 1;
            } else {
                if (tagId > 0) {
                    tagId = 0;
                    mView.setBackgroundResource(R.color.transparent);
                } else {
                    mView.setBackgroundResource(R.color.transparent);
                }
            }

            mTextView.setText(mVerse.verse);
        }
    }
}
