/*
 * Lays header rows over another adapter's grid items. Positions in this adapter are "sectioned"
 * positions: setSections works out where each header lands, isSectionHeaderPosition tells headers
 * from items, and sectionedPositionToPosition maps an item back to the base adapter by subtracting
 * the headers before it. Base view types are shifted up by one so that header type 0 stays apart
 * from them. The span lookup set in the constructor makes each header fill a whole grid row.
 */
package nl.brivotix.funeralproducts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a grid adapter and puts a header row, spanning the whole grid row, before the first item
 * of each section.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of header rows; the base adapter's types are reported one higher.
     */
    private static final int SECTION_TYPE = 0;

    private final LayoutInflater mInflater;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Empty until setSections is called, so counts and lookups work with no headers.
     */
    private Section[] mSections = new Section[0];

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // The RecyclerView must already have a GridLayoutManager; any other layout manager fails
        // this cast.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every span, which forces it onto its own row. For example, with 3
                // columns a header spans 3 and each item spans 1.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class Section {
        int firstPosition;
        /**
         * The header's position in this adapter, filled in by setSections; firstPosition stays a
         * base adapter position.
         */
        int sectionedPosition;
        String title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTextView;

        SectionViewHolder(View itemView, int textResourceId) {
            super(itemView);

            mTitleTextView = itemView.findViewById(textResourceId);
        }
    }

    /**
     * Sets the sections, in the order of their first positions.
     */
    public void setSections(Section[] sections) {
        // Example: sections at base positions 0, 3 and 5 get headers at 0, 4 and 7. This only
        // holds when the array is ordered by firstPosition.
        for (int i = 0; i < sections.length; i++) {
            // Each header before this one moves the section down a row.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        // The given array is kept, and its Section objects have been changed in place.
        mSections = sections;
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return sectionAt(position) != null;
    }

    /**
     * The section whose header stands at the given position, or null.
     */
    private Section sectionAt(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    /**
     * Position in the base adapter of the item at the given position of this adapter.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        // Counts the headers strictly before the position. With headers at 0 and 4, position 5
        // gets offset 2 and maps to base position 3.
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition < sectionedPosition) {
                offset++;
            }
        }
        return sectionedPosition - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            return new SectionViewHolder(mInflater.inflate(mSectionResourceId, parent, false), mTextResourceId);
        }
        // Base types arrive shifted up by one from getItemViewType, so one is taken off before
        // asking the base adapter.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).mTitleTextView.setText(sectionAt(position).title);
        } else {
            // This holder was created by the base adapter, so it is bound with the base position.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return SECTION_TYPE;
        }
        // A base type of 0 becomes 1, so no base row is mistaken for a header.
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // One extra row for each section header.
        return mBaseAdapter.getItemCount() + mSections.length;
    }
}
