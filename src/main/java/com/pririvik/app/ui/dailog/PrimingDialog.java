/*
 * Builds an alert dialog asking for access, whose allow button stays disabled until the user ticks
 * the checkbox in the inflated layout. The caller supplies the click listeners for both buttons.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

public class PrimingDialog extends AlertDialog {

	public PrimingDialog(Context context, OnClickListener positive, OnClickListener negative) {
		super(context);
		init(positive, negative);
	}

	private void init(OnClickListener positive, OnClickListener negative){

		// set positive button
		setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.allow_access), positive);

		// set negative button
		setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_now), negative);

		// set view
		View view = View.inflate(getContext(), R.layout.view_priming, null);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unticking disables the allow button again, so its enabled state follows the
				// checkbox.
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
			}
		});

		Utils.setBackgroundToDialog(this);
		setView(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AlertDialog creates its buttons in onCreate, so getButton can return them only after
		// super.onCreate. The allow button starts disabled and is enabled only by ticking the box.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
	}

	private String getString(@StringRes int resId){
		return getContext().getString(resId);
	}

}
