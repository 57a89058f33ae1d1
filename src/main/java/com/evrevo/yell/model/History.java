/*
 * Keeps per-tab navigation history as a process-wide singleton. Each AppTab maps to a LinkedList
 * used as a stack whose head is the current screen: pushes go to the front, goBack pops the head,
 * and goToRoot keeps only the last node. Every list read or write happens under HISTORY_LOCK,
 * because the lists themselves are not thread-safe even though the map is. needReload tells
 * callers whether a node is missing or older than ten minutes.
 */
package com.evrevo.yell.model;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.evrevo.yell.AppState;
import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.company.SearchResult;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class History {

    /**
     * Each tab holds up to 127 nodes; once a stack reaches that size, a push first drops one older
     * node.
     */
    private static final byte MAX_HISTORY_NODES = Byte.MAX_VALUE;
    /**
     * Ten minutes in milliseconds, i.e. 600000.
     */
    private static final long HISTORY_TIMEOUT = 10 * 60 * 1000;
    private static History instance;

    private final Object HISTORY_LOCK=new Object();
    /**
     * Maps each tab to its stack, with the current node at index 0 and the oldest (root) node at
     * the end.
     */
    private final ConcurrentHashMap<AppTab, LinkedList<HistoryNode>> tabMap = new ConcurrentHashMap<AppTab, LinkedList<HistoryNode>>(5);

    /**
     * Creates the single instance lazily; the class lock is taken only while instance is still
     * null.
     */
    public static History getInstance() {
        if (instance == null) {
            synchronized (History.class) {
                if (instance == null) {
                    instance = new History();
                }
            }
        }
        return instance;
    }

    private History() {
        init(this);
    }

    /**
     * True for a missing node or timestamp, or when the node is more than 600000 ms old: a node
     * added 11 minutes ago gives 660000 > 600000, so it needs a reload. It reads only the node, so
     * it takes no lock.
     */
    public boolean needReload(final HistoryNode n) {
        return n == null || n.added == null || ((System.currentTimeMillis() - n.added.getTime()) > HISTORY_TIMEOUT);
    }

    /**
     * True only while no tab has ever received a node; tabs whose stacks were emptied by goBack
     * keep their map entries, so after that this stays false.
     */
    public boolean isEmpty() {
        synchronized (HISTORY_LOCK){
            return tabMap.isEmpty();
        }
    }

    /**
     * Returns the head of the tab's stack without removing it, or null when the tab has no nodes.
     */
    public HistoryNode getCurrentNode(final AppTab appTab) {
        synchronized (HISTORY_LOCK){
            return getCurrentNodeForTab(appTab);
        }
    }

    /**
     * Removes and returns the current node itself, not the one beneath it; after the call,
     * getCurrentNode gives the screen to go back to. Returns null when the tab has no nodes.
     */
    public HistoryNode goBack(final AppTab appTab) {
        HistoryNode node = null;
        synchronized (HISTORY_LOCK){
            if (!tabMap.isEmpty()) {
                final LinkedList<HistoryNode> ndStack = tabMap.get(appTab);
                if (ndStack != null && !ndStack.isEmpty()) {
                    node = ndStack.poll();//first - curr node
                }
            }
        }
        return node;
    }

    /**
     * Empties the tab's stack and pushes back the last node polled, which was the root. The stack
     * ends with only the root, which is returned (null when the tab has none).
     */
    public HistoryNode goToRoot(final AppTab appTab) {
        HistoryNode rootNode = null;
        synchronized (HISTORY_LOCK){
            if (!tabMap.isEmpty()) {
                final LinkedList<HistoryNode> stack = tabMap.get(appTab);
                while (stack != null && !stack.isEmpty()){
                    rootNode = stack.poll();
                }
                // addHistoryNode takes HISTORY_LOCK again while it is already held here; Java
                // monitors are reentrant, so this does not block.
                if (rootNode != null) addHistoryNode(appTab, rootNode);
            }
        }
        return rootNode;
    }

    /**
     * Null nodes are ignored, and a tab's stack is created on its first push.
     */
    public void addHistoryNode(final AppTab appTab, final HistoryNode node) {
        synchronized (HISTORY_LOCK){
            addNodeToHistory(appTab, node);
        }
    }

    public void forceReloadHistoryForCompany(final long companyId) {
    }

    /**
     * Looks up the edition id at edListPos in the edition_ids resource array, using 0 when that
     * entry has no value. It stores the id with putLong on ya.S() under AppState.EDITION.name and
     * leaves the tab stacks untouched.
     */
    public void updateEdition(final YellActivity ya, final int edListPos) {
        synchronized (HISTORY_LOCK){
            final Resources res = ya.getResources();
            final TypedArray edIdsArr = res.obtainTypedArray(R.array.edition_ids);
            final long newEditionId = edIdsArr.getInt(edListPos, 0);
            // The TypedArray must be recycled after use; the id has already been copied out.
            edIdsArr.recycle();
            ya.S().getLong(AppState.EDITION.name, 0);
            ya.S().putLong(AppState.EDITION.name, newEditionId);
        }
    }

    /**
     * Callers must hold HISTORY_LOCK; a tab that was never pushed to yields null.
     */
    private HistoryNode getCurrentNodeForTab(final AppTab appTab) {
        HistoryNode currNode = null;
        if (!tabMap.isEmpty()) {
            final LinkedList<HistoryNode> ndStack = tabMap.get(appTab);
            currNode = ndStack != null && !ndStack.isEmpty() ? ndStack.peek() : null;
        }
        return currNode;
    }

    private void addNodeToHistory(final AppTab appTab, final HistoryNode node) {
        if (node != null) {
            LinkedList<HistoryNode> ndStack = tabMap.get(appTab);
            if (ndStack == null) {
                ndStack = new LinkedList<HistoryNode>();
                tabMap.put(appTab, ndStack);
            }
            // With the limit at 127, a full stack has its root at index 126; removing index 125
            // and then pushing the new head keeps the size at 127 and the root in place.
            if (ndStack.size() < MAX_HISTORY_NODES) {
                ndStack.addFirst(node);
            } else {
                // full stack: drop the entry just above the root
                ndStack.remove(ndStack.size() - 2);
                ndStack.addFirst(node);
            }
        }
    }

    private boolean isCompanyInSearchResult(final long companyId, final HistoryNode searchNode) {
        if (searchNode.type == HistoryNode.Type.LIST && searchNode.data != null) {
            final List<CompanyShort> cl = ((SearchResult) searchNode.data).list;
            if (cl != null && !cl.isEmpty()) for (final CompanyShort c : cl) {
                if (c.id == companyId) return true;
            }
        }
        return false;
    }

    private static void init(final History history) {
        synchronized (history.HISTORY_LOCK){
        }
    }
}
