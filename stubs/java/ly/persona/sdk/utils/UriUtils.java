// Stand-in for the Persona.ly SDK's utils.UriUtils: the same as util.UriUtils (the SDK files import both packages).
package ly.persona.sdk.utils;

public class UriUtils extends ly.persona.sdk.util.UriUtils { }
