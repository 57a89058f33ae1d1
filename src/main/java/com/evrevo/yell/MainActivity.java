/*
 * Hosts the app's main screen: it turns deep-link and push intents into screens, carries Facebook,
 * VK and Odnoklassniki login results to the current fragment, and hands navigation to a
 * MainNavigator. onCreate resolves the intent, picks the intro or main layout, registers SDK
 * callbacks and builds its helpers. onResumeFragments then either posts an
 * ActivityTasks.OpenAction after 1.5 s on the intro switcher or calls onStartupResume, which leads
 * into handleResume. handleResume replays stored login results, then shows a region dialog or the
 * main fragment, which uses any stored push extras or activity result. Login flags and the share
 * entity survive recreation through the saved-state bundle, and one delayed
 * ActivityTasks.RestartAction is posted while visible.
 */
package com.evrevo.yell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.MapsInitializer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.evrevo.common.AppInitializer;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.BaseActivity;
import com.evrevo.common.gps.GcmIdTask;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.contract.ActionListener;
import com.evrevo.yell.contract.ActivityResultListener;
import com.evrevo.yell.contract.ScreenController;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.ContestWinnerFragment;
import com.evrevo.yell.fragment.PhotoFeedFragment;
import com.evrevo.yell.fragment.ReviewCommentsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.push.PushType;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.AppUpdateRequest;
import com.evrevo.yell.remote.DialogLoadTask;
import com.evrevo.yell.remote.PushHelper;
import com.evrevo.yell.social.FacebookSessionManager;
import com.evrevo.yell.social.OkRuAuthCallback;
import com.evrevo.yell.social.OkRuShareCallback;
import com.evrevo.yell.social.VkSession;

import java.util.List;

import ru.ok.android.sdk.Odnoklassniki;

