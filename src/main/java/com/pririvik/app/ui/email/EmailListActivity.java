/*
 * Shows the user's stored email accounts in a list and lets them add a Google account through
 * sign-in, or open a details screen for other account types. onCreate wires the add button to a
 * two-choice dialog, builds the adapter, which loads accounts from local storage on a background
 * thread, and asks the server for the accounts, reloading the adapter when that succeeds. Results
 * from the details screen and from the Google sign-in screen come back through onActivityResult,
 * keyed by the two request codes. A successful sign-in registers the account with the server and
 * then reloads the list, and the progress dialog opened when Google is chosen is dismissed on the
 * failure, cancel and completion paths.
 */
package com.pririvik.app.ui.email;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.pririvik.app.R;
import com.pririvik.app.enums.EmailAccountType;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.SocialLoginEvent;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailListActivity extends BaseEmailActivity {

    /**
     * Request code for the details screen; onActivityResult uses it to tell those results apart
     * from the sign-in results.
     */
    private static final int REQUEST_EMAIL_DETAILS_ACTIVITY = 1003;

    /**
     * Item ids for the two choices in the add-account dialog, matched by the switch in the click
     * handler.
     */
    private static final int GOOGLE_ID = 0;
    private static final int OTHER_ID = 1;

    private static final int REQUEST_GOOGLE_SIGN_IN = 1010;

    private EmailListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_email);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
        findViewById(R.id.add_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the click listener can dismiss this same dialog once an item
                // is picked.
                final ItemSelectionDialog dialog = new ItemSelectionDialog(EmailListActivity.this, R.style.DialogSlideAnim);
                dialog.show(R.string.email_dialog_title, Arrays.asList(new ItemSelectionDialog.SelectableItem(GOOGLE_ID, getString(R.string.email_dialog_google)),
                        new ItemSelectionDialog.SelectableItem(OTHER_ID, getString(R.string.email_dialog_other_email))), new ItemSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(ItemSelectionDialog.Selectable item) {
                        dialog.dismiss();
                        // Any id other than GOOGLE_ID falls to default, which passes the item's
                        // display name, the localized "other email" string, as the email type for
                        // the details screen.
                        switch ((int) item.getItemId()) {
                            case GOOGLE_ID:
                                // Stored in the inherited progressDialog field so onActivityResult
                                // and the registration callback can dismiss it when sign-in
                                // finishes.
                                progressDialog = ProgressDialog.show(EmailListActivity.this, null, getString(R.string.signing_in));
                                startGmailAuthentication(REQUEST_GOOGLE_SIGN_IN);
                                break;
                            default:
                                startEmailDetailsActivity(item.getItemName());
                        }
                    }
                });
            }
        });
        final RecyclerView emailList = (RecyclerView) findViewById(R.id.email_list);
        // Without the list view the activity closes at once, and adapter stays null.
        if (emailList == null) {
            finish();
        } else {
            adapter = new EmailListAdapter();
            // Only onChanged is overridden, which is what notifyDataSetChanged in the adapter's
            // load triggers; an empty result shows the empty-state view instead of the list.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (adapter.getItemCount() < 1) {
                        findViewById(R.id.email_list_empty).setVisibility(View.VISIBLE);
                        emailList.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.email_list_empty).setVisibility(View.GONE);
                        emailList.setVisibility(View.VISIBLE);
                    }
                }
            });
            emailList.addItemDecoration(new SimpleDividerItemDecoration(this));
            emailList.setLayoutManager(new LinearLayoutManager(this));
            emailList.setAdapter(adapter);
            // The fetched list is not used directly; on success the adapter re-reads accounts
            // through EmailAccount.fetchAll.
            apiV2().fetchEmailAccounts(this, new SimpleCallback<List<EmailAccount>>() {
                @Override
                public void successOnMain(List<EmailAccount> emailAccounts, Response response) {
                    super.successOnMain(emailAccounts, response);
                    adapter.reload();
                }
            });
        }
    }

    /**
     * Called from a row click with the account's id; a null id opens the details screen without an
     * account id extra.
     */
    public void startEmailDetailsActivity(Long id) {
        Intent intent = new Intent(this, EmailDetailsActivity.class);
        if (id != null) {
            intent.putExtra("EMAIL_ACCOUNT_ID", id);
        }
        startActivityForResult(intent, REQUEST_EMAIL_DETAILS_ACTIVITY);
    }

    /**
     * Used for the "other email" choice, so the details screen receives a type string instead of
     * an account id.
     */
    private void startEmailDetailsActivity(String emailType) {
        Intent intent = new Intent(this, EmailDetailsActivity.class);
        intent.putExtra("EMAIL_TYPE", emailType);
        startActivityForResult(intent, REQUEST_EMAIL_DETAILS_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EMAIL_DETAILS_ACTIVITY:
                // Only a RESULT_OK return from the details screen reloads the list; cancelling
                // leaves it as it is.
                if (resultCode == RESULT_OK) {
                    adapter.reload();
                }
                break;
            case REQUEST_GOOGLE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // Sign-in can return RESULT_OK yet report failure or no account, so both
                    // checks below dismiss the dialog and show the same toast.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (!result.isSuccess()) {
                        dismissProgressDialog();
                        showToast(R.string.gmail_access_failed);
                        return;
                    }
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct == null) {
                        dismissProgressDialog();
                        showToast(R.string.gmail_access_failed);
                        return;
                    }
                    // The server auth code, not the email alone, is what gets registered, stored
                    // as the account's authCode.
                    String serverToken = acct.getServerAuthCode();
                    addGoogleAccount(acct.getEmail(), serverToken);
                } else {
                    // A cancelled or failed sign-in screen only closes the progress dialog, with
                    // no toast.
                    dismissProgressDialog();
                }
                break;
        }
    }

    /**
     * Builds a GOOGLE account from the sign-in result and registers it; the list reloads only on
     * success, while completeOnMain closes the progress dialog after success or failure.
     */
    private void addGoogleAccount(String email, String serverToken) {
        EmailAccount emailAccount = new EmailAccount();
        emailAccount.email = email;
        emailAccount.authCode = serverToken;
        emailAccount.accountType = EmailAccountType.GOOGLE;
        apiV2().registerEmailAccount(this, emailAccount, new SimpleCallback<EmailAccount>() {
            @Override
            public void successOnMain(EmailAccount emailAccount, Response response) {
                super.successOnMain(emailAccount, response);
                adapter.reload();
            }

            @Override
            public void failureOnMain(RetrofitError retrofitError) {
                super.failureOnMain(retrofitError);
                showError(retrofitError);
            }

            @Override
            public void completeOnMain(boolean success) {
                super.completeOnMain(success);
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-down exit that mirrors the slide-up entry set in onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    class EmailListAdapter extends RecyclerView.Adapter<EmailListActivity.EmailListViewHolder> {

        /**
         * Null until the first background load completes; getItemCount reports 0 until then.
         */
        List<EmailAccount> data;

        EmailListAdapter() {
            // The load finishes on the main thread after onCreate returns, so the empty-state
            // observer registered just after construction still sees the first
            // notifyDataSetChanged.
            reload();
        }

        private void getData() {
            // Each call starts a separate task on the parallel thread pool, so overlapping reloads
            // can finish in any order and the last to finish sets data.
            new AsyncTask<Void, Void, List<EmailAccount>>() {
                @Override
                protected List<EmailAccount> doInBackground(Void... params) {
                    return EmailAccount.fetchAll();
                }

                @Override
                protected void onPostExecute(List<EmailAccount> emailAccounts) {
                    super.onPostExecute(emailAccounts);
                    data = emailAccounts;
                    notifyDataSetChanged();
                    // A SocialLoginEvent with false is posted after every completed load,
                    // including the first.
                    EventBus.getDefault().post(new SocialLoginEvent(false));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void reload() {
            getData();
        }

        @Override
        public EmailListActivity.EmailListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EmailListActivity.EmailListViewHolder(getLayoutInflater().inflate(R.layout.view_email_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final EmailListActivity.EmailListViewHolder holder, int position) {
            final EmailAccount emailAccount = data.get(position);
            holder.email.setText(emailAccount.email);
            // Shows the raw enum constant name, such as GOOGLE.
            holder.emailType.setText(emailAccount.accountType.name());
            holder.emailType.setVisibility(View.VISIBLE);
            // A null status throws a NullPointerException from the switch, which is logged here.
            // In that case, and for statuses not listed, the icon is left cleared.
            holder.emailStatus.setImageDrawable(null);
            try {
                switch (emailAccount.status) {
                    case ONLINE:
                        holder.emailStatus.setImageResource(R.drawable.tick_selected);
                        break;
                    case VALIDATING:
                        holder.emailStatus.setImageResource(R.drawable.tick_unselected);
                        break;
                    // DISABLED and ERROR share the same notice icon.
                    case DISABLED:
                    case ERROR:
                        holder.emailStatus.setImageResource(R.drawable.touch_notice);
                        break;
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details screen for this account; a RESULT_OK return reloads the
                    // list through onActivityResult.
                    startEmailDetailsActivity(emailAccount.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Looks up the three row views once per inflated row so binding does not search the layout
     * again.
     */
    class EmailListViewHolder extends RecyclerView.ViewHolder {
        TextView email;
        TextView emailType;
        ImageView emailStatus;

        EmailListViewHolder(View itemView) {
            super(itemView);
            email = (TextView) itemView.findViewById(R.id.email);
            emailType = (TextView) itemView.findViewById(R.id.email_type);
            emailStatus = (ImageView) itemView.findViewById(R.id.email_status);
        }
    }

}
