// Stand-in for the Persona.ly SDK's CampaignDownloader: fetches an ad's media from its ad service (Host) into the
// app's cache, so that it shows from there.
package ly.persona.sdk;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

final class CampaignDownloader {
    /** The file at url, saved as cache/persona/<name>; null when it can't be had. */
    static File save(String url, String name) {
        try {
            byte[] body = url == null ? null : HttpClient.get(url);
            if (body == null) return null;
            File f = new File(Personaly.getContext().getCacheDir(), "persona/" + name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(body);
            }
            return f;
        } catch (Exception e) {
            Logger2.error("download " + url, e);
            return null;
        }
    }

    static boolean downloadPlayable(CampaignEntity.CampaignItem item) {
        File f = save(item.assetUrl, "campaign_" + item.id + ".html");
        if (f != null) item.playableUrl = Uri.fromFile(f).toString();
        return f != null;
    }

    static boolean downloadVideo(CampaignEntity.CampaignItem item) {
        File f = save(item.videoUrl, "campaign_" + item.id);
        if (f != null) item.videoPath = f.getPath();
        return f != null;
    }

    static void cache(NativeEntity.Item item) {
        File f = save(item.iconUrl, "icon_" + item.impressionId);
        if (f != null) item.iconPath = Uri.fromFile(f).toString();
        item.preCached = f != null;
    }

    static String generateKey() { return UUID.randomUUID().toString(); }

    /** The popup's page into the cache under the key; the offer then shows it from there. */
    static boolean download(String key, PopupOffer offer) {
        File f = save(offer.ad.url, "popup_" + key + ".html");
        if (f != null) offer.ad.url = Uri.fromFile(f).toString();
        return f != null;
    }
}
