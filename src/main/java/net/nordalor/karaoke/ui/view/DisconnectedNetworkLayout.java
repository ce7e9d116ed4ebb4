/*
 * Container that inflates R.layout.layout_disconnected_network into itself when built from XML and
 * adds no other behavior.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.nordalor.karaoke.R;

public class DisconnectedNetworkLayout extends RelativeLayout {

    public DisconnectedNetworkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_disconnected_network, this);
    }

}
