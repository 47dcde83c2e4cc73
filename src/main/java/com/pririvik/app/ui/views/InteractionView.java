/*
 * A RelativeLayout that builds one conversation-style row by inflating a layout into itself. The
 * row is either a contact's introduction with their status, a single message from you or from
 * them, or a call showing both avatars with an icon between them. Your side uses interaction_you
 * and the other person's side uses interaction_they. Each setter inflates again into this same
 * view, so calling a second setter adds to the row instead of replacing it.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.Utils;

public class InteractionView extends RelativeLayout {

    public InteractionView(Context context) {
        super(context);
    }

    /**
     * Shows the contact's avatar with a 1dp black_faded border, their name made visible, and their
     * profile status. If the profile is missing or the status is empty, a fixed quote chosen by
     * side is used.
     */
    public void setAlreadyUsingPririvik(final Contact contact, boolean isRightSide) {
        View inflated;
        if (isRightSide) {
            inflated = View.inflate(getContext(), R.layout.interaction_you, this);
        } else {
            inflated = View.inflate(getContext(), R.layout.interaction_they, this);
        }

        CircleImageView circleImageView = (CircleImageView) inflated.findViewById(R.id.image);
        circleImageView.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));

        float borderWidth = Utils.convertDpToPixel(1f);
        circleImageView.setBorderWidth(borderWidth);
        circleImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.black_faded));

        TextView name = (TextView) inflated.findViewById(R.id.name);
        name.setVisibility(View.VISIBLE);
        name.setText(contact.name);

        String message = null;
        // getUserProfile() may be null, so the message stays null and falls back to the side's
        // quote.
        if (contact.getUserProfile() != null) message = contact.getUserProfile().status;

        if (Utils.isEmpty(message)) {
            if (isRightSide) {
                message = "The power of imagination makes us infinite.";
            } else {
                message = "In teaching others we teach ourselves.";
            }
        }

        TextView content = (TextView) inflated.findViewById(R.id.message);
        content.setText(message);
    }

    /**
     * When isSamePerson is true, no avatar is loaded and the layout's own image view is left as
     * inflated. Your own messages use the fixed "you" placeholder; the other person's messages get
     * a placeholder from PlaceholderGenerator for contactId.
     */
    public void setMessageInteraction(final Long contactId, final String contactImage, String message, boolean isYou, final boolean isSamePerson) {
        View inflated;

        if (isYou) {
            inflated = View.inflate(getContext(), R.layout.interaction_you, this);
        } else {
            inflated = View.inflate(getContext(), R.layout.interaction_they, this);
        }

        if (!isSamePerson) {
            CircleImageView circleImageView = (CircleImageView) inflated.findViewById(R.id.image);

            Integer placeHolder;
            if (isYou){
                placeHolder = R.drawable.ic_contact_picture_you;
            } else {
                placeHolder = PlaceholderGenerator.getInstance().getPlaceholder(contactId);
            }

            circleImageView.displayImage(contactImage, placeHolder);
        }

        TextView contentView = (TextView) inflated.findViewById(R.id.message);
        contentView.setText(message);
    }

    /**
     * Uses the combined layout: the contact's image falls back to a generated placeholder, your
     * image falls back to the fixed "you" picture, and interactionIcon fills the arrow between
     * them.
     */
    public void setCallInteraction(Long contactId, String contactImage,String yourImage, @DrawableRes int interactionIcon) {
        View inflated = View.inflate(getContext(), R.layout.interaction_both, this);

        CircleImageView circleImageView = (CircleImageView) inflated.findViewById(R.id.contact_image);
        circleImageView.displayImage(contactImage, PlaceholderGenerator.getInstance().getPlaceholder(contactId));

        CircleImageView youImageView = (CircleImageView) inflated.findViewById(R.id.your_image);
        youImageView.displayImage(yourImage, R.drawable.ic_contact_picture_you);

        ImageView interactionIconView = (ImageView) inflated.findViewById(R.id.interaction_arrow);
        interactionIconView.setImageResource(interactionIcon);
    }
}
