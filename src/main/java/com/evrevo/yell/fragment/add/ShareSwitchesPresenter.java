/*
 * Tracks, for each of three social networks, whether sharing is turned off and whether it has
 * already been shared, and keeps this in step with one switch and one share button per network.
 * The listener is held through WeakRefHolder and is called only while getReferent still returns
 * it. bindSwitches and bindButtons attach the views, tagging each one with its network so the
 * shared check and click callbacks can find the matching ShareState. saveState and restoreState
 * persist both flags under keys built from a prefix and the network name.
 */
package com.evrevo.yell.fragment.add;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.SocialNetwork;

import java.util.HashMap;
import java.util.Map;

class ShareSwitchesPresenter extends WeakRefHolder<ShareSwitchesPresenter.ShareListener> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String SHARE_DISABLED_PREFIX = ShareSwitchesPresenter.class.getName() + "_share_disabled_";
    private static final String SHARED_ONCE_PREFIX = ShareSwitchesPresenter.class.getName() + "_shared_once_";
    /**
     * The keys are exactly the three networks added in the constructor; any other provider has no
     * entry.
     */
    private final Map<SocialNetwork, ShareState> switches = new HashMap<>();

    ShareSwitchesPresenter(final ShareListener shareListener) {
        super(shareListener);
        switches.put(SocialNetwork.FACEBOOK, new ShareState(R.id.ru_yell_facebook_share_switch, R.id.ru_yell_share_facebook));
        switches.put(SocialNetwork.VKONTAKTE, new ShareState(R.id.ru_yell_vk_share_switch, R.id.ru_yell_share_vkontakte));
        switches.put(SocialNetwork.ODNOKLASSNIKI, new ShareState(R.id.ru_yell_okru_share_switch, R.id.ru_yell_share_odnoklassniki));
    }

    void restoreState(final Bundle state) {
        if (null != state) {
            for (SocialNetwork provider : switches.keySet()) {
                ShareState shareState = switches.get(provider);
                // Restoring only raises flags: a flag that is already true stays true, and a
                // missing key reads as false.
                if (!shareState.disabled) {
                    shareState.disabled = state.getBoolean(SHARE_DISABLED_PREFIX + provider.name());
                }
                if (!shareState.sharedOnce) {
                    shareState.sharedOnce = state.getBoolean(SHARED_ONCE_PREFIX + provider.name());
                }
            }
        }
    }

    void bindSwitches(final View absoluteView) {
        if (null != absoluteView) {
            for (SocialNetwork provider : switches.keySet()) {
                ShareState switchData = switches.get(provider);
                // Each switch gets this presenter as its listener and its network as its tag,
                // which onCheckedChanged uses to find the state.
                switchData.switchView = (SwitchCompat) absoluteView.findViewById(switchData.switchId);
                switchData.switchView.setOnCheckedChangeListener(this);
                switchData.switchView.setTag(provider);
            }
        }
    }

    void applySettings(final AuthManager authManager) {
        for (SocialNetwork provider : switches.keySet()) {
            ShareState switchData = switches.get(provider);
            // A switch shows checked only when sharing is not turned off and the provider is
            // authorized. disabled itself is left unchanged, so an unauthorized network shows off
            // yet is not marked as turned off.
            switchData.applyChecked(!switchData.disabled && authManager.isProviderAuthorized(provider), this);
        }
    }

    void setButtonsEnabled(final boolean enabled) {
        for (ShareState switchData : switches.values()) {
            // Buttons that have not been bound yet are skipped.
            if (null != switchData.buttonView) {
                switchData.buttonView.setEnabled(enabled);
            }
        }
    }

    boolean isEnabledFor(final SocialNetwork provider) {
        return !switches.get(provider).disabled;
    }

    /**
     * setSwitchChecked always moves the switch, while setChecked can change only the flag.
     */
    void setSwitchChecked(final SocialNetwork provider, final boolean checked) {
        setChecked(provider, checked, true);
    }

    void setChecked(final SocialNetwork provider, final boolean checked, final boolean updateView) {
        ShareState switchData = switches.get(provider);
        switchData.disabled = !checked;
        if (updateView) {
            // applyChecked moves the switch without firing onCheckedChanged, so the listener is
            // not told about this change made in code.
            switchData.applyChecked(checked, this);
        }
    }

    void saveState(final Bundle state) {
        if (null != state) {
            for (SocialNetwork provider : switches.keySet()) {
                ShareState shareState = switches.get(provider);
                state.putBoolean(SHARE_DISABLED_PREFIX + provider.name(), shareState.disabled);
                state.putBoolean(SHARED_ONCE_PREFIX + provider.name(), shareState.sharedOnce);
            }
        }
    }

    void bindButtons(final View disabledFragment) {
        if (null != disabledFragment) {
            for (SocialNetwork shareTarget : switches.keySet()) {
                ShareState shareState = switches.get(shareTarget);
                // Each button gets this presenter as its click listener and its network as its
                // tag, which onClick passes on to the listener.
                shareState.buttonView = (ImageView) disabledFragment.findViewById(shareState.buttonId);
                shareState.buttonView.setOnClickListener(this);
                shareState.buttonView.setTag(shareTarget);
            }
        }
    }

    boolean canShare(final SocialNetwork provider) {
        ShareState switchData = switches.get(provider);
        // A network can share only while it is turned on and has not yet shared; after markShared
        // this is false even though isEnabledFor stays true.
        return !switchData.disabled && !switchData.sharedOnce;
    }

    void readSwitches() {
        for (SocialNetwork provider : switches.keySet()) {
            ShareState switchData = switches.get(provider);
            if (null != switchData.switchView) {
                // Copies the visible switch positions into the flags; networks whose switch is not
                // bound keep their flags.
                switchData.disabled = !switchData.switchView.isChecked();
            }
        }
    }

    void markShared(final SocialNetwork provider) {
        ShareState shareState = switches.get(provider);
        shareState.disabled = false;
        shareState.sharedOnce = true;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (buttonView.getTag() instanceof SocialNetwork) {
            SocialNetwork provider = (SocialNetwork) buttonView.getTag();
            ShareState switchData = switches.get(provider);
            // A user toggle updates the flag before the listener hears of it.
            switchData.disabled = !isChecked;
            ShareListener shareListener = getReferent();
            if (null != shareListener) {
                shareListener.onShareToggled(provider, isChecked);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getTag() instanceof SocialNetwork) {
            ShareListener shareListener = getReferent();
            if (null != shareListener) {
                shareListener.onShareClicked((SocialNetwork) v.getTag());
            }
        }
    }

    private static class ShareState {
        private final int switchId;
        private final int buttonId;
        private SwitchCompat switchView;
        private ImageView buttonView;
        private boolean disabled;
        private boolean sharedOnce;

        ShareState(final int switchId, final int buttonId) {
            this.switchId = switchId;
            this.buttonId = buttonId;
        }

        private void applyChecked(final boolean checked, final CompoundButton.OnCheckedChangeListener listener) {
            if (null != switchView) {
                // Detaching the listener while the value is set keeps setChecked from calling back
                // into onCheckedChanged, which would rewrite disabled and notify the listener.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(checked);
                switchView.setOnCheckedChangeListener(listener);
            }
        }
    }

    /**
     * onShareClicked reports whose share button was pressed, and onShareToggled reports a switch's
     * new position after the flag has already been updated.
     */
    public interface ShareListener {
        void onShareClicked(final SocialNetwork provider);

        void onShareToggled(final SocialNetwork provider, final boolean isChecked);
    }
}
