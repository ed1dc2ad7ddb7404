// Stand-in for the Persona.ly SDK's CampaignDownloader: downloads nothing (no outside host), so nothing gets cached.
package ly.persona.sdk;

import java.util.UUID;

final class CampaignDownloader {
    static boolean downloadPlayable(CampaignEntity.CampaignItem item) { return false; }
    static boolean downloadVideo(CampaignEntity.CampaignItem item) { return false; }
    static void cache(NativeEntity.Item item) { }
    static String generateKey() { return UUID.randomUUID().toString(); }
    static boolean download(String key, PopupOffer offer) { return false; }
}
