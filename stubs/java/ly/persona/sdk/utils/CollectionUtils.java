// Stand-in for the Persona.ly SDK's utils.CollectionUtils: the same as util.CollectionUtils (the SDK files import both packages).
package ly.persona.sdk.utils;

public class CollectionUtils extends ly.persona.sdk.util.CollectionUtils { }
