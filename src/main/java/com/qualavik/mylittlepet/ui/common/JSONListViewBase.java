/*
 * A scrolling list inside a pull-to-refresh container that fills itself page by page from JSON
 * commands supplied by a JSONListViewEvent listener. sendRequest asks the listener for a command
 * for a cursor value (prevUid) and registers this view as its result listener. onCommandCompleted
 * turns each entry of the parsed response into an item through parseItemData, appends it, and
 * stores the next cursor from the listener. A cursor of 0 means a full reload that clears the list
 * first; binding a row near the end while the cursor is positive and nothing is pending requests
 * the next page. At most one command is held in jsonCommand, the listener may hold a result back
 * as pausedCommand until resumePausedCommand, and setJSONListEventListener must come before loads
 * or item edits.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply parseItemData; everything else about rows, requests and response parsing is
 * delegated to the listener.
 */
public abstract class JSONListViewBase<T> extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener, Command.OnCommandCompletedListener {
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView listView;
    protected View emptyView;

    protected RecyclerView.Adapter<BaseViewHolder> adapter;
    protected ArrayList<T> listItems = new ArrayList<>();
    /**
     * Paging cursor: 0 while a reload is being requested, then replaced by listener.getPrevUid
     * after each successful response; only values above 0 let scrolling fetch another page.
     */
    protected int prevUid;
    /**
     * The single request in flight, or null; every request path checks it, so a second request
     * never starts while one is pending.
     */
    protected JSONCommand jsonCommand;
    /**
     * A completed command whose handling the listener asked to postpone; dropped on detach.
     */
    protected JSONCommand pausedCommand;
    protected JSONListViewEvent listener;

    /**
     * Rows before the end at which the next page is requested; with 20 rows, itemCount becomes 15,
     * so binding position 16 or later fires the request.
     */
    final int preloadThreshold = 5;
    /**
     * Starts true, so a pull before any successful load skips the two-second debounce in
     * onRefresh.
     */
    protected boolean isEmpty = true;
    /**
     * elapsedRealtime of the last reloadList call, compared in onRefresh to ignore pulls within
     * 2000 ms.
     */
    protected long lastReloadTime;

