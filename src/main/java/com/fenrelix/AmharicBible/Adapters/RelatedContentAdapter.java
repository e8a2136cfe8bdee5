/*
 * Shows related or cross-referenced verses as a list where contentId 0 rows are headers, contentId
 * 1 rows are chapter lines and every other row is a verse. setCurrentBibleVersion works out the
 * Ge'ez flag and the separator, and onBindViewHolder passes both to the holder's showTextData.
 * Before that call sDash is null, and string concatenation would print it as "null". Clicking a
 * row of type 1 or 2 sets and saves the app-wide version to this adapter's version, then asks the
 * listener to open the verse. The static tag colour table is filled by the constructor and shared
 * by all instances.
 */
package com.fenrelix.AmharicBible.Adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.R;

import java.util.List;

public class RelatedContentAdapter extends RecyclerView.Adapter<RelatedContentAdapter.ViewHolder> {
    /**
     * Background colour resources indexed by a non-zero tagged value from 1 to 5. The array is
     * static and shared, and the constructor fills it.
     */
    private static int[] colorRes = {0, 0, 0, 0, 0, 0};
    private MainActivityCallbackListener mListener;
    private List<SearchVerse> mVerseList;
    private int mCurrentBibleVersion;
    private boolean isAmharic = false;
    /**
     * Separator placed between the chapter number and the verse. setCurrentBibleVersion sets it
     * and it stays null before that call.
     */
    private String sDash;
    private int mTextSize;

    public RelatedContentAdapter(MainActivityCallbackListener listener, List<SearchVerse> items) {
        this.mListener = listener;
        this.mVerseList = items;
        UserData myData = new UserData(BibleApp.instance);
        mTextSize = myData.getInt("contentFontSize");
        colorRes[1] = R.color.bkm_yellow;
        colorRes[2] = R.color.bkm_pink;
        colorRes[3] = R.color.bkm_purple;
        colorRes[4] = R.color.bkm_green;
        colorRes[5] = R.color.bkm_blue;
    }


    public void setListener(MainActivityCallbackListener listener) {
        this.mListener = listener;
    }

    public Object getListener() {
        return mListener;
    }

    public void setVerseListItems(List<SearchVerse> items) {
        this.mVerseList = items;
        this.notifyDataSetChanged();
    }

    public void setCurrentBibleVersion(int currentBibleVersion) {
        mCurrentBibleVersion = currentBibleVersion;
        // The separator is chosen from the version, so both fields need to be refreshed together
        // whenever the version changes.
        isAmharic = (mCurrentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ);
        sDash = (isAmharic) ? "\u1364 " : ". ";
    }

    @Override
    public int getItemCount() {
        return (mVerseList == null) ? 0 : mVerseList.size();
    }

