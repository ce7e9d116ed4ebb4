/*
 * Closes the given confirm dialog whichever button is pressed, and does nothing else with the
 * fragment it keeps.
 */
package net.nordalor.karaoke.ui.fragment;

import net.nordalor.karaoke.ui.dialog.ConfirmDialog;

class BattleSongListConfirmListener implements ConfirmDialog.OnConfirmButtonClickListener {
    final BattleSongListFragment fragment;
    final ConfirmDialog confirmDialog;

    BattleSongListConfirmListener(BattleSongListFragment fragment, ConfirmDialog confirmDialog) {
        this.fragment = fragment;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void OnPositiveClick() {
        confirmDialog.dismiss();
    }

    @Override
    public void OnNegativeClick() {
        confirmDialog.dismiss();
    }
}
