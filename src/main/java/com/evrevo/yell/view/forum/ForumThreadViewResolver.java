/*
 * Shows one forum thread, with its title in a list header and its comments below, loaded from the
 * REST API by thread id. setupView requests the first page, and populateView handles each result:
 * it either resets the list or appends a page, and it keeps a placeholder item with a negative id
 * at the end while more replies exist. The adapter's load-more path asks for the next page with a
 * skip offset and passes the result to a new resolver in append mode. Posting a comment reads the
 * thread id stored in the view tag and inserts the returned comment at the top.
 */
package com.evrevo.yell.view.forum;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.ForumThread;
import com.evrevo.yell.model.ThreadComment;
import com.evrevo.yell.model.User;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.CommentedViewResolver;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

import java.util.Map;

public class ForumThreadViewResolver extends CommentedViewResolver<ForumThread> {
  public ForumThreadViewResolver() {
    super(R.id.thread_view_layout, R.layout.thread_view, R.id.add_thread_comment);
  }

  protected void initViewInternal(ViewGroup view) {
    initBackButton(view, R.id.back_to_forum);

    YellActivity context = Util.app(view);

    ListView tComments = (ListView) view.findViewById(R.id.thread_comments);
    // The header is added before setAdapter, as older ListView versions require; the list then
    // wraps the adapter, which is why the code below reaches it through getHeaderWrappedAdapter.
    tComments.addHeaderView(Util.inflate(R.layout.thread_header, context));
    tComments.setAdapter(new ThreadCommentsAdapter(context));
  }

  @Override
  public void setupView(ViewGroup view, Bundle state, ForumThread t) {
    super.setupView(view, state, t);
    ApiCall call = new ApiCall(ApiMethod.FORUM_COMMENTS);
    call.addParam("id", "" + t.id);
    YellRestApi.getInstance().loadThreadComments(call, this, view, false);
  }

  @Override
  public void populateView(ForumThread t, ViewGroup view, boolean append) {
    if (t != null) {
      ThreadCommentsAdapter adapter = (ThreadCommentsAdapter) getHeaderWrappedAdapter(view, R.id.thread_comments);
      if (!append) {
        // Keeps the thread id on the content view so sendComment can read it back with
        // Util.getLongFromTag.
        view.setTag(t.id);
        setText(t.name, view, R.id.thread_header_title);
        adapter.clear();
      }
      // drop the trailing "load more" placeholder before adding new items
      int count = adapter.getCount();
      // Example: 20 comments plus the placeholder gives count 21, so item 20 (id -1) is removed
      // before the next page is added.
      if (count > 0) {
        ThreadComment item = adapter.getItem(count - 1);
        if (item.id < 0) adapter.remove(item);
      }
      boolean hasComments = t.messages != null && !t.messages.isEmpty();
      populateList(t.messages, adapter, !append);
      // Example: replyCount 45 with 20 loaded adds a placeholder. An appended empty page adds
      // none, which ends further load-more requests. A first load adds one even with no messages
      // if replyCount exceeds the count.
      if (t.replyCount > adapter.getCount() && (hasComments || !append)) {
        ThreadComment tc = new ThreadComment(-1);
        // doLoadMore reads targetId to know which thread's next page to request.
        tc.targetId = t.id;
        adapter.add(tc);
      }
    }
  }

  @Override
  protected void sendComment(Map<String, String> params, View sBtn) {
    ViewGroup contentView = getContentView(sBtn);
    ApiCall call = new ApiCall(ApiMethod.ADD_FORUM_COMMENT, params);
    call.addParam("thread_id", "" + Util.getLongFromTag(contentView));

    YellRestApi.getInstance().addThreadComment(call, new AddedThreadMessagePopulator(viewId), contentView);
  }

  private static class AddedThreadMessagePopulator extends ContentViewPopulator<ThreadComment> {
    private AddedThreadMessagePopulator(int viewId) {
      super(viewId);
    }

    @Override
    public void populateView(final ThreadComment comment, ViewGroup view, boolean append) {
      final ListView lv = (ListView) view.findViewById(R.id.thread_comments);
      ((ThreadCommentsAdapter) getHeaderWrappedAdapter(lv)).insert(comment, 0);
      // Posted so that it runs after the list has taken the insertion, scrolling to the new first
      // comment below the header.
      lv.post(new Runnable() {
        public void run() {
          lv.setSelectionAfterHeaderView();
        }
      });
    }
  }

  private static class ThreadCommentsAdapter extends UserRemarksAdapter<ThreadComment> {
    private ThreadCommentsAdapter(YellActivity context) {
      super(context, R.layout.thread_comment_item, R.id.thread_message);
    }

    protected User getUserFromItem(ThreadComment item) {
      return item.user;
    }

    protected String getTextFromItem(ThreadComment item) {
      return item.text;
    }

    @Override
    protected void fillView(ThreadComment item, View v) {
      setText(v, R.id.thread_comment_date, DateFormat.format("dd.MM.yyyy H:mm", item.added));
    }

    @Override
    protected void doLoadMore(ThreadComment item, ViewGroup parent, int skip) {
      // skip is given by the base adapter. The adapter is static and holds no resolver, so a new
      // one is built, and the results go to the enclosing thread_view_layout in append mode.
      ApiCall call = new ApiCall(ApiMethod.FORUM_COMMENTS);
      call.addParam("id", "" + item.targetId);
      call.addParam("skip", "" + skip);

      YellRestApi.getInstance().loadThreadComments(call, new ForumThreadViewResolver(),
          Util.findParentById(parent, R.id.thread_view_layout), true);
    }
  }
}
