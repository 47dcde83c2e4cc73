/*
 * Lists the post privacy levels. Each level has a numeric code, which Gson also uses as its JSON
 * string, and a title read from string resources. getPrivacyStatusByPrivacy maps a code back to a
 * level.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;

public enum PrivacyStatus {

    /**
     * Titles are resolved once, when the enum class initializes. The application context must
     * therefore exist before first use, and titles keep the locale active at that moment.
     */
    @SerializedName("1")
    PRIVATE(PririvikApplication.getContext().getString(R.string.privacy_private),1),
    @SerializedName("2")
    FAVORITES(PririvikApplication.getContext().getString(R.string.privacy_favorites),2),
    @SerializedName("3")
    EXTENDED_CIRCLE(PririvikApplication.getContext().getString(R.string.privacy_contacts_only),3),
    @SerializedName("4")
    PUBLIC(PririvikApplication.getContext().getString(R.string.privacy_public),4),
    @SerializedName("5")
    CUSTOM(PririvikApplication.getContext().getString(R.string.privacy_custom), 5);

    private String title;
    private int code;

    PrivacyStatus(String title, int code) {
        this.title = title;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Codes 1 to 4 map directly to their levels. Code 5 (CUSTOM) and any unknown code fall back to
     * EXTENDED_CIRCLE.
     */
    public static PrivacyStatus getPrivacyStatusByPrivacy(int privacyCode){
        switch (privacyCode){
            case 1:
                return PRIVATE;
            case 2:
                return FAVORITES;
            case 3:
                return EXTENDED_CIRCLE;
            case 4:
                return PUBLIC;
            default:
                return EXTENDED_CIRCLE;
        }
    }

}
