/*
 * ViewPager that keeps a list of child view IDs added through AddChildViewID. Its
 * onInterceptTouchEvent returns false in every case, so it never takes a gesture from its children
 * at the intercept stage. During that call it looks up each registered ID and reads the view's hit
 * rectangle against the touch point. DestroyValues empties the list and sets it to null, and a
 * later AddChildViewID builds a new one.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class CustomViewPager extends ViewPager {

    /**
     * Null after DestroyValues. Both onInterceptTouchEvent and AddChildViewID check for that.
     */
    private ArrayList<Integer> mChildrenViewIDList = new ArrayList<>();

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {

        int children_view_id;
        View child;
        Rect child_rect;

        if (mChildrenViewIDList != null) {
            if (mChildrenViewIDList.size() > 0) {
                int id_list_size = mChildrenViewIDList.size();

                for (int k=0;k<id_list_size;k++) {
                    children_view_id = mChildrenViewIDList.get(k);
                    child = findViewById(children_view_id);

                    if (child != null) {
                        child_rect = new Rect();
                        child.getHitRect(child_rect);
                        child_rect.contains((int)motionEvent.getX(), (int)motionEvent.getY());
                    }
                }
            }
        }

        return false;
    }

    public void AddChildViewID(int resId) {
        if (mChildrenViewIDList == null) {
            mChildrenViewIDList = new ArrayList<>();
        }

        mChildrenViewIDList.add(resId);
    }

    public void DestroyValues() {
        if (mChildrenViewIDList != null) {
            mChildrenViewIDList.clear();
            mChildrenViewIDList = null;
        }
    }
}
