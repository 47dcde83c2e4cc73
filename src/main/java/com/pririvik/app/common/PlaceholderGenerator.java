/*
 * Hands out one of four contact placeholder drawables, picked from an id, through a lazily created
 * shared instance.
 */
package com.pririvik.app.common;

import com.pririvik.app.R;

public class PlaceholderGenerator {
	private static PlaceholderGenerator generator = null;

	private int[] placeholders = { R.drawable.contact_placeholder_1, R.drawable.contact_placeholder_2, R.drawable.contact_placeholder_3, R.drawable.contact_placeholder_4 };

	public static PlaceholderGenerator getInstance() {
		if (generator == null) {
			generator = new PlaceholderGenerator();
		}
		return generator;
	}

	private PlaceholderGenerator() {

	}

	public int getPlaceholder(long id) {
		// Java's remainder keeps the sign, so id -5 gives -1 and falls back to index 0, while id 6
		// gives index 2.
		int index = (int) (id % placeholders.length);
		if (index < 0 || index >= placeholders.length) {
			index = 0;
		}
		return placeholders[index];
	}
}
