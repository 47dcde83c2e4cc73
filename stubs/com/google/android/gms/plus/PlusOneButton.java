/*
 * Stand-in for Google Play services' +1 button: an empty view. No +1 service exists here, so a tap
 * hands the listener no intent to start.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, final OnPlusOneClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlusOneClick(null);
            }
        });
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}
