// Stand-in for the Persona.ly SDK's Host: its ad service, at the config setting AdServerUrl (every run points it at
// this machine, whose game server stand-in answers it), else at the game server's own address.
package ly.persona.sdk;

import app.util.PrefUtil;

import com.qualavik.mylittlepet.global.Constants;

enum Host {
    PERSONA("persona");

    final String path;

    Host(String path) { this.path = path; }

    String base() {
        return PrefUtil.getConfigString(Personaly.getContext(), "AdServerUrl", Constants.getServerUrl()) + path;
    }
}
