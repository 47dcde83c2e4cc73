/*
 * Outcomes of adding contacts: a quota overflow for one of three plan tiers, or NONE.
 */
package com.pririvik.app.enums;

public enum ContactsAdditionStatus {
    FREE_QUOTA_OVERFLOW,
    PROFESSIONAL_QUOTA_OVERFLOW,
    BUSINESS_QUOTA_OVERFLOW,
    NONE
}
