/*
 * Shows a pager of subscription plan cards and starts Google Play in-app billing subscription
 * purchases for the card and billing period the user picks. onCreate first asks the shared billing
 * helper which of the twelve SKUs the user already owns and stores the answers in twelve boolean
 * flags. It then wires a ViewPager of PlanView cards, a seek bar for the billing period, one
 * action button and a page indicator. The pager page (0, 1 or any later page) and the seek bar
 * progress together decide the button's text, its enabled state and, on click, which SKU is
 * bought. The price point read once from a Mixpanel tweak picks between the regular and ".low" SKU
 * families, and the purchase listeners rewrite the flags so later button updates show the new plan
 * as current.
 */
package com.pririvik.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.rd.PageIndicatorView;
import com.rd.animation.AnimationType;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.Plan;
import com.pririvik.app.iab.util.IabException;
import com.pririvik.app.iab.util.IabHelper;
import com.pririvik.app.iab.util.IabResult;
import com.pririvik.app.iab.util.Inventory;
import com.pririvik.app.iab.util.Purchase;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.views.PlanView;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity whose state is the plans list, the seek bar and the ownership flags; the anonymous
 * listeners created in onCreate read and write these fields through SubscriptionActivity.this.
 */
public class SubscriptionActivity extends BaseFragmentActivity {

    /**
     * Billing period derived from the seek bar by getSeekBarStatus: progress 0 is MONTHLY, 1 is
     * SIX_MONTHS, and 2 or more is ANNUALLY.
     */
    private enum SeekBarStatus {
        MONTHLY,
        SIX_MONTHS,
        ANNUALLY
    }

    /**
     * Every subscription product ID passed to queryInventory at startup: six regular SKUs, then
     * six ".low" variants that onClick uses only when the price point is 0.
     */
    public static final List<String> SKUS = Arrays.asList(
            "com.pririvik.month.pro",
            "com.pririvik.6month.pro",
            "com.pririvik.annual.pro",
            "com.pririvik.month.business",
            "com.pririvik.6month.business",
            "com.pririvik.annual.business",
            "com.pririvik.month.pro.low",
            "com.pririvik.6month.pro.low",
            "com.pririvik.annual.pro.low",
            "com.pririvik.month.business.low",
            "com.pririvik.6month.business.low",
            "com.pririvik.annual.business.low"
    );

    /**
     * Backing list for the pager adapter. The seek bar listener clears and refills this same list,
     * so getCount sees the new size once notifyDataSetChanged runs.
     */
    private List<Plan> plans;
    private SeekBar seekBar;
    /**
     * One flag per SKU, true when that subscription is owned. onCreate fills them from the billing
     * inventory, the purchase listeners overwrite them, and setChoosePlanButton reads them to
     * decide whether the visible option is the current plan.
     */
    private boolean monthProfessional, sixMonthProfessional, annualProfessional,
            monthBusiness, sixMonthBusiness, annualBusiness,
            monthProfessionalLow, sixMonthProfessionalLow, annualProfessionalLow,
            monthBusinessLow, sixMonthBusinessLow, annualBusinessLow;

