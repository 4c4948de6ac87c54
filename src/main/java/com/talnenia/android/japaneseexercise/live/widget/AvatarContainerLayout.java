/*
 * A FrameLayout that adds two custom drawable states, sharing and talking, so state-list drawables
 * and colors can react to them. The setters only store the flags, and onCreateDrawableState reads
 * them whenever the framework rebuilds the state.
 */
package com.talnenia.android.japaneseexercise.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.akademia.missionjapanese.R;

public class AvatarContainerLayout extends FrameLayout {

    private static final int[] sharingState   = { R.attr.state_sharing };
    private static final int[] talkingState   = { R.attr.state_talking };

    private boolean sharing = false;
    private boolean talking = false;

    public AvatarContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are requested, one for each custom state that mergeDrawableStates may
        // append. With both flags set, fewer slots would leave the array too small.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (sharing) {
            mergeDrawableStates(drawableState, sharingState);
        }
        if (talking) {
            mergeDrawableStates(drawableState, talkingState);
        }
        return drawableState;
    }

    public void setIsSharing(boolean is_sharing) {
        sharing = is_sharing;
    }

    public void setIsTalking(boolean is_talking) {
        talking = is_talking;
    }
}