    /**
     * Empties the list in place and redraws; a caller holding this same list object sees it empty
     * too.
     */
    public void clear() {
        if (mVerseList != null) {
            mVerseList.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public RelatedContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RelatedContentAdapter.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            view = inflater.inflate(R.layout.verse_header_item, parent, false);
            viewHolder = new BookHeaderHolder(view, mTextSize);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.verse_chapter_item, parent, false);
            viewHolder = new BookHeaderHolder(view, mTextSize);

        } else {
            view = inflater.inflate(R.layout.cross_ref_list_item, parent, false);
            viewHolder = new VerseContentHolder(view, mTextSize);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RelatedContentAdapter.ViewHolder holder, int position) {
        // The view type is read from the holder before binding, so the check for whether a row can
        // be clicked matches the holder's layout.
        int viewType = holder.getItemViewType();
        holder.mVerse = mVerseList.get(position);

        holder.showTextData(sDash, isAmharic);

        // Only type 0 headers get no click listener, and because a holder keeps its type, it never
        // inherits one.
        boolean isClickable = viewType > 0;

        if (isClickable) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != holder.mVerse && null != mListener) {
                        // The global version and the "bibleVersion" setting are updated before
                        // onChangeContent, so the opened content uses this version.
                        if (BibleApp.currentBibleVersion != mCurrentBibleVersion) {
                            BibleApp.currentBibleVersion = mCurrentBibleVersion;
                            UserData mySettings = new UserData(BibleApp.instance);
                            mySettings.put("bibleVersion", mCurrentBibleVersion);
                        }
                        mListener.onChangeContent(holder.mVerse.bookId, holder.mVerse.chapterId, holder.mVerse.id, 1);
                    }
                }
            });
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Only contentId 0 and 1 have their own types, and every other value shares type 2.
        SearchVerse item = mVerseList.get(position);
        if (item.contentId == 0) {
            return 0;
        } else if (item.contentId == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Shared holder fields. Subclasses assign mView and the text views in their constructors, and
     * mChapterView is set only by VerseContentHolder. The default showTextData does nothing.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        SearchVerse mVerse;
        public View mView;

        final int mTextSize;
        TextView mTextView;
        TextView mChapterView;

        ViewHolder(View itemView, int mTextSize) {
            super(itemView);
            this.mTextSize = mTextSize;
        }

        void showTextData(String sDash, boolean isGeez) {

        }
    }

    static class BookHeaderHolder extends ViewHolder {
        BookHeaderHolder(View itemView, int mTextSize) {
            super(itemView, mTextSize);

            mView = itemView;
            mTextView = itemView.findViewById(R.id.title);

            mTextView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }

        @Override
        void showTextData(String sDash, boolean isGeez) {
            // contentId 1 rows show the verse text as it is. Other rows here build a reference
            // line, and a positive tagged value is shown there as a count. For example, title
            // "John", chapterId 3, sDash ". ", verseNum 16 and tagged 2, with a non-Ge'ez version,
            // give "John 3. 16 (2 found)".
            if (mVerse.contentId == 1) {
                mTextView.setText(mVerse.verse);
            } else {
                // In Ge'ez mode the English word "found" is replaced by the cr_sub_title string
                // resource, which keeps the space before it and the closing parenthesis.
                String crossMatch = (mVerse.tagged > 0) ? " (" + mVerse.tagged + ((isGeez) ?
                        " " + mView.getResources().getString(R.string.cr_sub_title) + ")" : " found)") : "";
                String chapterTitle = mVerse.title + " " + mVerse.chapterId + sDash + mVerse.verseNum + crossMatch;
                mTextView.setText(chapterTitle);
            }
        }
    }

    static class VerseContentHolder extends ViewHolder {
        /**
         * Becomes 1 after a tagged bind, so the next untagged bind knows to restore the night-mode
         * text colour.
         */
        int mTagId = 0;

        VerseContentHolder(View itemView, int mTextSize) {
            super(itemView, mTextSize);

            mView = itemView;
            mChapterView = itemView.findViewById(R.id.chapter_title);
            mTextView = itemView.findViewById(R.id.verse_text);

            mChapterView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mChapterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

            mTextView.setTypeface(TypeFaces.get(itemView.getContext(), Constants.VG_FONT));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }

        @Override
        void showTextData(String sDash, boolean isGeez) {

            boolean isNightMode = BibleApp.instance.getNightMode();

            // A tagged row gets its colour from colorRes and, in night mode, black text. An
            // untagged row gets a transparent background, and its text turns white in night mode
            // only if it was tagged before.
            if (mVerse.tagged != 0) {
                mView.setBackgroundResource(colorRes[mVerse.tagged]);
                mTagId = 1;
                if (isNightMode) {
                    mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.black));
                }

            } else {
                if (mTagId > 0) {
                    mView.setBackgroundResource(R.color.transparent);
                    mTagId = 0;
                    if (isNightMode) {
                        mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
                    }
                }else {
                    mView.setBackgroundResource(R.color.transparent);
                }
            }

            // Builds the reference from the title, chapter, separator and verse name, for example
            // "John 3. 16", and shows the verse text in its own view.
            String chapterTitle = mVerse.title + " " + mVerse.chapterId + sDash + mVerse.verseName;
            mChapterView.setText(chapterTitle);
            mTextView.setText(mVerse.verse);

        }
    }

}
