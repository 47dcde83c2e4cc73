/*
 * Lists education levels for selection dialogs. Each constant pairs a numeric id with a display
 * name, and Gson maps that id as a string, e.g. "2", to the constant.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public enum  EducationLevel implements ItemSelectionDialog.Selectable{
    @SerializedName("1")
    DEGREE(1, "Degree"),
    @SerializedName("2")
    SECONDARY(2, "Secondary"),
    @SerializedName("3")
    PRIMARY(3, "Primary");

    private final String name;
    private final int id;


    EducationLevel(int id, String name) {
        this.name = name;
        this.id = id;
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
     * Returns display names in declaration order, so index 0 is "Degree" and index i matches
     * values()[i].
     */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (EducationLevel educationLevel : EducationLevel.values()) {
            names.add(educationLevel.getName());
        }
        return names;
    }
}
