// Stand-in for the Persona.ly SDK's Host: a local base address; nothing requests it.
package ly.persona.sdk;

enum Host {
    PERSONA("http://localhost");

    final String base;

    Host(String base) { this.base = base; }
}
