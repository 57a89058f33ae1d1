/*
 * Gallery adapter for short company items that loads more results as the user scrolls. Ordinary
 * items show the name, an asynchronously loaded photo, the rating and the distance. An id of -1
 * marks a loading row whose binding starts the next page, and -2 marks an add-company tile.
 * doLoadMore reads the ApiCall that CompanyScrollResolver.populateView stored in the gallery tag.
 * It has subclasses build the next call and resolver, adds the skip offset and sends the request.
 * Returning null from either factory turns paging off.
 */
package com.evrevo.yell.view.search;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.ImHereOverlay;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.ContinuousLoadArrayAdapter;

public class CompanyScrollAdapter extends ContinuousLoadArrayAdapter<CompanyShort> {

    CompanyScrollAdapter(YellActivity context) {
        super(context, R.layout.company_list_item, true);
    }

    @Override
    protected void doLoadMore(CompanyShort item, ViewGroup parent, int skip){
        ApiCall p;

        // The tag holds the last search call. requestData clears it, so paging does nothing until
        // a new result has been populated.
        if (parent.getTag() instanceof ApiCall)
            p = (ApiCall)parent.getTag();
        else
            p = null;

        if (p != null){
            ApiCall call = createLoadMoreCall(p);

            if (call != null){
                call.addParam("skip", "" + skip);
                CompanyScrollResolver loadMoreResolver = createLoadMoreResolver();

                // The result is delivered into the ancestor view whose id matches the resolver's
                // viewId.
                if (loadMoreResolver != null)
                    YellRestApi.getInstance().doCompaniesRequest(call,
                            Util.findParentById(parent, loadMoreResolver.viewId), loadMoreResolver, true);
            }
        }
    }

    protected ApiCall createLoadMoreCall(ApiCall paramCall){
        ApiCall call = new ApiCall(ApiMethod.COMPANY_SEARCH);
        call.setParams(paramCall.getParams());

        return call;
    }

    protected CompanyScrollResolver createLoadMoreResolver(){
        return new CompanyScrollResolver();
    }

    @Override
    protected void fillView(int pos, CompanyShort c, View v, ViewGroup parent) {
        YellActivity ctx = getContext();

        // Binding the -1 row is what triggers loadMore, so the next page is requested when the
        // gallery asks for that row.
        if (c.id == -1){
            ((ViewSwitcher)v.findViewById(R.id.company_main_photo)).setDisplayedChild(0);
            v.findViewById(R.id.company_short_score).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.company_distance).setVisibility(View.INVISIBLE);
            TextView name = (TextView)v.findViewById(R.id.company_name);
            name.setText(ctx.getString(R.string.receiving_response) + "...");
            name.setGravity(Gravity.CENTER);

            loadMore(c, parent);
        } else if (c.id == -2){
            ViewSwitcher vs = (ViewSwitcher)v.findViewById(R.id.company_main_photo);
            // The switcher's second child is the image view; the first is shown for the loading
            // row.
            ImageView img = (ImageView)vs.getChildAt(1);

            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageResource(R.drawable.add_company);
            vs.setDisplayedChild(1);

            v.findViewById(R.id.company_short_score).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.company_distance).setVisibility(View.INVISIBLE);

            TextView name = (TextView)v.findViewById(R.id.company_name);
            name.setText(ctx.getString(R.string.add_company_send_title));
            name.setGravity(Gravity.CENTER);
        } else
            fillView(c, v);
    }

    @Override
    protected View createView(int pos, CompanyShort c) {
        View view = super.createView(pos, c);
        // Items are 11/16 of the screen width. For example, a 720 px screen gives 495 px square
        // photos.
        int d = (int)Math.floor(Util.screenWidth(getContext())*11/16);
        ImageView imv = (ImageView)((ViewSwitcher)view.findViewById(R.id.company_main_photo)).getChildAt(1);
        imv.setLayoutParams(new FrameLayout.LayoutParams(d, d, Gravity.CENTER | Gravity.FILL));
        view.setLayoutParams(new Gallery.LayoutParams(d, Gallery.LayoutParams.WRAP_CONTENT));

        return view;
    }

    private void fillView(CompanyShort c, View v) {
        TextView name = (TextView)v.findViewById(R.id.company_name);
        name.setText(c.name);
        // Gravity is set on every bind because the two special rows center the name.
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        ViewSwitcher vs = (ViewSwitcher)v.findViewById(R.id.company_main_photo);
        // Photo loading is handed to the activity, with the switcher as the target view.
        Util.app(v).addImageLoad(c.lastPhoto, vs);

        RatingBar scoreBar = (RatingBar)v.findViewById(R.id.company_short_score);
        scoreBar.setRating(c.score);
        scoreBar.setVisibility(View.VISIBLE);


        TextView distance = (TextView)v.findViewById(R.id.company_distance);
        distance.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // Distance is shown only when the location overlay has a fix; otherwise the view is GONE
        // and takes no space.
        if (hasLocation()){
            distance.setText(c.distance + " м");
            distance.setVisibility(View.VISIBLE);
        } else {
            distance.setText("");
            distance.setVisibility(View.GONE);
        }
    }

    private boolean hasLocation(){
        ImHereOverlay loc = getContext().getMyLocationOverlay();

        return loc != null && loc.getMyLocation() != null;
    }
}
