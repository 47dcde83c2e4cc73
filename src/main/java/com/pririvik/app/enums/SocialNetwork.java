/*
 * Four social network constants with no data or behavior attached.
 */
package com.pririvik.app.enums;

public enum SocialNetwork {
    FACEBOOK,
    TWITTER,
    LINKED_IN,
    GOOGLE_PLUS
}
