/*
 * Builds and fills the company details screen: a review list whose header shows the name, address,
 * site link, phone, rating, photo pager, opinions and a map/list switcher. initializeView wires
 * the header and click handlers on the view. setupView then either fills the screen from a given
 * CompanyDetailed or clears it and asks YellRestApi to load the company named by the bundle's
 * "companyId", passing this resolver and the view. populateView stores the company as the root
 * view's tag, and onClick reads it back from there, so the action buttons do nothing until a
 * company has been populated.
 */
package com.evrevo.yell.view.company;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ViewSwitcher;

import com.evrevo.yell.AppState;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.Opinion;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.adapter.PhotoPagerAdapter;

import java.util.Arrays;

public class CompanyDetailsResolver extends ContentViewResolver<CompanyDetailed> implements View.OnClickListener {

	public CompanyDetailsResolver() {
		super(R.id.company_view_layout, R.layout.company_view);
	}

	@Override
	public void initializeView(ViewGroup view) {
		initBackButton(view, R.id.back_results);
		final YellActivity app = Util.app(view);
		// The header is added before initializeListView installs the adapter, so the list wraps
		// that adapter, and later code reaches it through getHeaderWrappedAdapter.
		ListView rLst = (ListView) view.findViewById(R.id.reviews_layout);
		final View header = Util.inflate(R.layout.company_view_header, app);
		rLst.addHeaderView(header);
		initializeListView(R.id.reviews_layout, view, new CompanyReviewListAdapter(app), null, false);
		view.findViewById(R.id.add_review).setOnClickListener(this);
		view.findViewById(R.id.add_checkin).setOnClickListener(this);
		view.findViewById(R.id.add_cmp_photos).setOnClickListener(this);
		view.findViewById(R.id.add_cmp_feedback).setOnClickListener(this);
		view.findViewById(R.id.add_cmp_bookmark).setOnClickListener(this);
		view.findViewById(R.id.company_url).setOnClickListener(this);
		view.findViewById(R.id.btn_company_map_switch).setOnClickListener(this);
		view.findViewById(R.id.cmp_directions).setOnClickListener(this);
		
		toggle(view, R.id.btn_map_reload, false);
		ViewPager photos = (ViewPager) view.findViewById(R.id.photo_pager);
		// The photo pager is made square, with each side equal to the screen width.
		int iw = Util.screenWidth(app);
		photos.setLayoutParams(new FrameLayout.LayoutParams(iw, iw, Gravity.FILL));
		ViewSwitcher ms = (ViewSwitcher) view.findViewById(R.id.company_map_flipper);
		// The first child of the map switcher is shown without an animation.
		ms.setAnimateFirstView(false);
	}

	@Override
	public void setupView(ViewGroup view, Bundle bundle, CompanyDetailed state) {
		toggle(view, R.id.btn_map_reload, false);
		ViewSwitcher ms = (ViewSwitcher) view.findViewById(R.id.company_map_flipper);
		ms.reset();
		// When "mapState" is true, child 0 is shown; when it is false or missing, child 1 is
		// shown.
		int mscValue = bundle.getBoolean("mapState", false) ? 0 : 1;
		ms.setDisplayedChild(mscValue);
		// A missing id gives 0, which later skips the load request.
		long cmpId = bundle.getLong("companyId", 0);
		{
			// If the view still holds a different company, its tag is dropped so onClick cannot
			// act on it, and the label's flag is reset so the info-view event is tracked again for
			// the new company.
			CompanyDetailed c = getCompanyFromTag(view);
			if (c != null && c.id != cmpId) {
				view.setTag(null);
				view.findViewById(R.id.company_label).setTag(false);
			}
		}
		// With no state, the actions, the header and the old reviews are hidden or cleared; the
		// load request receives this resolver and the view.
		if (state == null) {
			toggle(view, R.id.company_actions, false);
			CompanyReviewListAdapter la = (CompanyReviewListAdapter) getHeaderWrappedAdapter(view, R.id.reviews_layout);
			la.clear();
			toggle(view, R.id.company_view_header_layout, false);
			if (cmpId > 0) {
				YellRestApi.getInstance().loadCompanyDetails(cmpId, this, view);
			}
		} else {
			populateView(state, view, false);
		}
		
	}

