// Stand-in for the Persona.ly SDK's offer wall screen: no offers are held locally, so it reports no ad and closes.
package ly.persona.sdk;

import android.app.Activity;
import android.os.Bundle;

import ly.persona.sdk.model.PersonaError;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OfferWallAd.get(getIntent().getStringExtra(OfferWallAd.TAG)).reportError(PersonaError.create(4, PersonaError.NO_ADVERTISE));
        finish();
    }
}
