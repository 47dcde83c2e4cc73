/*
 * Shows a title-less dialog with a user's contact details taken from the fragment's arguments.
 * onCreateView inflates the layout, binds the text views and only then fills them through
 * getContactInfo, which writes to those fields and so must run after the binding. Each detail is
 * set and made visible only when its argument is present and non-empty, so missing or empty values
 * leave their view as the layout defines it.
 */
package com.pririvik.app.ui.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pririvik.app.R;

public class UserContactsDialog extends DialogFragment {
    private TextView mTextWebsiteDetail;
    private TextView mTextCurrentCityDetail;
    private TextView mTextFbAddressDetail;
    private TextView mTextTwitterAddressDetail;
    private TextView mTextPhoneNumberDetail;
    private TextView mTextEmailDetail;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_info_dialog, container);
        mTextWebsiteDetail = (TextView) v.findViewById(R.id.textWebsiteDetail);
        mTextCurrentCityDetail = (TextView) v.findViewById(R.id.textCurrentCityDetail);
        mTextFbAddressDetail = (TextView) v.findViewById(R.id.textFbAddressDetail);
        mTextTwitterAddressDetail = (TextView) v.findViewById(R.id.textTwitterAddressDetail);
        mTextPhoneNumberDetail = (TextView) v.findViewById(R.id.textPhoneNumberDetail);
          mTextEmailDetail = (TextView) v.findViewById(R.id.textEmailDetail);


        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after onCreateView returns the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getContactInfo();
        return v;
    }

    private void getContactInfo() {
        // Without an arguments bundle every detail view keeps its layout state.
        Bundle bundle = getArguments();
        if(bundle!=null){
            String email=bundle.getString("emailId");
            String phoneNo=bundle.getString("phoneNumber");
            String website=bundle.getString("website");
            // The address argument feeds the current-city view.
            String currentCity=bundle.getString("address");
            String fbId=bundle.getString("fbId");
            String fbName=bundle.getString("fbName");
            String twitterAdd=bundle.getString("twitterId");
            String linkedinAdd=bundle.getString("linkedInId");

            // The same null-and-empty test guards each shown field below.
            if(email!=null && !email.isEmpty()){
                mTextEmailDetail.setVisibility(View.VISIBLE);
                mTextEmailDetail.setText(email);
            }
            if(phoneNo!=null && !phoneNo.isEmpty()){
                mTextPhoneNumberDetail.setVisibility(View.VISIBLE);
                mTextPhoneNumberDetail.setText(phoneNo);
            }
            if(website!=null && !website.isEmpty()){
                mTextWebsiteDetail.setVisibility(View.VISIBLE);
                mTextWebsiteDetail.setText(website);
            }
            if(currentCity!=null && !currentCity.isEmpty()){
                mTextCurrentCityDetail.setVisibility(View.VISIBLE);
                mTextCurrentCityDetail.setText(currentCity);
            }
            if(fbId!=null && !fbId.isEmpty()){
                mTextFbAddressDetail.setVisibility(View.VISIBLE);
                // The id is not shown raw: it is placed between a fixed profile-URL prefix and a
                // trailing slash, so fbId 123 shows a URL ending in /123/.
                mTextFbAddressDetail.setText("https://www.facebook.com/app_scoped_user_id/"+fbId+"/");
            }
            if(twitterAdd!=null && !twitterAdd.isEmpty()){
                mTextTwitterAddressDetail.setVisibility(View.VISIBLE);
                mTextTwitterAddressDetail.setText(twitterAdd);
            }
        }
    }

    @Override
    public void onResume() {
       super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
