/*
 * Facebook books, kept in the books table with FBModel's columns and parsing.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Table;

@Table(name = "books", id = "_id")
public class FbBook extends FBModel {
}
