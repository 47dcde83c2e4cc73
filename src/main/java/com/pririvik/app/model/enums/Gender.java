/*
 * Lists gender choices for selection dialogs, each with a numeric id that is also its Gson name
 * and a display label. getItemId and getItemName return the same values as getId and getName.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public enum Gender implements ItemSelectionDialog.Selectable {
    @SerializedName("1")
    MALE(1, "Male"),
    @SerializedName("2")
    FEMALE(2, "Female"),
    @SerializedName("3")
    OTHER(3, "Other"),
    @SerializedName("4")
    NOT_SPECIFIED(4, "Not Specified");

    private final int id;
    private final String name;

    private Gender(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public int getItemId() {
        return id;
    }

    /**
     * Returns labels in declaration order, ending with "Not Specified", so position i matches
     * values()[i].
     */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Gender gender : Gender.values()) {
            names.add(gender.getName());
        }
        return names;
    }
}