    public RecyclerView getListView() {
        return listView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public interface JSONListViewEvent<T> {
        BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
        void onBindViewHolder(BaseViewHolder holder, int position, Object itemData);
        int getItemViewType(JSONListViewBase listView, int position, T item);
        JSONCommand getAPICommand(JSONListViewBase listView, int prevUid);
        JSONArray parseItems(JSONListViewBase listView, JSONObject rspJson, int prevUid);
        int getPrevUid(JSONListViewBase listView, JSONObject rspJson);
        boolean onJSONError(JSONCommand cmd);
        void onJSONListViewStateChange(JSONListViewBase listView, boolean isLoading, int itemCount);
        boolean checkOnRefresh();
        boolean needPauseAPICommand(JSONCommand cmd);
    }

    public JSONListViewBase(Context context) {
        super(context);
        initControls();
    }

    public JSONListViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    /**
     * The adapter reads listItems directly, so every change to the list must be followed by the
     * matching notify call, as the item methods below do.
     */
    public void setJSONListEventListener(JSONListViewEvent l) {
        listener = l;
        adapter = new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return listener.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                listener.onBindViewHolder(holder, position, listItems.get(position));
                int itemCount = getItemCount();
                // Only pages forward when the last response gave a positive cursor and no request
                // is pending; sendRequest(prevUid) keeps that cursor for the next page.
                if (prevUid > 0 && jsonCommand == null) {
                    itemCount -= preloadThreshold;
                    if (position > itemCount) {
                        sendRequest(prevUid);
                    }
                }
            }

            @Override
            public int getItemViewType(int position) {
                T item = listItems.get(position);
                return listener.getItemViewType(JSONListViewBase.this, position, item);
            }

            @Override
            public int getItemCount() {
                return listItems.size();
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Detaching cancels any request, so re-attaching reloads from the top.
        if (jsonCommand == null) {
            reloadList();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cancelRequest();
        // Discarding the held result keeps a later resumePausedCommand from applying it to a
        // detached view.
        pausedCommand = null;
    }

    public void reloadList() {
        // Does nothing before a listener is set or while a request runs, so repeated calls don't
        // stack requests.
        if (jsonCommand != null || listener == null)
            return;
        lastReloadTime = SystemClock.elapsedRealtime();
        sendRequest(0);
    }

    protected void initControls() {
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        swipeRefreshLayout.addView(listView);
        swipeRefreshLayout.setOnRefreshListener(this);

        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void cancelRequest() {
        if (jsonCommand == null)
            return;
        jsonCommand.cancel();
        jsonCommand = null;
    }

    protected void sendRequest(int nextUID) {
        if (jsonCommand != null)
            return;

        // Only a full reload (cursor 0) shows the refresh spinner; page loads run without it.
        if (nextUID == 0)
            swipeRefreshLayout.setRefreshing(true);
        // onCommandCompleted later reads this value to tell a reload (0) from a page append.
        prevUid = nextUID;
        jsonCommand = listener.getAPICommand(this, prevUid);
        jsonCommand.setOnCommandResult(this);
        jsonCommand.execute();
        listener.onJSONListViewStateChange(this, true, listItems.size());

        // With bForce false the empty view is always hidden while loading.
        updateEmptyView(false);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void removeItem(T item)
    {
        // Removes the first element equal to item, using its index for the adapter notification.
        final int itemIndex = listItems.indexOf(item);
        listItems.remove(itemIndex);
        adapter.notifyItemRemoved(itemIndex);
    }

    public void insertItem(T item, int index)
    {
        // index must lie within 0 to size, as ArrayList.add requires.
        listItems.add(index, item);
        adapter.notifyItemInserted(index);
    }

    public void scrollToTop() {
        if (adapter == null || listItems.size() <= 0)
            return;
        listView.scrollToPosition(0);
    }

    public void addItem(T item) {
        int pos = listItems.size();
        listItems.add(item);
        adapter.notifyItemInserted(pos);
    }

    public void resumePausedCommand() {
        if (pausedCommand == null)
            return;
        // Since cmd equals pausedCommand here, the pause check is skipped and the result is
        // applied; the field is cleared only afterwards.
        onCommandCompleted(pausedCommand);
        pausedCommand = null;
    }

    @Override
    public void onCommandCompleted(Command command) {
        JSONCommand cmd = (JSONCommand) command;

        // A deferred result stays stored and jsonCommand stays set, so no new request starts until
        // it is replayed.
        if (cmd != pausedCommand && listener.needPauseAPICommand(cmd)) {
            pausedCommand = cmd;
            return;
        }

        swipeRefreshLayout.setRefreshing(false);
        // Clearing the request before handling lets listener callbacks below start a new one.
        jsonCommand = null;
        if (cmd.getErrorCode() != 0) {
            listener.onJSONError(cmd);
            // On error the list is cleared and the empty view forced visible.
            handleEmptyState();
        }
        else {
            // prevUid still holds the cursor this request was sent with; 0 means the rows are
            // replaced instead of extended.
            boolean isReload = (prevUid == 0);
            if (isReload) {
                listItems.clear();
                adapter.notifyDataSetChanged();
            }

            JSONObject body = cmd.getBody();
            JSONArray itemArray = listener.parseItems(this, body, prevUid);
            // The next cursor is read after parseItems, which still receives the request's cursor.
            prevUid = listener.getPrevUid(this, body);

            if (itemArray != null && itemArray.length() > 0) {
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemData = JSONUtil.getJsonObject(itemArray, i);
                    T newItem = parseItemData(itemData);
                    // A null item from the subclass is skipped, so rows added can be fewer than
                    // the array length.
                    if (newItem != null) {
                        listItems.add(newItem);
                        adapter.notifyItemInserted(listItems.size()-1);
                    }
                }
            }

            if (isReload) {
                listView.scrollToPosition(0);
            }

            // Empty only when the listener returned a cursor of -1 and no rows exist; a response
            // with no items but another cursor leaves the empty view hidden.
            isEmpty = (prevUid == -1 && adapter.getItemCount() == 0);
            if (isEmpty) {
                handleEmptyState();
            }
        }
        listener.onJSONListViewStateChange(this, false, listItems.size());

        // Cancels only if jsonCommand refers to this very command; a different command started by
        // a callback is left running.
        if (jsonCommand == cmd)
            cancelRequest();
    }

    public void handleEmptyState()
    {
        // 빈화면일 때는 기존 목록을 제거한다
        if (adapter != null) {
            listItems.clear();
            adapter.notifyDataSetChanged();
        }
        updateEmptyView(true);
    }

    void updateEmptyView(boolean bForce) {
        if (emptyView == null)
            return;
        // The empty view appears only when forced and no rows remain.
        boolean show = (bForce && listItems.size() == 0);
        emptyView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Returning null drops that entry from the list.
     */
    protected abstract T parseItemData(JSONObject json);

    @Override
    public void onRefresh() {
        // Within 2000 ms of the last reload, a pull on an idle, non-empty list does not reload; a
        // DelayedCommand(100) instead calls finishDelayedRefresh to release the spinner.
        if (jsonCommand == null && !isEmpty) {
            // 마지막 갱신 시간에서 2초가 지나기 전에 refresh가 불리는 경우에는
            // 바로 리프레시 하지 않고 SwipeRefreshLayout을 잠시후에 방출한다.
            long timeElapsed = SystemClock.elapsedRealtime() - lastReloadTime;
            if (timeElapsed < 2000) {
                DelayedCommand delayedCommand = new DelayedCommand(100);
                delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        finishDelayedRefresh();
                    }
                });
                delayedCommand.execute();
                return;
            }
        }

        if (listener == null)
            return;

        // The listener vetoes the reload by returning true.
        if (listener.checkOnRefresh())
            return;
        reloadList();
    }

    void finishDelayedRefresh() {
        // If a reload began meanwhile, its completion stops the spinner instead.
        if (jsonCommand != null)
            return;
        swipeRefreshLayout.setRefreshing(false);
        scrollToTop();
    }

    /**
     * Row holder type that the listener creates and binds.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItemData(int position, Object data);
    }
}
