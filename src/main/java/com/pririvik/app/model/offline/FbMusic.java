/*
 * Facebook music, kept in the music table with FBModel's columns and parsing.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Table;

@Table(name = "music", id = "_id")
public class FbMusic extends FBModel {
}
