/*
 * Base for classes that fill a content view, identified by viewId, with loaded data of type T and
 * show task errors as messages. Subclasses implement populateView and use the protected helpers to
 * fill ArrayAdapter-backed lists, set or clear text and toggle views. populateListResult adds
 * paging by keeping one trailing placeholder item, whose negative id marks it as a load-more
 * entry.
 */
package com.evrevo.yell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrevo.yell.model.ListResult;
import com.evrevo.yell.model.LoadAwareItem;
import com.evrevo.yell.model.TaskError;

import java.util.List;

public abstract class ContentViewPopulator<T> {
    final public int viewId;

    protected ContentViewPopulator(int viewId) {
        this.viewId = viewId;
    }

    public abstract void populateView(T data, ViewGroup holder, boolean cleanUp);

    /**
     * A null error shows nothing. A positive stringId shows that string resource; otherwise the
     * raw message is shown. The view's context must be a YellActivity.
     */
    public void dispatchError(TaskError err, ViewGroup view) {
        if (err != null) {
            if (err.stringId > 0)
                Util.app(view).showTextMessage(err.stringId);
            else
                Util.app(view).createMessage(err.message,false).show();
        }
    }

    /**
     * With reload, the adapter is cleared first, and a null or empty list stops there and leaves
     * it empty. Without reload, items are appended and no explicit notify is issued.
     */
    protected final <V> void populateList(List<V> list, ArrayAdapter<V> listAdapter, boolean reload) {
        if (reload) {
            listAdapter.clear();

            if (list == null || list.isEmpty())
                return;
        }

        if (list != null && !list.isEmpty()) {
            for (V obj : list)
                listAdapter.add(obj);
        }

        if (reload)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden view takes no layout space. The id must exist
     * inside vg.
     */
    protected static void toggle(ViewGroup vg, int id, boolean show) {
        vg.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected final void clearText(ViewGroup vg, int id) {
        setText(null, vg, id);
    }

    protected final void setText(CharSequence ch, ViewGroup vg, int id) {
        Util.setText(ch, vg, id);
    }

    protected final ViewGroup getContentView(View vg) {
        return Util.findParentById(vg, viewId);
    }

    protected final <V> void populateListView(List<V> list, int listViewId, ViewGroup holder, boolean cleanUp) {
        AdapterView lView = (AdapterView)holder.findViewById(listViewId);
        ArrayAdapter<V> adapter = (ArrayAdapter)lView.getAdapter();
        populateList(list, adapter, cleanUp);
    }

    /**
     * Returns whether a load-more item was appended. Example: 20 items plus a placeholder, a page
     * of 20 and a total of 50. The placeholder is removed, 40 items remain, and since 50 > 40,
     * addItem is appended and true is returned. The next call removes it only if its getId() is
     * negative.
     */
    protected final <K extends LoadAwareItem, V extends ListResult<K>> boolean populateListResult(V result,
                                                                                      ArrayAdapter<K> adapter,
                                                                                      K addItem,
                                                                                      boolean cleanUp) {
        boolean loadMoreVisible = false;
        int adapterSize = adapter.getCount();

        if (adapterSize > 0) {
            K last = adapter.getItem(adapterSize - 1);

            if (last.getId() < 0) {
                adapter.remove(last);
            }
        }

        populateList(result.list, adapter, cleanUp);

        adapterSize = adapter.getCount();

        if (adapterSize > 0) {
            if (result.total > adapterSize && addItem != null) {
                loadMoreVisible = true;
                adapter.add(addItem);
            }
        }

        return loadMoreVisible;
    }

    /**
     * A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so that
     * wrapper is unwrapped to reach the ArrayAdapter. Any other adapter type fails the cast.
     */
    protected final <T extends ArrayAdapter> T getHeaderWrappedAdapter(ListView listView) {
        ListAdapter lAdapter = listView.getAdapter();
        ArrayAdapter<?> adapter = null;

        if (lAdapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter hAdapter = (HeaderViewListAdapter)lAdapter;
            adapter = (ArrayAdapter<?>)hAdapter.getWrappedAdapter();
        }
        else {
            adapter = (ArrayAdapter<?>)lAdapter;
        }

        return (T)adapter;
    }

    protected final <T extends ArrayAdapter> T getHeaderWrappedAdapter(ViewGroup container, int listViewId) {
        ListView lView = (ListView)container.findViewById(listViewId);
        return getHeaderWrappedAdapter(lView);
    }
}
