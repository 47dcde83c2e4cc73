/*
 * Holds the fixed set of subscription offers: each constant pairs a billing period code and a
 * price point with drawable resources, a display name, price text, a discount label, a recommended
 * flag and benefit lines. The constructor splits one tilde-joined string into the benefits array
 * once, when the enum is loaded. getAllByPlan filters the constants by period code and price
 * point, which gives the three tiers for one combination in declaration order.
 */
package com.pririvik.app.enums;

import com.pririvik.app.R;

import java.util.ArrayList;
import java.util.List;

public enum Plan {

    /**
     * The _0 and _1 suffixes match the pricePoint argument. For each paid tier the _1 entry has
     * the higher price, for example Professional monthly at $2.99 against $3.99, while Starter is
     * Free at both points.
     */
    STARTER_MONTHLY_0(0, 0,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    STARTER_MONTHLY_1(0, 1,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    PROFESSIONAL_MONTHLY_0(0, 0,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$2.99/month",
            "",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    PROFESSIONAL_MONTHLY_1(0, 1,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$3.99/month",
            "",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    BUSINESS_MONTHLY_0(0, 0,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$7.99/month",
            "",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    ),
    BUSINESS_MONTHLY_1(0, 1,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$9.99/month",
            "",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    ),
    /**
     * Six-month entries use planPlan 1 and the label "15% off". Their per-month prices are literal
     * text and are not computed from the monthly entries, so changing a monthly price leaves these
     * unchanged.
     */
    STARTER_SIX_MONTHS_0(1, 0,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    STARTER_SIX_MONTHS_1(1, 1,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    PROFESSIONAL_SIX_MONTHS_0(1, 0,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$2.67/month",
            "15% off",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    PROFESSIONAL_SIX_MONTHS_1(1, 1,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$3.49/month",
            "15% off",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    BUSINESS_SIX_MONTHS_0(1, 0,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$6.83/month",
            "15% off",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    ),
    BUSINESS_SIX_MONTHS_1(1, 1,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$8.33/month",
            "15% off",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    ),
    /**
     * Annual entries use planPlan 2 and "25% off". As in the other periods, only the Professional
     * entries are marked recommended.
     */
    STARTER_ANNUALLY_0(2, 0,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    STARTER_ANNUALLY_1(2, 1,
            R.drawable.starter,
            R.drawable.plan_green_bg,
            "Starter",
            "Free",
            "",
            false,

            "Up to 30 Favorites~" +
            "Calls, Texts, Facebook, Twitter Tracking~" +
            "Branded Messaging and Status Sharing"
    ),
    PROFESSIONAL_ANNUALLY_0(2, 0,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$2.24/month",
            "25% off",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    PROFESSIONAL_ANNUALLY_1(2, 1,
            R.drawable.professional,
            R.drawable.plan_red_bg,
            "Professional",
            "$2.99/month",
            "25% off",
            true,

            "Up to 50 Favorites~" +
            "WhatsApp Tracking*\n(Group & Web Excluded)~" +
            "Non-Branded Messaging and Status Sharing~" +
            "In-Call Notes Popups"
    ),
    BUSINESS_ANNUALLY_0(2, 0,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$5.83/month",
            "25% off",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    ),
    BUSINESS_ANNUALLY_1(2, 1,
            R.drawable.business,
            R.drawable.plan_blue_bg,
            "Business",
            "$7.49/month",
            "25% off",
            false,

            "Unlimited Favorites~" +
            "Contact Location Alerts~" +
            "Email Tracking~" +
            "Advanced Filtering"
    )
    ;

    /**
     * Billing period code: 0 on the monthly constants, 1 on the six-month ones and 2 on the annual
     * ones. Only getAllByPlan reads it.
     */
    private int planPlan;
    /**
     * Is 0 or 1 on every constant. Together with planPlan it selects one of six groups of three
     * constants.
     */
    private int pricePoint;
    /**
     * This field and planBackground hold drawable ids from R, so they must be resolved through
     * Android resources rather than shown as numbers.
     */
    private int planImageResId;
    private int planBackground;
    private String planName;
    /**
     * Display text only. No shown method parses it, so editing the amount changes nothing beyond
     * what is displayed.
     */
    private String planPrice;
    /**
     * Holds an empty string, not null, when there is no discount, as on every monthly entry and
     * every Starter entry.
     */
    private String planDiscount;
    private boolean isRecommended;
    private String[] benefits;

    /**
     * A "\n" inside a segment stays in that one benefit, so "WhatsApp Tracking*\n(Group & Web
     * Excluded)" is a single benefit shown on two lines. A benefit cannot itself contain "~".
     */
    Plan(int planPlan, int pricePoint, int planImageResId, int planBackground, String planName, String planPrice, String planDiscount, boolean isRecommended, String tildaSeparatedBenefits) {
        this.planPlan = planPlan;
        this.pricePoint = pricePoint;
        this.planImageResId = planImageResId;
        this.planBackground = planBackground;
        this.planName = planName;
        this.planPrice = planPrice;
        this.planDiscount = planDiscount;
        this.isRecommended = isRecommended;
        // split takes a regex, but "~" has no special meaning in one. Trailing empty segments are
        // dropped, so a trailing "~" adds no blank benefit. Starter yields 3 entries, and
        // Professional and Business yield 4 each.
        this.benefits = tildaSeparatedBenefits.split("~");
    }

    public int getPlanImageResId() {
        return planImageResId;
    }

    public int getPlanBackground() {
        return planBackground;
    }

    public String getPlanName() {
        return planName;
    }

    public String getPlanPrice() {
        return planPrice;
    }

    public String getPlanDiscount() {
        return planDiscount;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    /**
     * Returns the array held by the constant itself, so any change a caller makes to it is seen by
     * every later caller.
     */
    public String[] getBenefits() {
        return benefits;
    }

    /**
     * Scans values() in declaration order, so the result is always ordered Starter, Professional,
     * Business. For example, (1, 0) gives STARTER_SIX_MONTHS_0, PROFESSIONAL_SIX_MONTHS_0 and
     * BUSINESS_SIX_MONTHS_0.
     */
    public static List<Plan> getAllByPlan(int planPlan, int pricePoint) {
        List<Plan> plans = new ArrayList<Plan>();
        for (Plan plan : Plan.values()) {
            if (plan.planPlan == planPlan && plan.pricePoint == pricePoint) {
                plans.add(plan);
            }
        }

        // A new list on every call. It is empty rather than null when nothing matches, for example
        // when planPlan is 3.
        return plans;
    }
}
