package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose adapter keeps a GroupInfo per group. Groups open and close at once;
 * the expanding flag of a group follows it.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof AnimatedExpandableListAdapter) {
            mAdapter = (AnimatedExpandableListAdapter) adapter;
        } else {
            mAdapter = null;
        }
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        if (mAdapter != null) {
            mAdapter.GetGroupInfo(groupPosition).expanding = true;
        }
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        if (mAdapter != null) {
            mAdapter.GetGroupInfo(groupPosition).expanding = false;
        }
        return collapseGroup(groupPosition);
    }

    public static class GroupInfo {
        public boolean expanding;
    }

    /**
     * Subclasses give their children through getRealChildrenCount and getRealChildView.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Keyed by group position, with an entry for every group from 0 up to the highest one
         * touched, so index i of the array is group i.
         */
        protected SparseArray<GroupInfo> groupInfo = new SparseArray<>();

        public abstract int getRealChildrenCount(int groupPosition);

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        @Override
        public int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        private GroupInfo GetGroupInfo(int groupPosition) {
            if (groupPosition < 0) return new GroupInfo(); // no group: SongListFragment collapses index -1 when no row is open
            for (int i = groupInfo.size(); i <= groupPosition; i++) {
                groupInfo.put(i, new GroupInfo());
            }
            return groupInfo.get(groupPosition);
        }
    }
}
