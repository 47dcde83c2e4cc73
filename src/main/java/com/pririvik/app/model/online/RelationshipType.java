package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;

import java.io.Serializable;
import java.util.List;

/**
 * Model class to work with relationship types table
 */
@Table(name = "relation_types",id = "_id")
public class RelationshipType extends BaseOnlineModel implements Serializable, ItemSelectionDialog.Selectable {
    @Expose
    @SerializedName("fb_name")
    @Column(name = "fb_name")
    public String fbName;

    @Expose
    @SerializedName("display_name")
    @Column(name = "display_name")
    public String displayName;

    /**
     * Stored as a String, while findAll compares it with 1.
     */
    @Expose
    @SerializedName("active")
    @Column(name = "active")
    public String active;

    @Expose
    @SerializedName("display_order")
    @Column(name = "display_order")
    public int displayOrder;

    @Expose
    @SerializedName("selection_order")
    @Column(name = "selection_order")
    public int selectionOrder;

    /**
     * Saves the instance to the database
     * @param obj relationship object
     * @return the instance that was saved
     */
    public RelationshipType saveFromServer(RelationshipType obj) {
        // Saves and returns the argument, not this instance.
        obj.save();
        return obj;
    }

    /**
     * Retrieves a list of all the relationship types
     * @return list of relationship types that are available
     */
    public static List<RelationshipType> getRelationshipTypes() {
        // Returns every type, active or not, in selection order. findAll instead filters on active
        // and sorts by display order.
        return new Select().all().from(RelationshipType.class).orderBy("selection_order").execute();
    }

    /**
     *  Retrieves an id by passing in a relationship type
     *  Ex if a person relationship type is a father, it would retrieve
     *  the relation id  for the displayName father
     * @param relationType String
     * @return long  return id of relationship type
     */
    public static long getIdByRelationType(String relationType) {
        // Without a matching display name the lookup yields null, and reading id then throws
        // NullPointerException.
        RelationshipType relationshipTypeObj = new Select().from(RelationshipType.class)
                .where("display_name = ?", relationType).executeSingle();
        return relationshipTypeObj.id;
    }

    /**
     * Retrieves a display name of a relationship by passing in a relationship type id
     * @param relationshipTypeId long
     * @return String  return relationship type display name
     */
    public static String getDisplayNameByRelationId(long relationshipTypeId) {
        RelationshipType relationshipTypeObj = new Select().from(RelationshipType.class)
                .where("id = ?", relationshipTypeId).executeSingle();
        return relationshipTypeObj.displayName;
    }

    /**
     * Method used to remove all relationship records
     */
    public static void deleteAll() {
        new Delete().from(RelationshipType.class).execute();
    }


    /**
     * This query returns a list of all the active relationships that are in the database
     * @return a list of relationship type list
     */
    public static List<RelationshipType> findAll() {
        return new Select()
                .from(RelationshipType.class)
                .where("active = ?", 1)
                .orderBy("display_order")
                .execute();

    }

    /********************************************************************************************
     * Item Selectable Implementation
     ********************************************************************************************/
    @Override
    public String getItemName() {
        return displayName;
    }

    @Override
    public int getItemId() {
        // Narrows the long id to int, so ids above Integer.MAX_VALUE wrap.
        return id.intValue();
    }

}
