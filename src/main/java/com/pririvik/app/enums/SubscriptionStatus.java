/*
 * Four subscription states as plain constants with no attached data.
 */
package com.pririvik.app.enums;

public enum SubscriptionStatus {
    BUSINESS,
    PROFESSIONAL,
    TRIAL,
    NO_SUBSCRIPTION
}
