/*
 * A LinearLayout that reads a slide duration from its layout attributes and loads a fade animation
 * when inflated. An anonymous animation listener hides the panel once an animation using it ends.
 * The nested SavedState carries a visibility value through a Parcel after the superclass's saved
 * state.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300 when the layout does not set slideDuration, the same value as the
        // field initializer.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray must be recycled only after every attribute has been read from it.
        a.recycle();

        // initialise Animation objects
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Animation listener that hides the view
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        // GONE, not INVISIBLE, so the hidden panel also stops taking up space in its parent's
        // layout.
        public void onAnimationEnd(Animation animation) {
            // Hide view
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: the superclass state first, then this
            // one int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * The Parcelable machinery looks up a static field with exactly this name to rebuild
         * SavedState objects.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