public class MainActivity extends BaseActivity implements ServiceConnection, FacebookCallback,
        VKCallback {

    /**
     * Static, so it holds the state of whichever instance last finished handleResume (true) or ran
     * onPause (false); isActivityResumed reads it.
     */
    private static volatile boolean resumed;
    /**
     * Kept so cancelRequests, setLoadingState and sendUpdateRequest can test whether a request is
     * still running before starting another.
     */
    private AppUpdateRequest pushTask;
    private DialogLoadTask contestTask;
    /**
     * Company id parsed from a deep-link URI; any value above zero sets deepLinked in onCreate and
     * onStart.
     */
    private long companyId;
    /**
     * When set, showMainFragment opens the company screen and handleResume skips the region
     * dialog; onPause clears it only after requestFinish has set finishRequested.
     */
    private boolean deepLinked;
    private boolean finishRequested;
    /**
     * True only when the intro layout was chosen; the first onResumeFragments consumes it and
     * saves SKIP_INTRO so later launches use the main layout.
     */
    private boolean firstStart;
    private ViewSwitcher firstStartSwitcher;
    private AppSettings uiController;
    private EditionList editions;
    private AuthManager accountStore;
    private MainNavigator navigator;
    private ActivityTasks.WeakReceiver authReceiver;
    private CallbackManager callbackManager;
    /**
     * Inverted flag: true means no Facebook login is in flight. loginFacebook sets it false, and
     * onFacebookSession acts only while it is false, setting it back to true so each result is
     * delivered once.
     */
    private volatile boolean fbLoginPending = true;
    /**
     * Facebook error that arrived when no fragment could take it; handleResume replays it once and
     * clears it.
     */
    private FacebookException facebookError;
    /**
     * VK error kept while inactive, replayed and cleared by handleResume.
     */
    private VKError vkError;
    /**
     * Same inverted sense as fbLoginPending: false means loginVk started a VK login that has not
     * yet produced a result.
     */
    private volatile boolean vkLoginPending = true;
    /**
     * Positive sense, unlike the two pending flags: true means loginOk started an Odnoklassniki
     * login whose result deliverOkLogin has not yet reported.
     */
    private volatile boolean okLoginRequested;
    private OkRuAuthCallback okAuthCallback;
    /**
     * Value set by shareOk and passed to OkRuShareCallback when the share result comes back; it is
     * saved across recreation and cleared once the SDK accepts the result.
     */
    private String okShareCallbackEntity;
    private boolean active;
    private boolean hasStarted;
    /**
     * Activity result that no social SDK claimed; showMainFragment hands it to the current
     * fragment if that fragment is an ActivityResultListener.
     */
    private Bundle pendingResult;
    private AnalyticsTracker analytics;
    /**
     * Push extras that arrived while the activity was not resumed; showMainFragment handles them
     * once and clears the field.
     */
    private Bundle pendingPushExtras;
    /**
     * Set in onResumeFragments and cleared by stopDelayedTask; scheduleDelayedTask posts only
     * while it is true.
     */
    private boolean visible;
    private Handler delayHandler;
    private ActivityTasks.RestartAction delayedTask;
    /**
     * True until onRestart, so it is false for any start after the activity was stopped; it gates
     * launch analytics, the region dialog and push token registration.
     */
    private boolean freshLaunch = true;

    /**
     * Both fields are set together in scheduleDelayedTask and cleared together in
     * cancelDelayedTask, so either being null means nothing is posted.
     */
    private boolean hasDelayedTask() {
        return delayHandler != null && delayedTask != null;
    }

    /**
     * Clearing visible first keeps a later setLoadingState from posting the task again until
     * onResumeFragments runs.
     */
    private void stopDelayedTask() {
        visible = false;
        cancelDelayedTask();
    }

    /**
     * Called when a new loading state starts and on stop; tasks that have already finished are
     * left alone.
     */
    private void cancelRequests() {
        if (CommonUtils.isTaskRunning(pushTask)) {
            pushTask.cancel();
        }
        if (CommonUtils.isTaskRunning(contestTask)) {
            contestTask.cancel();
        }
    }

    /**
     * Runs on each resume. A token already stored for Odnoklassniki is reported as a user update
     * with an empty user id; otherwise the callback's error, or AUTH_FAILED when there is none, is
     * reported. The flag and callback are cleared whether or not a fragment was there to receive
     * the result.
     */
    private void deliverOkLogin() {
        if (okLoginRequested) {
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null) {
                String token = accountStore.getProviderToken(SocialNetwork.ODNOKLASSNIKI);
                if (token != null) {
                    fragment.onUserUpdate(new SocialAccount(SocialNetwork.ODNOKLASSNIKI, token, ""));
                } else {
                    TaskError error = okAuthCallback != null ? okAuthCallback.getResult() : null;
                    fragment.onAuthResult(SocialNetwork.ODNOKLASSNIKI,
                            error != null ? error : TaskError.AUTH_FAILED);
                }
            }
        }
        okLoginRequested = false;
        okAuthCallback = null;
    }

    /**
     * Push payloads may carry ids as a long, another Number type or a digit string. getLong yields
     * 0 for a missing or differently typed value, so the raw object is read instead. Examples: the
     * string "42" gives 42, "abc" gives 0, and -5 gives 0 through Math.max, so the result is never
     * negative.
     */
    private long readLongExtra(final Bundle extras, final String name) {
        long value = extras.getLong(name, 0L);
        if (value <= 0L) {
            Object id = extras.get(name);
            String text = id instanceof String ? (String) id : (id != null ? id.toString() : null);
            long result = id instanceof Number ? ((Number) id).longValue() :
                    (CommonUtils.isDigits(text) ? Long.parseLong(text) : 0L);
            value = Math.max(result, 0L);
        }
        return value;
    }

    /**
     * Builds the screen for a push from one id extra. A missing or non-positive id, an unlisted
     * type, or a contest win while logged out sets push to null. That makes the method return null
     * and skips markPushSeen, which always receives the original pushType.
     */
    private BaseFragment fragmentForPush(final PushType pushType, final Bundle extras) {
        PushType push = pushType;
        BaseFragment fragment = null;
        // Absent timestamps read as 0 and are passed on to markPushSeen as they are.
        long messageId = extras.getLong("ru.yell.message_received_timestamp");
        switch (push) {
            case CONTEST_WINNER:
                if (accountStore.isLoggedIn()) {
                    fragment = new ContestWinnerFragment();
                } else {
                    push = null;
                }
                break;
            case CHECKIN_NEARBY:
            case FRIEND_CHECKIN:
                // This local companyId hides the deep-link field, so a push never changes the
                // deep-link state.
                long companyId = readLongExtra(extras, "ru.yell.cid");
                if (companyId > 0) {
                    fragment = new CompanyFragment();
                    YellViewHelper.putFragmentLong(fragment, ExtraKey.COMPANY_ID, companyId);
                } else {
                    push = null;
                }
                break;
            case FRIEND_REVIEW:
            case REVIEW_NEARBY:
            case REVIEW_RESPONSE:
                long reviewId = readLongExtra(extras, "ru.yell.rid");
                if (reviewId > 0) {
                    fragment = new ReviewCommentsFragment();
                    YellViewHelper.putFragmentLong(fragment, ExtraKey.REVIEW_ID, reviewId);
                } else {
                    push = null;
                }
                break;
            case FOLLOWER:
            case JOINED:
                long fid = readLongExtra(extras, "ru.yell.fid");
                if (fid > 0) {
                    fragment = uiController.createProfileFragment(fid);
                } else {
                    push = null;
                }
                break;
            case FRIEND_PHOTO:
            case PHOTO_NEARBY:
                long photoId = readLongExtra(extras, "ru.yell.pfid");
                if (photoId > 0) {
                    fragment = new PhotoFeedFragment();
                    CommonUtils.setLongArgument(fragment, PhotoFeedFragment.photoFeedIdKey, photoId);
                } else {
                    push = null;
                }
                break;
            default:
                push = null;
                break;
        }
        // push is only a marker here; the original pushType is what gets recorded as seen.
        if (push != null) {
            PushHelper.markPushSeen(pushType, messageId, this);
        }
        return fragment;
    }

    /**
     * Ignored while inactive or when no login is in flight; handleResume calls it again with the
     * current token or the stored error. A null token with an error maps to AUTH_FAILED and is
     * logged, and a null token with no error maps to CANCELLED. With no fragment, the error is
     * stored and the flag is re-armed so the next resume replays it. A token with no fragment
     * leaves nothing stored.
     */
    private void onFacebookSession(final AccessToken token, final FacebookException error) {
        if (active && !fbLoginPending) {
            fbLoginPending = true;
            BaseFragment fragment = getCurrentFragment();
            if (token == null) {
                if (fragment != null) {
                    TaskError taskError;
                    if (error != null) {
                        CommonUtils.logErrorWithThrowable(this, error, "FB LOGIN FAILED");
                        taskError = TaskError.AUTH_FAILED;
                    } else {
                        taskError = TaskError.CANCELLED;
                    }
                    fragment.onAuthResult(SocialNetwork.FACEBOOK, taskError);
                } else {
                    facebookError = error;
                    fbLoginPending = false;
                }
            } else if (fragment != null) {
                fragment.onUserUpdate(new SocialAccount(SocialNetwork.FACEBOOK, token.getToken(), token.getUserId()));
            }
        }
    }

    /**
     * Only bundles carrying this boolean set to true count as push notifications; a null bundle
     * gives false.
     */
    private boolean isPushNotification(final Bundle extras) {
        return extras != null && extras.getBoolean("com.evrevo.yell.PushNotificationExtraKey", false);
    }

    /**
     * GCM is initialized on every resume, but a new registration id is fetched in the background
     * only when a Play Services client exists and no id has been saved yet.
     */
    private void startLocation(final String gcmIdRef) {
        initGcm(0);
        if (getPlayServicesClient() != null && CommonUtils.isBlank(gcmIdRef)) {
            new GcmIdTask(this).execute();
        }
    }

    /**
     * Returns false for an empty bundle, an unknown type code or a push that yields no fragment.
     * APP_UPDATE and START_CONTEST count as handled even when their request does not start because
     * there is no network or a request is already running. showMainFragment uses the return value
     * to decide whether to restore the current fragment.
     */
    private boolean handlePushExtras(final Bundle extras) {
        boolean handled = true;
        if (!CommonUtils.isBundleEmpty(extras)) {
            PushType pushType = PushType.fromCode(extras.getInt("ru.yell.push_notification_type"));
            if (pushType != null) {
                if (pushType == PushType.APP_UPDATE) {
                    sendUpdateRequest(readLongExtra(extras, "ru.yell.nid"));
                } else if (pushType == PushType.START_CONTEST) {
                    startContestRequest(readLongExtra(extras, "ru.yell.nid"));
                } else {
                    BaseFragment fragment = fragmentForPush(pushType, extras);
                    if (fragment != null) {
                        navigator.openFragment(fragment);
                    } else {
                        handled = false;
                    }
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    private void handleIntent(final Intent intent) {
        if (intent != null) {
            boolean deepLink = false;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    List<String> segments = uri.getPathSegments();
                    if (!CommonUtils.isEmptyCollection(segments)) {
                        String scheme = uri.getScheme();
                        String pathCode;
                        String code;
                        if ("evrevo".equals(scheme)) {
                            code = segments.get(segments.size() - 1);
                        } else {
                            // The "com" segment must exist and must not be last; otherwise the
                            // code stays empty and the URI is ignored.
                            int comIndex = segments.indexOf("com");
                            if (comIndex >= 0 && comIndex < segments.size() - 1) {
                                pathCode = segments.get(comIndex + 1);
                                if (pathCode != null) {
                                    int delimIndex = pathCode.lastIndexOf("_");
                                    if (delimIndex >= 0 && delimIndex < pathCode.length() - 1) {
                                        code = pathCode.substring(delimIndex + 1);
                                    } else {
                                        code = "";
                                    }
                                } else {
                                    code = "";
                                }
                            } else {
                                code = "";
                            }
                        }
                        // A successful parse also suppresses push handling for this intent.
                        // deepLinked itself is set later, in onCreate or onStart, from companyId.
                        if (CommonUtils.isDigits(code)) {
                            companyId = Long.parseLong(code.trim());
                            deepLink = true;
                        }
                    }
                }
            }
            final Bundle extras = intent.getExtras();
            if (!deepLink && !CommonUtils.isBundleEmpty(extras)) {
                // A push is handled at once only while the activity is both active and resumed. In
                // every other case the extras are kept for showMainFragment, which acts on them
                // only if they carry the push flag.
                if (active && isPushNotification(extras) && isActivityResumed()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handlePushExtras(extras);
                        }

                    });
                } else {
                    pendingPushExtras = extras;
                }
            }
        }
    }

    /**
     * onCreate is true only on the first resume of this instance, coming from onStartupResume. The
     * launch count is sent in buckets: 3 becomes "3" and 7 becomes "5+".
     */
    private void handleResume(final boolean onCreate) {
        if (onCreate) {
            hasStarted = true;
            if (freshLaunch) {
                int launchCount = getUiController().getLaunchCount();
                analytics.trackEvent("start", launchCount > 5 ? "5+" : ("" + launchCount));
            }
        }
        active = true;
        startLocation(getUiController().getGcmRegistrationId());

        try {
            // A failure here is logged so the rest of the resume sequence still runs.
            AppEventsLogger.activateApp(this, getString(R.string.ru_yell_facebook_app_id));
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "CAN'T ACTIVATE FACEBOOK EVENT LOGGER");
        }

        if (onCreate) {
            if (!accountStore.isLoggedIn()) {
                showHome();
            }
        }

        // Replays login outcomes that arrived while inactive. Each onFacebookSession and
        // onVkSession call does nothing unless a login is in flight, and the stored errors are
        // cleared so each is replayed only once.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            onFacebookSession(token, null);
        } else {
            onFacebookSession(null, facebookError);
        }
        facebookError = null;
        if (VkSession.getCurrentToken() != null) {
            onVkSession(true, null);
        } else {
            onVkSession(false, vkError);
        }
        vkError = null;
        deliverOkLogin();
        // On a fresh launch that is not a deep link and has no edition (id below 1), only the
        // region dialog is shown and the main fragment is not shown yet. In every other case the
        // first known edition is selected when none is set, and the main fragment is shown.
        if (freshLaunch && !deepLinked) {
            if (getEditionId() < 1L) {
                ActivityTasks.ProgressDialogHelper handler = new ActivityTasks.ProgressDialogHelper(this);
                AlertDialog dialog = uiController.createRegionDialog(R.string.ru_yell_home_region, handler, 0L, true)
                        .setOnCancelListener(handler).create();
                dialog.setOnDismissListener(handler);
                uiController.showDialog(dialog);
            } else {
                showMainFragment(onCreate);
            }
        } else {
            if (getEditionId() < 1L) {
                setEdition(editions.getIds()[0]);
            }
            showMainFragment(onCreate);
        }

        // Set last, so handleIntent keeps deferring push extras until this whole sequence has
        // finished.
        resumed = true;
    }

    /**
     * Reads the volatile flag first and, if it is false, reads it again while holding the class
     * lock before returning.
     */
    public static boolean isActivityResumed() {
        if (resumed) {
            return true;
        } else {
            synchronized (MainActivity.class) {
                return resumed;
            }
        }
    }

    /**
     * Null before onCreate has built the navigator, so callers must check for a missing fragment.
     */
    private BaseFragment getCurrentFragment() {
        return navigator != null ? navigator.findFragment(BaseFragment.class) : null;
    }

    /**
     * The id is always saved and the navigation is always refreshed, but the current
     * ActionListener fragment is notified only when the id differs from the saved one. Setting the
     * same id twice therefore triggers onAction only once.
     */
    public void setEdition(final long editionId) {
        editions.getLocation(editionId);
        long prev = PrefKey.EDITION_ID.readLong(this);
        PrefKey.EDITION_ID.saveLong(this, editionId).apply();
        if (navigator != null) {
            navigator.notifyNavChanged();
            if (prev != editionId) {
                ActionListener actionListener = navigator.findFragment(ActionListener.class);
                if (actionListener != null) {
                    actionListener.onAction();
                }
            }
        }
    }

    @Override
    protected void onConfigApplied(final Configuration config, final boolean changed) {
        super.onConfigApplied(config, changed);
        // Runs only when the app's locale no longer matches the resources' locale; it rebuilds the
        // locale-dependent edition and week-day data.
        if (AppInitializer.getCurrentLocale() != AppInitializer.getLocaleOf(getResources())) {
            AppInitializer.initialize(this);
            this.getEditions().reset();
            this.getUiController().resetWeekDays();
        }
    }

    public void onFacebookLogin(final LoginResult loginResult) {
        // A null result becomes a null token with no error, which onFacebookSession reports as
        // CANCELLED.
        onFacebookSession(loginResult != null ? loginResult.getAccessToken() : null, null);
    }

    /**
     * Does nothing for null content. The dialog's result reaches the callback only because
     * onActivityResult forwards Facebook request codes to the same callbackManager.
     */
    public void shareLink(final ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
        if (content != null) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog dialog = new ShareDialog(this);
                dialog.setShouldFailOnDataError(true);
                dialog.registerCallback(callbackManager, callback);
                dialog.show(content);
            } else {
                uiController.showMessageById(R.string.ru_yell_error);
            }
        }
    }

    public void onVkLogin(final VKAccessToken vkAccessToken) {
        // onVkSession reads VKAccessToken.currentToken itself rather than using the argument.
        onVkSession(true, null);
    }

    public void onGcmIdReceived(final String gcmIdRef) {
        getUiController().saveGcmRegistrationId(gcmIdRef);
        // The new id is always saved, but push tokens are registered only during a fresh launch.
        if (freshLaunch) {
            PushHelper.registerPushTokens(this);
        }
    }

    public void shareOk(final String text, final String entity) {
        // Stored before posting so that onActivityResult can pass it to OkRuShareCallback when the
        // share result returns.
        okShareCallbackEntity = entity;
        Odnoklassniki.getInstance().performPosting(this, text, true, null);
    }

    /**
     * Acts only while a VK login is in flight. While inactive, it stores the error for
     * handleResume, or clears it on success. While active, a null token with no error changes
     * nothing and leaves the login in flight. Any error or token ends it and is reported to the
     * fragment if one is present.
     */
    void onVkSession(final boolean success, final VKError error) {
        if (!vkLoginPending) {
            if (!active) {
                vkError = (!success) ? error : null;
            } else {
                BaseFragment fragment = getCurrentFragment();
                VKAccessToken token = success ? VKAccessToken.currentToken() : null;
                if (token == null) {
                    if (error != null) {
                        vkLoginPending = true;
                        TaskError taskError;
                        // Error code -101 is treated as a cancel only when its reason, taken from
                        // the nested apiError if there is one, is "user_denied"; any other reason
                        // is logged as an authorization failure.
                        if (-101 == error.errorCode) {
                            VKError vkError = error.apiError;
                            String reason = vkError == null ? error.errorReason : vkError.errorReason;
                            if (reason != null && reason.equalsIgnoreCase("user_denied")) {
                                taskError = TaskError.CANCELLED;
                            } else {
                                CommonUtils.logError(this, "Failed to authorize VK SDK user. " + (vkError != null ? vkError : error));
                                taskError = TaskError.AUTH_FAILED;
                            }
                        } else if (error.errorCode == -102) {
                            taskError = TaskError.CANCELLED;
                        } else {
                            if (error.httpError != null) {
                                CommonUtils.logErrorWithThrowable(this, error.httpError, "Failed to connect VK API");
                            } else {
                                CommonUtils.logError(this, "Failed to authorize VK SDK user. " + error.toString());
                            }
                            // Errors with other codes get a TaskError built from the auth-failed
                            // string instead of the shared AUTH_FAILED constant.
                            taskError = new TaskError(R.string.ru_yell_auth_failed);
                        }
                        if (fragment != null) {
                            fragment.onAuthResult(SocialNetwork.VKONTAKTE, taskError);
                        }
                    }
                } else {
                    vkLoginPending = true;
                    if (fragment != null) {
                        fragment.onUserUpdate(new SocialAccount(SocialNetwork.VKONTAKTE, token.accessToken,
                                token.userId));
                    }
                }
            }
        }
    }

    /**
     * Skipped when offline or while an earlier update request is still running. The nid parameter
     * is sent only for positive codes, so 0 requests the update without a notification id.
     */
    public void sendUpdateRequest(final long noteCode) {
        if (CommonUtils.isNetworkConnected(this) && !CommonUtils.isTaskRunning(pushTask)) {
            ApiRequest request = new ApiRequest(ApiMethod.PUSH_NEW).addIntParam("type",
                    PushType.APP_UPDATE.typeCode);
            if (noteCode > 0L) {
                request.addLongParam("nid", noteCode);
            }
            PushHelper.addDeviceToken(request, this);
            pushTask = (AppUpdateRequest) new AppUpdateRequest(this, request).execute();
        }
    }

    /**
     * true cancels both outstanding requests and then starts the navigator's request. false starts
     * it only if neither task is still running. Each call, whether or not a request starts, may
     * also post the delayed task.
     */
    public void setLoadingState(final boolean loading) {
        if (active && navigator != null) {
            boolean start = true;

            if (loading) {
                cancelRequests();
            } else {
                start = !(CommonUtils.isTaskRunning(pushTask) || CommonUtils.isTaskRunning(contestTask));
            }
            if (start) {
                navigator.startPushRequest(loading);
            }
            scheduleDelayedTask();
        }
    }

    /**
     * A new request starts only when online and when no earlier contest task is either running or
     * still showing its dialog. The dialog is shown with its positive button hidden before the
     * request is sent.
     */
    public void startContestRequest(final long noteCode) {
        if (CommonUtils.isNetworkConnected(this) && (contestTask == null
                || (!contestTask.isRunning() && !contestTask.isDialogShowing()))) {
            AlertDialog contestDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.ru_yell_loading).setMessage(" ")
                    .setNegativeButton(R.string.ru_yell_cancel, null)
                    .setPositiveButton(R.string.ru_yell_more_info, new DialogLoadTask.DialogDismissListener()).create();
            int defaultPadding = CommonUtils.getDimensionPixelSize(this, R.dimen.activity_horizontal_margin);
            contestDialog.setView(CommonUtils.inflateLayout(this, R.layout.ru_yell_load_spinner),
                    defaultPadding, defaultPadding, defaultPadding, defaultPadding);
            contestDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialog) {
                    CommonUtils.setVisible(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE), false);
                }

            });
            uiController.showDialog(contestDialog);

            ApiRequest request = new ApiRequest(ApiMethod.PUSH_NEW).addIntParam("type",
                    PushType.START_CONTEST.typeCode);
            if (noteCode > 0L) {
                request.addLongParam("nid", noteCode);
            }
            // Edition ids below 1 are treated as unset and are not sent.
            long editionRef = getEditionId();
            if (editionRef > 0L) {
                request.addLongParam("edition_id", editionRef);
            }
            PushHelper.addDeviceToken(request, this);
            if (CommonUtils.isTaskRunning(contestTask)) {
                contestTask.cancel();
            }
            contestTask = (DialogLoadTask) new DialogLoadTask(contestDialog, request).execute();
        }
    }

    /**
     * A deep link replaces the top fragment with the company screen in intent mode and skips push
     * handling. Otherwise the back stack is ensured, and stored push extras take precedence. The
     * pending activity result is delivered and cleared only when no push was handled and a
     * fragment exists; otherwise it stays for a later call.
     */
    void showMainFragment(final boolean appResumed) {
        if (deepLinked && companyId > 0L) {
            CompanyFragment fragment = new CompanyFragment();
            Bundle args = new Bundle();
            args.putLong(ExtraKey.COMPANY_ID.toString(), companyId);
            args.putBoolean(CompanyFragment.INTENT_MODE_KEY, true);
            fragment.setArguments(args);
            navigator.replaceTopFragment(fragment, true);
        } else {
            navigator.ensureBackStack();
            BaseFragment fragment = getCurrentFragment();
            boolean pushHandled = isPushNotification(pendingPushExtras) && handlePushExtras(pendingPushExtras);
            pendingPushExtras = null;
            if (!pushHandled && fragment != null) {
                navigator.updateActionBar(fragment, false);
                if (pendingResult != null && (fragment instanceof ActivityResultListener)) {
                    int requestCode = pendingResult.getInt("requestCode");
                    int resultCode = pendingResult.getInt("resultCode");
                    Intent data = pendingResult.getParcelable("data");
                    ((ActivityResultListener) fragment).onActivityResult(requestCode, resultCode, data);
                }
                pendingResult = null;
            }
            // appResumed is true only on the first resume of this instance, so the update check
            // with no notification id runs once per instance unless a contest request is running.
            if (appResumed && !CommonUtils.isTaskRunning(contestTask)) {
                sendUpdateRequest(0L);
            }
        }
    }

    boolean isActive() {
        return active;
    }

    /**
     * On the first resume, settings are loaded, and all social providers are disconnected when
     * loadSettings returns true. The switcher then moves to its second child. The local firstStart
     * tells handleResume whether this is that first resume.
     */
    void onStartupResume() {
        boolean firstStart = false;
        if (!hasStarted) {
            if (getUiController().loadSettings(freshLaunch)) {
                getAccountStore().disconnectAllProviders(true);
            }
            firstStart = true;
        }
        if (firstStartSwitcher != null) {
            if (firstStartSwitcher.getDisplayedChild() != 1) {
                firstStartSwitcher.setDisplayedChild(1);
            }
        }

        handleResume(firstStart);
    }

    /**
     * At most one task is posted at a time, due 240 seconds (four minutes) later; it is posted
     * only while visible.
     */
    void scheduleDelayedTask() {
        if (visible && !hasDelayedTask()) {
            delayHandler = new Handler();
            delayedTask = new ActivityTasks.RestartAction(this);
            delayHandler.postDelayed(delayedTask, 240L * 1000L);
        }
    }

    void cancelDelayedTask() {
        if (hasDelayedTask()) {
            delayHandler.removeCallbacks(delayedTask);

            delayHandler = null;
            delayedTask = null;
        }
    }

    /**
     * Marking finishRequested lets onPause clear deepLinked, so an instance that survives goes
     * back to normal start-up.
     */
    void requestFinish() {
        if (deepLinked) {
            finishRequested = true;
        }
        finish();
    }

    public AppSettings getUiController() {
        return uiController;
    }

    /**
     * Results are offered in order to VK, then Facebook (by request code), then the Odnoklassniki
     * auth handler and its share handler. A new OkRuAuthCallback is kept for deliverOkLogin. Any
     * result no handler accepts is stored for showMainFragment; a result VK accepts leaves deliver
     * true and is not stored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean deliver = true;
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, this)) {
            if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else if (Odnoklassniki.hasInstance()) {
                Odnoklassniki okSdk = Odnoklassniki.getInstance();
                okAuthCallback = new OkRuAuthCallback(this, okLoginRequested);
                deliver = okSdk.onAuthActivityResult(requestCode, resultCode, data, okAuthCallback);
                if (!deliver) {
                    deliver = okSdk.onActivityResultResult(requestCode, resultCode, data,
                            new OkRuShareCallback(this, okShareCallbackEntity));
                    if (deliver) {
                        okShareCallbackEntity = null;
                    }
                }
            } else {
                deliver = false;
            }
        }
        if (!deliver) {
            // The bundle is sized for its three keys; data is left out when null, and
            // getParcelable then returns null for it.
            pendingResult= new Bundle(3);
            pendingResult.putInt("requestCode", requestCode);
            pendingResult.putInt("resultCode", resultCode);
            if (data != null) {
                pendingResult.putParcelable("data", data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the navigator rather than to the default handling, which would finish
        // the activity.
        navigator.handleNavigationUp(false, false);
    }

    @Override
    public void onCancel() {
        // The Facebook SDK reports a cancelled login here; a null token with no error becomes
        // CANCELLED.
        onFacebookSession(null, null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is parsed first because a deep link skips the intro layout and sets
        // deepLinked before the layout is chosen.
        handleIntent(getIntent());
        if (companyId > 0L) {
            deepLinked = true;
        }
        int layoutId;
        if (!deepLinked && !PrefKey.SKIP_INTRO.readBoolean(this)) {
            firstStart = true;
            layoutId = R.layout.ru_yell_activity_first;
        } else {
            layoutId = R.layout.ru_yell_activity_main;
        }

        editions = new EditionList(this);
        ((YellApplication) getApplication()).getLocationTracker().bindActivity(this);

        // Saved keys record a login in flight, so a stored true becomes a false pending flag; a
        // missing bundle or key means nothing is pending.
        vkLoginPending = savedInstanceState == null || !savedInstanceState.getBoolean("com.evrevo.yell.vkLoginRequested");

        callbackManager = CallbackManager.Factory.create();
        fbLoginPending = savedInstanceState == null || !savedInstanceState.getBoolean("com.evrevo.yell.fbLoginRequested");

        // Facebook login results go to onSuccess, onError and onCancel only after onActivityResult
        // passes them to this callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        okLoginRequested = savedInstanceState != null && savedInstanceState.getBoolean("com.evrevo.yell.okLoginRequested");
        okShareCallbackEntity = savedInstanceState != null
                ? savedInstanceState.getString("com.evrevo.yell.okShareCallbackEntity") : null;

        RequestCodes.initialize();

        analytics = new AnalyticsTracker(this);
        accountStore = new AuthManager(this);
        // These helpers are created before setContentView and the navigator, since later steps and
        // resume handlers depend on them.
        uiController = new AppSettings(this);

        setContentView(layoutId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ru_yell_top_action_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeActionContentDescription(null);
            actionBar.setShowHideAnimationEnabled(true);
            actionBar.setIcon((Drawable) null);
            actionBar.setLogo((Drawable) null);
            // The toolbar starts hidden.
            actionBar.hide();
        }

        // Coloring the status bar needs the flag for drawing system bar backgrounds, which exists
        // only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.ru_yell_darker_red));
            }
        }

        if (firstStart) {
            firstStartSwitcher = (ViewSwitcher) findViewById(R.id.ru_yell_first_start_switcher);
            if (firstStartSwitcher != null) {
                firstStartSwitcher.setAnimateFirstView(false);
                firstStartSwitcher.setDisplayedChild(0);
            }
        }
        navigator = new MainNavigator(this, savedInstanceState);

        // Login and logout broadcasts are sent to the navigator through the receiver; onDestroy
        // unregisters it.
        authReceiver = new ActivityTasks.WeakReceiver(navigator);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evrevo.yell.AUTH.LOGGED.IN");
        filter.addAction("com.evrevo.yell.AUTH.LOGGED.OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        BaseFragment currentFrag = getCurrentFragment();
        // The menu button is added only for fragments that have a navigation drawer, and it is
        // always shown as an action.
        if (currentFrag != null && currentFrag.hasNavigationDrawer()) {
            MenuItem navMenu = menu.add(0, R.id.ru_yell_abar_menu, 0x10000, "");
            MenuItemCompat.setShowAsAction(navMenu, MenuItem.SHOW_AS_ACTION_ALWAYS);
            navMenu.setIcon(R.drawable.ru_yell_ic_nav_menu);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Each helper is checked for null before cleanup, and stopDelayedTask clears visible so
        // nothing is posted again.
        if (navigator != null) {
            navigator.resetState();
        }
        if (authReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
        }
        if (uiController != null) {
            uiController.dismissToast();
        }
        stopDelayedTask();
        super.onDestroy();
    }

    @Override
    public void onError(final FacebookException error) {
        onFacebookSession(null, error);
    }

    @Override
    public void onError(final VKError error) {
        onVkSession(false, error);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // The hardware menu key toggles the drawer instead of opening the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            navigator.toggleDrawer(false);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        // The new intent is parsed again; deepLinked follows from companyId at the next onStart.
        handleIntent(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // Up is told whether this is a deep link, so the navigator can treat the company screen as
        // the root.
        if (item.getItemId() == android.R.id.home) {
            navigator.handleNavigationUp(true, deepLinked);
        } else if (item.getItemId() == R.id.ru_yell_abar_menu) {
            navigator.toggleDrawer(false);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected final void onPause() {
        // Settings are saved only after the first resume has loaded them.
        if (hasStarted) {
            getUiController().saveSettings();
        }
        if (finishRequested) {
            deepLinked = false;
            finishRequested = false;
        }
        // Clearing active and resumed makes handleIntent store push extras and makes login
        // callbacks store errors until the next resume.
        active = false;
        resumed = false;
        AppEventsLogger.deactivateApp(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any start after a stop is no longer a fresh launch for the rest of this instance's life.
        freshLaunch = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only fields that still hold their default are overwritten, so a state already set in
        // onCreate or by a callback is kept.
        if (savedInstanceState != null) {
            if (fbLoginPending) {
                fbLoginPending = !savedInstanceState.getBoolean("com.evrevo.yell.fbLoginRequested");
            }

            if (vkLoginPending) {
                vkLoginPending = !savedInstanceState.getBoolean("com.evrevo.yell.vkLoginRequested");
            }

            if (!okLoginRequested) {
                okLoginRequested = savedInstanceState.getBoolean("com.evrevo.yell.okLoginRequested");
            }

            if (CommonUtils.isBlank(okShareCallbackEntity)) {
                okShareCallbackEntity = savedInstanceState.getString("com.evrevo.yell.okShareCallbackEntity");
            }
        }
    }

    @Override
    public void onResult(final Object accessToken) {
        onVkLogin((VKAccessToken) accessToken);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        visible = true;
        runOnUiThread(new ActivityTasks.RefreshAction(this));
        setLoadingState(false);
        if (firstStart) {
            firstStart = false;
            PrefKey.SKIP_INTRO.saveBoolean(this, true).apply();
            if (firstStartSwitcher != null) {
                firstStartSwitcher.postDelayed(new ActivityTasks.OpenAction(this), 1500L);
                return;
            }
        }
        onStartupResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Keys are written only for logins in flight; a missing key later reads as false, which
        // means nothing is pending.
        if (savedInstanceState != null) {
            if (navigator != null) {
                navigator.saveSearchState(savedInstanceState);
            }

            if (!fbLoginPending) {
                savedInstanceState.putBoolean("com.evrevo.yell.fbLoginRequested", true);
            }
            if (!vkLoginPending) {
                savedInstanceState.putBoolean("com.evrevo.yell.vkLoginRequested", true);
            }
            if (okLoginRequested) {
                savedInstanceState.putBoolean("com.evrevo.yell.okLoginRequested", true);
            }
            if (!CommonUtils.isBlank(okShareCallbackEntity)) {
                savedInstanceState.putString("com.evrevo.yell.okShareCallbackEntity", okShareCallbackEntity);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delayed task is cancelled while the activity is starting; onResumeFragments can post
        // it again.
        stopDelayedTask();
        if (checkPlayServices(false)) {
            try {
                MapsInitializer.initialize(this);
            } catch (Exception e) {
                CommonUtils.logErrorWithThrowable(this, e, "Failed to initialize Google Maps");
            }
        }
        analytics.startFlurrySession();
        // A company id from onNewIntent turns into deep-link mode here when the activity comes
        // back to the front.
        if (companyId > 0L) {
            deepLinked = true;
        }
    }

    @Override
    protected void onStop() {
        // Pending requests and the delayed task are stopped so nothing runs while the activity is
        // hidden.
        stopDelayedTask();
        cancelRequests();
        if (analytics != null) {
            analytics.endFlurrySession();
        }
        if (navigator != null) {
            navigator.resetState();
        }
        super.onStop();
    }

    @Override
    public void onSuccess(final Object sessionStatus) {
        onFacebookLogin((LoginResult) sessionStatus);
    }

    public EditionList getEditions() {
        return editions;
    }

    /**
     * Reads the saved preference on each call; values below 1 mean no edition has been chosen.
     */
    public long getEditionId() {
        return PrefKey.EDITION_ID.readLong(this);
    }

    public void showHome() {
        navigator.toggleDrawer(true);
        accountStore.logoutRemote();
    }

    public AuthManager getAccountStore() {
        return accountStore;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public ScreenController getScreenController() {
        return navigator;
    }

    /**
     * Marks a login as in flight. An unexpired cached token is delivered at once; otherwise the
     * SDK login starts, and its result returns through onActivityResult and the callbackManager.
     */
    void loginFacebook() {
        fbLoginPending = false;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            onFacebookSession(token, null);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, FacebookSessionManager.READ_PERMISSIONS);
        }
    }

    void loginVk() {
        // The result comes back through VKSdk.onActivityResult, which calls onResult or onError.
        vkLoginPending = false;
        VKSdk.login(this, "friends", "wall");
    }

    /**
     * Does nothing without an Odnoklassniki SDK instance. Any stored Odnoklassniki token is
     * removed first, so deliverOkLogin reports failure unless a token is stored again after this
     * call.
     */
    void loginOk() {
        if (Odnoklassniki.hasInstance()) {
            okLoginRequested = true;
            accountStore.removeProvider(SocialNetwork.ODNOKLASSNIKI);
            Odnoklassniki.getInstance().checkValidTokens(new OkRuAuthCallback(this));
        }
    }

}