	@Override
	public void populateView(CompanyDetailed company, ViewGroup view, boolean backWard) {
		final YellActivity ctx = Util.app(view);
		view.setTag(company);
		ListView lv = (ListView) view.findViewById(R.id.reviews_layout);
		CompanyReviewListAdapter la = (CompanyReviewListAdapter) getHeaderWrappedAdapter(lv);
		// The map is populated with this single company only.
		MapAdapter.populate(ctx, Arrays.asList(company), (FrameLayout) view.findViewById(R.id.on_map), false, true);
		setText(company.name, view, R.id.company_label);
		setText(company.address, view, R.id.company_label_address);
		toggle(view, R.id.company_label_address, !Util.isBlank(company.address));
		// A null siteUrl, or one parseUri rejects, hides the site button. Only the scheme is
		// lowercased, so that a browser's filter matches it.
		Uri uri = company.siteUrl == null ? null : Util.parseUri(company.siteUrl);
		if (uri != null && uri.getScheme() != null)
			uri = uri.buildUpon().scheme(uri.getScheme().toLowerCase()).build();
		Button siteBtn = (Button) view.findViewById(R.id.company_url);
		siteBtn.setText(uri == null ? "" : Html.fromHtml("<u>" + uri.toString().replace(uri.getScheme() + "://", "") + "</u>"));
		siteBtn.setTag(uri);
		toggle(view, R.id.company_url, uri != null);
		Button phoneBtn = (Button) view.findViewById(R.id.company_phone_call);
		Button phoneNumberBtn = (Button) view.findViewById(R.id.company_phone_block);
		// Only the first number before ';' is shown, so "123;456" gives "123".
		String phoneText = company.phones == null ? "" : (company.phones.contains(";") ? company.phones.substring(0,
				company.phones.indexOf(";")) : company.phones);
		phoneNumberBtn.setText(phoneText);
		ctx.setPhoneClickListener(phoneBtn, company, phoneText, true);
		{
			View dirBtn = view.findViewById(R.id.cmp_directions);
			// A point at exactly (0, 0) is treated as having no location.
			dirBtn.setEnabled(company.point != null && (company.point.lat != 0 || company.point.lon != 0));
		}
		RatingBar avgRB = (RatingBar) view.findViewById(R.id.company_avg_score);
		// Scores below 1 leave the rating bar empty.
		avgRB.setRating(company.score >= 1 ? company.score : 0f);
		setText(company.reviewCount > 0 ? "" + company.reviewCount : "", view, R.id.company_review_count);
		ViewPager photos = (ViewPager) view.findViewById(R.id.photo_pager);
		photos.setAdapter(new PhotoPagerAdapter(ctx, company.photos));
		ViewGroup opBlock = (ViewGroup) view.findViewById(R.id.company_opinions_block);
		// The opinions container is the block's second child, and it is emptied first so that
		// repeated calls do not duplicate the rows.
		LinearLayout ops = (LinearLayout) opBlock.getChildAt(1);
		ops.removeAllViews();
		if (company.opinions != null) {
			for (Opinion o : company.opinions) {
				ViewGroup opView = (ViewGroup) Util.inflate(R.layout.opinions_item, view);
				setText(o.text, opView, R.id.opinion_text);
				{
					final ViewSwitcher opAvt = (ViewSwitcher) opView.findViewById(R.id.opinion_avatar);
					// The user's photo is preferred over the avatar. Child 0 receives the loaded
					// image, and child 1 is shown when there is no URL or no user.
					final String avUrl = o.user == null ? null : (o.user.photo != null ? o.user.photo : o.user.avatar);
					if (avUrl != null) {
						opAvt.setDisplayedChild(0);
						ctx.addImageLoad(avUrl, opAvt);
					} else {
						opAvt.setDisplayedChild(1);
					}
				}
				ops.addView(opView);
			}
		}
		toggle(view, R.id.company_opinions_block, company.opinions != null && !company.opinions.isEmpty());
		toggle(view, R.id.company_reviews_label, company.reviewCount > 0);
		toggle(view, R.id.company_actions, true);
		toggle(view, R.id.company_view_header_layout, true);
		lv.setTag(null);
		populateList(company.reviews, la, true);
		// If fewer reviews are loaded than reviewCount, an empty Review carrying the company id is
		// appended; for example, 10 loaded of 25 adds one such row.
		if (la.getCount() < company.reviewCount) {
			la.add(Review.empty(company.id));
		}
		lv.setSelectionFromTop(0, 0);
		final View ctView = view.findViewById(R.id.company_label);
		// The label's tag makes the info-view event fire once per company, not on every
		// repopulate.
		if (!Boolean.TRUE.equals(ctView.getTag())) {
			ctx.trackCompanyEvent("CompanyInfoView", company);
			ctView.setTag(true);
		}
	}

