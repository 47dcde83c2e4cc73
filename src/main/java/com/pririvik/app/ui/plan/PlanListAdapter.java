/*
 * Declares a public class that has no members.
 */
package com.pririvik.app.ui.plan;

public class PlanListAdapter {
}
