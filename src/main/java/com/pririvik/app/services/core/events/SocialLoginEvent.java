/*
 * Posted on the default EventBus by SocialNetworkPost after a social login succeeds; there the
 * no-argument constructor sets the icon-update flag to true.
 */
package com.pririvik.app.services.core.events;

public class SocialLoginEvent {

	private boolean updateSocialNetworkIcons;

	public SocialLoginEvent() {
		this.updateSocialNetworkIcons = true;
	}

	public SocialLoginEvent(boolean updateSocialNetworkIcons) {
		this.updateSocialNetworkIcons = updateSocialNetworkIcons;
	}

	public boolean updateSocialNetworkIcons() {
		return updateSocialNetworkIcons;
	}
}
