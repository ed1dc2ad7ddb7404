// Stand-in for the Persona.ly SDK's CampaignPlayableActivity: plain; never reached, since no campaign is ever cached locally.
package ly.persona.sdk;

import android.app.Activity;

public class CampaignPlayableActivity extends Activity { }
