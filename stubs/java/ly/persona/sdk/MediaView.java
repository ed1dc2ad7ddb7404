// Stand-in for the Persona.ly SDK's MediaView: plain; there is no local media to play.
package ly.persona.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;

public class MediaView extends FrameLayout {
    public interface VideoListener { void onVideoFinished(); }

    public MediaView(Context context) { super(context); }
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setVideoListener(VideoListener listener) { }
    public void setData(NativeDataSet data, NativeAdConfig config) { }
    public void show() { }
}