	@Override
	public void onClick(final View btn) {
		final YellActivity ctx = Util.app(btn);
		// The company comes from the content view's tag, so clicks made before populateView are
		// ignored.
		final CompanyDetailed c = getCompanyFromTag(getContentView(btn));
		if (c != null) {
			switch (btn.getId()) {
				case R.id.cmp_directions: {
					// Without a point, the button is disabled. Otherwise a last location fix is
					// needed, and a message is shown when there is none.
					if (c.point == null) btn.setEnabled(false);
					else {
						final Location me = ctx.getMyLocationOverlay().getLastFix();
						if (me == null) ctx.showTextMessage(R.string.unable_to_locate_you);
						else {
							ctx.trackCompanyEvent("ShowDirections", c);
							// The maps URL puts the device position as the start and the company
							// point as the destination.
							final Intent gMapIntent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://maps.google.com/maps?saddr=" + me.getLatitude() + "," + me.getLongitude() + "&daddr=" + c.point.lat
											+ "," + c.point.lon));
							ctx.startActivity(gMapIntent);
						}
					}
				}
					break;
				case R.id.btn_company_map_switch:
					switchMap(btn, R.id.company_map_flipper, Arrays.<CompanyShort>asList(c), false);
					break;
				case R.id.add_review: {
					// The add-review, check-in, feedback and photos cases each push a history node
					// carrying the company as data.
					final HistoryNode n2 = new HistoryNode(HistoryNode.Type.ADD_REVIEW);
					n2.data = c;
					ctx.pushView(n2);
				}
					break;
				case R.id.add_cmp_bookmark: {
					// Bookmarks are a long array of company ids in app state. A duplicate id shows
					// a message and returns without saving. Otherwise a copy with the id appended
					// is stored, so [5, 7] plus 9 becomes [5, 7, 9].
					final long[] oldCo = ctx.S().getLongArray(AppState.BOOKMARKS.name);
					final long[] co;
					if (oldCo == null || oldCo.length < 1) {
						co = new long[] {c.id};
					} else {
						int id = -1;
						for (int i = 0; i < oldCo.length; i++) {
							if (oldCo[i] == c.id) {
								id = i;
								break;
							}
						}
						if (id >= 0) {
							ctx.showTextMessage(R.string.bookmark_exists);
							return;
						}
						co = new long[oldCo.length + 1];
						System.arraycopy(oldCo, 0, co, 0, oldCo.length);
						co[oldCo.length] = c.id;
					}
					ctx.S().putLongArray(AppState.BOOKMARKS.name, co);
					ctx.showTextMessage(R.string.bookmark_added);
				}
					break;
				case R.id.add_checkin: {
					final HistoryNode n2 = new HistoryNode(HistoryNode.Type.ADD_CHECKIN);
					n2.data = c;
					ctx.pushView(n2);
				}
					break;
				case R.id.add_cmp_feedback: {
					final HistoryNode n2 = new HistoryNode(HistoryNode.Type.REPORT_MISTAKE);
					n2.data = c;
					ctx.pushView(n2);
				}
					break;
				case R.id.add_cmp_photos: {
					final HistoryNode n2 = new HistoryNode(HistoryNode.Type.ADD_PHOTOS);
					n2.data = c;
					ctx.pushView(n2);
				}
					break;
				case R.id.company_url: {
					// This reads the Uri that populateView put in the button's tag; without one,
					// nothing opens.
					final Uri uri = btn.getTag() instanceof Uri ? (Uri) btn.getTag() : null;
					if (uri != null) {
						ctx.trackCompanyEvent("VisitWeb", c);
						ctx.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
					}
				}
					break;
			}
		}
	}

	/**
	 * Returns null when the tag is absent or holds something other than a CompanyDetailed.
	 */
	private CompanyDetailed getCompanyFromTag(ViewGroup cVw) {
		return cVw.getTag() instanceof CompanyDetailed ? (CompanyDetailed) cVw.getTag() : null;
	}
}
