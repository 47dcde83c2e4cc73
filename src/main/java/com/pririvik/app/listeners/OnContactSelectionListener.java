/*
 * Callback contract for reporting which contact was selected, by its id.
 */
package com.pririvik.app.listeners;

public interface OnContactSelectionListener {

    void onContactSelected(Long contactId);

}
