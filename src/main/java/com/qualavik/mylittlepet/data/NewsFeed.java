/*
 * Keeps one news feed, identified by key and url, refreshed in the background and read one item at
 * a time. A refresh is a chain of commands that all report to onCommandCompleted, told apart by
 * tag. The steps are an HTTP fetch (1), then a threaded parse of the entry-based XML (2), and on
 * any failure a delay (3) after which the fetch restarts. currentCommand holds whichever step is
 * running, so canRequest refuses while a fetch, parse or retry wait is active. A successful parse
 * saves through NewsManager.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.SimpleHttpCommand;
import app.pattern.ThreadCommand;
import app.util.Logger;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.global.AppInfo;

import com.qualavik.mylittlepet.global.NewsManager;

import java.util.ArrayList;

public class NewsFeed implements Command.OnCommandCompletedListener {
    public String key;
    public String url;
    public long lastUpdateDate = 0;
    public int currentIndex = 0;
    public ArrayList<FeedItem> feedItems;

    /**
     * Failed attempts since the last success; it lengthens the retry delay and resets only after a
     * good parse.
     */
    int retryCount;
    Command currentCommand;

    public NewsFeed(String key, String url) {
        this.key = key;
        this.url = url;
        this.retryCount = 0;
    }

    public void loadFromBundle(Bundle b) {
        lastUpdateDate = b.getLong("lud");
        // The index is stored as a long and narrowed back to int.
        currentIndex = (int) b.getLong("ci");
        feedItems = b.getParcelableArrayList("fi");
    }

    public void saveToBundle(Bundle b) {
        b.putLong("lud", lastUpdateDate);
        b.putLong("ci", currentIndex);
        b.putParcelableArrayList("fi", feedItems);
    }

    public boolean canRequest(long curTime) {
        if (currentCommand != null)
            return false;
        long diff = curTime - lastUpdateDate;
        // A refresh is due when there is nothing to show or 14,400,000 ms have passed since the
        // last successful parse.
        return feedItems == null || feedItems.size() == 0 || diff >= 4 * 60 * 60 * 1000;    // 4시간마다 갱신
    }

    public FeedItem getNext() {
        // Advances before reading, so the first call after a load returns index 1, and with 3
        // items and index 2 it wraps to 0; feedItems must be non-null and non-empty or this
        // throws.
        currentIndex = (currentIndex + 1) % feedItems.size();
        return feedItems.get(currentIndex);
    }

    public void startReqeust() {
        // 비동기 통신으로 목록을 읽어옴
        stopRequest();   // 이전 작업이 있었다면 중지

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed StartRequest : " + key);

        // The feed host is the config setting "NewsServerUrl" when set, so that a run can point it at this machine.
        String base = PrefUtil.getConfigString(AppInfo.getInstance().getContext(), "NewsServerUrl", null);
        // With an override, only the last path segment of url is appended to base, e.g. a url
        // ending in /top.xml gives base + "top.xml".
        SimpleHttpCommand cmd = new SimpleHttpCommand(base == null ? url : base + url.substring(url.lastIndexOf('/') + 1));
        currentCommand = cmd;
        cmd.setTag(1);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    public void stopRequest() {
        if (currentCommand != null) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed CancelRequest : " + key);
            // Cancelling and clearing the reference lets canRequest accept a new request.
            currentCommand.cancel();
            currentCommand = null;
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        switch (cmd.getTag()) {
            case 1:
                onHttpResult((SimpleHttpCommand) cmd);
                break;
            case 2:
                onParseResult((FeedParseCommand) cmd);
                break;
            case 3:
                // The retry delay has elapsed, so the whole fetch starts over.
                startReqeust();
                break;
        }
    }

    void onHttpResult(SimpleHttpCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            // Any nonzero error code from the fetch goes to the delayed retry rather than the
            // parser.
            retryRequest();
            return;
        }

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed ParseRequest : " + key);

        FeedParseCommand fcmd = new FeedParseCommand(cmd.getResult());
        currentCommand = fcmd;
        fcmd.setTag(2);
        fcmd.setOnCommandResult(this);
        fcmd.execute();
    }

    void retryRequest() {
        retryCount++;
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed RetryRequest : " + key + "(" + retryCount + ")");

        // The delay grows linearly with the failure count: 60,000 ms after the first failure,
        // 180,000 ms after the third.
        DelayedCommand cmd = new DelayedCommand(retryCount * 60 * 1000L);
        currentCommand = cmd;
        cmd.setTag(3);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void onParseResult(FeedParseCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed Parse Error : " + key);
            retryRequest();
            return;
        }

        // Clearing currentCommand ends the chain so canRequest can allow the next refresh.
        currentCommand = null;
        retryCount = 0;
        feedItems = cmd.getResult();
        if (Logger.canLog) {
            for (int i = 0; i < feedItems.size(); i++) {
                FeedItem fi = feedItems.get(i);
                Logger.writeLog(Logger.TAG_LIFECYCLE, String.format("Feed Item(%d) : %s", i, fi.toString()));
            }
        }
        // Stamped only after a successful parse; canRequest measures its four-hour window from
        // this value.
        lastUpdateDate = System.currentTimeMillis();
        NewsManager.getInstance().saveToFile();
    }

    /**
     * Wraps parseFeed in a ThreadCommand and maps a null result to error code 1, which
     * onParseResult treats as a failure.
     */
    class FeedParseCommand extends ThreadCommand {
        ArrayList<FeedItem> items;
        String xmlText;

        public FeedParseCommand(String xmlText) {
            this.xmlText = xmlText;
        }

        @Override
        public void handleCommand() {
            items = parseFeed(xmlText);
            if (items == null)
                errorCode = 1;
            else
                errorCode = 0;
        }

        public ArrayList<FeedItem> getResult() {
            return items;
        }
    }

    /**
     * Scans by plain string search rather than an XML parser, cutting out each <entry ... </entry
     * span and reading its title, updated text and link href. Entries missing a title or updated
     * value are dropped, and href may be null. A feed with no usable entries returns null so the
     * caller retries.
     */
    ArrayList<FeedItem> parseFeed(String xmlText) {
        ArrayList<FeedItem> items = new ArrayList<FeedItem>();
        int idx = 0;

        while ((idx = xmlText.indexOf("<entry", idx)) != -1) {
            // Skips the 6 characters of "<entry" so the next search starts inside the entry.
            idx += 6;
            int endIdx = xmlText.indexOf("</entry", idx);
            if (endIdx == -1)
                break;

            String entry = xmlText.substring(idx, endIdx);

            String title = extractTagContent(entry, "<title");
            String updateTime = extractTagContent(entry, "<updated");
            String href = extractAttribute(entry, "<link", "href=\"");   // 뉴스의 URL 추출

            if (title != null && updateTime != null) {
                FeedItem item = new FeedItem(title, updateTime, href);
                items.add(item);
            }

            // Skips the 7 characters of "</entry"; an entry with no closing tag ends the scan and
            // keeps the items found so far.
            idx = endIdx + 7;
        }

        if (items.size() == 0)
            return null;

        return items;
    }

    // tag 속의 지정한 attribute 의 값을 가져옴
    // 예를들어 <link href="http://xxx.yyy.zzz" 였다면 href 가 주어졌을 때 http://xxx.yyy.zzz 를 얻어냄
    String extractAttribute(String entry, String tagName, String attrName) {
        int tagIdx = entry.indexOf(tagName);
        if (tagIdx == -1)
            return null;

        // Returns null if the tag, the attribute or its closing quote is absent.
        int valueIdx = entry.indexOf(attrName, tagIdx + tagName.length());
        if (valueIdx == -1)
            return null;
        valueIdx += attrName.length();
        int endValueIdx = entry.indexOf('\"', valueIdx);
        if (endValueIdx == -1)
            return null;
        String valueString = entry.substring(valueIdx, endValueIdx).trim();
        return unescapeXml(valueString);
    }

    String extractTagContent(String entry, String tagName) {
        int startIdx = entry.indexOf(tagName);
        if (startIdx == -1)
            return null;

        // Content runs from the tag's '>' to the next '<', so any markup inside cuts it short.
        // E.g. <title type="text">A &amp; B</title> gives "A & B".
        int tagEndIdx = entry.indexOf('>', startIdx + tagName.length());
        if (tagEndIdx == -1)
            return null;
        int endIdx = entry.indexOf('<', tagEndIdx + 1);
        if (endIdx == -1)
            return null;
        String content = entry.substring(tagEndIdx + 1, endIdx).trim();
        return unescapeXml(content);
    }

    String unescapeXml(String text) {
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&apos;", "'")
                .replace("&quot;", "\"")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                ;
    }
}
