/*
 * Facebook groups, kept in the groups table with FBModel's columns and parsing.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Table;

@Table(name = "groups", id = "_id")
public class FbGroup extends FBModel {

}
