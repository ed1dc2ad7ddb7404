// Stand-in for the Persona.ly SDK's CanViewCallback.
package ly.persona.sdk.model;

public interface CanViewCallback {
    void canView(boolean canView);
}
