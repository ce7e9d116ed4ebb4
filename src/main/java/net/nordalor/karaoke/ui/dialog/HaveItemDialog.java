/*
 * Shows a read-only count for each of eight battle items the player holds, and only its cancel
 * image closes it. The counts are read from GlobalDefine's stored values each time show() runs, so
 * one instance can be reopened and will reflect any changes made in between.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class HaveItemDialog extends Dialog {
    private final String TAG = "HaveItemDialog";

    private ImageView mIvCancel;
    private TextView mTvItemStar;
    private TextView mTvItemLock;
    private TextView mTvItemUFO;
    private TextView mTvItemShield;
    private TextView mTvItemHammer;
    private TextView mTvItemDouble;
    private TextView mTvItemEraser;
    private TextView mTvItemSoundoff;

    private Context mContext;

    /**
     * Uses the custom dialog theme with a transparent window background so the layout's own shape
     * shows. Touches outside the dialog do not close it, and the back key is ignored below, so the
     * cancel image is the only way out.
     */
    public HaveItemDialog(Context context) {
        super(context, R.style.AppTheme_CustomDialog);

        mContext = context;

        // Title removal is requested before setContentView, because a window feature must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_have_item);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        mTvItemStar = findViewById(R.id.tv_battle_item_value_star);
        mTvItemLock = findViewById(R.id.tv_battle_item_value_lock);
        mTvItemUFO = findViewById(R.id.tv_battle_item_value_ufo);
        mTvItemShield = findViewById(R.id.tv_battle_item_value_shield);
        mTvItemHammer = findViewById(R.id.tv_battle_item_value_remove);
        mTvItemDouble = findViewById(R.id.tv_battle_item_value_double);
        mTvItemEraser = findViewById(R.id.tv_battle_item_value_eraser);
        mTvItemSoundoff = findViewById(R.id.tv_battle_item_value_soundoff);

        mIvCancel = findViewById(R.id.btn_dialog_have_item_cancel);
        mIvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Consumes Back without calling super, so the key never closes the dialog.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void show() {
        super.show();

        // Filled after super.show(), so every showing reads the counts at that moment rather than
        // the counts from construction time.
        SetBattleItem();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Writes each stored count as plain decimal text, so a stored 3 for the star item shows "3".
     * The hammer view shows the remove count.
     */
    private void SetBattleItem() {
        mTvItemStar.setText(String.valueOf(GlobalDefine.GetBattleItemStarCnt(getContext())));
        mTvItemLock.setText(String.valueOf(GlobalDefine.GetBattleItemLockCnt(getContext())));
        mTvItemUFO.setText(String.valueOf(GlobalDefine.GetBattleItemUfoCnt(getContext())));
        mTvItemShield.setText(String.valueOf(GlobalDefine.GetBattleItemShieldCnt(getContext())));
        mTvItemHammer.setText(String.valueOf(GlobalDefine.GetBattleItemRemoveCnt(getContext())));
        mTvItemDouble.setText(String.valueOf(GlobalDefine.GetBattleItemDoubleCnt(getContext())));
        mTvItemEraser.setText(String.valueOf(GlobalDefine.GetBattleItemEraserCnt(getContext())));
        mTvItemSoundoff.setText(String.valueOf(GlobalDefine.GetBattleItemSoundoffCnt(getContext())));
    }
}
