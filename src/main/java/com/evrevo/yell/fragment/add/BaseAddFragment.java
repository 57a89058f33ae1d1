/*
 * Base for forms that publish user content about a company held in companyInfo, then offer to
 * share the result on social networks. onInputValid checks the network and login, reads the share
 * switches and calls the subclass's onSubmit. The reply comes back to onRequestSuccess, where a
 * valid result becomes content and a result view is shown inside contentSwitcher. Sharing then
 * runs as a chain: VKONTAKTE first when enabled, then FACEBOOK, then ODNOKLASSNIKI, with
 * onShareCompleted moving the chain on. A network that is not yet authorized opens its login
 * screen, and onUserUpdate resumes sharing once an account arrives. Once content is set, the send
 * item disappears and the form no longer counts as unsaved; subclasses supply layouts, views,
 * texts and share data through the hooks.
 */
package com.evrevo.yell.fragment.add;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.FormFragment;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.social.SocialSharer;
import com.evrevo.yell.social.VkShareCallback;

import java.lang.ref.WeakReference;

public abstract class BaseAddFragment<T extends Tag> extends
        FormFragment implements ShareSwitchesPresenter.ShareListener,
        RequestListener, SocialSharer.ShareListener {
    /**
     * Holds the per-network switch and button state; it is saved and restored along with the
     * fragment's state.
     */
    private final ShareSwitchesPresenter shareHelper = new ShareSwitchesPresenter(this);
    private TextView companyNameView, companyAddressView;
    protected CompanyInfoParcelable companyInfo;
    /**
     * Null until a valid result arrives. After that the fragment is in result mode, and many
     * branches test for this.
     */
    private T content;
    private FrameLayout iconContainer;
    private TextView messageView, resultButton;
    private ViewSwitcher contentSwitcher;
    private ViewGroup companyImageContainer;
    private ImageSize imageSizer;
    private View resultView, shareBlock;

    /**
     * Holds the fragment only weakly, so a pending VK request does not keep it alive. It notifies
     * onShareCompleted at most once and then clears the reference.
     */
    private static class VkShareListener extends VKRequest.VKRequestListener {
        private final WeakReference<SocialSharer.ShareListener> listenerRef;
        private final VkShareCallback shareCallback;

        VkShareListener(SocialSharer.ShareListener listener,
                        VkShareCallback shareCallback) {
            listenerRef = new WeakReference<SocialSharer.ShareListener>(listener);
            this.shareCallback = shareCallback;
        }

        private void notifyAndClear() {
            SocialSharer.ShareListener listener = listenerRef.get();
            if (listener != null)
                listener.onShareCompleted(SocialNetwork.VKONTAKTE);
            listenerRef.clear();
        }

        @Override
        public void onComplete(VKResponse response) {
            super.onComplete(response);
            // Notifies before looking at the response, so the share chain goes on even when the
            // response is empty.
            notifyAndClear();
            if (response != null) {
                CommonUtils.logError(this, "VK POST RESPONSE: %s", response.json);
                // The post id is taken when the JSON has "post_id"; otherwise 0 is passed.
                shareCallback.onVkShareComplete(!ArrayUtils.isMissing(response.json, "post_id") ?
                        response.json.optInt("post_id") : 0);
            } else
                CommonUtils.logError(this, "VK POST ERROR: EMPTY RESPONSE");
        }

        @Override
        public void onError(VKError error) {
            super.onError(error);
            CommonUtils.logError(this, "VK WALL POST ERROR: %s", error);
            // The callback gets the error before the listener is told the share finished.
            shareCallback.onVkShareError(error);
            notifyAndClear();
        }
    }

    /**
     * Turns the VK switch on first. Returns true when a post was started or a login screen was
     * opened. Returns false when offline, or when there is no content, no share descriptor or no
     * usable photo URI.
     */
    private boolean postToVkontakte() {
        boolean result = false;
        shareHelper.setChecked(SocialNetwork.VKONTAKTE, true, false);
        if (!CommonUtils.isNetworkConnected(getMainActivity()))
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
        else if (content != null) {
            SocialSharer.ShareTarget descriptor = getShareDescriptor();
            if (descriptor != null) {
                Uri photoUri = getPhotoUri(content);
                if (photoUri != null) {
                    if (markNetworkShared(SocialNetwork.VKONTAKTE))
                        result = true;
                    else {
                        String text = getShareText(content);
                        startLoading();
                        showProgress();
                        VKRequest request = VKApi.wall().post(VKParameters.from(
                                "message", text,
                                "attachments", photoUri.toString()));
                        // Lets the SDK try the wall post up to three times.
                        request.attempts = 3;
                        request.executeWithListener(new VkShareListener(this,
                                new VkShareCallback(getMainActivity(),
                                        descriptor.label)));
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Marks the network as shared, then shares only when the network is already authorized.
     * Otherwise markNetworkShared opens login and onUserUpdate calls this again later.
     */
    private void shareTo(SocialNetwork network) {
        shareHelper.markShared(network);
        if (content != null) {
            SocialSharer.ShareTarget descriptor = getShareDescriptor();
            if (descriptor != null) {
                Uri photoUri = getPhotoUri(content);
                if (photoUri != null && !markNetworkShared(network)) {
                    SocialSharer sharer = new SocialSharer(network, photoUri,
                            descriptor, getShareDescriptorText(content));
                    if (SocialNetwork.FACEBOOK == network) {
                        // The string from getFacebookText is parsed and set as the sharer's image
                        // URI when it is not blank.
                        String imageUrl = getFacebookText(content);
                        if (!CommonUtils.isBlank(imageUrl))
                            sharer.setImageUri(CommonUtils
                                    .parseUri(imageUrl));
                        if (companyInfo != null
                                && !CommonUtils.isBlank(companyInfo.address))
                            sharer.setDescription(companyInfo.address);
                        // The completion listener is set only when ODNOKLASSNIKI can still be
                        // shared, so onShareCompleted can go on to it.
                        if (shareHelper
                                .canShare(SocialNetwork.ODNOKLASSNIKI))
                            sharer.setListener(this);
                    } else if (SocialNetwork.VKONTAKTE == network) {
                        String vkText = getVkText(content);
                        if (!CommonUtils.isBlank(vkText))
                            sharer.setDescription(vkText);
                    }
                    sharer.share(getMainActivity());
                }
            }
        }
    }

    // Starts connecting the network when it is not connected yet; returns true in that case.
    private boolean markNetworkShared(SocialNetwork network) {
        boolean result;
        if (!getAppSession().isProviderAuthorized(network)) {
            getAppSession().openProviderScreen(network);
            result = true;
        } else
            result = false;
        return result;
    }

    protected boolean hasInput() {
        return false;
    }

    /**
     * Returns null for a blank URL or for a URI with no scheme; for example, a relative path such
     * as img/1.jpg yields null.
     */
    private Uri getPhotoUri(T item) {
        String url = getShareUrl(item);
        Uri uri = CommonUtils.isBlank(url) ? null : CommonUtils
                .parseUri(url);
        return uri == null || CommonUtils.isBlank(uri.getScheme()) ? null
                : uri;
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.ru_yell_fragment_add_content;
    }

    protected void bindCompany() {
        // Without a company there is nothing to bind.
        if (companyInfo == null)
            return;
        CommonUtils.setText(companyNameView, companyInfo.name);
        CommonUtils.setText(companyAddressView, companyInfo.address);
        if (companyImageContainer != null && companyInfo.getPhoto() != null) {
            // The preview is preferred, and the full photo is used only when the preview is blank.
            String url = CommonUtils.isBlank(companyInfo.getPhoto().previewUrl) ? companyInfo.getPhoto().photoUrl : companyInfo.getPhoto().previewUrl;
            // Created once and reused for later binds.
            if (imageSizer == null)
                imageSizer = new ImageSize(getMainActivity(), R.dimen.ru_yell_form_company_photo_size);
            ImageLoader.load(url, companyImageContainer, imageSizer, 0);
        }
    }

    protected int getHeaderIconRes() {
        return 0;
    }

    protected SocialSharer.ShareTarget getShareDescriptor() {
        return null;
    }

    protected final void hideContent() {
        setVisible(contentSwitcher, false);
    }

    protected final ViewGroup getSwitcherParent() {
        ViewParent parent = contentSwitcher == null ? null : contentSwitcher
                .getParent();
        // Null when the switcher is missing or its parent is not a ViewGroup.
        return parent instanceof ViewGroup ? (ViewGroup) parent : null;
    }

    @Override
    protected MenuItem findSendMenuItem(Menu menu) {
        // The publish item is added only before a result exists; afterwards null is returned.
        return content != null ? null : CommonUtils.addMenuItem(menu,
                R.id.ru_yell_abar_form_send, 0, getString(R.string.ru_yell_publish));
    }

    protected abstract int getFormLayoutRes();

    @Override
    protected void onSaveCustomState(Bundle outState) {
        writeParcelable(outState, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
        shareHelper.saveState(outState);
        super.onSaveCustomState(outState);
    }

    @Override
    protected void onRestoreCustomState(Bundle savedState, boolean immediate) {
        super.onRestoreCustomState(savedState, immediate);
        // An immediate restore always overwrites companyInfo. Otherwise the saved value only fills
        // a missing one and keeps any value already set.
        if (immediate || companyInfo == null)
            companyInfo = readValue(CompanyInfoParcelable.class, savedState,
                    ExtraKey.COMPANY_INFO, immediate);
        shareHelper.restoreState(savedState);
    }

    @Override
    protected void onEventArrived(Tag tag) {
        super.onEventArrived(tag);
        // When the tag passes isSponsored and a company is known, the input is reset and
        // submission runs again through onInputValid.
        if (companyInfo != null && isSponsored(tag)) {
            resetInput();
            onInputValid();
        }
    }

    protected abstract View buildContentView(T item, ViewGroup container);

    @Override
    public void onRequestError(TaskError error) {
        if (!isAdded())
            return;
        finishRequest(true);
        // Shows the task's error, or the generic load error.
        showTaskError(error, R.string.ru_yell_load_error);
    }

    @Override
    public void onShareClicked(SocialNetwork network) {
        switch (network) {
            case VKONTAKTE:
                postToVkontakte();
                break;
            case FACEBOOK:
                shareTo(SocialNetwork.FACEBOOK);
                break;
            case ODNOKLASSNIKI:
                // The ODNOKLASSNIKI share runs only when the SDK has an instance; otherwise the
                // tap is ignored.
                if (ru.ok.android.sdk.Odnoklassniki.hasInstance())
                    shareTo(SocialNetwork.ODNOKLASSNIKI);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthResult(SocialNetwork network, TaskError error) {
        if (!isAdded())
            return;
        // An auth result that comes before publishing unchecks the switch; onUserUpdate checks it
        // again when an account arrives.
        if (content == null)
            shareHelper.setSwitchChecked(network, false);
        super.onAuthResult(network, error);
    }

    @Override
    public void onShareToggled(SocialNetwork network, boolean isChecked) {
        // Turning a switch on starts login when needed; turning it off does nothing here.
        if (isChecked)
            markNetworkShared(network);
    }

    protected abstract boolean isValidResult(Object result);

    @Override
    public void onRequestSuccess(Object result) {
        if (!isAdded())
            return;
        // Null or invalid results take the error path with TaskError.LOAD_ERROR.
        if (result == null || !isValidResult(result)) {
            onRequestError(TaskError.LOAD_ERROR);
            return;
        }
        finishRequest(false);
        content = (T) result;
        updateActionBar();
        // When hasResult is true, the content is stored but no result view or sharing follows.
        if (hasResult(content))
            return;
        boolean canShare = getShareDescriptor() != null
                && getPhotoUri(content) != null;
        Context context = getMainActivity();
        // The result view is inflated and added to the switcher only once; later results reuse its
        // views.
        if (resultView == null) {
            resultView = CommonUtils.inflateLayoutInto(context,
                    R.layout.ru_yell_add_content_result, contentSwitcher);
            iconContainer = (FrameLayout) resultView
                    .findViewById(R.id.ru_yell_added_content_icon);
            messageView = (TextView) resultView
                    .findViewById(R.id.ru_yell_added_content_message);
            resultButton = (TextView) resultView
                    .findViewById(R.id.ru_yell_added_content_button);
            resultButton.setOnClickListener(this);
            contentSwitcher.addView(resultView);
            shareBlock = resultView.findViewById(R.id.ru_yell_social_share_block);
            shareHelper.bindButtons(shareBlock);
        }
        setVisible(shareBlock, canShare);
        iconContainer.removeAllViews();
        iconContainer.addView(buildContentView(content, iconContainer));
        messageView.setText(getResultMessage(content));
        resultButton.setText(getResultButtonText(content));
        // The result view is the switcher's last child, so that child is shown.
        contentSwitcher.setDisplayedChild(contentSwitcher.getChildCount() - 1);
        if (canShare)
            if (!(shareHelper.isEnabledFor(SocialNetwork.VKONTAKTE) && postToVkontakte())) {
                if (shareHelper.canShare(SocialNetwork.FACEBOOK))
                    shareTo(SocialNetwork.FACEBOOK);
                else if (shareHelper.canShare(SocialNetwork.ODNOKLASSNIKI))
                    shareTo(SocialNetwork.ODNOKLASSNIKI);
            }
    }

    @Override
    public boolean onUserUpdate(SocialAccount account) {
        if (!isAdded())
            return false;
        // After publishing, a newly connected account triggers its share at once. Before
        // publishing, its switch is only checked. Returns false only when detached.
        if (content != null) {
            if (SocialNetwork.VKONTAKTE == account.network)
                postToVkontakte();
            else
                shareTo(account.network);
        } else
            shareHelper.setSwitchChecked(account.network, true);
        return true;
    }

    @Override
    protected void onViewReady(View dialogView) {
        super.onViewReady(dialogView);
        Context context = dialogView.getContext();
        ViewGroup container = (ViewGroup) findViewOrNull(R.id.ru_yell_form_content);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(getFormLayoutRes(), container, true);
        ViewGroup shareRoot = (ViewGroup) root.findViewById(R.id.ru_yell_form_share_lines);
        if (shareRoot != null) {
            // Narrow screens get the single share line, wider ones the double layout.
            float dpi = CommonUtils.getScreenSize(context).height
                    / Math.max(CommonUtils.getDensity(context), 1.0f);
            CommonUtils.logError(this, "SCREEN SIZE DPI " + dpi);
            int layoutId = dpi < 600.0f ? R.layout.ru_yell_share_line_include
                    : R.layout.ru_yell_share_lines_double_include;
            inflater.inflate(layoutId, shareRoot, true);
        }
        // The overlay spinner goes into the container last, after the form.
        inflater.inflate(R.layout.ru_yell_overlay_spinner, container, true);
    }

    @Override
    public void onShareCompleted(SocialNetwork network) {
        boolean shareFb = true;
        // After VKONTAKTE the request state ends and FACEBOOK comes next when allowed; otherwise
        // the chain goes to ODNOKLASSNIKI, as it does after any other network.
        if (SocialNetwork.VKONTAKTE == network) {
            shareFb = false;
            finishRequest(true);
            if (shareHelper.canShare(SocialNetwork.FACEBOOK))
                shareTo(SocialNetwork.FACEBOOK);
            else
                shareFb = true;
        }
        if (shareFb && shareHelper.canShare(SocialNetwork.ODNOKLASSNIKI))
            shareTo(SocialNetwork.ODNOKLASSNIKI);
    }

    @Override
    protected final void onInputValid() {
        if (!CommonUtils.isNetworkConnected(getMainActivity()))
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
        else if (getAppSession().isLoggedIn()) {
            // The switches are read before onSubmit, so the share choices are fixed at submission
            // time.
            shareHelper.readSwitches();
            onSubmit();
        } else
            showLoginRequired();
    }

    protected abstract void onSubmit();

    @Override
    protected void onBeforeRequest() {
        // The share buttons stay disabled while a request runs and are enabled again in
        // onAfterRequest.
        shareHelper.setButtonsEnabled(false);
    }

    protected abstract boolean hasResult(T item);

    protected abstract String getResultMessage(T item);

    @Override
    protected void onAfterRequest() {
        shareHelper.setButtonsEnabled(true);
    }

    protected String getShareDescriptorText(T result) {
        return "";
    }

    protected String getShareText(T result) {
        return "";
    }

    protected String getShareUrl(T result) {
        return null;
    }

    protected String getVkText(T result) {
        return null;
    }

    protected String getFacebookText(T result) {
        return null;
    }

    protected int getResultButtonText(T result) {
        return R.string.ru_yell_excellent;
    }

    protected void onResultButtonClicked(T result) {
        popFragment();
    }

    @Override
    protected boolean isSendMenuEnabled() {
        return content == null;
    }

    @Override
    protected final boolean hasUnsavedData() {
        // Unsaved data counts only before publishing: a running request, input reported by
        // hasInput, or the base form's own check.
        return content == null
                && (isRequestRunning() || hasInput() || super.hasUnsavedData());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View topBlock = findViewOrNull(R.id.ru_yell_form_top_block);
        if (topBlock != null) {
            companyImageContainer = (ViewGroup) topBlock.findViewById(R.id.ru_yell_form_company_image);
            companyNameView = (TextView) topBlock.findViewById(R.id.ru_yell_form_company_name_label);
            companyAddressView = (TextView) topBlock.findViewById(R.id.ru_yell_form_company_address_label);
            ImageView headerIconView = (ImageView) topBlock.findViewById(R.id.ru_yell_form_content_icon);
            // The header icon comes from getHeaderIconRes, which returns 0 in this base.
            headerIconView.setImageResource(getHeaderIconRes());
        }
        contentSwitcher = (ViewSwitcher) findViewOrNull(R.id.ru_yell_form_switcher);
        // The share switches are bound to the share-lines view that onViewReady filled.
        shareHelper.bindSwitches(findViewOrNull(R.id.ru_yell_form_share_lines));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v != null && v.getId() == R.id.ru_yell_added_content_button)
            onResultButtonClicked(content);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without a company the form shows a load error; otherwise it binds the company and
        // applies the session's share settings.
        if (companyInfo == null) {
            startLoading();
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_load_error);
        } else {
            bindCompany();
            shareHelper.applySettings(getAppSession());
        }
    }
}
