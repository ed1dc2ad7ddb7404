// Stand-in for the Persona.ly SDK's CampaignCache: an in-memory queue of up to three campaigns; nothing is stored on disk.
package ly.persona.sdk;

import java.util.ArrayList;
import java.util.List;

final class CampaignCache {
    private final List<CampaignEntity.CampaignItem> items = new ArrayList<>();

    static boolean hasCampaigns() { return false; }
    static boolean shouldPreload() { return false; }

    synchronized boolean hasFreeSlot() { return items.size() < 3; }

    synchronized List<String> getCachedIds() {
        List<String> ids = new ArrayList<>();
        for (CampaignEntity.CampaignItem item : items) ids.add(item.id);
        return ids;
    }

    synchronized boolean contains(CampaignEntity.CampaignItem item) { return getCachedIds().contains(item.id); }
    boolean isStored(CampaignEntity.CampaignItem item) { return false; }
    void store(CampaignEntity.CampaignItem item) { }
    synchronized void add(CampaignEntity.CampaignItem item) { items.add(item); }
    synchronized CampaignEntity.CampaignItem getCurrent() { return items.isEmpty() ? null : items.get(0); }
    synchronized void removeCurrent() { if (!items.isEmpty()) items.remove(0); }
    synchronized void clear() { items.clear(); }
}
