/*
 * Facebook likes, kept in the likes table with FBModel's columns and parsing.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Table;

@Table(name = "likes", id = "_id")
public class FbLikes extends FBModel {

}
