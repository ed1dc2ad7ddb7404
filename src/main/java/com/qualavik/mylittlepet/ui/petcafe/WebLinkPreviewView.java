/*
 * Displays a link preview card for a URL, using a static URL-to-preview map shared by all
 * instances. setUrl shows a cached preview at once. Otherwise it shows the bare URL and runs a
 * WebLinkCommand whose completion caches and displays the result. stopLoad marks the pending
 * command so its callback does nothing, and it runs on every setUrl and on detach so stale results
 * never repaint a reused view. Clicks on the cover view are forwarded to the registered listener.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

public class WebLinkPreviewView extends FrameLayout {
    /**
     * Entries are never removed here, and failed loads are not stored, so a later setUrl for the
     * same URL retries.
     */
    static HashMap<String, LinkCache> linkCacheMap = new HashMap<>();
    String url;
    TextView titleView;
    TextView descView;
    TextView domainView;
    View.OnClickListener clickListener;

    WebLinkCommand loadCommand;
    public WebLinkPreviewView(Context context) {
        super(context);
        initViews();
    }

    public WebLinkPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setOnLinkClick(View.OnClickListener l) {
        clickListener = l;
    }

    public String getUrl() {
        return url;
    }

    void initViews() {
        View animView = ControlUtil.safeInflate(getContext(), R.layout.view_web_preview, null);
        this.addView(animView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = (TextView)animView.findViewById(R.id.tv_title);
        descView = (TextView)animView.findViewById(R.id.tv_desc);
        domainView = (TextView)animView.findViewById(R.id.tv_domain);

        animView.findViewById(R.id.view_cover).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The listener receives this preview view rather than the inner cover, so it
                    // can call getUrl.
                    clickListener.onClick(WebLinkPreviewView.this);
                }
            }
        });
    }

    public void setUrl(String url) {
        // Stopping first guarantees the previous URL's callback cannot overwrite the new content.
        stopLoad();

        this.url = url;
        if (TextUtil.isEmpty(url)) {
            showEmpty();
            return;
        }
        LinkCache cache = linkCacheMap.get(url);
        if (cache == null) {
            showEmpty();
            loadCommand = new WebLinkCommand(url);
            // Tag 1 marks the command as live; stopLoad flips it to 0.
            loadCommand.setTag(1);
            loadCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (command.getTag() == 0)  // stopped
                        return;
                    LinkCache cache = ((WebLinkCommand)command).getResult();
                    if (cache != null) {
                        // This key matches the command's URL because changing the URL always stops
                        // the old command first.
                        linkCacheMap.put(WebLinkPreviewView.this.url, cache);
                        showCache(cache);
                    } else {
                        showEmpty();
                    }
                }
            });
            loadCommand.execute();
        } else {
            showCache(cache);
        }
    }

    public void stopLoad() {
        if (loadCommand != null) {
            loadCommand.setTag(0);      // completion callback ignores the result
            loadCommand = null;
        }
    }

    void showCache(LinkCache cache) {
        // With neither title nor description, the card looks like the empty state but keeps the
        // image.
        if (TextUtil.isEmpty(cache.title) && TextUtil.isEmpty(cache.desc)) {
            titleView.setText("");
            descView.setText(url);
        } else {
            titleView.setText(cache.title);
            descView.setText(cache.desc);
        }
        domainView.setText(getUrlDomain());
        // set icon
        SimpleDraweeView iconView = (SimpleDraweeView)findViewById(R.id.iv_web_preview);
        ControlUtil.setPhotoImageView(iconView, cache.imageUrl);
    }

    String getUrlDomain() {
        if (url == null)
            return "";
        try {
            Uri uri = Uri.parse(url);
            // Returns null for URIs without a host, such as relative paths.
            return uri.getHost();
        } catch (Throwable e) {
        }
        return "";
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A load stopped on detach is neither displayed nor cached.
        stopLoad();
    }

    /**
     * Placeholder state: it shows the URL as the description, shows its host, and clears the icon.
     */
    void showEmpty() {
        titleView.setText("");
        descView.setText(url);
        domainView.setText(getUrlDomain());

        // set icon
        SimpleDraweeView iconView = (SimpleDraweeView)findViewById(R.id.iv_web_preview);
        ControlUtil.setPhotoImageView(iconView, null);
    }
}
