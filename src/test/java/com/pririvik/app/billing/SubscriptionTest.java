package com.pririvik.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The upgrade screen as the side menu opens it, against the billing stand-in that answers unpaid.
 */
public class SubscriptionTest extends HomeTestCase {

    private SubscriptionActivity activity;
    private Button button;

    @Before
    public void openFromMenu() throws Exception {
        // The purchase flags are statics, as in one phone process; each test starts unpaid.
        PririvikApplication.isProfessionalSubscribed = false;
        PririvikApplication.isBusinessSubscribed = false;
        register(null);
        waitFor("billing setup", () -> PririvikApplication.getIabHelper().isSetupDone());
        MainTabsActivity main = startHome().get();
        main.findViewById(R.id.menuButton).performClick();
        main.getWindow().getDecorView().findViewById(R.id.menuUpgrade).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        button = activity.findViewById(R.id.button);
    }

    @Test
    public void plansPricesAndTrialShow() {
        assertEquals(new HashSet<>(Arrays.asList("Free", "$3.99/month", "$9.99/month")), prices());
        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(2);
        assertEquals(new HashSet<>(Arrays.asList("Free", "$2.99/month", "$7.49/month")), prices());
        String expiry = Utils.humanTimeBefore(UserProfile.getSuperProfile().trialExpiryTime).toLowerCase();
        assertEquals(activity.getString(R.string.premium_trial_expiry, expiry),
                ((TextView) activity.findViewById(R.id.subscription_expiry)).getText().toString());
    }

    @Test
    public void unpaidPurchaseLeavesUserUnsubscribed() {
        // No owned subscription was found, so the Professional plan is still offered.
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.choose_plan), button.getText().toString());
        assertEquals(SubscriptionStatus.TRIAL, Utils.checkSubscriptions());

        button.performClick();
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        assertTrue(purchase.isFinishing());
        shadowOf(activity).receiveResult(buy, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());

        assertEquals(SubscriptionStatus.TRIAL, Utils.checkSubscriptions());
        assertTrue(button.isEnabled());
    }

    @Test
    public void paidPurchasesMakeUserProfessionalThenBusiness() {
        button.performClick();
        payFor("com.pririvik.month.pro");
        assertEquals(SubscriptionStatus.PROFESSIONAL, Utils.checkSubscriptions());
        assertFalse(button.isEnabled());

        ((ViewPager) activity.findViewById(R.id.subscription_view_pager)).setCurrentItem(2);
        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(2);
        button.performClick();
        payFor("com.pririvik.annual.business");
        assertEquals(SubscriptionStatus.BUSINESS, Utils.checkSubscriptions());
    }

    /**
     * Answers the open purchase screen as Play would after a paid purchase of the sku.
     */
    private void payFor(String sku) {
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}"));
    }

    private Set<String> prices() {
        ViewPager pager = activity.findViewById(R.id.subscription_view_pager);
        Set<String> prices = new HashSet<>();
        for (int position = 0; position < pager.getAdapter().getCount(); position++) {
            View card = pager.getChildAt(position);
            prices.add(((TextView) card.findViewById(R.id.plan_price)).getText().toString());
        }
        return prices;
    }
}
