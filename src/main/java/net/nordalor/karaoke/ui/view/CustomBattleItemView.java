/*
 * A compound row that inflates layout_battle_item into itself and holds a thumbnail and two text
 * views, which initItem fills in one call.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nordalor.karaoke.R;

public class CustomBattleItemView extends RelativeLayout {

    private Context mContext;

    private ImageView mIvItemThumb;
    private TextView mTvItemTitle;
    private TextView mTvItemValue;

    public CustomBattleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Inflating with this as the root attaches the layout as children, so the lookups go
        // through the returned root.
        final View root = inflate(context, R.layout.layout_battle_item, this);
        mIvItemThumb = root.findViewById(R.id.iv_item_thumb);
        mTvItemTitle = root.findViewById(R.id.tv_item_title);
        mTvItemValue = root.findViewById(R.id.tv_item_value);
    }

    private void initItem(int imgItemID, String itemTitle, String itemValue) {
        // Sets the image as the background, not the source, so it is stretched to the view's
        // bounds.
        mIvItemThumb.setBackgroundResource(imgItemID);
        mTvItemTitle.setText(itemTitle);
        mTvItemValue.setText(itemValue);
    }
}
