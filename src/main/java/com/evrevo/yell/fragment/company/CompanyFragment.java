/*
 * Shows one company's detail screen: it loads the company by id, binds it into list header views
 * (details, photo header, closed banner, map) and pages the company's reviews into the list below.
 * The first load runs through a ValidationTask and ends in showData. Each later page is requested
 * with a skip equal to the number of reviews already held, and the results are appended to the
 * company's own review list. Bookmark toggling runs a separate BookmarkRequest whose outcome comes
 * back through onRequestSuccess or onRequestError and is broadcast to other screens. A receiver
 * registered in onResume and dropped in onDestroyView reacts to reviews or photos added for the
 * same company.
 */
package com.evrevo.yell.fragment.company;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Tag;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.PrefKey;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.CompanyDetailView;
import com.evrevo.yell.adapter.CompanyReviewsAdapter;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.fragment.LoadMoreFragment;
import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.model.Message;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.ReviewList;
import com.evrevo.yell.model.company.Company;
import com.evrevo.yell.model.company.CompanyBase;
import com.evrevo.yell.model.company.CompanyInfo;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.BookmarkRequest;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.PagedItemListRequest;
import com.evrevo.yell.remote.ValidationTask;
import com.evrevo.yell.social.SocialSharer;

import java.util.Iterator;

/**
 * The loaded Company is both the selected item and the owner of the reviews shown as list rows, so
 * most methods read it through getSelectedItem and handle null as "not loaded yet".
 */
public class CompanyFragment extends LoadMoreFragment<Company, Review> implements DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, OnMapReadyCallback, CompanyDetailView.CompanyActionListener, ReviewProvider, LoadingView {

    /**
     * Action of the local broadcast sent after a bookmark request succeeds; it carries a
     * CompanySummary when the bookmark was added and only the company id when it was removed.
     */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    public static final String BOOKMARK_ACTION = CompanyFragment.class.getName() + ".BOOKMARK";

    /**
     * Bundle key under which statSource is saved and read back.
     */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    public static final String STAT_SOURCE_KEY = CompanyFragment.class.getName() + "_stat_company_source";

    /**
     * Bundle key for intentMode; onRestoreCustomState reads it only when a positive company id is
     * known.
     */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    public static final String INTENT_MODE_KEY = CompanyFragment.class.getName() + "_intent_mode";


    /**
     * Bundle key for statSent; its saved value is ignored when the state is restored by the
     * system.
     */
    private static final String STAT_SENT_KEY = CompanyFragment.class.getName() + "_is_stat_sent";


    /**
     * Id of the company to load; a value below 1 makes buildInitialRequest return null, so nothing
     * is requested.
     */
    private long companyId;

    /**
     * Set only from a system-restored bundle and held until onResume passes it to showData and
     * clears it; onActivityCreated adds it to the adapter before that.
     */
    private Company company;

    /**
     * When present during restore, its id overrides companyId.
     */
    private CompanyInfoParcelable companyInfo;

    private ViewGroup photoHeader;

    private TextView closedHeader;

    private BookmarkReceiver bookmarkReceiver;

    /**
     * Last started bookmark task; toggleBookmark checks it so only one runs at a time.
     */
    private BookmarkRequest bookmarkRequest;

    /**
     * Created in onViewReady and nulled in onDestroyView, so callbacks that may arrive later check
     * it for null.
     */
    private CompanyDetailView detailView;

    /**
     * Attached lazily by setupMap and kept until the view is destroyed.
     */
    private SupportMapFragment mapFragment;

    private boolean intentMode;

    private boolean statSent;

    private String statSource;

    /**
     * Set when a validation request is created and cleared after the view event is tracked in
     * showData.
     */
    private boolean pendingInfoStat;


    private boolean isBookmarkRunning() {
        return CommonUtils.isTaskRunning(bookmarkRequest);
    }

