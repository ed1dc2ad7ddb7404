// Stand-in for the Persona.ly SDK's NativeAdLayout: the views a native ad is bound into (implemented by a View).
package ly.persona.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ly.persona.sdk.model.NativeAdConfig;

public interface NativeAdLayout {
    MediaView getMediaView();
    NativeAdConfig getNativeAdConfig();
    ImageView getIconImageView();
    TextView getTitleTextView();
    TextView getDescriptionTextView();
    TextView getAppDeveloperTextView();
    RatingBar getRatingBar();
    TextView getReviewsTextView();
    View getCallToActionView();
    View getPrivacyPolicyView();
}
