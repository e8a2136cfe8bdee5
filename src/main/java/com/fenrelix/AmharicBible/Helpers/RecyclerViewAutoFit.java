/*
 * Provides a RecyclerView that lays its items out in a grid whose column count follows its own
 * measured width. Every constructor runs init, which reads the column width and spacing from
 * dimension resources, installs a one-column GridLayoutManager and adds a spacing decoration. On
 * each measure pass, onMeasure divides the measured width by the column width and sets the result
 * as the span count.
 */
package com.fenrelix.AmharicBible.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.R;

public class RecyclerViewAutoFit extends RecyclerView {
    /**
     * Kept as a field so onMeasure can change its span count; init sets it in every constructor
     * before any measure pass.
     */
    private GridLayoutManager manager;
    private int columnWidth;

    public RecyclerViewAutoFit(Context context) {
        super(context);
        init(context, null);
    }

    public RecyclerViewAutoFit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerViewAutoFit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources resources = context.getResources();
        // getDimension returns pixels as a float, and the cast truncates it; onMeasure divides by
        // this value, so the resource must not resolve to less than 1 px.
        columnWidth = (int) resources.getDimension(R.dimen.column_width);

        this.manager = new GridLayoutManager(getContext(), 1);
        this.setLayoutManager(this.manager);

        int spacingInPixels = resources.getDimensionPixelSize(R.dimen.column_spacing);
        this.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // For example, a width of 1000 px with a 300 px column gives 3 columns, while a width of
        // 200 px gives 0, which is raised to 1.
        int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
        this.manager.setSpanCount(spanCount);
    }

    /**
     * An inner, non-static class, so it can only be created through an instance of the enclosing
     * view.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Every cell gets space on both sides, so neighbouring cells end up 2 × space apart
            // horizontally, while rows are separated only by each item's bottom inset.
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = space;
            }
        }
    }
}
