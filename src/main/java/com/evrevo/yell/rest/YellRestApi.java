/*
 * Single shared entry point through which screens start REST calls. Each public method builds or
 * takes an ApiCall and wraps the caller's populator or resolver in a request object that parses
 * the reply. It then hands both to doRequest, which refuses a null or already started request,
 * checks connectivity and launches through the activity owning the view. Location-dependent calls
 * go first through doRequestWithGeoParams, which adds the last fix or the saved edition and asks
 * for an edition when neither exists. Several user calls add credentials first and are skipped
 * when that fails.
 */
package com.evrevo.yell.rest;

import android.location.Location;
import android.net.Uri;
import android.view.ViewGroup;

import com.evrevo.yell.AppState;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.ImHereOverlay;
import com.evrevo.yell.model.AddPhotosResult;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.FeedResult;
import com.evrevo.yell.model.FromPoint;
import com.evrevo.yell.model.ForumThread;
import com.evrevo.yell.model.Forums;
import com.evrevo.yell.model.MyProfile;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.ThreadComment;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserCheckinsResult;
import com.evrevo.yell.model.UserMessage;
import com.evrevo.yell.model.UserMessageResult;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.model.WGS;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.EventDetailsResolver;
import com.evrevo.yell.view.EventsScrollListResolver;
import com.evrevo.yell.view.ReviewListPopulator;
import com.evrevo.yell.view.YellRubricsViewResolver;
import com.evrevo.yell.view.form.AddCompanyFormResolver;
import com.evrevo.yell.view.forum.ThreadListResolver;
import com.evrevo.yell.view.search.CompanyScrollResolver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class YellRestApi {

    /**
     * Eager singleton; the class holds no other state, so each call depends only on its arguments
     * and the activity reached from the view.
     */
    private static final YellRestApi instance = new YellRestApi();

    public static YellRestApi getInstance() {
        return instance;
    }

    public void loadCompanyShort(long cid, ContentViewResolver<CompanyShort> resolver, ViewGroup vf) {
        doLoadCompanyRequest(cid, new CompanyShortRequest(resolver, vf), Util.app(vf));
    }

    public void loadCompanyDetails(long cid, ContentViewResolver<CompanyDetailed> resolver, ViewGroup vf) {
        doLoadCompanyRequest(cid, new CompanyDetailedRequest(resolver, vf), Util.app(vf));
    }

    private void doLoadCompanyRequest(final long cid, RestApiRequest<? extends CompanyShort> req, final YellActivity ctx) {
        // Short and detailed loads send the same COMPANY_GET call with the id as a string; only
        // the request object that parses the reply differs.
        ApiCall call = new ApiCall(ApiMethod.COMPANY_GET, Collections.singletonMap("id", "" + cid));
        doRequest(ctx, call, req);
    }

    public void doCompaniesRequest(String what, long rid, CompanyScrollResolver resolver, ViewGroup vf, boolean append) {
        final YellActivity ctx = Util.app(vf);
        // prepareCompanySearchCall returns null when there is neither a rubric nor search text,
        // and the overload below then does nothing.
        final ApiCall call = prepareCompanySearchCall(what, rid, null, ctx);
        doCompaniesRequest(call, vf, resolver, append);
    }

    public void doCompaniesRequest(ApiCall call, ViewGroup vf,
                                   ContentViewPopulator<SearchResult> resolver, boolean append) {
        if (call != null) {
            final YellActivity ctx = Util.app(vf);
            final CompanySearchRequest p = new CompanySearchRequest(resolver, vf, append);
            // A call that already carries coordinates is sent as is; otherwise location or edition
            // is added first, which may wait for the user's edition choice.
            if (call.hasGeo()) {
                doRequest(ctx, call, p);
            } else {
                doRequestWithGeoParams(ctx, p, call);
            }
        }
    }

    public void loadCompaniesByIds(ApiCall call, ContentViewPopulator<SearchResult> populator, ViewGroup vf) {
        // Id lookups always pass append as false and never add geo parameters.
        doRequest(vf, call, new CompanySearchRequest(populator, vf, false));
    }

    public void doLoadRubricsForNear(YellRubricsViewResolver resolver, ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        // Top rubrics go through the geo path, while the rubric tree below is sent with no
        // location or edition.
        doRequestWithGeoParams(ctx, new RubricListProcessor(resolver, vf),
                new ApiCall(ApiMethod.RUBRICS_TOP));
    }

    public void doLoadRubricsForAddCompany(AddCompanyFormResolver resolver, ViewGroup vf) {
        doRequest(vf, new ApiCall(ApiMethod.RUBRICS_TREE), new RubricListProcessor(resolver, vf));
    }

    public void loadAddresses(ApiCall req, ContentViewPopulator<FromPoint> populator, ViewGroup vf) {
        doRequest(vf, req, new FromPointProcessor(populator, vf));
    }

    public void loadCategories(ApiCall req, YellRubricsViewResolver resolver, ViewGroup vf) {
        doRequest(vf, req, new RubricListProcessor(resolver, vf));
    }

    public void loadReviews(ApiCall req,
                            ReviewListPopulator resolver,
                            ViewGroup vf,
                            boolean append) {
        doRequest(vf, req, new ReviewListRequest(resolver, vf, append));
    }

    public void addReview(ApiCall req, Uri[] uris, ContentViewPopulator<Review> populator, ViewGroup vf) {
        // The photo uris travel with the request object, not in the ApiCall.
        doRequest(vf, req, new AddReviewRequest(populator, vf, uris));
    }

    public void addPhotos(ApiCall req, Uri[] uris, ContentViewPopulator<AddPhotosResult> populator, ViewGroup vf) {
        doRequest(vf, req, new AddCompanyPhotosRequest(populator, vf, uris));
    }

    public void addCheckin(ApiCall req, ViewGroup vf) {
        doRequest(vf, req, new AddCheckinRequest(vf));
    }

    public void sendCompanyData(ApiCall req, ViewGroup vf) {
        doRequest(vf, req, new CompanyDataRequest(vf));
    }

    public void loadEvents(ApiCall call,
                           EventsScrollListResolver resolver,
                           ViewGroup vf,
                           boolean withGeo,
                           boolean append) {
        final YellActivity ctx = Util.app(vf);
        final EventListRequest req = new EventListRequest(resolver, vf, append);
        // Only a first page with withGeo gets location or edition added. An appended page sends
        // call unchanged; because doRequestWithGeoParams writes into the call object itself,
        // reusing that object keeps those parameters.
        if (!append && withGeo) {
            doRequestWithGeoParams(ctx, req, call);
        } else {
            doRequest(ctx, call, req);
        }
    }

    public void loadEventDetails(ApiCall call, EventDetailsResolver resolver, ViewGroup vf) {
        doRequest(vf, call, new EventDetailsRequest(resolver, vf));
    }

    public void loadEventComments(ApiCall call,
                                  ContentViewPopulator<List<EventComment>> resolver,
                                  ViewGroup vf,
                                  boolean append) {
        // The event id is read back from the call's "id" param; if it is missing or not a numeric
        // String, the cast or Long.parseLong throws before any request starts.
        doRequest(vf, call, new EventCommentListRequest(
                resolver,
                vf,
                Long.parseLong((String) call.getParams().get("id")),
                append));
    }

    public void addEventComment(ApiCall call, ContentViewPopulator<EventComment> populator, ViewGroup vf) {
        doRequest(vf, call, new AddEventCommentRequest(
                populator,
                vf,
                Long.parseLong((String) call.getParams().get("id"))));
    }

    public void loadForums(ContentViewPopulator<Forums> resolver, ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.FORUM_SECTIONS);
        // A stored edition of 0, also the default when none is saved, sends no edition filter.
        final long edId = ctx.S().getLong(AppState.EDITION.name, 0);
        if (edId > 0) call.addParam("edition_id", "" + edId);
        doRequest(ctx, call, new ForumsApiRequest(resolver, vf));
    }

    public void loadForumThreads(long fid, ThreadListResolver resolver, ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call;
        // fid picks the call: a positive id loads that forum's threads, -2 sends FORUM_MY with
        // credentials, and any other value, such as 0 or -1, sends FORUM_ALL. fid is also handed
        // to ForumThreadsRequest.
        if (fid > 0) {
            call = new ApiCall(ApiMethod.FORUM_THREADS);
            call.addParam("id", "" + fid);
        } else if (fid == -2) {
            call = new ApiCall(ApiMethod.FORUM_MY);
            // The result of addCredentials is ignored here, so the call goes out even without
            // credentials.
            ctx.U().addCredentials(call.getParams());
        } else {
            call = new ApiCall(ApiMethod.FORUM_ALL);
        }

        doRequest(ctx, call, new ForumThreadsRequest(resolver, vf, fid));
    }

    public void loadThreadComments(ApiCall call,
                                   final ContentViewPopulator<ForumThread> populator,
                                   ViewGroup vf,
                                   boolean append) {
        doRequest(vf, call, new ThreadCommentsRequest(populator, vf, append));
    }

    public void addThreadComment(ApiCall call,
                                 final ContentViewPopulator<ThreadComment> populator,
                                 ViewGroup vf) {
        doRequest(vf, call, new AddForumCommentRequest(populator, vf));
    }

    public void loadFeedNews(ContentViewPopulator<FeedResult> populator,
                                  ViewGroup vf, long till, int skip) {
        final ApiCall call = new ApiCall(ApiMethod.FEED);
        // till and skip page the feed; skip 0 loads afresh, while skip 20 gives append true.
        call.addParam("till", "" + till);
        call.addParam("skip", "" + skip);
        // Credentials are added if available, but the feed is requested either way.
        Util.app(vf).U().addCredentials(call.getParams());
        doRequest(vf, call, new FeedNewsRequest(populator, vf, skip > 0));
    }

    public void loadFriendList(ApiMethod method,
                               ContentViewPopulator<List<UserProfile>> populator,
                               ViewGroup vf) {
        final ApiCall call = new ApiCall(method);
        // Sent only when credentials were added; otherwise the method returns silently, with no
        // message shown.
        if (Util.app(vf).U().addCredentials(call.getParams())) {
            doRequest(vf, call, new FriendListRequest(populator, vf, false));
        }
    }

    public void loadFeedCheckins(ContentViewPopulator<List<CompanyShort>> populator,
                                 ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.FEED_CHECKINS);
        if (ctx.U().addCredentials(call.getParams())) {
            doRequest(ctx, call, new FeedCheckinsRequest(populator, vf, false));
        }
    }

    public void authYellUser(String login, String password, boolean newUser,
                             ContentViewPopulator<AppUser> populator, ViewGroup vf) {
        final ApiCall call = new ApiCall(ApiMethod.USER_AUTH);
        call.addParam("user_name", login);
        call.addParam("password", password);

        // Own-account logins send user_service 0, while authExternalUser sends the service type
        // from extData instead.
        call.addParam("user_service", "0");
        // newuser is sent only when true; it is omitted rather than sent as 0.
        if (newUser) call.addParam("newuser", "1");

        doAuthUserRequest(call, populator, vf);
    }

    public void authExternalUser(ExtData extData,
                                 ContentViewPopulator<AppUser> populator, ViewGroup vf) {
        final ApiCall call = new ApiCall(ApiMethod.USER_AUTH);
        call.addParam("user_ext_id", extData.userId);
        call.addParam("ext_tkn", extData.token);
        call.addParam("user_service", "" + extData.type.type);
        doAuthUserRequest(call, populator, vf);
    }

    public void loadUserProfile(long uid, ContentViewPopulator<UserProfile> populator,
                                ViewGroup vf) {
        final ApiCall call = new ApiCall(ApiMethod.USER_GET);
        call.addParam("id", "" + uid);
        // The profile is requested with or without credentials, since the return value is ignored.
        Util.app(vf).U().addCredentials(call.getParams());
        doRequest(vf, call, new UserGetRequest(populator, vf));
    }

    public void loadMyProfile(ContentViewPopulator<MyProfile> populator, ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.USER_ME);
        if (ctx.U().addCredentials(call.getParams())) {
            doRequest(ctx, call, new MyProfileRequest(populator, vf));
        }
    }

    /**
     * Credentials are added into the caller's call, so that object is changed even when nothing is
     * sent.
     */
    public void editMyProfile(ApiCall call, ContentViewPopulator<MyProfile> populator, ViewGroup vf) {
        final YellActivity ctx = Util.app(vf);
        if (ctx.U().addCredentials(call.getParams())) {
            doRequest(ctx, call, new MyProfileRequest(populator, vf));
        }
    }

    public void loadMyCheckins(ContentViewPopulator<UserCheckinsResult> populator,
                               ViewGroup vf, int skip) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.MY_CHECKINS);
        call.addParam("skip", "" + skip);
        if (ctx.U().addCredentials(call.getParams())) {
            // skip > 0 marks an appended page, so skip 0 replaces the list and skip 10 extends it.
            doRequest(ctx, call, new UserCheckinsRequest(populator, vf, skip > 0));
        }
    }

    public void loadMyMessages(ContentViewPopulator<UserMessageResult> populator,
                               ViewGroup vf, int skip) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.MESSAGE_LIST);
        call.addParam("skip", "" + skip);
        if (ctx.U().addCredentials(call.getParams())) {
            doRequest(ctx, call, new UserMessagesRequest(populator, vf, skip > 0));
        }
    }

    public void loadConversation(long uid, ContentViewPopulator<UserMessageResult> populator,
                                 ViewGroup vf, int skip) {
        final YellActivity ctx = Util.app(vf);
        final ApiCall call = new ApiCall(ApiMethod.MESSAGE_CONVERSATION);
        // uid picks the other user; skip pages the same way as loadMyMessages.
        call.addParam("id", "" + uid);
        call.addParam("skip", "" + skip);
        if (ctx.U().addCredentials(call.getParams())) {
            doRequest(ctx, call, new UserMessagesRequest(populator, vf, skip > 0));
        }
    }

    public void sendMessage(ApiCall call, ContentViewPopulator<UserMessage> populator,
                            ViewGroup vf) {
        doRequest(vf, call, new AddMessageRequest(populator, vf));
    }

    public void toggleFollow(ApiCall call, ContentViewPopulator<User> populator, ViewGroup vf) {
        // Inline request: a malformed named entity becomes error_responded, otherwise the whole
        // response is parsed as a User. append is always false.
        doRequest(vf, call, new RestApiRequest<User>(populator, vf, false) {
            @Override
            protected TaskError assertResultInternal(JSONObject json) {
                return isMalformedNamedEntity(json) ? new TaskError(R.string.error_responded) : null;
            }

            @Override
            protected User getResultFromSource(JSONObject json) {
                return User.fromJson(json);
            }
        });
    }

    public void loadUserPhotos(final ApiCall call, final ContentViewPopulator<List<Photo>> populator,
                               ViewGroup vf) {
        doRequest(vf, call, new PhotoListProcessor(populator, vf));
    }

    private void doAuthUserRequest(ApiCall call, ContentViewPopulator<AppUser> populator, ViewGroup vf) {
        doRequest(vf, call, new UserAuthRequest(populator, vf));
    }

    private <T> void doRequestWithGeoParams(final YellActivity ctx, final RestApiRequest<T> req,
                                            final ApiCall call) {
        // A missing overlay and an overlay with no fix both leave loc null.
        final ImHereOverlay ovr = ctx.getMyLocationOverlay();
        final Location loc = ovr == null ? null : ovr.getLastFix();
        final long edId = ctx.S().getLong(AppState.EDITION.name, 0);
        if (loc != null) {
            call.addWgs(new WGS(loc.getLatitude(), loc.getLongitude()));
            // Accuracy is floored to whole meters, so 12.7 is sent as "12"; a fix without accuracy
            // sends no distance.
            if (loc.hasAccuracy()) call.addParam("distance", "" + (int) Math.floor(loc.getAccuracy()));
            if (edId > 0) call.addParam("edition_id", "" + edId);
            doRequest(ctx, call, req);
        } else if (edId < 1) {
            ctx.showChooseEditionDialog(new SimpleCallback<Integer>() {
                @Override
                protected void exec(Integer whichButton) {
                    doRequestWithGeoParams(ctx, req, call);
                }
            });
        } else {
            // No fix but a saved edition: the request goes out with edition_id alone.
            call.addParam("edition_id", "" + edId);
            doRequest(ctx, call, req);
        }
    }

    private <T> void doRequest(ViewGroup vf, ApiCall data, RestApiRequest<T> req) {
        doRequest(Util.app(vf), data, req);
    }

    private <T> void doRequest(YellActivity ctx, ApiCall data, RestApiRequest<T> req) {
        // A request object runs at most once; a null or already started one is refused with
        // cant_launch_task rather than relaunched.
        if (req == null || req.isStarted()) {
            ctx.showTextMessage(R.string.cant_launch_task);
        } else {
            // Connectivity is checked only for a valid request; offline, nothing launches and
            // no_internet is shown.
            if (!ctx.hasConnection()) {
                ctx.showTextMessage(R.string.no_internet);
            } else {
                ctx.launchRequest(req, data);
            }
        }
    }

    public ApiCall prepareCompanySearchCall(String what, long rid, Boolean forCity,
                                            YellActivity ctx) {
        final ApiCall call;
        // Returns null when rid is 0 or less and what is blank, so callers must handle a null
        // call.
        if (rid > 0 || !Util.isBlank(what)) {
            call = new ApiCall(ApiMethod.COMPANY_SEARCH);
            if (rid > 0) call.addParam("rubric_id", "" + rid);
            if (!Util.isBlank(what)) call.addParam("what", what);
            boolean fc;
            // An explicit forCity overrides the saved FOR_CITY setting, which defaults to false.
            if (forCity != null) fc = forCity;
            else fc = ctx.S().getBoolean(AppState.FOR_CITY.name, false);
            call.addParam("forcity", fc ? "1" : "0");
        } else {
            call = null;
        }
        return call;
    }

}
