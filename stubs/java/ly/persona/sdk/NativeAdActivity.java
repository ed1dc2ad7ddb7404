// Stand-in for the Persona.ly SDK's native ad click-through: opens the advertised app's store page and closes.
package ly.persona.sdk;

import android.app.Activity;
import android.os.Bundle;

import ly.persona.sdk.util.UrlUtils;

public class NativeAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UrlUtils.openPlayStore(this, getIntent().getStringExtra("appId"));
        finish();
    }
}
