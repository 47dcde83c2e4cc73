/*
 * Deserialization target for an error body that holds an error array. Its getters read one entry
 * by position and fall back to -1 or an empty string. showMessage parses a Retrofit error into it
 * and toasts the first message.
 */
package com.pririvik.app.common;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

import java.util.List;

import retrofit.RetrofitError;

public class RetrofitErrorExtractor {

	@Expose(serialize = false)
	@SerializedName("error")
	private List<Error> errorList;

	public int getSize() {
		return Utils.isEmpty(errorList) ? 0 : errorList.size();
	}

	/**
	 * A position past the end, or an empty error list, yields -1 rather than an exception.
	 */
	public int getCode(int position) {
		return !Utils.isEmpty(errorList) && position < errorList.size() ? errorList.get(position).code : -1;
	}

	public String getField(int position) {
		return !Utils.isEmpty(errorList) && position < errorList.size() && !Utils.isEmpty(errorList.get(position).field) ? errorList.get(position).field : "";
	}

	public String getMessage(int position) {
		return !Utils.isEmpty(errorList) && position < errorList.size() && !Utils.isEmpty(errorList.get(position).message) ? errorList.get(position).message : "";
	}

	public int getCode() {
		return getCode(0);
	}

	public String getField() {
		return getField(0);
	}

	public String getMessage() {
		return getMessage(0);
	}

	/**
	 * An empty first message shows nothing. Any failure to parse or read shows the generic retry
	 * text instead and logs the exception.
	 */
	public static void showMessage(Context context, RetrofitError retrofitError) {
		try {
			RetrofitErrorExtractor extractor = (RetrofitErrorExtractor) retrofitError.getBodyAs(RetrofitErrorExtractor.class);
			String errorMessage = extractor.getMessage();
			if (Utils.isNotEmpty(errorMessage)) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
			Utils.logException(e);
		}
	}

	/**
	 * Mirrors one element of the error array; only code, field and message are read here.
	 */
	class Error {
		@Expose(serialize = false)
		@SerializedName("code")
		private int code;
		@Expose(serialize = false)
		@SerializedName("name")
		private String name;
		@Expose(serialize = false)
		@SerializedName("status")
		private String status;
		@Expose(serialize = false)
		@SerializedName("field")
		private String field;
		@Expose(serialize = false)
		@SerializedName("message")
		private String message;
	}

}