    /**
     * Ignored while a bookmark request runs. With no network it shows a message. When logged in
     * and auth applies, it starts ADD_BOOKMARK or REMOVE_BOOKMARK and returns early. Every other
     * path ends in the login prompt.
     */
    @SuppressLint("ShowToast")
    private void toggleBookmark() {
        final Company company = getSelectedItem();
        if (company != null && !isBookmarkRunning()) {
            if (!CommonUtils.isNetworkConnected(getMainActivity())) {
                getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
            } else {
                if (getAppSession().isLoggedIn()) {
                    // The current flag picks the direction, and the removal call takes the id
                    // under a plural parameter name.
                    final ApiMethod apiMethod = company.bookmarked ? ApiMethod.REMOVE_BOOKMARK : ApiMethod.ADD_BOOKMARK;
                    final String paramName = company.bookmarked ? "ids" : "id";
                    final ApiRequest request = new ApiRequest(apiMethod);
                    if (getAppSession().applyAuth(request)) {
                        if (detailView != null) {
                            detailView.animateBookmark(true);
                        }
                        request.addLongParam(paramName, companyId);
                        // The outcome returns as a BookmarkResult in onRequestSuccess or as
                        // ERROR_REQUEST in onRequestError.
                        bookmarkRequest = (BookmarkRequest) new BookmarkRequest(this, request).execute();
                        // Only adding a bookmark is tracked; removals send no analytics event.
                        if (!company.bookmarked) {
                            getMainActivity().getAnalytics().trackCompanyEvent("AddBookmark", company);
                        }

                        return;
                    }
                }
                showLoginRequired();
            }
        }
    }

    /**
     * Stops any running bookmark task and always resets the bookmark animation, even when nothing
     * was running.
     */
    private void cancelBookmarkRequest() {
        if (isBookmarkRunning()) {
            bookmarkRequest.cancel();
        }
        resetBookmarkView();
    }

    private void resetBookmarkView() {
        if (detailView != null) {
            detailView.animateBookmark(false);
        }
    }

    /**
     * Example: text "Cafe" and link "x" give "Cafe<br/><a href="x">x</a>"; the email body uses
     * this when the company has no address.
     */
    private String formatLink(String text, String link) {
        return String.format("%s<br/><a href=\"%s\">%s</a>", text, link, link);
    }


    /**
     * The photo header shows when the company has photos or is closed; the closed banner shows
     * only for a closed company. A null company hides both.
     */
    private void updateHeaderViews(Company company) {
        setVisible(photoHeader, company != null && (!CommonUtils.isEmptyCollection(company.photos) || company.closed));
        setVisible(closedHeader, company != null && company.closed);
    }

    /**
     * A blank link falls back to a fixed default address; otherwise the link is trimmed.
     */
    private String getLinkUrl(Company company) {
        return CommonUtils.isBlank(company.link) ? "https://www.directory.example" : company.link.trim();
    }

    private String getCompanyTitle(Company company) {
        return getString(R.string.ru_yell_name_at_yell_ru, company.name);
    }

    /**
     * Skipped when the fragment is detached or the view is gone, so the receiver and paging can
     * call it at any time.
     */
    private void updateReviewCount(Company company) {
        if (isAdded() && detailView != null) {
            detailView.setReviewCount(company.reviewCount);
        }
    }

    /**
     * Returning null for a missing id means no initial request is made.
     */
    @Override
    protected ApiRequest buildInitialRequest() {
        if (companyId < 1) {
            return null;
        } else {
            // The result of applyAuth is ignored, so the company is still requested when no auth
            // can be applied.
            final ApiRequest request = new ApiRequest(ApiMethod.COMPANY_GET).addLongParam("id", companyId).addParam("yuid", PrefKey.getOrCreateTrackUid(getMainActivity()));
            getAppSession().applyAuth(request);
            return request;
        }
    }

    /**
     * Map setup needs coordinates and a true animate flag, which comes from checkPlayServices. It
     * runs 500 ms later on the map view through a runnable that reaches the fragment via
     * WeakRefHolder.
     */
    private void scheduleMapSetup(Company company, boolean animate) {
        if (company != null && company.getLatLng() != null && animate) {
            final View mapView = detailView != null ? detailView.getMapView() : null;
            if (mapView != null) {
                mapView.postDelayed(new MapSetupRunnable(this), 500);
            }
        }
    }

