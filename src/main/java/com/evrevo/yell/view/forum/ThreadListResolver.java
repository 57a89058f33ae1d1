/*
 * Lists the threads of one forum section inside a ViewFlipper. Child 0 shows the empty/error
 * label, child 1 is used for the "mine" section when nobody is signed in, and child 2 is the list.
 * setupView picks a child from the forumId in the history state and from whether data is cached,
 * and asks the API for threads when needed. populateView fills the list or falls back to the empty
 * label. Given null, populateView re-runs setupView from the stored history node, so reload, login
 * and login-dialog dismissal all go back through that same decision. Tapping a thread pushes a
 * FORUM_THREAD node that carries it.
 */
package com.evrevo.yell.view.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.ForumThread;
import com.evrevo.yell.model.ForumThreadsResult;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

public class ThreadListResolver extends ContentViewResolver<ForumThreadsResult>
    implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

  public ThreadListResolver() {
    super(R.id.forum_threads_layout, R.layout.forum_threads_view);
  }

  @Override
  public void initializeView(ViewGroup view) {
    initializeListView(R.id.forum_thread_list, view, new ThreadListAdapter(Util.app(view)), this, false);

    view.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
    view.findViewById(R.id.btn_do_login).setOnClickListener(this);
  }

  @Override
  public void setupView(ViewGroup view, Bundle state, ForumThreadsResult data) {
    ViewFlipper flipper = (ViewFlipper) view;
    // A value of 0 means no section is chosen and leads to child 0.
    long forumId = state.getLong("forumId", 0);
    if (data == null) {
      // -2 is the "my talks" section, which needs a signed-in user.
      if (forumId == -2 && !Util.app(view).U().hasUser())
        flipper.setDisplayedChild(1);
      else if (forumId != 0) {
        ListView lv = (ListView) view.findViewById(R.id.forum_thread_list);
        ((ThreadListAdapter) lv.getAdapter()).clear();

        flipper.setDisplayedChild(2);
        YellRestApi.getInstance().loadForumThreads(forumId, this, view);
      } else flipper.setDisplayedChild(0);
    } else {
      flipper.setDisplayedChild(2);
      populateView(data, view, false);
    }
  }

  @Override
  public void populateView(ForumThreadsResult res, ViewGroup view, boolean append) {
    if (res == null) {
      // Null means "set up again": the state comes from the HistoryNode in the view tag, which
      // must be present. This can't loop, because setupView calls populateView only with non-null
      // data.
      setupView(view, ((HistoryNode) view.getTag(R.id.history_node_tag)).state, null);
      return;
    }
    ViewFlipper flipper = (ViewFlipper) view;
    populateListView(res.list, R.id.forum_thread_list, view, true);
    if (res.list != null && !res.list.isEmpty())
      flipper.setDisplayedChild(2);
    else {
      // forumId above 0 is a real section and -2 is "mine". Any other value, such as -1 for "all",
      // gets the generic message.
      setText(Util.app(view).getString(res.forumId > 0 ? R.string.forum_has_no_talks :
          res.forumId == -2 ? R.string.you_have_no_talks : R.string.no_talks), view, R.id.common_empty_label);
      flipper.setDisplayedChild(0);
    }
  }

  @Override
  public void dispatchError(TaskError error, ViewGroup view) {
    // Errors reuse the empty label on child 0.
    setText(Util.app(view).getString(R.string.error_responded), view, R.id.common_empty_label);
    ((ViewFlipper) view).setDisplayedChild(0);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    ForumThread t = (ForumThread) adapterView.getItemAtPosition(position);
    // Items with ids below 1 are not opened.
    if (t != null && t.id >= 1) {
      HistoryNode node = new HistoryNode(HistoryNode.Type.FORUM_THREAD);
      node.data = t;
      Util.app(adapterView).pushView(node);
    }
  }

  public void onClick(View btn) {
    ViewGroup view = getContentView(btn);
    YellActivity app = Util.app(btn);
    switch (btn.getId()) {
      case R.id.btn_empty_reload:
        populateView(null, view, false);
        break;
      case R.id.btn_do_login:
        // A user who is already signed in reloads at once. Otherwise the dialog is shown with this
        // as its dismiss listener, and onDismiss reloads.
        if (app.U().hasUser()) populateView(null, view, false);
        else app.showUserLoginDialog(this);
        break;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    AlertDialog dialog = (AlertDialog) dialogInterface;
    // The dialog has no reference to the view, so it is found again through the owner activity.
    // The reload runs whatever the login result was, and setupView decides what to show again. The
    // null checks cover the forums screen no longer being current.
    ViewGroup contentView = ((YellActivity) dialog.getOwnerActivity()).getCurrentContentView(R.id.forums_layout);
    if (contentView != null) {
      ViewGroup view = (ViewGroup) contentView.findViewById(viewId);
      if (view != null) populateView(null, view, false);
    }
  }

  private static class ThreadListAdapter extends UserRemarksAdapter<ForumThread> {
    private ThreadListAdapter(YellActivity context) {
      super(context, R.layout.thread_list_item, R.id.thread_title, false);
    }

    @Override
    protected void doLoadMore(ForumThread item, ViewGroup parent, int skip) {/* NOP */}

    protected User getUserFromItem(ForumThread item) {
      return item.starter;
    }

    @Override
    protected String getTextFromItem(ForumThread item) {
      return item.name;
    }

    @Override
    protected void fillView(ForumThread item, View v) {
      // Shows the thread's reply count in its row.
      setText(v, R.id.thread_num_replies, "" + item.replyCount);
    }
  }
}
