// Stand-in for the Persona.ly SDK's JsonResponse: the status part of a backend answer.
package ly.persona.sdk;

import org.json.JSONObject;

class JsonResponse {
    String status;
    int responseCode;

    void parseBase(JSONObject json) { status = json.optString("status"); }
}
