/*
 * Drives the add-review form. It restores and clears the topic, text and five-star score controls.
 * It validates them into a parameter map together with the company data and the gallery photos,
 * then submits an ADD_REVIEW call. The score RadioGroup is wired in initViewInternal, so checking
 * a star repaints that star and every earlier child as on. validateForm builds the map that
 * sendRequest then consumes. When the response arrives, AddedReviewPopulator either shows a
 * moderation notice or returns to the company page in the tab that opened the form and prepends
 * the new review there.
 */
package com.evrevo.yell.view.form;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.PhotoFormViewResolver;
import com.evrevo.yell.view.image.PreviewArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddReviewFormResolver extends PhotoFormViewResolver
        implements RadioGroup.OnCheckedChangeListener {
    /**
     * Handles the review response. It keeps the tab that opened the form so that navigation
     * happens only if that tab is still current when the response arrives.
     */
    private static class AddedReviewPopulator
            extends ContentViewPopulator<Review> {
        private final AppTab parentTab;

        private AddedReviewPopulator(AppTab tab, int parentViewId) {
            super(parentViewId);
            this.parentTab = tab;
        }

        @Override
        public void populateView(Review r, ViewGroup v, boolean append) {
            final YellActivity ctx = Util.app(v);
            // If the user has switched tabs in the meantime, no navigation happens, but the
            // moderation message is still shown.
            final boolean isValidTab = ctx.getCurrentTab() == parentTab;
            // For a review that is not yet published, leave the form (only in the original tab)
            // and tell the user that the review about r.targetName is awaiting moderation.
            if (!r.publishedOnAdd) {
                if (isValidTab) ctx.onBackPressed();
                ctx.createMessage(ctx.getString(R.string.your_review)
                                + " " + ctx.getString(R.string.default_about_company)
                                + " " + r.targetName + " " + ctx.getString(R.string.review_on_moderation),
                        true)
                        .show();
            } else if (isValidTab) {
                // For a published review, pop the form off this tab's history so the current node
                // is the page the form was opened from.
                ctx.H().goBack(parentTab);

                HistoryNode node = ctx.H().getCurrentNode(parentTab);
                if (node != null && HistoryNode.Type.COMPANY == node.type) {

                    final boolean hasPhoto = (r.photos != null && !r.photos.isEmpty());
                    CompanyDetailed c = node.data instanceof CompanyDetailed
                            ? (CompanyDetailed) node.data : null;

                    // The review and its photos are merged only into the cached company the review
                    // targets; for any other company nothing is changed or redisplayed.
                    if (c != null && c.id == r.targetId) {

                        if (hasPhoto) {
                            if (c.photos == null)
                                c.photos = new ArrayList<>(1);
                            c.photos.addAll(r.photos);
                        }

                        if (c.reviews == null) {
                            c.reviews = new ArrayList<Review>(1);
                            c.reviews.add(r);
                        } else {
                            // Index 0 puts the newest review first, which matches the scroll to
                            // the top of the list below.
                            c.reviews.add(0, r);
                        }

                        // Re-renders the current node from its now-updated data, so the added
                        // review and photos appear.
                        ViewGroup view = ctx.showCurrentHistoryNode(true);
                        if (view != null) {
                            final ListView lv =
                                    (ListView) view.findViewById(R.id.reviews_layout);
                            // Posting defers the selection to a later pass of the UI thread, after
                            // the re-render above has been processed.
                            lv.post(new Runnable() {
                                @Override
                                public void run() {
                                    lv.setSelectionAfterHeaderView();
                                }
                            });
                        }
                    }
                } else {
                    // For a node that is not a company page (or no node), the code simply
                    // redisplays whatever the history now points at.
                    ctx.showCurrentHistoryNode(true);
                }
            }
        }
    }

    /**
     * Maps each star button id to its score from 1 to 5. scoreButtonId also reads it in reverse to
     * restore a saved score.
     */
    private static final Map<Integer,Integer> RATING_MAP =
            new HashMap<Integer, Integer>();

    static {
        RATING_MAP.put(R.id.r_score_1, 1);
        RATING_MAP.put(R.id.r_score_2, 2);
        RATING_MAP.put(R.id.r_score_3, 3);
        RATING_MAP.put(R.id.r_score_4, 4);
        RATING_MAP.put(R.id.r_score_5, 5);
    }

    public AddReviewFormResolver(AppTab parentTab) {
        super(R.id.add_review_layout,
                R.layout.add_review_form,
                R.id.back_to_company,
                R.id.review_send,
                R.id.review_photo_gallery,
                R.id.review_company_name,
                parentTab);
    }

    @Override
    protected void initViewInternal(ViewGroup v) {
        super.initViewInternal(v);
        RadioGroup scoreBar = (RadioGroup) v.findViewById(R.id.review_set_score);
        // The star-repaint listener is attached once per inflated view, during initialization.
        scoreBar.setOnCheckedChangeListener(this);
    }

    @Override
    protected PreviewArrayAdapter createPhotoAdapter(YellActivity ctx) {
        // Overrides only the layout params, so the preview items fit inside a Gallery parent.
        return new PreviewArrayAdapter(ctx, R.drawable.camera, R.drawable.button) {
            @Override
            protected ViewGroup.LayoutParams createLayoutParams(int w, int h) {
                return new Gallery.LayoutParams(w, h);
            }
        };
    }

    @Override
    public void setupView(ViewGroup view, Bundle s, CompanyDetailed data) {
        setText(s.getString("text"), view, R.id.review_text_field);
        setText(s.getString("topic"), view, R.id.review_topic_field);

        RadioGroup scoreBar = (RadioGroup) view.findViewById(R.id.review_set_score);
        // A missing score reads as the default 0 and finds no button, so the bar is reset instead.
        // A saved 3, for example, checks r_score_3, which fires onCheckedChanged and lights stars
        // 1 to 3.
        Integer scoreBtnId = scoreButtonId(s.getInt("score", 0));
        if (scoreBtnId != null)
            scoreBar.check(scoreBtnId);
        else
            clearScoreBar(scoreBar);

        super.setupView(view, s, data);
    }

    @Override
    protected void cleanView(ViewGroup v) {
        clearText(v, R.id.review_text_field);
        RadioGroup scoreBar = (RadioGroup) v.findViewById(R.id.review_set_score);
        clearScoreBar(scoreBar);

        // Scrolls back to the top so a reused form opens at its start.
        v.findViewById(R.id.add_review_form_scroll).scrollTo(0, 0);
    }

    @Override
    protected Map<String, Object> validateForm(ViewGroup form) {
        YellActivity ctx = Util.app(form);
        // Starts the map with the company fields. A null result means the company data did not
        // pass, so nothing more is collected.
        Map<String, Object> p = validateCompanyData(
                form, R.id.review_company_name, R.string.review_request_error);
        if (p == null) {
            return null;
        }
        //review topic
        p.put("topic", getText(form, R.id.review_topic_field));
        //review text
        String txt = getText(form, R.id.review_text_field);
        // Text shorter than three characters, for example "ok", is rejected with a message and no
        // request is made.
        if (txt.length() < 3) {
            ctx.showTextMessage(R.string.no_review_text);
            return null;
        } else {
            p.put("text", txt);
        }
        //review score
        RadioGroup scoreBar = (RadioGroup) form.findViewById(R.id.review_set_score);
        // getCheckedRadioButtonId gives -1 when no star is checked, and -1 is not a key, so a
        // missing score is rejected. A chosen score is stored as a string, for example "4".
        Integer rating = RATING_MAP.get(scoreBar.getCheckedRadioButtonId());
        if (rating != null) {
            p.put("score", "" + rating);
        } else {
            ctx.showTextMessage(R.string.no_review_score);
            return null;
        }
        //review photo
        Gallery g = (Gallery) form.findViewById(R.id.review_photo_gallery);
        final int count = g.getAdapter().getCount();
        // The first item is the "add photo" slot. The "photos" key is present only when the
        // gallery holds photos, so sendRequest passes null when there are none.
        final Uri[] photoUris = (count > 1) ? new Uri[count - 1] : null;
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                photoUris[i - 1] = (Uri) g.getAdapter().getItem(i);
            }
        }
        if (photoUris != null)
            p.put("photos", photoUris);

        return p;
    }

    @Override
    protected void sendRequest(ViewGroup view, Map<String, Object> p) {
        // The company keys are taken out of the map before the rest becomes parameters. The
        // company id is sent instead as object_id, with type_id fixed at 1.
        String urlName = (String) p.remove("companyUrlName");
        Long companyId = (Long) p.remove("companyId");

        ApiCall call = new ApiCall(ApiMethod.ADD_REVIEW);
        addStringParams(call, p);
        call.addParam("type_id", "1");
        call.addParam("object_id", "" + companyId);
        Util.app(view).trackCompanyEvent("AddReview", companyId, urlName);

        // The photo URIs go as a separate argument. The populator carries this tab and view id so
        // the response can be handled as described above.
        YellRestApi.getInstance().addReview(
                call, (Uri[])p.get("photos"),
                new AddedReviewPopulator(currentTab, viewId),
                view);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        RadioButton sel = (RadioButton) radioGroup.findViewById(id);
        // clearCheck reports id -1, for which findViewById finds nothing, so clearing leaves the
        // drawables to clearScoreBar.
        if (sel != null && sel.isChecked()) {
            boolean off = false;
            // Relies on the child order matching the score and on every child being a RadioButton.
            // Selecting the third child, for example, paints children 0 to 2 on and children 3 and
            // 4 off.
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton view = (RadioButton) radioGroup.getChildAt(i);
                view.setButtonDrawable(off ? R.drawable.rate_star_off : R.drawable.rate_star_on);
                if (sel.getId() == view.getId()) {
                    off = true;
                }
            }
        }
    }

    /**
     * Linear reverse lookup over the five entries. Any score outside 1 to 5, including the default
     * 0, returns null.
     */
    private static Integer scoreButtonId(int score) {
        for (Map.Entry<Integer, Integer> e : RATING_MAP.entrySet())
            if (e.getValue() == score) return e.getKey();
        return null;
    }

    private void clearScoreBar(RadioGroup scoreBar) {
        // clearCheck alone does not repaint the stars, because onCheckedChanged ignores id -1, so
        // every drawable is reset to off here.
        scoreBar.clearCheck();
        for (int i = 0; i < scoreBar.getChildCount(); i++)
            ((RadioButton) scoreBar.getChildAt(i)).setButtonDrawable(R.drawable.rate_star_off);
    }
}
