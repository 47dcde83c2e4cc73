/*
 * Catalogs help topics, each with a numeric id, a message string resource and a video address.
 * getById scans the constants in declaration order and returns the first one whose id matches. If
 * none matches it falls back to DEFAULT, which has the cancel string and an empty address. No
 * constant uses id 6 or 10, so those values also resolve to DEFAULT.
 */
package com.pririvik.app.enums;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.pririvik.app.R;

public enum HelpType {
    DEFAULT(0, R.string.cancel, ""),
    FOLLOW_UP_FREQUENCY(1, R.string.h_m_follow_up_frequency,
            "http://media.example/help/follow_up_frequency.mp4"),
    FREQUENCY_BANDS(2, R.string.h_m_frequency_band,
            "http://media.example/help/frequency_bands.mp4"),
    REMOVE_FAVORITES(3, R.string.h_m_remove_favorite,
            "http://media.example/help/remove_favorites.mp4"),
    PERSONAL_PROFILE(4, R.string.h_m_personal_profile,
            "http://media.example/help/personal_profile.mp4"),
    ADD_FAVORITES(5, R.string.h_m_add_favorites,
            "http://media.example/help/add_favorites.mp4"),
    SET_REMINDER(7, R.string.h_m_set_reminder,
            "http://media.example/help/set_reminder.mp4"),
    UPDATE_INTERACTION(8, R.string.h_m_update_interaction,
            "http://media.example/help/update_interaction.mp4"),
    DISMISS_CONTACT(9, R.string.h_m_dismiss_contact,
            "http://media.example/help/dismiss_contact.mp4"),
    MULTIPLE_CONTACT_SELECTION(11, R.string.h_m_multiple_contact_selection,
            "http://media.example/help/multiple_contact_selection.mp4"),
    HEALTH(12, R.string.h_m_health,
            "http://media.example/help/health.mp4"),
    MESSAGE_PRESETS(13, R.string.h_m_message_presets,
            "http://media.example/help/message_presets.mp4");

    HelpType(int id, @StringRes int messageId, String url) {
        this.id = id;
        this.messageId = messageId;
        this.url = url;
    }

    private int id;
    private int messageId;
    private String url;

    public int getMessageId() {
        return messageId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Never returns null: getById(7) returns SET_REMINDER, while getById(6) or a negative id
     * returns DEFAULT.
     */
    public static @NonNull HelpType getById(int id) {
        HelpType helpType = DEFAULT;
        for (HelpType h : HelpType.values()) {
            if (h.id == id) {
                helpType = h;
                break;
            }
        }
        return helpType;
    }
}
