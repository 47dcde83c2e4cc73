/*
 * Adapts an id and a label to ItemSelectionDialog.Selectable, so the dialog shows the string and
 * hands the id back when that item is picked.
 */
package com.pririvik.app.dtos;

import com.pririvik.app.ui.dailog.ItemSelectionDialog;

public class SelectableString implements ItemSelectionDialog.Selectable{
    private int stringId;
    private String string;

    public SelectableString(int stringId, String string) {
        this.stringId = stringId;
        this.string = string;
    }

    @Override
    public int getItemId() {
        return stringId;
    }

    @Override
    public String getItemName() {
        return string;
    }
}
