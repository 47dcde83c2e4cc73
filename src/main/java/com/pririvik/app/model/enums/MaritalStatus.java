/*
 * Lists relationship statuses for selection dialogs. Each constant's numeric id doubles as its
 * Gson name, e.g. "4" for MARRIED, and getMaritalStatusById turns a raw id back into a constant.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public  enum  MaritalStatus implements ItemSelectionDialog.Selectable {
    @SerializedName("1")
    SINGLE(1, "Single"),
    @SerializedName("2")
    IN_A_RELATIONSHIP(2, "In a relationship"),
    @SerializedName("3")
    ENGAGED(3, "Engaged"),
    @SerializedName("4")
    MARRIED(4, "Married"),
    @SerializedName("5")
    IN_A_CIVIL_UNION(5, "In a civil union"),
    @SerializedName("6")
    IN_A_DOMESTIC_PARTNERSHIP(6, "In a domestic partnership"),
    @SerializedName("7")
    IN_AN_OPEN_RELATIONSHIP(7, "In an open relationship"),
    @SerializedName("8")
    ITS_COMPLICATED(8, "Its complicated"),
    @SerializedName("9")
    SEPARATED(9, "Separated"),
    @SerializedName("10")
    DIVORCED(10, "Divorced"),
    @SerializedName("11")
    WIDOWED(11, "Widowed"),
    @SerializedName("12")
    NOT_SPECIFIED(12, "Not Specified");

    private final int id;
    private final String name;

    private MaritalStatus(int id, String name) {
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
     * Returns labels in declaration order, so position i matches values()[i] and id i+1, since ids
     * run from 1 to 12 in that order.
     */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (MaritalStatus maritalStatus : MaritalStatus.values()) {
            names.add(maritalStatus.getName());
        }
        return names;
    }

    /**
     * Scans all twelve constants comparing ids. Any unmatched id, such as 0 or 13, falls back to
     * NOT_SPECIFIED, so the result is never null.
     */
    public static MaritalStatus getMaritalStatusById(int statusId){
        for(MaritalStatus status: MaritalStatus.values()){
            if(status.id == statusId)
                return status;
        }
        return NOT_SPECIFIED;
    }
}
