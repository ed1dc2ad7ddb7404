/*
 * Fetches a web page and builds a preview of its title, description and image URL, which getResult
 * returns once handleCommand has run. Open Graph meta tags are read first. If there is no
 * og:title, the document title is used instead, and URLs containing "youtu" with no image also get
 * a JSON blob embedded in the page parsed. If there is still no image, the first .ico favicon is
 * downloaded and decoded, and its widest frame is saved as a PNG whose file URI becomes the image.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.graphics.Bitmap;
import android.net.Uri;

import app.pattern.ThreadCommand;
import app.util.FileUtil;

import com.qualavik.mylittlepet.global.Constants;

import elmevik.ico4a.codec.ico.ICODecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebLinkCommand extends ThreadCommand {
    String url;
    /**
     * Stays null if the fetch fails or no title, description or image is found.
     */
    LinkCache result;
    public WebLinkCommand(String url) {
        this.url = url;
    }

    @Override
    public void handleCommand() {
        String title = null;
        String desc = null;
        String imgurl = null;
        Document doc = null;

        try {
            // Any connection, HTTP or 10-second timeout failure ends the command here, leaving
            // result null.
            doc = Jsoup.connect(url).userAgent("curl/7.43.0").header("Accept", "*/*").timeout(10000).get();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        // Matches every meta tag whose property starts with "og:". If a property repeats, the last
        // match wins because later ones overwrite.
        Elements elements = doc.select("meta[property^=og:]");
        for (int i = 0; i < elements.size(); i++) {
            Element el = elements.get(i);
            String prop = el.attr("property");
            if ("og:image".equals(prop)) {
                imgurl = el.attr("content");
            } else if ("og:description".equals(prop)) {
                desc = el.attr("content");
            } else if ("og:title".equals(prop)) {
                title = el.attr("content");
            }
        }
        if (title == null) {
            title = doc.title();
            // This fallback runs only when the page had neither og:title nor og:image.
            if (imgurl == null && url.contains("youtu")) {
                String html = doc.toString();
                int i = html.indexOf("var bootstrap_data = \")]");
                if (i != -1) {
                    // The JSON spans from the first '{' after the marker through the '}' just
                    // before the closing quote and semicolon. For example, {\"a\":1}"; yields
                    // {\"a\":1}, which becomes {"a":1} after unescaping.
                    int ps = html.indexOf('{', i);
                    if (ps != -1) {
                        int pe = html.indexOf("}\";", ps);
                        if (pe != -1) {
                            String json = html.substring(ps, pe + 1);
                            // Escaped quotes are turned back into plain quotes before doubled
                            // backslashes are collapsed, so the JavaScript string-literal text can
                            // be parsed as JSON.
                            json = json.replace("\\\"", "\"");
                            json = json.replace("\\//", "/");
                            json = json.replace("\\n", "n");
                            json = json.replace("\\\\", "\\");
                            // A missing key throws JSONException, which is only logged. A title or
                            // image already assigned before the failing lookup is kept.
                            try {
                                JSONObject obj = new JSONObject(json);
                                obj = obj.getJSONObject("content");
                                JSONObject video = obj.getJSONObject("video");
                                title = video.getString("title");
                                imgurl = video.getString("thumbnail_for_watch");
                                if (imgurl != null) {
                                    imgurl = imgurl.replace("\\/", "/");
                                    if (imgurl.startsWith("//"))
                                        imgurl = "http:" + imgurl;
                                }
                                // The description is the text of the first run in the first entry
                                // of contents.
                                obj = obj.getJSONObject("video_main_content");
                                JSONArray arr = obj.getJSONArray("contents");
                                obj = arr.getJSONObject(0);
                                obj = obj.getJSONObject("description");
                                arr = obj.getJSONArray("runs");
                                obj = arr.getJSONObject(0);
                                desc = obj.getString("text");
                                if (desc != null) {
                                    desc = desc.replace("\\\"", "\"");
                                    desc = desc.replace("\\//", "/");
                                    desc = desc.replace("\\n", "n");
                                    desc = desc.replace("\\\\", "\\");
                                    desc = desc.replace("\\/", "/");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // The favicon fallback accepts only .ico links.
        if (imgurl == null) {       // none of site image found, find favicon
            Element head = doc.head();
            // The regex finds hrefs containing ".ico" anywhere. Only the first match is tried, and
            // the check below then requires it to end in ".ico".
            Elements faviconSelect = head.select("link[href~=.*\\.ico]");
            if (faviconSelect != null && faviconSelect.size() > 0) {
                String favicon = faviconSelect.first().attr("href");
                if (favicon != null && favicon.toLowerCase().endsWith(".ico")) {
                    if (favicon.startsWith("//"))
                        favicon = "http:" + favicon;
                    String localPath = Constants.getNewPhotoFilename(true, ".ico");
                    if (FileUtil.downloadUrl(favicon, localPath, null)) {
                        List<Bitmap> iconList;
                        try {
                            iconList = ICODecoder.read(new File(localPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            iconList = null;
                        }
                        // The strict comparison keeps the first of equally wide frames. For widths
                        // 16, 32, 32 the first 32-pixel bitmap is chosen.
                        if (iconList != null) { // select highest resolution image
                            Bitmap bestBitmap = null;
                            for (Bitmap src : iconList) {
                                if (bestBitmap == null || src.getWidth() > bestBitmap.getWidth())
                                    bestBitmap = src;
                            }
                            if (bestBitmap != null) {
                                // If saving fails, this is an empty string rather than null, so a
                                // result is still created below.
                                imgurl = saveBitmapToUri(bestBitmap, Constants.getNewPhotoFilename(true, ".png"));
                            }
                        }
                        // remove the downloaded .ico file
                        FileUtil.deleteFile(localPath);
                    }
                }
            }
        }
        // One non-null field is enough to produce a result.
        if (title != null || desc != null || imgurl != null) {
            result = new LinkCache(title, desc, imgurl);
        }
    }

    public LinkCache getResult() {
        return result;
    }

    /**
     * Returns a file URI string for the written PNG, or an empty string if the bitmap is null or
     * writing fails. The stream is closed again after the try so it is also released when compress
     * or close throws.
     */
    String saveBitmapToUri(Bitmap bm, String localPath)
    {
        if (bm == null)
            return "";
        File file = new File(localPath);
        FileOutputStream fos = null;
        String uri;

        try {
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            uri = Uri.fromFile(file).toString();
        } catch (Throwable e) {
            uri = "";
        }
        FileUtil.safeCloseOutputStream(fos);
        return uri;
    }
}
