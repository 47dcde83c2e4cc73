/*
 * Node in a tree of privacy options holding a title, a status that defaults to EXTENDED_CIRCLE, an
 * expanded flag that starts false, child options and a parent link.
 */
package com.pririvik.app.model.dto;

import com.pririvik.app.model.enums.PrivacyStatus;

public class PrivacyView {

    /**
     * Null until setSubPrivacyViewOptions is called; the given array itself is stored and
     * returned.
     */
    private PrivacyView[] subPrivacyViewOptions;
    private boolean expanded = false;
    private String title;
    private PrivacyStatus privacyStatus = PrivacyStatus.EXTENDED_CIRCLE;
    /**
     * Set only through the three-argument constructor; setSubPrivacyViewOptions does not link
     * children back to this node.
     */
    private PrivacyView parentPrivacyView;

    public PrivacyView(String title) {
        this.title = title;
    }

    public PrivacyView(String title, PrivacyStatus privacyStatus) {
        this.title = title;
        this.privacyStatus = privacyStatus;
    }

    public PrivacyView(String title, PrivacyStatus privacyStatus, PrivacyView parentPrivacyView) {
        this.title = title;
        this.privacyStatus = privacyStatus;
        this.parentPrivacyView = parentPrivacyView;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PrivacyStatus getPrivacyStatus() {
        return privacyStatus;
    }

    public void setPrivacyStatus(PrivacyStatus privacyStatus) {
        this.privacyStatus = privacyStatus;
    }

    public void setSubPrivacyViewOptions(PrivacyView[] subPrivacyViewOptions) {
        this.subPrivacyViewOptions = subPrivacyViewOptions;
    }

    public PrivacyView[] getSubPrivacyViewOptions() {
        return subPrivacyViewOptions;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public PrivacyView getParentPrivacyView() {
        return parentPrivacyView;
    }
}
