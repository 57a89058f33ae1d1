/*
 * Shows a horizontal pager of company cards built from the items of a SearchParams. Each page
 * inflates a card, tags it with its CompanySummary and fills it through AdCardHolder. Ad cards get
 * the yellow highlight and no list index. Other cards get their position as the index, less one
 * when a promoted company leads the list. Tapping any card opens the company stored in its tag.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.CompanyHolder;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.model.company.CompanySummary;

public class CompanyAdPagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * May be null, in which case the pager reports zero pages and instantiateItem is never
     * reached.
     */
    private final SearchParams adCompanies;
    private final int highlightColor;

    public CompanyAdPagerAdapter(SearchParams adCompanies, Context context) {
        this.adCompanies = adCompanies;
        highlightColor = ContextCompat.getColor(context, R.color.ru_yell_ad_yellow);
    }

    @Override
    public int getCount() {
        return adCompanies == null ? 0 : adCompanies.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated page itself as the key, so identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        // Only called for positions below getCount, so adCompanies is non-null here; a null entry
        // is allowed and treated as a non-ad card.
        CompanySummary summary = adCompanies.items.get(position);

        final boolean isAd = summary != null && summary.isAd;

        ViewGroup viewGroup = (ViewGroup) CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_pager_company, container);
        // The inflated wrapper's first child is the card; the wrapper itself is what gets added
        // and returned.
        CardView cardView = (CardView) viewGroup.getChildAt(0);
        // onClick reads the company back from this tag, so the tag must be set on the same view
        // that gets the click listener.
        cardView.setTag(summary);
        cardView.setOnClickListener(this);
        cardView.setCardBackgroundColor(isAd ? highlightColor : Color.WHITE);

        AdCardHolder holder = new AdCardHolder(viewGroup);

        // Ads keep -1, which CompanyHolder.bind receives as the index for an unnumbered card.
        int index = -1;

        if (!isAd) {
            index = position;

            // a promoted company in front shifts the index by one
            if (adCompanies.hasPromotedFirst()) {
                // Example: with a promoted company first, the page at position 3 shows index 2.
                index--;
            }
        }

        MainActivity activity = YellViewHelper.getMainActivity(container);
        // Without a hosting MainActivity, the card is bound with no location and no activity.
        holder.bind(summary, index, activity != null ? activity.getLocation() : null, activity);
        container.addView(viewGroup);

        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public CompanySummary getCompanyAt(int index) {
        // Out-of-range indexes return null instead of throwing; for example, -1 or getCount() both
        // give null.
        return index >= 0 && index < getCount() ? adCompanies.items.get(index) : null;
    }

    @Override
    public void onClick(View v) {
        YellViewHelper.openCompanyTag(v, true);
    }

    /**
     * Card holder that fills the category line with the summary's category name in place of the
     * base holder's category text.
     */
    private static class AdCardHolder extends CompanyHolder {

        AdCardHolder(View view) {
            super(view);
        }

        @Override
        protected void setCategory(CompanySummary summary) {
            CommonUtils.setText(categoryView, summary.getCategoryName());
        }
    }
}
