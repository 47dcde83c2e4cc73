/*
 * Facebook movies, kept in the movies table with FBModel's columns and parsing.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Table;

@Table(name = "movies", id = "_id")
public class FbMovie extends FBModel {
}
