package com.sydalio.example;

import android.content.Context;
import android.view.View;

/** A custom view with text setters of its own: calls on it go through a generated proxy. */
public class LabelView extends View {

    private CharSequence text;
    private CharSequence hint;

    public LabelView(Context context) {
        super(context);
    }

    /**
     * Takes a resource id, as TextView.setText(int) does.
     */
    public void setText(int resId) {
        text = getContext().getString(resId);
    }

    public void setHint(int resId) {
        hint = getContext().getString(resId);
    }
}
