/*
 * Builds the forums screen: a Gallery of forum sections used as a menu, with a thread list for the
 * selected section. Sections are filled once, either from history data that is already a Forums
 * object or from the API. Synthetic sections with ids -1 and -2 are put in front whenever the
 * loaded list lacks them. Choosing a section gives a ThreadListResolver and stores the section id
 * as "forumId" in the history node state. The add-thread button pushes an ADD_THREAD node for the
 * selected section, but only if that section is real.
 */
package com.evrevo.yell.view.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.ForumSection;
import com.evrevo.yell.model.ForumThreadsResult;
import com.evrevo.yell.model.Forums;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.MenuParentViewResolver;

public class ForumsViewResolver extends MenuParentViewResolver implements View.OnClickListener {
  public ForumsViewResolver() {
    super(R.id.forums_layout, R.layout.forums, R.id.forums_menu, R.id.forums_container, 1);
  }

  @Override
  protected void initViewInternal(ViewGroup view) {
    view.findViewById(R.id.btn_add_thread).setOnClickListener(this);
  }

  @Override
  protected void fillMenuItems(MenuAdapter adapter) {/* NOP */}

  @Override
  protected void setupViewInternal(Object data, Bundle state, ViewGroup view) {
    Gallery menu = (Gallery) view.findViewById(menuViewId);
    // Checking for an empty menu stops sections from being added twice when the view is set up
    // again.
    if (menu.getAdapter().isEmpty()) {
      ForumSectionsPopulator populator = new ForumSectionsPopulator(viewId, menuViewId, defaultMenuIndex);

      if (data instanceof Forums)
        populator.populateView((Forums) data, view, false);
      else YellRestApi.getInstance().loadForums(populator, view);
    }
  }

  @Override
  protected ContentViewResolver<?> getViewResolver(HistoryNode node, long menuId) {
    // Cached threads are kept only for the same section. For example, data cached for forumId 5 is
    // dropped when menuId is 7, so ThreadListResolver reloads.
    if (!(node.data instanceof ForumThreadsResult) || node.state.getLong("forumId") != menuId)
      node.data = null;
    node.state.putLong("forumId", menuId);
    return new ThreadListResolver();
  }

  @Override
  public void onClick(View btn) {
    Gallery menu = (Gallery) getContentView(btn).findViewById(menuViewId);
    ForumSection fs = (ForumSection) menu.getSelectedItem();
    // Ids of zero or below are the synthetic all/mine entries, and threads can't be added to them.
    if (fs != null && fs.id > 0) {
      HistoryNode node = new HistoryNode(HistoryNode.Type.ADD_THREAD);
      node.state.putLong("forumId", fs.id);
      Util.app(btn).pushView(node);
    }
  }

  private static class ForumSectionsPopulator extends ContentViewPopulator<Forums> {
    private final int menuViewId;
    private final int menuIdx;

    private ForumSectionsPopulator(int viewId, int menuViewId, int menuIdx) {
      super(viewId);
      this.menuViewId = menuViewId;
      this.menuIdx = menuIdx;
    }

    @Override
    public void populateView(Forums sections, ViewGroup view, boolean append) {
      Gallery menu = (Gallery) view.findViewById(menuViewId);
      MenuAdapter adapter = (MenuAdapter) menu.getAdapter();

      boolean hasAll = false;
      boolean hasMine = false;
      for (ForumSection fs : sections) {
        adapter.add(fs);
        if (fs.id == -2) hasMine = true;
        else if (fs.id == -1) hasAll = true;
      }
      Context ctx = view.getContext();
      // Inserting "mine" at 0 and then "all" at 0 gives the order all, mine, and then the loaded
      // sections.
      if (!hasMine) adapter.insert(new ForumSection(-2, ctx.getString(R.string.my_talks)), 0);
      if (!hasAll) adapter.insert(new ForumSection(-1, ctx.getString(R.string.all_talks)), 0);

      // Selects the index given at construction, with animation.
      menu.setSelection(menuIdx, true);
    }
  }
}