    /**
     * Attaches the map fragment only once, but asks for the map on every call; the map arrives in
     * onMapReady.
     */
    private void setupMap() {
        if (mapFragment == null) {
            final View mapView = detailView != null ? detailView.getMapView() : null;
            if (mapView != null) {
                mapFragment = attachMapFragment(mapView, createMapOptions());
            }
        }
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Shares only when no request is pending, the link parses with a scheme and the network is
     * external. For FACEBOOK it also adds the address as a description and the first photo when
     * its URI has a scheme.
     */
    private void shareToNetwork(SocialNetwork network) {
        final Company company = getSelectedItem();
        if (company != null && !hasPendingRequest()) {
            final String title = getCompanyTitle(company);
            final String link = getLinkUrl(company);
            final String imageUrl = CommonUtils.isEmptyCollection(company.photos) ? null : company.photos.get(0).photoUrl;
            final Uri linkUri = CommonUtils.parseUri(link);
            final Uri imageUri = CommonUtils.parseUri(imageUrl);
            if (linkUri != null && !CommonUtils.isBlank(linkUri.getScheme()) && SocialNetwork.isExternal(network)) {
                final SocialSharer sharer = new SocialSharer(network, linkUri, SocialSharer.ShareTarget.COMPANY, title);
                if (SocialNetwork.FACEBOOK == network) {
                    if (!CommonUtils.isBlank(company.address)) {
                        sharer.setDescription(company.address);
                    }
                    if (imageUri != null && !CommonUtils.isBlank(imageUri.getScheme())) {
                        sharer.setImageUri(imageUri);
                    }
                }
                sharer.share(getMainActivity());
            }
        }
    }

    protected ValidationTask createValidationTask(ApiRequest request) {
        // Set on every validation request and cleared once tracked in showData, so each loaded
        // company is tracked once.
        pendingInfoStat = true;
        return new ValidationTask(this, request);
    }

    /**
     * Routing through createValidationTask means every request made here also sets
     * pendingInfoStat.
     */
    @Override
    protected BaseApiTask createRequest(ApiRequest request) {
        return createValidationTask(request);
    }

    @Override
    protected DataListAdapter<Review, Company> createAdapter() {
        return new CompanyReviewsAdapter(this);
    }

    /**
     * A bookmark failure only stops the bookmark animation; every other error goes to the base
     * handling.
     */
    @Override
    public void onRequestError(TaskError error) {
        if (BookmarkRequest.ERROR_REQUEST == error) {
            resetBookmarkView();
        } else {
            super.onRequestError(error);
        }
    }

    /**
     * Only ADDED marks the company bookmarked; any other BookmarkResult counts as removed. The
     * toast, the view flag and the broadcast payload all follow that flag.
     */
    @Override
    public void onRequestSuccess(Object data) {
        if (data instanceof BookmarkRequest.BookmarkResult) {
            final Company company = getSelectedItem();
            if (company != null) {
                company.bookmarked = BookmarkRequest.BookmarkResult.ADDED == data;
                resetBookmarkView();
                if (detailView != null) {
                    detailView.setBookmarked(company.bookmarked);
                }
                getMainActivity().getUiController().showMessageById(company.bookmarked ? R.string.ru_yell_has_bookmark : R.string.ru_yell_bookmark_removed);
                final Intent intent = new Intent(BOOKMARK_ACTION);
                if (company.bookmarked) {
                    intent.putExtra(ExtraKey.COMPANY_INFO.toString(), new CompanySummary(company));
                } else {
                    intent.putExtra(ExtraKey.COMPANY_ID.toString(), company.id);
                }
                BroadcastHelper.sendBroadcast(getMainActivity(), intent);
            }
        } else {
            super.onRequestSuccess(data);
        }
    }

    @Override
    protected FlaggedTask<?> startRequest(ApiRequest request) {
        // Review pages use a PagedItemListRequest, unlike the initial company load, which uses a
        // ValidationTask.
        return new PagedItemListRequest(this, request, true, true);
    }

    /**
     * The skip parameter is the number of reviews already held; for example, with 20 loaded the
     * next page starts at 20.
     */
    @Override
    protected ApiRequest buildRequest() {
        final Company company = getSelectedItem();
        if (company == null) {
            return null;
        } else {
            final ApiRequest request = new ApiRequest(ApiMethod.REVIEW_LIST).addLongParam("company_id", company.id).addIntParam("skip", company.reviews.size());
            getAppSession().applyAuth(request);
            return request;
        }
    }

    /**
     * Example: reviewCount 45 with 40 reviews held gives true; once 45 are held it gives false.
     */
    @Override
    protected boolean hasMorePages() {
        final Company company = getSelectedItem();
        return company != null && company.reviewCount > company.reviews.size();
    }

    /**
     * An empty page sets reviewCount to the held count, so hasMorePages turns false and paging
     * stops. A non-empty page takes the server count, updates the header if it changed, then
     * appends the items.
     */
    @Override
    protected void appendItems(Object items) {
        final Company company = getSelectedItem();
        if (company != null && items instanceof ReviewList) {
            final ReviewList reviews = (ReviewList) items;
            if (reviews.items.isEmpty()) {
                company.reviewCount = company.reviews.size();
            } else {
                if (company.reviewCount != reviews.count) {
                    company.reviewCount = reviews.count;
                    updateReviewCount(company);
                }
                company.reviews.addAll(reviews.items);

            }
        }
    }

    /**
     * Linear search over the held reviews; it returns null when there is no company, no reviews or
     * no id match.
     */
    @Override
    public Review getReview(long reviewId) {
        final Company company = getSelectedItem();
        if (company != null && !company.reviews.isEmpty()) {
            final Iterator<Review> iterator = company.reviews.iterator();
            while (iterator.hasNext()) {
                final Review review = iterator.next();
                if (review.id == reviewId) {
                    return review;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The edit target is always the selected company, whatever review is passed.
     */
    @Override
    public CompanyBase getEditTarget(Review review) {
        return getSelectedItem();
    }

    public CompanyBase getCompanyBase() {
        return getSelectedItem();
    }

    /**
     * Uses the company's first photo and falls back to the base image only when there is no
     * company or no photos.
     */
    @Override
    protected String getShareImageUrl(Review item) {
        final Company company = getSelectedItem();
        return company != null && !CommonUtils.isEmptyCollection(company.photos) ? company.photos.get(0).photoUrl : super.getShareImageUrl(item);
    }

    /**
     * Falls back to the base title before the company loads; a loaded company with a null name
     * gives an empty title.
     */
    @Override
    public String getTitleText(Context context) {
        final Company company = getSelectedItem();
        return company == null ? super.getTitleText(context) : company.name == null ? "" : company.name.trim();
    }

    @Override
    protected boolean shouldAddHeader() {
        return false;
    }

    /**
     * The list counts as empty only while no company is loaded, even when no reviews exist.
     */
    @Override
    protected boolean isListEmpty() {
        return getSelectedItem() == null;
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_loading;
    }

    @Override
    public String getTitle() {
        return "Company";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_company;
    }

    @Override
    public boolean showsAddButton() {
        return getSelectedItem() != null;
    }

    public boolean isIntentMode() {
        return intentMode;
    }

    /**
     * Removing a bookmark first asks for confirmation, and the positive button routes to onClick;
     * adding one proceeds at once.
     */
    @Override
    public void onBookmarkClick() {
        final Company company = getSelectedItem();
        if (company != null) {
            if (company.bookmarked) {
                getMainActivity().getUiController().showDialog(
                        new AlertDialog.Builder(getMainActivity())
                                .setTitle(R.string.ru_yell_sure_remove_bookmark)
                                .setPositiveButton(R.string.ru_yell_remove, this)
                                .setNegativeButton(R.string.ru_yell_cancel, null));
            } else {
                toggleBookmark();
            }
        }
    }

    /**
     * The dialog is dismissed for any button, but only the positive one toggles the bookmark.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            toggleBookmark();
        }
    }


    /**
     * The chosen share option is handled in onMenuItemClick.
     */
    @Override
    public void onShareClick(View button) {
        final PopupMenu popup = new PopupMenu(getMainActivity(), button);
        popup.inflate(R.menu.ru_yell_share_company);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * A changed account restarts loading because the requests carry auth.
     */
    @Override
    public void onAccountUpdated() {
        restartLoading();
    }

    /**
     * Clearing the held reviews resets the next page's skip to 0 before the list is refreshed and
     * a load check is scheduled.
     */
    @Override
    public void refresh() {
        final Company company = getSelectedItem();
        if (company != null) {
            company.reviews.clear();
            refreshList();
            scheduleLoadCheck();
        }
    }

    @Override
    public void onLoggedOut() {
        restartLoading();
    }

    /**
     * Restarts loading only when hasTag does not match the login target.
     */
    @Override
    public void onLoggedIn(String loginTarget) {
        if (!hasTag(loginTarget)) {
            restartLoading();
        }
    }

    /**
     * The running bookmark task is cancelled before reloading, so it cannot apply its result to
     * the reloaded company.
     */
    private void restartLoading() {
        cancelBookmarkRequest();
        reload();
        clearAndReload(true);
    }

    /**
     * The map can arrive after the view is destroyed, so it is handed over only while the fragment
     * is attached and the view exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (isAdded() && detailView != null) {
            detailView.setGoogleMap(googleMap);
        }
    }

    /**
     * Returns true for each handled item and false when no company is loaded, a request is pending
     * or the id is unknown.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final Company company = getSelectedItem();
        if (company != null && !hasPendingRequest()) {
            final String title = getCompanyTitle(company);
            final String link = getLinkUrl(company);
            final boolean hasAddress = !CommonUtils.isBlank(company.address);
            switch (item.getItemId()) {
                case R.id.ru_yell_send_email:
                    // The email body is HTML: name, address and link each on their own line, or
                    // only name and link when the address is blank.
                    YellViewHelper.sendEmail(
                            getMainActivity(),
                            "",
                            title,
                            Html.fromHtml(hasAddress ? String.format("%s<br/>%s<br/><a href=\"%s\">%s</a>", company.name, company.address, link, link) : formatLink(company.name, link)),
                            RequestCodes.getFifthRequestCode());
                    return true;
                case R.id.ru_yell_copy_link:
                    YellViewHelper.copyToClipboard(getMainActivity(), title, link);
                    return true;
                case R.id.ru_yell_send_sms:
                    // An smsto URI with an empty number is checked for a handling app before the
                    // body is attached and the activity is started.
                    final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", ""));
                    if (YellViewHelper.canHandleIntent(smsIntent, getMainActivity())) {
                        smsIntent.putExtra("sms_body", hasAddress ? title + "\n" + company.address + "\n" + link : title + "\n" + link);
                        getMainActivity().startActivityForResult(smsIntent, RequestCodes.getSixthRequestCode());
                    } else {
                        getMainActivity().getUiController().showMessageById(R.string.ru_yell_cant_send_sms);
                    }
                    return true;
                case R.id.ru_yell_share_vkontakte:
                    // Shares at once when the provider is authorized; otherwise it opens the
                    // provider screen first.
                    if (getAppSession().isProviderAuthorized(SocialNetwork.VKONTAKTE)) {
                        shareToNetwork(SocialNetwork.VKONTAKTE);
                    } else {
                        getAppSession().openProviderScreen(SocialNetwork.VKONTAKTE);
                    }
                    return true;
                case R.id.ru_yell_share_odnoklassniki:
                    if (getAppSession().isProviderAuthorized(SocialNetwork.ODNOKLASSNIKI)) {
                        shareToNetwork(SocialNetwork.ODNOKLASSNIKI);
                    } else {
                        getAppSession().openProviderScreen(SocialNetwork.ODNOKLASSNIKI);
                    }
                    return true;
                // This item only opens the provider screen; the actual sharing happens in
                // onUserUpdate once the account arrives.
                case R.id.ru_yell_share_facebook:
                    getAppSession().openProviderScreen(SocialNetwork.FACEBOOK);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveCustomState(Bundle outState) {
        writeLong(outState, ExtraKey.COMPANY_ID, companyId);
        writeParcelable(outState, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
        writeBoolean(outState, INTENT_MODE_KEY, intentMode);
        writeBoolean(outState, STAT_SENT_KEY, statSent);
        writeString(outState, STAT_SOURCE_KEY, statSource);
        super.onSaveCustomState(outState);
    }

    /**
     * From a system bundle, a stored Company becomes the pending company; otherwise a stored
     * CompanyInfoParcelable becomes companyInfo, which is then derived from the company if still
     * missing. The id comes from companyInfo when present, else from the bundle.
     */
    @Override
    protected void onRestoreCustomState(Bundle outState, boolean fromSystem) {
        super.onRestoreCustomState(outState, fromSystem);
        if (fromSystem || companyInfo == null) {
            final CompanyInfo ci = readValue(CompanyInfo.class, outState, ExtraKey.COMPANY_INFO, fromSystem);
            if (fromSystem && company == null && ci instanceof Company) {
                company = (Company) ci;
            } else if (ci instanceof CompanyInfoParcelable) {
                companyInfo = (CompanyInfoParcelable) ci;
            }
            if (companyInfo == null && company != null) {
                companyInfo = new CompanyInfoParcelable(company);
            }
        }
        if (companyInfo != null) {
            companyId = companyInfo.id;
        } else if (fromSystem || companyId < 1) {
            companyId = readLong(outState, ExtraKey.COMPANY_ID, fromSystem);
        }
        // intentMode is never switched back to false here, and it is read only for a positive
        // company id.
        if (companyId > 0 && !intentMode) {
            intentMode = readBoolean(outState, INTENT_MODE_KEY, fromSystem);
        }
        // After a system restore statSent is always false, whatever was saved; the source is read
        // only while no stat was sent and none is set.
        if (fromSystem || !statSent) {
            statSent = !fromSystem && readBoolean(outState, STAT_SENT_KEY, false);
            if (!statSent && CommonUtils.isBlank(statSource)) {
                statSource = readString(outState, STAT_SOURCE_KEY, fromSystem);
            }
        }

    }

    /**
     * Returns false only while detached. Otherwise, when the base class does not handle the
     * update, it shares to the updated account's network, which finishes a share started from the
     * menu, and reports the update as handled.
     */
    @Override
    public boolean onUserUpdate(SocialAccount account) {
        if (!isAdded()) {
            return false;
        } else {
            if (!super.onUserUpdate(account)) {
                shareToNetwork(account.network);
            }
            return true;
        }
    }


    /**
     * A company restored from a system bundle is added to the adapter here, before onResume binds
     * its views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        photoHeader = (ViewGroup) findViewOrNull(R.id.ru_yell_companyPhotoHeader);
        closedHeader = (TextView) findViewOrNull(R.id.ru_yell_companyClosedHeader);
        if (company != null) {
            addItem(company);
        }
    }

    /**
     * Both header layouts are inflated into the list and added as headers in this order, and
     * detailView wraps both.
     */
    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);
        final ListView listView = getListView();
        final ViewGroup headerContainer = (ViewGroup) CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_company_header, listView);
        final ViewGroup bottomContainer = (ViewGroup) CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_company_header_bottom, listView);
        detailView = new CompanyDetailView(headerContainer, bottomContainer, this);
        listView.addHeaderView(headerContainer);
        listView.addHeaderView(bottomContainer);
    }

    /**
     * The receiver and the view references are dropped with the view, and onResume creates and
     * registers them again.
     */
    @Override
    public void onDestroyView() {
        if (bookmarkReceiver != null) {
            BroadcastHelper.unregisterReceiver(getMainActivity(), bookmarkReceiver);
            bookmarkReceiver = null;
        }
        detailView = null;
        mapFragment = null;
        super.onDestroyView();
    }

    /**
     * On each resume the receiver is registered for the review-added and photos-added actions, and
     * the same instance is reused if it already exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Company company = getSelectedItem();

        // The field is set only when the company was restored from saved state. It is cleared
        // before showData runs, so the views are bound once and later resumes take the else
        // branch.
        if (this.company != null && company == this.company) {
            this.company = null;
            showData(company);
        } else {
            updateHeaderViews(company);
            scheduleMapSetup(company, getMainActivity().checkPlayServices(false));
        }
        if (bookmarkReceiver == null) {
            bookmarkReceiver = new BookmarkReceiver(this);
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(AddReviewFragment.REVIEW_ADDED_ACTION);
        filter.addAction(AddPhotosFragment.PHOTOS_ADDED_ACTION);
        BroadcastHelper.registerReceiver(getMainActivity(), bookmarkReceiver, filter);
    }

    /**
     * Stopping cancels any bookmark request and resets its animation.
     */
    @Override
    public void onStop() {
        cancelBookmarkRequest();
        super.onStop();
    }

    /**
     * For sponsored events whose what differs from the fourth request code, it toggles the
     * bookmark and reloads the reviews.
     */
    @Override
    protected void onEventArrived(Tag event) {
        super.onEventArrived(event);
        final Company company = getSelectedItem();
        if (company != null && isSponsored(event)) {
            if (RequestCodes.getFourthRequestCode() != ((Message) event).what) {
                toggleBookmark();
                refresh();
            }
        }
    }

    /**
     * Expects a Company and a live detailView. It binds the company, adds it as the item, sets the
     * photo header and map, records it as recent, tracks the view once per validation request and
     * consumes the stat source.
     */
    @Override
    protected void showData(Object data) {
        final Company company = (Company) data;
        final boolean animate = getMainActivity().checkPlayServices(false);
        detailView.bindCompany(company, animate);
        addItem(company);
        updateHeaderViews(company);
        // With no photos, the header image is cleared so no stale image stays visible.
        if (CommonUtils.isEmptyCollection(company.photos)) {
            final ImageView imageView = ImageLoader.findImageView(photoHeader);
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
        } else {
            // The photo is sized to the full screen width and the header photo dimension in
            // height.
            final ImageSize size = new ImageSize(getMainActivity().getUiController().getScreenWidth(), CommonUtils.getDimensionPixelSize(getMainActivity(), R.dimen.ru_yell_header_photo_size));
            ImageLoader.load(
                    company.photos.get(0).photoUrl,
                    photoHeader,
                    size,
                    0,
                    true);
        }
        scheduleMapSetup(company, animate);
        getMainActivity().getUiController().addRecent(company.id);
        if (pendingInfoStat) {
            getMainActivity().getAnalytics().trackCompanyEvent("CompanyInfoView", company);
            pendingInfoStat = false;
        }
        // A non-blank source is used up once: statSent is set and the source cleared, so later
        // binds skip this.
        if (!statSent && !CommonUtils.isBlank(statSource)) {
            statSent = true;
            statSource = null;
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // marks the ad block as shown once its bottom has scrolled into the visible area
        if (firstVisibleItem == 0 && visibleItemCount > 1 && detailView != null && detailView.adContainer != null && view.getChildCount() > 1 && view.getChildAt(1).getTop() + detailView.adContainer.getBottom() - getMainActivity().getUiController().getScreenSize().height <= 0) {
            // The flag is set only once, and only for a company that has an ad company.
            final Company company = getSelectedItem();
            if (company != null && company.adCompany != null && !company.adCompany.hasReview) {
                company.adCompany.hasReview = true;
            }
        }

        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Runs setupMap only if the fragment is still referenced, then clears the reference.
     */
    private static class MapSetupRunnable extends WeakRefHolder<CompanyFragment> implements Runnable {

        private MapSetupRunnable(CompanyFragment t) {
            super(t);
        }

        @Override
        public void run() {
            final CompanyFragment r = getReferent();
            if (r != null) {
                r.setupMap();
            }
            clear();
        }
    }

    /**
     * Handles the review-added and photos-added broadcasts, not bookmark ones, and acts only when
     * the id in the intent is positive and matches the shown company.
     */
    private static class BookmarkReceiver extends FragmentBroadcastReceiver<CompanyFragment> {

        BookmarkReceiver(CompanyFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleBroadcast(Intent intent, CompanyFragment fragment) {
            final boolean review = AddReviewFragment.REVIEW_ADDED_ACTION.equals(intent.getAction());
            if (review || AddPhotosFragment.PHOTOS_ADDED_ACTION.equals(intent.getAction())) {
                final long companyId = intent.getLongExtra(ExtraKey.COMPANY_ID.toString(), 0);
                if (companyId >= 1) {
                    final Company company = fragment.getSelectedItem();
                    if (company != null && companyId == company.id) {
                        // A positive photo count forces a full reload. Without one, a new review
                        // only bumps the count locally and reloads the list. A photos broadcast
                        // without a count changes nothing.
                        if (intent.getIntExtra(AddReviewFragment.PHOTOS_ADDED_ACTION, 0) > 0) {
                            fragment.restartLoading();
                        } else if (review) {
                            // Example: a count of 12 becomes 13 in the header, then refresh
                            // reloads the reviews from skip 0.
                            ++company.reviewCount;
                            fragment.updateReviewCount(company);
                            fragment.refresh();
                        }
                    }
                }
            }
        }
    }

}
