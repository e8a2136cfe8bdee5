/*
 * Lists reading-history entries as RecyclerView rows and hands a tapped entry back through
 * MainActivityCallbackListener. At bind time, each entry's bibleVersion indexes the bible_versions
 * string array to get its label. Its stored date text is parsed with the yyyy-MM-dd HH:mm:ss
 * pattern and reformatted as year/month/day with a 12-hour clock. The holder then shows the label,
 * the date, the English title with chapter and verse, and the Ge'ez title.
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
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Objects.HistoryDetail;
import com.fenrelix.AmharicBible.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private MainActivityCallbackListener mListener;
    private List<HistoryDetail> mHistoryList;
    /**
     * The Calendar and the formatter are created once and reused by every getDate call instead of
     * being built for each row.
     */
    private final Calendar cal = Calendar.getInstance();
    private final SimpleDateFormat simpleFormat;
    private String[] versionNames;

    public HistoryAdapter(MainActivityCallbackListener listener, List<HistoryDetail> items) {
        mHistoryList = items;
        mListener = listener;
        versionNames = BibleApp.instance.getResources().getStringArray(R.array.bible_versions);
        simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    public void setListener(MainActivityCallbackListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        if (mHistoryList == null) {
            return 0;
        }
        return mHistoryList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setListItems(List<HistoryDetail> items) {
        mHistoryList = items;
        notifyDataSetChanged();
    }

    public void clear() {
        if (mHistoryList != null) {
            mHistoryList.clear();
            notifyDataSetChanged();
        }
    }


    /**
     * Any exception from parse is caught, including the one a null string causes. A bad or missing
     * date therefore shows as the moment of binding.
     */
    private String getDate(String dateString) {
        Date date = null ;
        try {
            date = simpleFormat.parse(dateString);
        } catch (Exception e) {
        }
        // Fall back to the current time when the date can't be parsed.
        if (date == null) {
            date = new Date();
        }

        cal.setTime(date);
        int minutes = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR);
        boolean isAM = cal.get(Calendar.AM_PM) == Calendar.AM;
        // Calendar.HOUR runs 0 to 11, and months start at 0, hence the +1. Example: 14:05 gives
        // HOUR 2 and pm, shown as 2:05pm. 09:30 shows as 9:30am. 00:00 gives HOUR 0, shown as
        // 12am, with the minutes left out because they are zero.
        return String.format(Locale.getDefault(), "%d/%d/%d  %d%s%s", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), hour == 0 ? 12 : hour,
                (minutes == 0 ? "" : (minutes > 9 ? ":"  : ":0") + minutes), isAM ? "am" : "pm");

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_layout_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HistoryDetail history = mHistoryList.get(position);
        holder.mHistoryDetail = history;
        // history.bibleVersion must be a valid index into versionNames, or binding throws.
        holder.showHistoryData(versionNames[history.bibleVersion], getDate(history.date));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface that an item has been selected.
                    mListener.onHistoryItemSelected(holder.mHistoryDetail);
                }
            }
        });

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mVersionTextView;
        final TextView mEngTitleView;
        final TextView mGeezTitleView;
        TextView mDateView;
        HistoryDetail mHistoryDetail;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mVersionTextView = view.findViewById(R.id.version);
            mDateView = view.findViewById(R.id.date);
            mEngTitleView = view.findViewById(R.id.eng);
            mGeezTitleView = view.findViewById(R.id.geez);
            mGeezTitleView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
            mVersionTextView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));

        }

        void showHistoryData(String versionName, String date) {
            mVersionTextView.setText(versionName);
            mDateView.setText(date);
            // verseName must not be null. A verseName of "0" shows verse 1, as in "Title 3:1". Any
            // other value follows the chapter, and in that case two spaces come before the chapter
            // number.
            String s = mHistoryDetail.verseName.equals("0")
                    ? mHistoryDetail.title + " " + mHistoryDetail.chapterId + ":1"
                    : mHistoryDetail.title + "  " + mHistoryDetail.chapterId + ":" + mHistoryDetail.verseName;
            mEngTitleView.setText(s);
            mGeezTitleView.setText(mHistoryDetail.titleGeez);
        }
    }
}
