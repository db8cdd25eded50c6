package com.galvevik.sdk.util;

import android.view.View;

/**
 * A click listener that hands the click to a one-method callback, so callers can pass a lambda.
 */
public class MyOnClickListenerView implements View.OnClickListener {

    public interface MyOnclickListener {
        void myOnClick(View v);
    }

    private final MyOnclickListener listener;

    public MyOnClickListenerView(MyOnclickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.myOnClick(v);
    }
}
