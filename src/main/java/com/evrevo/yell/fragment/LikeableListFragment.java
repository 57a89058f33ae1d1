/*
 * Loads one data object for a list of reviews or comments. A ViewFlipper switches between content
 * (0), loading (1) and error (2). loadData builds the request through buildInitialRequest and
 * createRequest and executes it. The RequestListener callbacks then pass the result to showData or
 * show an error with a retry button that calls loadData again. Subclasses that also implement
 * ReviewProvider receive, from onResume on, like, comment-count and edit broadcasts that change
 * the matching Review in place and refresh the list. Review actions cover editing and sharing to
 * social networks; the review id is remembered while the user authorizes a network, so
 * onUserUpdate can finish the share.
 */
package com.evrevo.yell.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder.ReviewActions;
import com.evrevo.common.i.Tag;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.fragment.add.EditReviewFragment;
import com.evrevo.yell.model.Message;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.company.CompanyBase;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.SendReviewLikeService;
import com.evrevo.yell.social.SocialSharer;
import com.evrevo.yell.social.SocialSharer.ShareTarget;

/**
 * Базовый класс для фрагментов списков обзоров и комментариев.
 * @param <D> Тип получаемых с сервера данных.
 * @param <I> Тип отдельных элементов в данных.
 */
abstract class LikeableListFragment<D, I> extends BaseListFragment<D, I> implements View.OnClickListener,
        ReviewActions, RequestListener {

  /**
   * Bundle key for sharedReviewId, made distinct by the class name.
   */
  private static final String sharedReviewIdKey = LikeableListFragment.class.getName() + "_shared_review_id";

  private TextView errorView;
  private ViewFlipper stateFlipper;
  private TextView retryButton;
  /**
   * Id of a review whose share waits for social authorization; 0 means none. It is saved with the
   * fragment state and cleared by onUserUpdate and onAuthResult.
   */
  private long sharedReviewId;
  /**
   * Created on the first resume of a ReviewProvider and reused after that; unregistered and
   * dropped in onDestroyView.
   */
  private LikeReceiver likeReceiver;

  /**
   * Current load task; hasPendingRequest and cancelRequest work on it.
   */
  private BaseApiTask<?, D> request;

  /**
   * Handles like, new-comment and review-edit actions. The review id extra defaults to 0. A like
   * broadcast can still trigger a reload without a valid id, while comment and edit broadcasts
   * need an id of at least 1.
   */
  private static class LikeReceiver extends FragmentBroadcastReceiver<LikeableListFragment> {
    LikeReceiver(LikeableListFragment fragment) {
      super(fragment);
    }

    @Override
    protected void handleBroadcast(Intent intent, LikeableListFragment fragment) {
      long reviewId = intent.getLongExtra(ExtraKey.REVIEW_ID.toString(), 0);

      if ("com.evrevo.yell.LIKE.ACTION".equals(intent.getAction())) {
        if (reviewId > 0) {
          fragment.updateLikeState(reviewId,
                  intent.getBooleanExtra("com.evrevo.yell.LIKE.IS_VOTED", false),
                  intent.getIntExtra("com.evrevo.yell.LIKE.VOTES", 0));
        }

        // onEventArrived sets this flag when it starts the like service, so a like sent from there
        // is followed by a reload through ReviewProvider.refresh.
        if (intent.getBooleanExtra("com.evrevo.yell.LIKE.RELOAD_AFTER", false) && fragment.isAdded()
                && fragment instanceof ReviewProvider) {
          ((ReviewProvider) fragment).refresh();
        }
      }

      if (reviewId < 1) {
        return;
      }

      if ("com.evrevo.yell.COMMENT.ADDED".equals(intent.getAction())) {
        fragment.updateCommentCount(reviewId, intent.getIntExtra("com.evrevo.yell.COMMENT.COUNT", 0));
      } else if (EditReviewFragment.REVIEW_EDITED_ACTION.equals(intent.getAction())) {
        fragment.updateReviewContent(reviewId,
                intent.getStringExtra(EditReviewFragment.REVIEW_TEXT_KEY),
                intent.getIntExtra(EditReviewFragment.REVIEW_SCORE_KEY, 0));
      }
    }
  }

  private void updateReviewContent(long reviewId, String text, int score) {
    Review review = findReview(reviewId);

    if (review != null) {
      // Only scores 1 to 5 count as a new score; 0, the default when the extra is missing, keeps
      // the old one.
      boolean scoreChanged = score > 0 && score < 6;
      boolean commentChanged = !CommonUtils.isBlank(text);

      // Changes only when the score or the text really differs. A changed score with blank text
      // clears the text: score 4 with null text on a review scored 3 sets text to "" and score to
      // 4.
      if ((scoreChanged && score != review.score)
              || (commentChanged && !text.equals(review.text))) {
        review.text = commentChanged ? text : "";

        if (scoreChanged) {
          review.score = score;
        }
        if (isAdded()) {
          refreshList();
        }
      }
    }
  }

  private void updateLikeState(long reviewId, boolean isVoted, int votesTotal) {
    Review review = findReview(reviewId);

    if (review != null) {
      boolean likeStateChanged = false;
      boolean attached = isAdded();
      boolean needUpdate = review.useful != votesTotal;

      // A logged-in user on an attached fragment takes the broadcast's vote state and may vote;
      // otherwise voting is switched off. For example, a logged-out view whose review had canVote
      // true refreshes even when the vote count is unchanged.
      if (attached && getAppSession().isLoggedIn()) {
        likeStateChanged = needUpdate || review.isVoted != isVoted || !review.canVote;
        review.isVoted = isVoted;
        review.canVote = true;
      } else {
        likeStateChanged = needUpdate || review.isVoted || review.canVote;
        review.isVoted = false;
        review.canVote = false;
      }
      // The useful-vote count is always taken from the broadcast, whichever branch ran.
      review.useful = votesTotal;

      if (attached && likeStateChanged) {
        refreshList();
      }
    }
  }

  /**
   * Должен вернуть метку выполнения запроса на получение данных для списка,
   * вызвав там соответствующий метод API.
   * @param request Параметры запроса.
   * @return Задание на потоке.
   */
  protected abstract BaseApiTask<?, D> createRequest(ApiRequest request);

  @Override
  public CompanyBase getEditTarget(Review review) {
    return review.company;
  }

  @Override
  protected void onSaveCustomState(Bundle outState) {
    writeLong(outState, sharedReviewIdKey, sharedReviewId);
    super.onSaveCustomState(outState);
  }

  @Override
  protected void onRestoreCustomState(Bundle savedState, boolean added) {
    super.onRestoreCustomState(savedState, added);

    // An id of 1 or more already in memory is kept; only otherwise is the saved value read.
    if (sharedReviewId < 1) {
      sharedReviewId = readLong(savedState, sharedReviewIdKey, false);
    }
  }

  @Override
  protected void onEventArrived(Tag tag) {
    super.onEventArrived(tag);
    // Only events for which isSponsored is true, on a ReviewProvider, are handled. The message
    // with the fourth request code carries a review id in its data bundle. A like for that review
    // is then sent through SendReviewLikeService, with a reload requested afterwards.
    if (isSponsored(tag) && this instanceof ReviewProvider) {
      Message message = (Message) tag;

      if (RequestCodes.getFourthRequestCode() == message.what && message.data != null) {
        long reviewId = message.data.getLong(ExtraKey.REVIEW_ID.toString());
        Review review = reviewId > 0 ? findReview(reviewId) : null;
        Intent service = review != null ? SendReviewLikeService.createLikeIntent(review, getMainActivity()) : null;

        if (service != null) {
          getMainActivity().startService(
                  service.putExtra("com.evrevo.yell.LIKE.RELOAD_AFTER", true));
        }
      }
    }
  }

  private Review findReview(long reviewId) {
    // Reviews are found only through ReviewProvider; without it every update path finds nothing
    // and does nothing.
    return this instanceof ReviewProvider ? ((ReviewProvider) this).getReview(reviewId) : null;
  }

  private void updateCommentCount(long reviewId, int count) {
    Review review = findReview(reviewId);

    if (review != null) {
      boolean countChanged = review.commentsCount != count;

      review.commentsCount = count;
      // The hook runs even when the count is unchanged; the default refreshes only on a change.
      onReviewUpdated(review, countChanged);
    }
  }

  @Override
  public void onRequestError(TaskError error) {
    // A null error hides loading but leaves the shown state view as it is.
    hideLoading();

    if (error != null) {
      showErrorMessage(error.getMessage(getMainActivity(), getErrorMessageId()));
    }
  }

  @Override
  public void onAuthResult(SocialNetwork network, TaskError error) {
    // Clearing here drops the pending share whenever authorization reports back, whatever its
    // outcome.
    sharedReviewId = 0;
    super.onAuthResult(network, error);
  }

  protected void onReviewUpdated(Review updated, boolean countChanged) {
    if (countChanged && isAdded()) {
      refreshList();
    }
  }

  @Override
  public void onRequestSuccess(Object data) {
    hideLoading();

    // Data switches to the content view; a null result shows the error view with whatever text it
    // already had.
    if (data != null) {
      showData(data);
      showStateView(0);
    } else {
      showErrorMessage((String) null);
    }
  }

  private void showStateView(int viewIndex) {
    // Child indices as used in this class: 0 content, 1 loading, 2 error. The check avoids setting
    // a child that is already shown.
    if (stateFlipper.getDisplayedChild() != viewIndex) {
      stateFlipper.setDisplayedChild(viewIndex);
    }
  }

  protected int getErrorMessageId() {
    return R.string.ru_yell_load_error;
  }

  /**
   * A null message keeps the previous error text.
   */
  protected final void showErrorMessage(String message) {
    if (message != null) {
      CommonUtils.setText(errorView, message);
    }
    showStateView(2);
  }

  protected void showLoadingState() {
    showStateView(1);
  }

  /**
   * Empty hook, called before a result or error is shown.
   */
  protected void hideLoading() {
  }

  protected final void clearAndReload(boolean userInitiated) {
    resetLoading(userInitiated, false);
  }

  /**
   * Cancels the load and empties the adapter's data with addItem(null). It reloads only when
   * user-initiated and the fragment is actively shown.
   */
  protected final void resetLoading(boolean userInitiated, boolean fromScrolling) {
    cancelRequest();
    addItem(null);

    if (userInitiated && isActivelyShown()) {
      loadData();
    }
  }

  @Override
  protected void onViewReady(View view) {
    super.onViewReady(view);
    stateFlipper = (ViewFlipper) view.findViewById(R.id.ru_yell_load_container);
    // Both views are looked up inside the flipper. When the retry button is missing, no click
    // listener is set.
    errorView = (TextView) stateFlipper.findViewById(R.id.ru_yell_load_error_view);
    retryButton = (TextView) stateFlipper.findViewById(R.id.ru_yell_load_error_button);

    if (retryButton != null) {
      retryButton.setOnClickListener(this);
    }
  }

  @Override
  public boolean onItemAction(long reviewId, int actionId) {
    // Ids below 1, reviews not found and unknown action ids all return false; true means the
    // action was handled.
    Review review = reviewId > 0 ? findReview(reviewId) : null;

    if (review == null) {
      return false;
    }

    switch (actionId) {
      case R.id.ru_yell_action_edit_review:
        // Editing needs both the current user as author and the review's own canEdit flag.
        if (canEdit(review) && review.canEdit) {
          getMainActivity().getScreenController().openFragment(EditReviewFragment.newInstance(review, getEditTarget(review)));
        }
        break;
      case R.id.ru_yell_share_vkontakte:
        // VKontakte and Odnoklassniki share at once when already authorized. Otherwise the review
        // id is kept and the network's screen opened, so onUserUpdate can share after login.
        // Facebook always goes through the provider screen.
        if (getAppSession().isProviderAuthorized(SocialNetwork.VKONTAKTE)) {
          shareReview(SocialNetwork.VKONTAKTE, review);
        } else {
          sharedReviewId = review.id;
          getAppSession().openProviderScreen(SocialNetwork.VKONTAKTE);
        }
        break;
      case R.id.ru_yell_share_facebook:
        sharedReviewId = review.id;
        getAppSession().openProviderScreen(SocialNetwork.FACEBOOK);
        break;
      case R.id.ru_yell_share_odnoklassniki:
        if (getAppSession().isProviderAuthorized(SocialNetwork.ODNOKLASSNIKI)) {
          shareReview(SocialNetwork.ODNOKLASSNIKI, review);
        } else {
          sharedReviewId = review.id;
          getAppSession().openProviderScreen(SocialNetwork.ODNOKLASSNIKI);
        }
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public boolean onUserUpdate(SocialAccount social) {
    Review shared = null;

    // The pending id is used once and cleared either way. true means a review was found and passed
    // to shareReview.
    if (!isListEmpty() && sharedReviewId >= 1) {
      shared = findReview(sharedReviewId);
    }
    sharedReviewId = 0;
    if (shared != null) {
      shareReview(social.network, shared);
      return true;
    }
    return false;
  }

  private void shareReview(SocialNetwork social, Review review) {
    Uri link = CommonUtils.parseUri(review.link);
    Uri image = CommonUtils.parseUri(getShareImageUrl(review));
    // Nothing is shared without a link that has a scheme. The user's own review uses the my-review
    // title, others include the reviewer's name. The company name fills the target, or the
    // review's own name when there is no company.
    if (link != null && !CommonUtils.isBlank(link.getScheme())) {
      boolean userOwned = canEdit(review);
      CompanyBase company = getEditTarget(review);
      String targetName = company == null ? review.getName() : company.name;
      String title = userOwned ? getString(R.string.ru_yell_my_review_of_company, targetName)
              : getString(R.string.ru_yell_user_s_review_of_company, getReviewerName(review), targetName);
      SocialSharer builder = new SocialSharer(social, link, ShareTarget.REVIEW, title);

      // Facebook also gets the company description and the image when present, and VKontakte gets
      // the target name as description. Other networks get only the title and link.
      if (SocialNetwork.FACEBOOK == social) {
        if (company != null && !CommonUtils.isBlank(company.description)) {
          builder.setDescription(company.description);
        }

        if (image != null && !CommonUtils.isBlank(image.getScheme())) {
          builder.setImageUri(image);
        }
      } else if (SocialNetwork.VKONTAKTE == social) {
        builder.setDescription(targetName);
      }
      builder.share(getMainActivity());
    }
  }

  protected String getReviewerName(Review review) {
    return review.author != null ? review.author.name : null;
  }

  protected String getShareImageUrl(Review review) {
    return review.getLastPhoto();
  }

  /**
   * Загружает данные, если пользователь авторизован, иначе открывает другой экран.
   */
  protected final void refreshData() {
    if (getAppSession().isLoggedIn()) {
      loadData();
    } else {
      getMainActivity().getScreenController().openLogin(0, null);
    }
  }

  /**
   * Создаёт параметры запроса на сервер.
   * @return Параметры запроса или null.
   */
  protected abstract ApiRequest buildInitialRequest();

  protected final void showErrorText(int errorStringId) {
    if (errorView != null) {
      errorView.setText(errorStringId);
    }
    showStateView(2);
  }

  /**
   * Отображает полученные с сервера данные.
   * @param data Данные с сервера.
   */
  protected abstract void showData(Object data);

  protected void onRetry(View actionView) {
    loadData();
  }

  @Override
  protected void onActivated() {
    super.onActivated();

    // Loads on activation only when the list is empty and no load is running.
    if (isListEmpty() && !hasPendingRequest()) {
      loadData();
    }
  }

  /**
   * Login into social network account required.
   */
  protected final void showNotLoggedIn() {
    // The retry button is relabelled with the login text and given no tag, then the not-authorized
    // message is shown.
    showError(R.string.ru_yell_user_login, null);
    showErrorText(R.string.ru_yell_not_authorized);
  }

  protected final void showError(int textResId, Object actionTag) {
    if (retryButton != null) {
      retryButton.setTag(actionTag);
      // 0 selects the default retry label.
      retryButton.setText(textResId == 0 ? R.string.ru_yell_retry : textResId);
    }
  }

  protected long getReviewerId(Review review) {
    // The author's id wins. When there is no author or its id is 0 or below, the review's stored
    // reviewerId is used; a null review gives 0.
    long reviewerId = review == null ? 0 : review.author != null ? review.author.id : 0;

    if (reviewerId <= 0) {
      reviewerId = review != null ? review.reviewerId : 0;
    }
    return reviewerId;
  }

  @Override
  public final boolean canEdit(Review review) {
    if (review == null) {
      return false;
    }
    // Writes the resolved id back into the review before comparing it with the current user.
    review.reviewerId = getReviewerId(review);
    return getAppSession().isCurrentUser(review.reviewerId);
  }

  protected final boolean hasPendingRequest() {
    return CommonUtils.isTaskRunning(request);
  }

  @Override
  public void onClick(View view) {
    if (retryButton != null && view == retryButton) {
      onRetry(retryButton);
    }
  }

  @Override
  public void onStop() {
    // Loads are cancelled on every stop; onResume and onActivated load again while the list is
    // still empty.
    cancelRequest();
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    if (likeReceiver != null) {
      BroadcastHelper.unregisterReceiver(getMainActivity(), likeReceiver);
      likeReceiver = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    CommonUtils.stopFlipping(stateFlipper);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The receiver is registered only for ReviewProvider fragments, since only they can find
    // reviews to update.
    if (this instanceof ReviewProvider) {
      IntentFilter filter = new IntentFilter();

      filter.addAction("com.evrevo.yell.LIKE.ACTION");
      filter.addAction("com.evrevo.yell.COMMENT.ADDED");
      filter.addAction(EditReviewFragment.REVIEW_EDITED_ACTION);

      if (likeReceiver == null) {
        likeReceiver = new LikeReceiver(this);
      }
      BroadcastHelper.registerReceiver(getMainActivity(), likeReceiver, filter);
    }

    if (isActivelyShown()) {
      if (isListEmpty()) {
        loadData();
      }
    }
  }

  /**
   * Запускает загрузку данных списка, если она ещё не выполняется.
   * @return True, если запрос запущен.
   */
  protected final boolean loadData() {
    // Does nothing while a load runs; the retry button's tag is cleared before a new attempt.
    if (!hasPendingRequest()) {
      if (retryButton != null) {
        retryButton.setTag(null);
      }
      if (CommonUtils.isNetworkConnected(getMainActivity())) {
        ApiRequest request = buildInitialRequest();

        // A null from buildInitialRequest means nothing to load. Nothing starts, and the current view is
        // kept.
        if (request != null) {
          this.request = createRequest(request);
          // Coming from the error view, the loading child is shown directly; otherwise
          // showLoadingState, which subclasses may override, decides.
          if (stateFlipper.getDisplayedChild() == 2) {
            showStateView(1);
          } else {
            showLoadingState();
          }
          // Resets the retry button to its default label before the request starts.
          showError(0, null);
          this.request.execute();
          return true;
        } else {
          return false;
        }
      } else {
        // Without a network the no-internet error is shown and false returned.
        showErrorText(R.string.ru_yell_no_internet);
      }
    }
    return false;
  }

  protected final void cancelRequest() {
    if (hasPendingRequest()) {
      request.cancel();
    }
  }
}
