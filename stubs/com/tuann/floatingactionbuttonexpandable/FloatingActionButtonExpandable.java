// Stand-in for FloatingActionButtonExpandable of the FloatingActionButtonExpandable library
// (com.github.tuann:FloatingActionButtonExpandable), which no registry here serves: the floating
// "Live Chat" button on Home. Home only sets its click listener and visibility, so this is a plain
// button showing the text the layout gives it (android:text), without the expand/collapse animation.
package com.tuann.floatingactionbuttonexpandable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FloatingActionButtonExpandable extends AppCompatButton {

    public FloatingActionButtonExpandable(Context context) {
        super(context);
    }

    public FloatingActionButtonExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButtonExpandable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
