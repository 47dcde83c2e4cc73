package com.pririvik.app.model.dto;

import android.support.annotation.NonNull;

import com.pririvik.app.ui.dailog.ItemSelectionDialog;

/**
 * Country code and name pair that can be listed in an item selection dialog and sorted by name.
 */
public class CountryDto implements Comparable<CountryDto>, ItemSelectionDialog.Selectable {

    public String code;
    public String name;

    public CountryDto(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public int getItemId() {
        // The id is the hash of the code, so equal codes always share an id.
        return code.hashCode();
    }

    @Override
    public int compareTo(@NonNull CountryDto another) {
        return name.compareTo(another.name);
    }
}
