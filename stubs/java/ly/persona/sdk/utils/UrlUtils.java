// Stand-in for the Persona.ly SDK's utils.UrlUtils: the same as util.UrlUtils (the SDK files import both packages).
package ly.persona.sdk.utils;

public class UrlUtils extends ly.persona.sdk.util.UrlUtils { }
