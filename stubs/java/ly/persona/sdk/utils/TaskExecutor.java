// Stand-in for the Persona.ly SDK's utils.TaskExecutor: the same as util.TaskExecutor (the SDK files import both packages).
package ly.persona.sdk.utils;

public class TaskExecutor extends ly.persona.sdk.util.TaskExecutor { }
