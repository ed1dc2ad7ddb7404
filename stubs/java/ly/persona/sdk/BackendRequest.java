// Stand-in for the Persona.ly SDK's BackendRequest (a logged request; only its type is used).
package ly.persona.sdk;

final class BackendRequest { }
