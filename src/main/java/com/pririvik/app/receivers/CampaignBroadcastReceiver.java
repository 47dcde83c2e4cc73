/*
 * Receives the Play Store install-referrer broadcast. The parent Google Analytics campaign
 * receiver handles it first, then the referrer string is logged as campaign parameters and the
 * value of utm_medium is stored as the refer-by token.
 */
package com.pririvik.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

public class CampaignBroadcastReceiver extends CampaignTrackingReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
            String referByParameters = intent.getStringExtra("referrer");

            if (Utils.isNotEmpty(referByParameters)) {
                GAUtils.logCampaignParametersFromUrl(referByParameters);

                // Example: "utm_source=x&utm_medium=abc" stores "abc", while "utm_medium=a=b"
                // splits into three parts and is skipped.
                String[] parameters = referByParameters.split("&");
                if (parameters.length > 0) {
                    for (String parameter : parameters) {
                        // This is a prefix match, and a later matching parameter overwrites an
                        // earlier one.
                        if (parameter.startsWith("utm_medium")) {
                            String[] referByTokenArr = parameter.split("=");
                            if (referByTokenArr.length == 2) {
                                String referByToken = referByTokenArr[1];
                                AppSettings.setReferByToken(referByToken);
                            }
                        }
                    }
                }


            }
        }
    }

}
