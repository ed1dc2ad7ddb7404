// Stand-in for the Persona.ly SDK's NativeAdActivity: plain; never reached, since no campaign is ever cached locally.
package ly.persona.sdk;

import android.app.Activity;

public class NativeAdActivity extends Activity { }
