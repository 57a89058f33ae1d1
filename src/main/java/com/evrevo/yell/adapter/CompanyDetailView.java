/*
 * Binds one Company onto a company detail screen and routes every tap on it. bindCompany fills
 * texts and visibility, inflates the booking and ad stubs on first need, and refreshes the map.
 * onClick dispatches by view identity or id to dialing, links, new fragments or the weakly held
 * CompanyActionListener. setGoogleMap may arrive before or after bindCompany, and mapLock guards
 * googleMap between the two paths. updateMap reads company, so bindCompany has to have run before
 * the map is delivered.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.CompanyHolder;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.company.CompanyBookingFragment;
import com.evrevo.yell.fragment.company.CompanyCustomFieldsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.company.CompanyPhotosFragment;
import com.evrevo.yell.fragment.company.MapFragment;
import com.evrevo.yell.model.CompanyCustomfieldValue;
import com.evrevo.yell.model.CustomField;
import com.evrevo.yell.model.WorkingHours;
import com.evrevo.yell.model.company.Company;
import com.evrevo.yell.model.company.CompanyInfoParcelable;

import java.util.ArrayList;

public class CompanyDetailView extends WeakRefHolder<CompanyDetailView.CompanyActionListener> implements
        View.OnClickListener, View.OnLongClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener {
    /**
     * Guards googleMap, which setGoogleMap assigns and updateMap reads.
     */
    private final Object mapLock = new Object();
    /**
     * Both stay null until their ViewStub is inflated by the first company that needs them;
     * bindCompany uses null to mean "not yet inflated".
     */
    public ViewGroup adContainer, bookingContainer;
    private TextView companyNameView;
    private TextView categoryView;
    private TextView addressView;
    private TextView workingHoursView;
    private TextView descriptionView;
    private TextView scoreView;
    private TextView reviewCountLabel;
    private RatingBar ratingBar;
    private TextView websiteButton;
    private TextView callButton;
    private TextView featuresButton;
    private ImageView bookmarkButton, shareButton;
    private View photoPlaceholder, photoGridButton;
    private View mapBlock, mapView;
    /**
     * Set to null once inflated, since a ViewStub can be inflated only once and leaves the
     * hierarchy afterwards; adStub follows the same rule.
     */
    private ViewStub partnerStub;
    private ViewStub adStub;
    private TextView reviewsLabel, reviewsCountView;
    private TextView phoneButton, onlineButton;
    private View bookingDivider;
    private Company company;
    private GoogleMap googleMap;
    /**
     * Map viewport size, computed once from the screen width and the map height dimension, then
     * reused for every camera update.
     */
    private ImageSize mapImageCache;

    /**
     * Views come from two roots: the detail container, and adRootView for the ad stub and the
     * review labels. The listener is held by the WeakRefHolder base and read back with
     * getReferent, which onClick checks for null.
     */
    public CompanyDetailView(ViewGroup container, ViewGroup adRootView, CompanyActionListener listener) {
        super(listener);

        companyNameView = (TextView) container.findViewById(R.id.ru_yell_companyNameTextView);
        categoryView = (TextView) container.findViewById(R.id.ru_yell_categoryTextView);
        categoryView.setOnClickListener(this);
        addressView = (TextView) container.findViewById(R.id.ru_yell_addressTextView);
        addressView.setOnLongClickListener(this);
        workingHoursView = (TextView) container.findViewById(R.id.ru_yell_workingHoursTextView);
        descriptionView = (TextView) container.findViewById(R.id.ru_yell_company_description);
        descriptionView.setOnClickListener(this);
        scoreView = (TextView) container.findViewById(R.id.ru_yell_companyDetailedScore);
        reviewCountLabel = (TextView) container.findViewById(R.id.ru_yell_companyDetailedReviewCountLabel);
        ratingBar = (RatingBar) container.findViewById(R.id.ru_yell_companyDetailedStars);

        websiteButton = (TextView) container.findViewById(R.id.ru_yell_btn_company_website);
        websiteButton.setOnClickListener(this);
        callButton = (TextView) container.findViewById(R.id.ru_yell_btn_company_call);
        callButton.setOnClickListener(this);
        featuresButton = (TextView) container.findViewById(R.id.ru_yell_btn_company_features);
        featuresButton.setOnClickListener(this);

        bookmarkButton = (ImageView) container.findViewById(R.id.ru_yell_company_bookmark_button);
        bookmarkButton.setOnClickListener(this);
        shareButton = (ImageView) container.findViewById(R.id.ru_yell_company_share_button);
        shareButton.setOnClickListener(this);

        photoPlaceholder = container.findViewById(R.id.ru_yell_header_photo_placeholder);
        photoPlaceholder.setOnClickListener(this);
        photoGridButton = photoPlaceholder.findViewById(R.id.ru_yell_photo_grid_button);
        photoGridButton.setOnClickListener(this);

        mapBlock = container.findViewById(R.id.ru_yell_company_map_block);
        View directions = mapBlock.findViewById(R.id.ru_yell_company_directions);
        directions.setOnClickListener(this);

        mapView = mapBlock.findViewById(R.id.ru_yell_company_map_view);

        partnerStub = (ViewStub) container.findViewById(R.id.ru_yell_company_partner_stub);
        adStub = (ViewStub) adRootView.findViewById(R.id.ru_yell_ad_company_stub);
        reviewsLabel = (TextView) adRootView.findViewById(R.id.ru_yell_company_reviews_label);
        reviewsCountView = (TextView) adRootView.findViewById(R.id.ru_yell_reviewsCountTextView);
    }

    /**
     * Flattens every custom field into display values; with no fields the fragment still opens,
     * with an empty list.
     */
    private void showCustomFields(MainActivity activity) {
        ArrayList<CompanyCustomfieldValue> values = new ArrayList<>();

        if (!CommonUtils.isEmptyCollection(company.customFields)) {
            for (CustomField customField : company.customFields) {
                values.addAll(CompanyCustomfieldValue.buildValues(customField));
            }
        }

        CompanyCustomFieldsFragment fragment = new CompanyCustomFieldsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ExtraKey.CUSTOMFIELDS.toString(), values);
        bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
        fragment.setArguments(bundle);

        activity.getScreenController().openFragment(fragment);
    }

    /**
     * Requires company.adCompany to be non-null, which onClick checks before calling. A non-blank
     * adStat marks the ad company as having a review on the shared model object and is passed to
     * the fragment as the stat source.
     */
    private void showCompanyInfo(MainActivity activity) {
        CompanyFragment fragment = new CompanyFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company.adCompany));

        if (!CommonUtils.isBlank(company.adStat)) {
            if (!company.adCompany.hasReview) {
                company.adCompany.hasReview = true;
            }

            bundle.putString(CompanyFragment.STAT_SOURCE_KEY, company.adStat);
        }
        fragment.setArguments(bundle);

        activity.getScreenController().openFragment(fragment);
    }

    /**
     * Does nothing when no company is bound, no MainActivity is found or the company has no
     * coordinates. The directions flag tells MapFragment whether to start in directions mode.
     */
    private void openMap(boolean directions) {
        if (company != null) {
            MainActivity activity = YellViewHelper.getMainActivity(companyNameView);

            if (activity != null && company.getLatLng() != null) {
                activity.getAnalytics().trackCompanyEvent("ShowMap", company);

                MapFragment mapFragment = new MapFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable(ExtraKey.POINT.toString(), company.getLatLng());
                bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
                bundle.putBoolean(MapFragment.DIRECTIONS_STATE_KEY, directions);
                mapFragment.setArguments(bundle);

                activity.getScreenController().openFragment(mapFragment);
            }
        }
    }

    /**
     * Companies without coordinates leave the map untouched. If the map has not been delivered
     * yet, it returns before touching the camera, and setGoogleMap calls it again later. The
     * marker is replaced by clearing the map first, so only one marker is ever shown. The camera
     * is computed outside the lock and applied under it.
     */
    private void updateMap() {
        if (company.getLatLng() != null) {
            synchronized (mapLock) {
                if (googleMap == null) {
                    return;
                }

                MarkerOptions markerOptions = YellViewHelper.createMarkerOptions(company.getLatLng());

                googleMap.clear();
                googleMap.addMarker(markerOptions);
            }

            Context mapContext = mapView.getContext();

            if (mapImageCache == null) {
                mapImageCache = new ImageSize(
                        CommonUtils.getScreenWidth(mapContext),
                        CommonUtils.getDimensionPixelSize(mapContext, R.dimen.ru_yell_company_map_height));
            }

            CameraUpdate camera =
                    YellViewHelper.cameraForDefaultRadius(company.getLatLng(), mapImageCache, mapContext);

            synchronized (mapLock) {
                googleMap.moveCamera(camera);
            }
        }
    }

    /**
     * Updates the model, then the review labels from adRootView, which may be absent. Example: 0
     * shows the "no reviews yet" text with an empty count, while 5 shows the reviews label and a
     * formatted count.
     */
    public void setReviewCount(int count) {
        if (company != null) {
            company.reviewCount = count;
        }

        if (reviewsLabel != null) {
            Context context = reviewsLabel.getContext();

            if (count > 0) {
                CommonUtils.setText(reviewsLabel, context.getString(R.string.ru_yell_reviews));
                CommonUtils.setText(reviewsCountView,
                        CommonUtils.formatCount(context, count, R.string.ru_yell_review_prefix, true));
            } else {
                CommonUtils.setText(reviewsLabel, context.getString(R.string.ru_yell_no_reviews_yet));
                CommonUtils.setText(reviewsCountView, "");
            }

        }
    }

    /**
     * Registers this object for map and marker clicks, then places the marker for the bound
     * company.
     */
    public void setGoogleMap(GoogleMap map) {
        synchronized (mapLock) {
            googleMap = map;
            YellViewHelper.configureMap(googleMap, false);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
        }
        updateMap();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        openMap(false);
    }

    /**
     * Rebinding a new company on the same view is supported: every optional block is explicitly
     * shown or hidden, so nothing from the previous company remains visible.
     */
    public void bindCompany(Company company, boolean showMap) {
        this.company = company;

        // A null name leaves the previous text in place.
        if (company.name != null) {
            companyNameView.setText(company.name);
        }

        setBookmarked(company.bookmarked);

        final Context ctx = companyNameView.getContext();

        String phoneText, onlineText, separator;
        int bookRes;

        // Sets company.reviewCount to its own value and refreshes the review labels as well.
        setReviewCount(company.reviewCount);

        if (company.booking != null) {
            // Inflates the booking block once and wires its buttons. Later companies reuse the
            // inflated container.
            if (bookingContainer == null) {
                bookingContainer = (ViewGroup) partnerStub.inflate();
                phoneButton = (TextView) bookingContainer.findViewById(R.id.ru_yell_company_book_phone);
                phoneButton.setOnClickListener(this);
                onlineButton = (TextView) bookingContainer.findViewById(R.id.ru_yell_company_book_online);
                onlineButton.setOnClickListener(this);
                bookingDivider = bookingContainer.findViewById(R.id.ru_yell_company_book_divider);
                partnerStub = null;
            }

            // An enabled booking uses the table wording and icon, otherwise the doctor wording.
            bookRes = company.booking.enabled ? R.string.ru_yell_book_table : R.string.ru_yell_book_doctor;
            final boolean hasPhone = !CommonUtils.isBlank(company.booking.phone);
            final boolean hasOnline = !CommonUtils.isBlank(company.booking.bookingLink);
            boolean hasBoth = hasPhone && hasOnline;
            // When both buttons show, each label breaks onto two lines; a single button keeps its
            // label on one line.
            separator = hasBoth ? "\n" : " ";

            if (hasPhone) {
                phoneText = ctx.getString(bookRes) + separator + ctx.getString(R.string.ru_yell_by_phone);
                CommonUtils.setText(phoneButton, phoneText.toUpperCase());
                CommonUtils.setVisible(phoneButton, true);
            } else {
                CommonUtils.setVisible(phoneButton, false);
            }

            if (hasOnline) {
                int drawable = company.booking.enabled ?
                        R.drawable.ru_yell_ic_book_table : R.drawable.ru_yell_ic_book_doctor;
                // Puts the icon above the text.
                onlineButton.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
                onlineText = ctx.getString(bookRes) + separator + ctx.getString(R.string.ru_yell_online);
                CommonUtils.setText(onlineButton, onlineText.toUpperCase());
                CommonUtils.setVisible(onlineButton, true);
            } else {
                CommonUtils.setVisible(onlineButton, false);
            }

            CommonUtils.setVisible(bookingDivider, hasBoth);
            CommonUtils.setVisible(bookingContainer, true);
        } else if (bookingContainer != null) {
            // Hides the inflated block; when it was never inflated, partnerStub is still non-null
            // and is hidden instead.
            CommonUtils.setVisible(bookingContainer, false);
        } else {
            CommonUtils.setVisible(partnerStub, false);
        }

        MainActivity activity = YellViewHelper.getMainActivity(companyNameView);
        CompanyHolder cardViewHolder;

        if (company.adCompany != null) {
            // The holder is kept in the container's tag so later binds reuse it instead of finding
            // the views again.
            if (adContainer == null) {
                adContainer = (ViewGroup) adStub.inflate();
                cardViewHolder = new CompanyHolder(adContainer);
                cardViewHolder.categoryView.setMaxLines(3);
                adContainer.setTag(cardViewHolder);
                // The card is the container's first child; onClick recognizes it by its id.
                adContainer.getChildAt(0).setOnClickListener(this);
                adStub = null;
            } else {
                cardViewHolder = (CompanyHolder) adContainer.getTag();
            }

            // The ad card is bound with index -1 and no location.
            cardViewHolder.bind(company.adCompany, -1, null, activity);
            CommonUtils.setVisible(adContainer, true);
        } else if (adContainer != null) {
            CommonUtils.setVisible(adContainer, false);
        } else {
            CommonUtils.setVisible(adStub, false);
        }

        CommonUtils.setText(categoryView, company.getCategoryName());
        ratingBar.setRating(company.score);
        scoreView.setText(CommonUtils.decimalFormat.format(company.score));

        // Uses company.reviewCount, which setReviewCount has just set.
        reviewCountLabel.setText(CommonUtils.formatCount(ctx, company.reviewCount, R.string.ru_yell_review_prefix, true));

        // MAP
        boolean mapVisible = showMap && company.getLatLng() != null;
        // The map block shows only when the caller asks for it and the company has coordinates.
        CommonUtils.setVisible(mapBlock, mapVisible);

        if (mapVisible) {
            updateMap();
        }

        // --- Address, working hours, phone, web url
        if (CommonUtils.isBlank(company.address)) {
            CommonUtils.setVisible(addressView, false);
        } else {
            addressView.setText(company.address.trim());
            CommonUtils.setVisible(addressView, true);
        }

        // Each entry is prefixed with a newline and the first character is dropped. Example: two
        // entries A and B build "\nA\nB" and show "A\nB". Without a MainActivity, no formatter is
        // available and the block hides.
        StringBuilder workingHours = null;

        if (activity != null && !CommonUtils.isEmptyCollection(company.workingHours)) {
            workingHours = new StringBuilder();

            for (WorkingHours hour : company.workingHours) {
                workingHours.append("\n").append(activity.getUiController().formatWorkingHours(hour));
            }
        }

        if (workingHours != null && workingHours.length() > 0) {
            workingHoursView.setText(workingHours.substring(1));
            CommonUtils.setVisible(workingHoursView, true);
        } else {
            CommonUtils.setVisible(workingHoursView, false);
        }

        // --- Description
        View descriptionPanel = (View) descriptionView.getParent();

        if (!CommonUtils.isBlank(company.description)) {
            descriptionView.setText(company.description);
            CommonUtils.setVisible(descriptionPanel, true);
        } else {
            CommonUtils.setVisible(descriptionPanel, false);
        }

        if (!CommonUtils.isEmptyCollection(company.phones)) {
            // Only the first phone is shown.
            String phone = company.phones.get(0);
            CommonUtils.setText(callButton, phone);
            CommonUtils.setVisible(callButton, true);
        } else {
            CommonUtils.setVisible(callButton, false);
        }

        // The button shows the normalized URL and hides when normalization yields a blank string;
        // the click handler still passes the raw company.url.
        final String url = CommonUtils.normalizeUrl(company.url, true);

        if (!CommonUtils.isBlank(url)) {
            CommonUtils.setText(websiteButton, url);
            CommonUtils.setVisible(websiteButton, true);
        } else {
            CommonUtils.setVisible(websiteButton, false);
        }

        // --- Photos
        int photoCount = CommonUtils.isEmptyCollection(company.photos) ? 0 : company.photos.size();
        // && binds tighter than ||: the header shows when the first photo is non-null, or whenever
        // the company is closed. The grid button needs at least two photos.
        CommonUtils.setVisible(photoPlaceholder, photoCount > 0 && company.photos.get(0) != null || company.closed);
        CommonUtils.setVisible(photoGridButton, photoCount > 1);

        CommonUtils.setVisible(featuresButton, !CommonUtils.isEmptyCollection(company.customFields));
    }

    /**
     * Always clears the running animation, so false stops the repeating fade and true restarts it.
     */
    public void animateBookmark(boolean state) {
        if (bookmarkButton != null) {
            bookmarkButton.clearAnimation();

            if (state) {
                bookmarkButton.startAnimation(
                        AnimationUtils.loadAnimation(bookmarkButton.getContext(), R.anim.ru_yell_repeat_fade));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        openMap(false);
        return true;
    }

    /**
     * Updates the model and the button's selected state; either may be absent.
     */
    public void setBookmarked(boolean value) {
        if (company != null) {
            company.bookmarked = value;
        }

        if (bookmarkButton != null) {
            bookmarkButton.setSelected(value);
        }
    }

    public View getMapView() {
        return mapView;
    }

    /**
     * Ignores taps until a company is bound and a MainActivity is found. Branches are tested in
     * order and the first match wins. Identity checks come first for the booking, bookmark, share
     * and photo views, then view ids for the rest.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = YellViewHelper.getMainActivity(v);

        if (company != null && activity != null) {
            if (phoneButton != null && v == phoneButton &&
                    company.booking != null && !CommonUtils.isBlank(company.booking.phone)) {
                // The booking phone is dialed without the company, unlike the main call button
                // below.
                YellViewHelper.dialPhone(v, CommonUtils.parsePhoneUri(company.booking.phone), null);
            } else if (onlineButton != null && v == onlineButton &&
                    company.booking != null && !CommonUtils.isBlank(company.booking.bookingLink)) {
                // An enabled booking opens its link directly; otherwise the partner booking screen
                // opens with the partner link.
                if (company.booking.enabled) {
                    YellViewHelper.handleCompanyLink(v, company.booking.bookingLink, null, null);
                } else {
                    CompanyBookingFragment fragment = new CompanyBookingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(CompanyBookingFragment.appointPartnerKey, company.booking.linkPartner);
                    bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
                    fragment.setArguments(bundle);

                    activity.getScreenController().openFragment(fragment);
                }
            } else if (bookmarkButton != null && v == bookmarkButton) {
                CompanyActionListener listener = getReferent();

                if (listener != null) {
                    listener.onBookmarkClick();
                }
            } else if (shareButton != null && v == shareButton) {
                CompanyActionListener listener = getReferent();

                if (listener != null) {
                    listener.onShareClick(v);
                }
            } else if (v == photoPlaceholder && !CommonUtils.isEmptyCollection(company.photos)) {
                Bundle extras = new Bundle();
                extras.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
                // Opens the gallery at the first photo.
                YellViewHelper.openGalleryFromView(v, extras, 0, company.photos);
            } else if (v == photoGridButton && !CommonUtils.isEmptyCollection(company.photos)) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
                bundle.putParcelableArrayList(ExtraKey.PHOTO_LIST.toString(), company.photos);

                CompanyPhotosFragment fragment = new CompanyPhotosFragment();
                fragment.setArguments(bundle);

                activity.getScreenController().openFragment(fragment);
            } else if (v.getId() == R.id.ru_yell_btn_company_call && company.phones != null
                    && company.phones.size() > 0 && company.phones.get(0) != null) {
                // Dials the first phone, passing the company along.
                YellViewHelper.dialPhone(v, CommonUtils.parsePhoneUri(company.phones.get(0)), company);

            } else if (v.getId() == R.id.ru_yell_btn_company_website) {
                YellViewHelper.handleCompanyLink(v, company.url, company, "VisitWeb");
            } else if (v == descriptionView) {
                // Expands the description without limit; there is no path back to collapsed.
                descriptionView.setMaxLines(Integer.MAX_VALUE);
            } else if (v.getId() == R.id.ru_yell_company_directions) {
                openMap(true);
            } else if (adContainer != null && v.getId() == R.id.ru_yell_company_ad_card && company.adCompany != null) {
                showCompanyInfo(activity);
            } else if (v.getId() == R.id.ru_yell_btn_company_features) {
                showCustomFields(activity);
            } else if (v == categoryView && company.mainCategory != null && company.mainCategory.id > 0) {
                SearchResultsFragment fragment = new SearchResultsFragment();
                YellViewHelper.putFragmentParcelable(fragment, ExtraKey.CATEGORY_INFO, company.mainCategory.toParcelable());
                activity.getScreenController().openFragment(fragment);
            }
        }
    }

    /**
     * A long press on the address copies the trimmed address, using the company name as the label.
     * The event is consumed even when the address is blank. Other views return false so their
     * default handling runs.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == addressView) {
            if (!CommonUtils.isBlank(company.address)) {
                YellViewHelper.copyToClipboard(YellViewHelper.getMainActivity(v), company.name, company.address.trim());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Actions this view delegates to its owner instead of handling itself.
     */
    public interface CompanyActionListener {
        void onBookmarkClick();

        void onShareClick(View shareButton);
    }
}
