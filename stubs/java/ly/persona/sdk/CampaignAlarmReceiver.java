// Stand-in for the Persona.ly SDK's CampaignAlarmReceiver: schedules no re-caching alarm.
package ly.persona.sdk;

final class CampaignAlarmReceiver {
    static void schedule(boolean failed) { }
    static void cancel() { }
}
