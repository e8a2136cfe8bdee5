/*
 * Shows a list of SearchVerse rows for one chosen Bible version, where each row's contentId picks
 * its layout and holder. getItemViewType maps contentId to types 0 to 4, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder stores the verse on the holder, then calls its
 * showTextData with a separator picked from mCurrentBibleVersion. Clicking any row except type 0
 * makes this adapter's version the app-wide current version, saves it, and asks the listener to
 * open that book, chapter and verse. setCurrentBibleVersion should be called before rows are
 * bound, because the version field stays 0 until then. All instances share the static tag colour
 * table.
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

public class ParallelContentAdapter extends RecyclerView.Adapter<ParallelContentAdapter.ViewHolder> {
    /**
     * Background colour resources indexed by a non-zero SearchVerse.tagged value, so tagged is
     * expected to be 0 to 5. Slot 0 stays 0 because tagged 0 means no colour; the constructor
     * fills the table, and because it is static every adapter instance sees the same array.
     */
    private static int[] colorRes = {0,0,0,0,0,0};
    private MainActivityCallbackListener mListener;
    private List<SearchVerse> mVerseList;
    /**
     * Decides the separator character and is written into BibleApp.currentBibleVersion when a row
     * is clicked.
     */
    private int mCurrentBibleVersion;
    /**
     * Read once in the constructor, so a later change to "contentFontSize" only shows up in
     * holders created by a new adapter.
     */
    private int mTextSize;

    public ParallelContentAdapter(MainActivityCallbackListener listener, List<SearchVerse> items) {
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


    public void setListener(MainActivityCallbackListener listener){
        this.mListener = listener;
    }

    public Object getListener(){
        return mListener;
    }

    public void setCurrentBibleVersion(int currentBibleVersion){
        mCurrentBibleVersion = currentBibleVersion;
    }

    /**
     * Swaps in a new list reference and redraws every row, because no finer change information is
     * available.
     */
    public void setVerseListItems(List<SearchVerse> items)
    {
        this.mVerseList = items;
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list in place, so a caller that passed this same list object in also sees it
     * emptied.
     */
    public void clear() {
        if (mVerseList != null) {
            mVerseList.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (mVerseList == null) ? 0 : mVerseList.size();
    }


    @Override
    public ParallelContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            view = inflater.inflate(R.layout.verse_book_item, parent, false);
            return new HeaderViewHolder(view, R.id.title, mTextSize);
        }else if (viewType == 1) {
            view = inflater.inflate(R.layout.verse_chapter_item, parent, false);
            return new HeaderViewHolder(view, R.id.title, mTextSize);
        }else if (viewType == 2) {
            view = inflater.inflate(R.layout.verse_subtitle_item, parent, false);
            return new TitleViewHolder(view, R.id.title, mTextSize);
        }else if (viewType == 3){
            view = inflater.inflate(R.layout.main_content_layout_item, parent, false);
            return new ContentViewHolder(view, R.id.verse_text, mTextSize, 0);
        }else{
            view = inflater.inflate(R.layout.main_content_layout_item, parent, false);
            return new ContentViewHolder(view, R.id.verse_text, mTextSize, 0);
        }

    }

    @Override
    public void onBindViewHolder(final ParallelContentAdapter.ViewHolder holder, int position) {
        holder.mVerse = mVerseList.get(position);

        String sDash = (mCurrentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ)? "\u1364 " : ". ";
        holder.showTextData(sDash);

        // A holder keeps its view type for its whole life, so type 0 holders never get a listener.
        // The other holders get a new listener on each bind, which reads holder.mVerse at click
        // time.
        boolean isClickable =  (holder.getItemViewType() != 0);
        if (isClickable) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != holder.mVerse && null != mListener) {
                        // The global version and the saved "bibleVersion" setting are updated
                        // before onChangeContent, so the content that opens uses this adapter's
                        // version.
                        if(BibleApp.currentBibleVersion != mCurrentBibleVersion){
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
        SearchVerse item = mVerseList.get(position);
        if (item.contentId == 0) {
            return 0;
        }else if (item.contentId == 1) {
            return 1;
        }else if (item.contentId == 3 ||
                item.contentId == 4){
            return 2;
        }else if (item.contentId == 5){
            return 3;
        }else{
            return 4;
        }
    }

    /**
     * Base holder that finds the text view by id and applies the VG_FONT typeface and the font
     * size in dip. Its showTextData does nothing, so the subclasses supply the display.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        TextView mTextView;
        SearchVerse mVerse;
        int mTextSize;

        ViewHolder(View itemView, int textViewId, int textSize) {
            super(itemView);
            mView = itemView;
            mTextView = itemView.findViewById(textViewId);
            mTextSize = textSize;

            mTextView.setTypeface(TypeFaces.get(itemView.getContext(),Constants.VG_FONT));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }

        void showTextData(String sDash){

        }
    }

    static class HeaderViewHolder extends ViewHolder {
        HeaderViewHolder(View itemView, int textViewId,int textSize) {
            super(itemView, textViewId, textSize);
        }

        @Override
        void showTextData(String sDash){
            if(mVerse.id == 0){
                mTextView.setText(mVerse.title);
            }else {
                mTextView.setText(mVerse.verse);
            }
        }
    }

    static class TitleViewHolder extends ViewHolder {
        TitleViewHolder(View itemView, int textViewId,int textSize) {
            super(itemView, textViewId, textSize);
        }

        @Override
        void showTextData(String sDash){
            if(mVerse.contentId == 4){
                // show only the part before the parenthesised suffix
                // indexOf gives -1 when " (" is absent, and substring(0, -1) throws, so contentId
                // 4 text must contain it.
                int startIndex = mVerse.verse.indexOf(" (");
                mTextView.setText(mVerse.verse.substring(0, startIndex));
            }else {
                mTextView.setText(mVerse.verse);
            }
        }
    }

    static class ContentViewHolder extends ViewHolder {
        /**
         * Records whether this holder last painted a tag background, so an untagged rebind knows
         * to restore the colours.
         */
        int mTagId;
        ContentViewHolder(View itemView, int textViewId,int textSize, int tagId) {
            super(itemView, textViewId, textSize);
            mTagId = tagId;
        }

        @Override
        void showTextData(String sDash){
            boolean isNightMode = BibleApp.instance.getNightMode();

            if(mVerse.contentId == 5){
                mTextView.setText(mVerse.verse);
            }else {
                if (mVerse.tagged != 0) {
                    mView.setBackgroundResource(colorRes[mVerse.tagged]);
                    mTagId = 1;
                    // In night mode the text is forced to black so it stays readable on the light
                    // tag colour.
                    if(isNightMode){
                        mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.black));
                    }

                } else {
                    // When a recycled holder was previously tagged, its night-mode text colour is
                    // set back to white. In either branch the background becomes transparent.
                    if (mTagId > 0) {
                        mView.setBackgroundResource(R.color.transparent);
                        mTagId = 0;
                        if(isNightMode){
                            mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
                        }
                    } else {
                        mView.setBackgroundResource(R.color.transparent);
                    }
                }

                // Joins the verse name, separator and verse text. For example "3", ". " and "In
                // the beginning" give "3. In the beginning".
                String verseStr = String.format("%s%s%s", mVerse.verseName, sDash, mVerse.verse);
                mTextView.setText(verseStr);
            }

        }
    }

}
