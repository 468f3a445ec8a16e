package com.syrafen.hdplayer.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player screen's sliding panel: the served library's layout under the project's name. Its
 * PanelState and PanelSlideListener are reached through this class.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