    /**
     * Builds the whole screen. The order matters: the flags are filled before the first button
     * update, and the seekBar field is assigned before any call to getSeekBarStatus.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_subscription);
        try {
            // The inventory is queried only when billing setup has already finished. Otherwise
            // every flag keeps its default false, so every paid option is offered as choosable.
            if (PririvikApplication.getIabHelper().isSetupDone()) {
                // The false argument asks only for owned purchases, not product details, and the
                // SKU list limits the query to this screen's products.
                Inventory inventory = PririvikApplication.getIabHelper().queryInventory(false, SKUS);
                monthProfessional = inventory.hasPurchase("com.pririvik.month.pro");
                sixMonthProfessional = inventory.hasPurchase("com.pririvik.6month.pro");
                annualProfessional = inventory.hasPurchase("com.pririvik.annual.pro");
                monthBusiness = inventory.hasPurchase("com.pririvik.month.business");
                sixMonthBusiness = inventory.hasPurchase("com.pririvik.6month.business");
                annualBusiness = inventory.hasPurchase("com.pririvik.annual.business");
                monthProfessionalLow = inventory.hasPurchase("com.pririvik.month.pro.low");
                sixMonthProfessionalLow = inventory.hasPurchase("com.pririvik.6month.pro.low");
                annualProfessionalLow = inventory.hasPurchase("com.pririvik.annual.pro.low");
                monthBusinessLow = inventory.hasPurchase("com.pririvik.month.business.low");
                sixMonthBusinessLow = inventory.hasPurchase("com.pririvik.6month.business.low");
                annualBusinessLow = inventory.hasPurchase("com.pririvik.annual.business.low");
            }
        } catch (IabException e) {
            // A failed query is only printed, so the flags set before the failure keep their
            // values and the rest stay false.
            e.printStackTrace();
        }
        // The title comes from a string resource, but the strikethrough range is fixed.
        SpannableString spannableString = new SpannableString(getString(R.string.subscription_title));
        // Strikes through the characters from index 19 up to index 24. Editing the title text
        // means moving these indices, and a title shorter than 24 characters makes setSpan throw.
        spannableString.setSpan(new StrikethroughSpan(), 19, 24, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) findViewById(R.id.subscribe_title)).setText(spannableString);
        // The trial line is shown only when an expiry time exists and is still in the future. The
        // human-readable remaining time is lowercased and formatted into the resource string.
        UserProfile superProfile = UserProfile.getSuperProfile();
        if (superProfile.trialExpiryTime != null && DateUtils.isAFutureDate(superProfile.trialExpiryTime)) {
            ((TextView) findViewById(R.id.subscription_expiry)).
                    setText(getString(R.string.premium_trial_expiry, Utils.humanTimeBefore(superProfile.trialExpiryTime).toLowerCase()));
        } else {
            // GONE, not INVISIBLE, so the hidden expiry line takes no layout space.
            findViewById(R.id.subscription_expiry).setVisibility(View.GONE);
        }
        // A Mixpanel tweak named "PricePoint" that defaults to 1. Its value is read once into a
        // final local, which every listener below captures, so a later change to the tweak does
        // not affect this open screen.
        Tweak<Integer> pricePointTweak = MixpanelAPI.intTweak("PricePoint", 1);
        // 0 selects the ".low" SKUs in onClick; any other value selects the regular ones. The same
        // value is also passed to Plan.getAllByPlan.
        final int pricePoint = pricePointTweak.get();
        // Loads the same list that progress 0 of the seek bar listener loads.
        this.plans = Plan.getAllByPlan(0, pricePoint);
        // Horizontal padding of 50dp applied to each card in instantiateItem.
        final int leftRightPadding = Utils.convertDpToPixel(50.0f);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.subscription_view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            // The page count follows the live size of plans, which the seek bar listener changes
            // in place.
            public int getCount() {
                return SubscriptionActivity.this.plans.size();
            }

            // Each page object is the PlanView itself, so identity comparison is enough.
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Creates a new PlanView for the plan at this position. -2 is WRAP_CONTENT for both
            // width and height.
            public Object instantiateItem(ViewGroup container, int position) {
                PlanView planView = new PlanView(SubscriptionActivity.this);
                planView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                planView.setPlan((Plan) SubscriptionActivity.this.plans.get(position));
                planView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
                container.addView(planView);
                return planView;
            }

            // Pairs with instantiateItem: the returned object is the view that was added.
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // -2 is POSITION_NONE. Every existing page is reported as gone, so
            // notifyDataSetChanged destroys and recreates all cards from the refilled plans list.
            public int getItemPosition(Object object) {
                return -2;
            }
        });
        // Keeps up to three pages on each side alive. The negative 80dp margin makes neighbouring
        // cards overlap so they show at the sides of the centred one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(-Utils.convertDpToPixel(80.0f));
        // Starts on page 1, which the button, seek bar and indicator code treat as the
        // professional page. The page change listener is added later, so this jump does not reach
        // onPageSelected, and the colours are set by hand below.
        viewPager.setCurrentItem(1);
        this.seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Thumb and starting background. Once the seek bar moves or the page changes,
        // changeSeekBarBackground replaces this background.
        this.seekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_scrubber_dark_pink));
        this.seekBar.setBackgroundResource(R.drawable.seekbar_progress_bg_red);
        final Button button = (Button) findViewById(R.id.button);
        // Initial label and enabled state for page 1, based on the flags filled above and the seek
        // bar's current progress.
        setChoosePlanButton(button, viewPager.getCurrentItem());
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The button and the background depend only on progress and the current page, so they
            // are updated first. The plan list is then replaced to match the chosen period.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SubscriptionActivity.this.setChoosePlanButton(button, viewPager.getCurrentItem());
                // On page 0 the bar is invisible, and any page other than 1 gets the business
                // drawable.
                SubscriptionActivity.this.changeSeekBarBackground(viewPager.getCurrentItem());
                // clear plus addAll keeps the same list object the adapter reads. A progress value
                // outside 0 to 2 leaves the list empty and the pager with no pages.
                SubscriptionActivity.this.plans.clear();
                switch (progress) {
                    case 0:
                        SubscriptionActivity.this.plans.addAll(Plan.getAllByPlan(0, pricePoint));
                        break;
                    case 1:
                        SubscriptionActivity.this.plans.addAll(Plan.getAllByPlan(1, pricePoint));
                        break;
                    case 2:
                        SubscriptionActivity.this.plans.addAll(Plan.getAllByPlan(2, pricePoint));
                        break;
                }
                // With getItemPosition returning POSITION_NONE, this rebuilds every visible card
                // from the new plans.
                viewPager.getAdapter().notifyDataSetChanged();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            // Purchase callback for professional SKUs. On success it sets the app-wide
            // professional flag, shows a toast and disables the button, then makes the bought SKU
            // the only true flag. On failure nothing changes.
            class ProfessionalPurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {
                final String skuId;

                ProfessionalPurchaseListener(String skuId) {
                    this.skuId = skuId;
                }

                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isSuccess()) {
                        PririvikApplication.isProfessionalSubscribed = true;
                        SubscriptionActivity.this.showToast("Successfully subscribed to Professional Plan");
                        // The button stays disabled until setChoosePlanButton runs again on the
                        // next page change or seek bar move. That call then shows "current plan"
                        // for the bought option.
                        button.setEnabled(false);
                        // Only the six professional SKUs are matched here. Any other SKU leaves
                        // all twelve flags as they were.
                        switch (this.skuId) {
                            case "com.pririvik.month.pro":
                                SubscriptionActivity.this.monthProfessional = true;
                                SubscriptionActivity.this.sixMonthProfessional = false;
                                SubscriptionActivity.this.annualProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.monthProfessionalLow = false;
                                SubscriptionActivity.this.sixMonthProfessionalLow = false;
                                SubscriptionActivity.this.annualProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                            case "com.pririvik.6month.pro":
                                SubscriptionActivity.this.sixMonthProfessional = true;
                                SubscriptionActivity.this.monthProfessional = false;
                                SubscriptionActivity.this.annualProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.monthProfessionalLow = false;
                                SubscriptionActivity.this.sixMonthProfessionalLow = false;
                                SubscriptionActivity.this.annualProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                            case "com.pririvik.annual.pro":
                                SubscriptionActivity.this.annualProfessional = true;
                                SubscriptionActivity.this.monthProfessional = false;
                                SubscriptionActivity.this.sixMonthProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.monthProfessionalLow = false;
                                SubscriptionActivity.this.sixMonthProfessionalLow = false;
                                SubscriptionActivity.this.annualProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                            case "com.pririvik.month.pro.low":
                                SubscriptionActivity.this.monthProfessionalLow = true;
                                SubscriptionActivity.this.monthProfessional = false;
                                SubscriptionActivity.this.sixMonthProfessional = false;
                                SubscriptionActivity.this.annualProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.sixMonthProfessionalLow = false;
                                SubscriptionActivity.this.annualProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                            case "com.pririvik.6month.pro.low":
                                SubscriptionActivity.this.sixMonthProfessionalLow = true;
                                SubscriptionActivity.this.monthProfessional = false;
                                SubscriptionActivity.this.sixMonthProfessional = false;
                                SubscriptionActivity.this.annualProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.monthProfessionalLow = false;
                                SubscriptionActivity.this.annualProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                            case "com.pririvik.annual.pro.low":
                                SubscriptionActivity.this.annualProfessionalLow = true;
                                SubscriptionActivity.this.monthProfessional = false;
                                SubscriptionActivity.this.sixMonthProfessional = false;
                                SubscriptionActivity.this.annualProfessional = false;
                                SubscriptionActivity.this.monthBusiness = false;
                                SubscriptionActivity.this.sixMonthBusiness = false;
                                SubscriptionActivity.this.annualBusiness = false;
                                SubscriptionActivity.this.monthProfessionalLow = false;
                                SubscriptionActivity.this.sixMonthProfessionalLow = false;
                                SubscriptionActivity.this.monthBusinessLow = false;
                                SubscriptionActivity.this.sixMonthBusinessLow = false;
                                SubscriptionActivity.this.annualBusinessLow = false;
                                break;
                        }
                        // Any exception while building the object goes to Utils.logException, so
                        // the purchase result above stands either way.
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("$skuId", this.skuId);
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                }
            }

            // Purchase callback for business SKUs. It ends with the same one-true-flag result as
            // the professional listener, but it clears all twelve flags first and then sets only
            // the matching one.
            class BusinessPurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {
                final String skuId;

                BusinessPurchaseListener(String skuId) {
                    this.skuId = skuId;
                }

                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isSuccess()) {
                        // Only the business flag is set here. setChoosePlanButton checks
                        // isBusinessSubscribed first, so page 0 shows "Unsubscribe Business"
                        // afterwards.
                        PririvikApplication.isBusinessSubscribed = true;
                        SubscriptionActivity.this.showToast("Successfully subscribed to Business Plan");
                        button.setEnabled(false);
                        SubscriptionActivity.this.monthProfessional = false;
                        SubscriptionActivity.this.sixMonthProfessional = false;
                        SubscriptionActivity.this.annualProfessional = false;
                        SubscriptionActivity.this.monthBusiness = false;
                        SubscriptionActivity.this.sixMonthBusiness = false;
                        SubscriptionActivity.this.annualBusiness = false;
                        SubscriptionActivity.this.monthProfessionalLow = false;
                        SubscriptionActivity.this.sixMonthProfessionalLow = false;
                        SubscriptionActivity.this.annualProfessionalLow = false;
                        SubscriptionActivity.this.monthBusinessLow = false;
                        SubscriptionActivity.this.sixMonthBusinessLow = false;
                        SubscriptionActivity.this.annualBusinessLow = false;
                        // An SKU that matches no case leaves every flag false after the reset
                        // above.
                        switch (this.skuId) {
                            case "com.pririvik.month.business":
                                SubscriptionActivity.this.monthBusiness = true;
                                break;
                            case "com.pririvik.6month.business":
                                SubscriptionActivity.this.sixMonthBusiness = true;
                                break;
                            case "com.pririvik.annual.business":
                                SubscriptionActivity.this.annualBusiness = true;
                                break;
                            case "com.pririvik.month.business.low":
                                SubscriptionActivity.this.monthBusinessLow = true;
                                break;
                            case "com.pririvik.6month.business.low":
                                SubscriptionActivity.this.sixMonthBusinessLow = true;
                                break;
                            case "com.pririvik.annual.business.low":
                                SubscriptionActivity.this.annualBusinessLow = true;
                                break;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("$skuId", this.skuId);
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                }
            }

            public void onClick(View view) {
                if (viewPager.getCurrentItem() == 0) {
                    // The package name is appended, so the link always points at whatever package
                    // is running.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + SubscriptionActivity.this.getPackageName())));
                } else if (viewPager.getCurrentItem() == 1) {
                    String skuId;
                    switch (SubscriptionActivity.this.getSeekBarStatus()) {
                        case MONTHLY:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.month.pro.low";
                                break;
                            }
                            skuId = "com.pririvik.month.pro";
                            break;
                        case SIX_MONTHS:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.6month.pro.low";
                                break;
                            }
                            skuId = "com.pririvik.6month.pro";
                            break;
                        // default also covers ANNUALLY, so skuId is always assigned before use.
                        default:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.annual.pro.low";
                                break;
                            }
                            skuId = "com.pririvik.annual.pro";
                            break;
                    }
                    // The listener is created with the same skuId it will later match, which keeps
                    // the flag update in step with the product bought.
                    SubscriptionActivity.this.startSubscriptionProcess(skuId, new ProfessionalPurchaseListener(skuId));
                } else {
                    String skuId;
                    switch (SubscriptionActivity.this.getSeekBarStatus()) {
                        case MONTHLY:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.month.business.low";
                                break;
                            }
                            skuId = "com.pririvik.month.business";
                            break;
                        case SIX_MONTHS:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.6month.business.low";
                                break;
                            }
                            skuId = "com.pririvik.6month.business";
                            break;
                        default:
                            if (pricePoint == 0) {
                                skuId = "com.pririvik.annual.business.low";
                                break;
                            }
                            skuId = "com.pririvik.annual.business";
                            break;
                    }
                    // Same SKU choice as the professional branch, but with business product IDs
                    // and the business listener.
                    SubscriptionActivity.this.startSubscriptionProcess(skuId, new BusinessPurchaseListener(skuId));
                }
            }
        });
        // The indicator starts in professional colours to match the opening page 1, since
        // onPageSelected is not called for that first page.
        final PageIndicatorView pageIndicatorView = (PageIndicatorView) findViewById(R.id.page_indicator_view);
        pageIndicatorView.setAnimationType(AnimationType.NONE);
        pageIndicatorView.setSelectedColor(ContextCompat.getColor(this, R.color.professional_color));
        pageIndicatorView.setUnselectedColor(ContextCompat.getColor(this, R.color.professional_color_light));
        pageIndicatorView.setAnimationType(AnimationType.THIN_WORM);
        // Binding to the pager lets the indicator follow page changes made by swiping.
        pageIndicatorView.setViewPager(viewPager);
        // The period labels sit in this container and are shown or hidden together with the seek
        // bar.
        final View timeContainer = findViewById(R.id.time_container);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Restyles the screen for the newly selected page. The button state is refreshed
            // first, from the current seek bar progress.
            public void onPageSelected(int position) {
                SubscriptionActivity.this.setChoosePlanButton(button, position);
                // Page 0 has no billing period, so the bar and the period labels are hidden.
                // INVISIBLE keeps their layout space, so the rest of the screen does not shift.
                if (position == 0) {
                    button.setBackgroundResource(R.drawable.starter_button_bg);
                    seekBar.setVisibility(View.INVISIBLE);
                    timeContainer.setVisibility(View.INVISIBLE);
                    pageIndicatorView.setSelectedColor(SubscriptionActivity.this.getColorById(R.color.starter_color));
                    pageIndicatorView.setUnselectedColor(SubscriptionActivity.this.getColorById(R.color.starter_color_light));
                } else if (position == 1) {
                    button.setBackgroundResource(R.drawable.professional_button_bg);
                    seekBar.setVisibility(View.VISIBLE);
                    SubscriptionActivity.this.changeSeekBarBackground(position);
                    timeContainer.setVisibility(View.VISIBLE);
                    pageIndicatorView.setSelectedColor(SubscriptionActivity.this.getColorById(R.color.professional_color));
                    pageIndicatorView.setUnselectedColor(SubscriptionActivity.this.getColorById(R.color.professional_color_light));
                } else {
                    button.setBackgroundResource(R.drawable.business_button_bg);
                    seekBar.setVisibility(View.VISIBLE);
                    SubscriptionActivity.this.changeSeekBarBackground(position);
                    timeContainer.setVisibility(View.VISIBLE);
                    pageIndicatorView.setSelectedColor(SubscriptionActivity.this.getColorById(R.color.business_color));
                    pageIndicatorView.setUnselectedColor(SubscriptionActivity.this.getColorById(R.color.business_color_light));
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Marks page 1 on the indicator to match setCurrentItem(1) above.
        pageIndicatorView.setSelection(1);
    }

    /**
     * Sets the button's text and enabled state for a page. On page 0, if any of the twelve flags
     * is true, the button is enabled and reads "Unsubscribe " plus Business or Professional from
     * the app-wide flags, with business winning. If neither app-wide flag is set, the text is just
     * "Unsubscribe ". If no flag is true, the button is disabled and shows the current-plan text.
     * On page 1 and later pages, the check covers only the regular and low SKU for the seek bar's
     * period.
     */
    private void setChoosePlanButton(Button button, int currentItem) {
        if (currentItem == 0) {
            if (this.monthProfessional || this.sixMonthProfessional || this.annualProfessional
                    || this.monthBusiness || this.sixMonthBusiness || this.annualBusiness
                    || this.monthProfessionalLow || this.sixMonthProfessionalLow
                    || this.annualProfessionalLow || this.monthBusinessLow
                    || this.sixMonthBusinessLow || this.annualBusinessLow) {
                String planName;
                button.setEnabled(true);
                StringBuilder builder = new StringBuilder().append("Unsubscribe ");
                // The label comes from the app-wide flags, not from which of the twelve local
                // flags is true, so the two can differ.
                if (PririvikApplication.isBusinessSubscribed) {
                    planName = "Business";
                } else {
                    planName = PririvikApplication.isProfessionalSubscribed ? "Professional" : "";
                }
                button.setText(builder.append(planName).toString());
            } else {
                button.setEnabled(false);
                button.setText(R.string.current_plan);
            }
        } else if (currentItem == 1) {
            // Example: progress 2 gives ANNUALLY. If annualProfessional or annualProfessionalLow
            // is true, the button is disabled with the current-plan text; otherwise it is enabled
            // with the choose-plan text.
            switch (getSeekBarStatus()) {
                case MONTHLY:
                    if (this.monthProfessional || this.monthProfessionalLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                case SIX_MONTHS:
                    if (this.sixMonthProfessional || this.sixMonthProfessionalLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                case ANNUALLY:
                    if (this.annualProfessional || this.annualProfessionalLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                default:
                    return;
            }
        } else {
            // Any page after 1 is treated as the business page. The same period lookup is used,
            // but with the business flags.
            switch (getSeekBarStatus()) {
                case MONTHLY:
                    if (this.monthBusiness || this.monthBusinessLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                case SIX_MONTHS:
                    if (this.sixMonthBusiness || this.sixMonthBusinessLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                case ANNUALLY:
                    if (this.annualBusiness || this.annualBusinessLow) {
                        button.setEnabled(false);
                        button.setText(R.string.current_plan);
                        return;
                    }
                    button.setEnabled(true);
                    button.setText(R.string.choose_plan);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Picks the seek bar drawable from the period and the page. Page 1 gets the professional set,
     * and every other page, including 0, gets the business set.
     */
    private void changeSeekBarBackground(int currentItem) {
        switch (getSeekBarStatus()) {
            case MONTHLY:
                int monthlyBackground;
                SeekBar monthlySeekBar = this.seekBar;
                if (currentItem == 1) {
                    monthlyBackground = R.drawable.seekbar_professional_monthly;
                } else {
                    monthlyBackground = R.drawable.seekbar_business_monthly;
                }
                monthlySeekBar.setBackgroundResource(monthlyBackground);
                return;
            case SIX_MONTHS:
                int sixMonthBackground;
                SeekBar sixMonthSeekBar = this.seekBar;
                if (currentItem == 1) {
                    sixMonthBackground = R.drawable.seekbar_professional_six_m;
                } else {
                    sixMonthBackground = R.drawable.seekbar_business_six_m;
                }
                sixMonthSeekBar.setBackgroundResource(sixMonthBackground);
                return;
            case ANNUALLY:
                int annualBackground;
                SeekBar annualSeekBar = this.seekBar;
                if (currentItem == 1) {
                    annualBackground = R.drawable.seekbar_professional_annual;
                } else {
                    annualBackground = R.drawable.seekbar_business_annual;
                }
                annualSeekBar.setBackgroundResource(annualBackground);
                return;
            default:
                return;
        }
    }

    /**
     * Maps progress to a period by thresholds rather than exact values. 0 gives MONTHLY, 1 gives
     * SIX_MONTHS, and anything 2 or higher gives ANNUALLY.
     */
    private SeekBarStatus getSeekBarStatus() {
        return this.seekBar.getProgress() < 1 ? SeekBarStatus.MONTHLY : this.seekBar.getProgress() < 2 ? SeekBarStatus.SIX_MONTHS : SeekBarStatus.ANNUALLY;
    }

    /**
     * Starts a subscription purchase for skuId. A null helper only shows an error toast. A ready
     * helper launches the purchase flow. A helper that is not set up runs setup first and calls
     * this method again.
     */
    private void startSubscriptionProcess(final String skuId, final IabHelper.OnIabPurchaseFinishedListener listener) {
        final IabHelper iabHelper = PririvikApplication.getIabHelper();
        if (iabHelper == null) {
            showToast(R.string.iab_setup_failed_error);
        } else if (iabHelper.isSetupDone()) {
            // 173 is the request code for the purchase activity. handleActivityResult below
            // receives it back with the result.
            iabHelper.launchSubscriptionPurchaseFlow(this, skuId, 173, listener);
            // Hands the purchase activity's result to the helper. The helper's
            // handleActivityResult is what ends up invoking the purchase listener, so without this
            // callback the flags and the button would never update after a purchase.
            setOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return iabHelper.handleActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            // Set up billing first, then retry the purchase with the same listener
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                // On success the retry reaches the ready branch and launches the purchase. On
                // failure the user only sees the error toast and the button stays usable for
                // another attempt.
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        SubscriptionActivity.this.startSubscriptionProcess(skuId, listener);
                    } else {
                        SubscriptionActivity.this.showToast(R.string.iab_setup_failed_error);
                    }
                }
            });
        }
    }
}
