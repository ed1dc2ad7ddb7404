// Stand-in for the Persona.ly SDK's NativeAdListener: adds the native data and layout callbacks.
package ly.persona.sdk.listener;

import java.util.List;

import ly.persona.sdk.NativeAdLayout;
import ly.persona.sdk.model.NativeDataSet;

public class NativeAdListener extends AdListener {
    public void onNativeDataSetLoaded(List<NativeDataSet> dataSets) { }
    public void onNativeAdLayoutPopulated(NativeAdLayout layout) { }
}
