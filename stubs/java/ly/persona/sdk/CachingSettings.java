// Stand-in for the Persona.ly SDK's CachingSettings.
package ly.persona.sdk;

final class CachingSettings {
    private static boolean autoCaching;

    static boolean isAutoCaching() { return autoCaching; }
    static void setAutoCaching(boolean value) { autoCaching = value; }
}
