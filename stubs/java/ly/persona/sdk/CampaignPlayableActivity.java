// Stand-in for the Persona.ly SDK's playable campaign screen: shown as the campaign screen shows its campaign.
package ly.persona.sdk;

public class CampaignPlayableActivity extends CampaignVideoActivity { }
