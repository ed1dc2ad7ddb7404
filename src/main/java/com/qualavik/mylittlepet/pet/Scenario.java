/*
 * Describes one scenario rule: an id, filters on modes, packages, events, event parameters, hours,
 * pre-actions and object states, and the ScenarioAction list to run. The JSON constructor maps
 * empty filter strings, and for five of them also "all", to null, so each isDefault and has method
 * is a null or empty-array test on one field. Callers pair the canApply methods with an ObjControl
 * that reports named states. canApplyEventsParams also records the parameter it matched for
 * getSelectedEventParam. writeToParcel and restoreFromParcel move the same fields in the same
 * order, turning arrays into comma strings.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.global.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scenario implements Parcelable {
	String scenarioId;
	String name;
	String applyModes;
	String packages;
	String events;
	String eventsParam;
	/**
	 * Set only as a side effect of a successful canApplyEventsParams, and left unchanged when that
	 * call fails. It is not written to the parcel, so a restored copy starts with null.
	 */
	String selectedEventParam;
	String applyTime;
	String goNext[];
	String preActions;
	String states[];
	String ignoreStates[];
	String scenarioStates[];
	/**
	 * Chance out of 100 that canIgnore skips the scenario at random; 0 turns that roll off.
	 */
	float ignorePercent;
	String stateAction;
	String uiCmd;
	
	/**
	 * Changed only through setCompleted. It is not written to the parcel, so a restored copy
	 * starts as false.
	 */
	boolean completed;
	
	ScenarioAction actions[];
	
	public String getSelectedEventParam()
	{
		return selectedEventParam;
	}
	
	@Override
	public String toString() {
		String desc = "id : "+scenarioId;
		if (!TextUtil.isEmpty(name))
			desc += ", name : "+name;
		if (events != null)
			desc += ", events : "+events;
		if (eventsParam != null)
			desc += ", eventsParam : "+eventsParam;
		if (applyModes != null)
			desc += ", applyModes : "+applyModes;
		if (applyTime != null)
			desc += ", time : "+applyTime;
		if (preActions != null)
			desc += ", preActions : "+preActions;
		if (states.length > 0)
			desc += ", state : "+TextUtil.getCommaStringForArray(states);
		if (ignoreStates.length > 0)
			desc += ", ignore : "+TextUtil.getCommaStringForArray(ignoreStates);
		if (goNext.length > 0)
			desc += ", goNext : "+TextUtil.getCommaStringForArray(goNext);
		if (actions != null && actions.length > 0)
		{
			desc += ", actions : ";
			for (int i=0; i<actions.length; i++)
			{
				ScenarioAction action = actions[i];
				if (i == 0)
					desc += action.toString();
				else
					desc += "|" + action.toString();
			}
		}
		if (packages != null)
			desc += ", package : "+packages;
		if (scenarioStates.length > 0)
			desc += ", scenarioState : "+TextUtil.getCommaStringForArray(scenarioStates);
		if (stateAction != null)
			desc += ", stateAction : "+stateAction;
		if (uiCmd != null)
			desc += ", uiCmd : "+uiCmd;
		
		
		return desc;
	}

	public Scenario(JSONObject json) throws JSONException {
		// getString throws JSONException when "sid" is missing, so every scenario needs an id. The
		// id is then set as the last error, so a failure later in parsing leaves it there; the
		// closing setLastError(null) runs only on success.
		scenarioId = json.getString("sid");
		ObjResManager.getInstance().setLastError("Scenario : "+scenarioId);
		name = JSONUtil.getJsonString(json, "name");
		String nexts = JSONUtil.getJsonString(json, "goNext", null);
		goNext = TextUtil.getStringArrayForCommadString(nexts);
		applyModes = JSONUtil.getJsonString(json, "modes");
		// "all" and empty both collapse to null. The canApply methods read null as unrestricted
		// for modes, packages and time, and as no match for events, eventsParam and preActions.
		if (applyModes != null && ("all".equals(applyModes) || applyModes.length() == 0))
			applyModes = null;
		packages = JSONUtil.getJsonString(json, "packages");
		if (packages != null && ("all".equals(packages) || packages.length() == 0))
			packages = null;
		events = JSONUtil.getJsonString(json, "events");
		if (events != null && ("all".equals(events) || events.length() == 0))
			events = null;
		eventsParam = JSONUtil.getJsonString(json, "eventsParam");
		if (eventsParam != null && ("all".equals(eventsParam) || eventsParam.length() == 0))
			eventsParam = null;
		
		applyTime = JSONUtil.getJsonString(json, "applyTime");
		if (applyTime != null && ("all".equals(applyTime) || applyTime.length() == 0))
			applyTime = null;
		states = TextUtil.getStringArrayForCommadString(JSONUtil.getJsonString(json, "states"));
		ignoreStates = TextUtil.getStringArrayForCommadString(JSONUtil.getJsonString(json, "ignore"));
		ignorePercent = JSONUtil.getJsonFloat(json, "ignorePercent", 0);
		
		stateAction = JSONUtil.getJsonString(json, "stateAction");
		if (stateAction != null && stateAction.length() == 0)
			stateAction = null;
		uiCmd = JSONUtil.getJsonString(json, "uiCmd");
		if (uiCmd != null && uiCmd.length() == 0)
			uiCmd = null;
		// A missing "actions" array gives an empty array rather than null.
		JSONArray acts = JSONUtil.getJsonArray(json, "actions");
		if (acts != null)
		{
			int len = acts.length();
			actions = new ScenarioAction[len];
			for (int i=0; i<len; i++)
				actions[i] = new ScenarioAction(JSONUtil.getJsonObject(acts, i));
		}
		else
			actions = new ScenarioAction[0];
		preActions = JSONUtil.getJsonString(json, "preActions");
		if (preActions != null && preActions.length() == 0)
			preActions = null;
		scenarioStates = TextUtil.getStringArrayForCommadString(JSONUtil.getJsonString(json, "scenarioStates"));

		ObjResManager.getInstance().setLastError(null);
	}
	
	public Scenario(Parcel in) {
        restoreFromParcel(in);
    }
	
	public String getScenarioId()
	{
		return scenarioId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String[] getGoNext()
	{
		return goNext;
	}
	
	public boolean isDefaultPackages()
	{
		return (packages == null);
	}
	
	public boolean isDefaultApplyModes()
	{
		return (applyModes == null);
	}
	
	public boolean isDefaultApplyTime()
	{
		return (applyTime == null);
	}
	
	public boolean isDefaultPreActions()
	{
		return (preActions == null);
	}
	
	public boolean isDefaultEventsParam()
	{
		return (eventsParam == null);
	}
	
	public boolean isDefaultState()
	{
		return states.length == 0;
		
	}
	
	public boolean canIgnore(ObjControl ctrl)
	{
		if (ignorePercent != 0)
		{
			// With ignorePercent 30, a roll below 30 returns true before any state is checked.
			// Otherwise the scenario is ignored when any one of the ignore states is set.
			int ran = Constants.getRandomInt(100);
			if (ran < ignorePercent)
			{
				return true;
			}
		}
		int len = ignoreStates.length;
		if (len == 0)
			return false;
		
		for (int i=0; i<len; i++)
		{
			if (ctrl.getObjState(ignoreStates[i]))
				return true;			
		}
		return false;
	}
	
	public String getStateAction()
	{
		return stateAction;
	}
	
	public String getUICmd()
	{
		return uiCmd;
	}
	
	public boolean canApplyMode(String mode)
	{
		if (applyModes == null)
			return true;
		
		// Plain substring search: applyModes "home,work" accepts "work" and also "ork".
		return ((applyModes.indexOf(mode) == -1) ? false : true);
	}
	
	public boolean canApplyPackage(String petModel)
	{
		if (packages == null)
			return true;
		return TextUtil.containsString(packages, petModel, 0);
	}
	
	public boolean canApplyEvent(String eventName)
	{
		// Null events, which includes a JSON value of "all", makes no event apply, the reverse of
		// canApplyMode and canApplyPackage.
		if (events == null)
			return false;
		
		return TextUtil.containsString(events, eventName, 0);
	}
	
	public boolean isBindScenario()
	{
		if (events == null)
			return false;
		
		// True when the event list contains the text "bind_" anywhere in it.
		return ((events.indexOf("bind_") == -1) ? false : true);
	}
	
	public boolean canApplyEventsParams(String[] params)
	{
		if (eventsParam == null)
			return false;
		int len = params.length;
		
		// Without a leading colon, the whole eventsParam is one list searched with containsString,
		// and the first param found is the one selected.
		if (!eventsParam.startsWith(":"))
		{
			for (int i=0; i<len; i++)
			{
				if (TextUtil.containsString(eventsParam, params[i], 0))
				{
					selectedEventParam = params[i];
					return true;
				}
			}
			return false;
		}
		
		// With a leading colon, each comma entry that starts with ':' is a regular expression that
		// must match a whole param, and any other entry must equal a param exactly. Entries form
		// the outer loop, so for ":\\d+,home" and params [home, 42] the regex entry runs first and
		// selects 42. A comma inside a regex splits it into separate entries, and an invalid
		// pattern throws PatternSyntaxException.
		String[] subParams = eventsParam.split(",");
		int subLen = subParams.length;
		
		for (int i=0; i<subLen; i++) {
			for (int j=0; j<len; j++) {
				String subParam = subParams[i];
				if (subParam.startsWith(":")) {
					String pattern = subParam.substring(1);
					Pattern p = Pattern.compile(pattern);
					Matcher m = p.matcher(params[j]);
					if (m.matches()) {
						selectedEventParam = params[j];
						return true;
					}
				} else if (subParam.equals(params[j])) {
					selectedEventParam = params[j];
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Every listed state must be set, whereas canIgnore needs only one. An empty state list
	 * returns false, not true.
	 */
	public boolean canApplyState(ObjControl ctrl)
	{
		int len = states.length;
		if (len == 0)
			return false;
		
		for (int i=0; i<len; i++)
		{
			if (!ctrl.getObjState(states[i]))
				return false;
		}
		
		return true;
	}
	
	public String[] getStates()
	{
		return states;
	}
	
	public String[] getScenarioStates()
	{
		return scenarioStates;
	}
	
	public boolean canApplyTime(String hour)
	{
		// Substring test, like canApplyMode: with applyTime "10,11", the hour "1" is also found.
		if (applyTime == null)
			return true;
		return ((applyTime.indexOf(hour) == -1) ? false : true);
	}
	
	public boolean canApplyPreActions(String action)
	{
		if (preActions == null)
		{
			// When preActions is null, no pre-action triggers this scenario.
			return false;
		}
		return TextUtil.containsString(preActions, action, 0);
	}
	
	public boolean hasTimeConstraints()
	{
		return (applyTime != null);
	}
	
	public boolean hasPackageConstraints()
	{
		return (packages != null);
	}
	
	public boolean hasModeConstraints()
	{
		return (applyModes != null);
	}
	
	public boolean hasPreActionsConstraints()
	{
		return preActions != null;
	}
	
	public boolean hasEventsParamConstraints()
	{
		return eventsParam != null;
	}
	
	public boolean hasStateConstraints()
	{
		return states.length > 0;
	}
	
	public ScenarioAction[] getActions()
	{
		return actions;
	}
	
	public boolean isCompleted()
	{
		return completed;
	}
	
	public void setCompleted(boolean bCompleted)
	{
		completed = bCompleted;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    /** save object in parcel */
    public void writeToParcel(Parcel out, int flags) {
    	// Each write here has a matching read at the same position in restoreFromParcel, so a
    	// field added to one method must be added at the same place in the other.
    	out.writeString(scenarioId);
    	out.writeString(name);
    	out.writeString(applyModes);
    	out.writeString(packages);
    	out.writeString(events);
    	out.writeString(eventsParam);
    	out.writeString(applyTime);
    	out.writeString(TextUtil.getCommaStringForArray(goNext));
    	// The count is written before the typed array so restoreFromParcel can size its array; a
    	// null or empty action list writes only 0.
    	int len = (actions == null) ? 0 : actions.length;
    	out.writeInt(len);
        if (len > 0)
        	out.writeTypedArray(actions, 0);
    	out.writeString(preActions);
    	out.writeString(TextUtil.getCommaStringForArray(states));
    	out.writeString(TextUtil.getCommaStringForArray(ignoreStates));
    	out.writeString(TextUtil.getCommaStringForArray(scenarioStates));
    	out.writeString(stateAction);
    	out.writeString(uiCmd);
    	out.writeFloat(ignorePercent);
    }

    public static final Parcelable.Creator<Scenario> CREATOR
            = new Parcelable.Creator<Scenario>() {
        public Scenario createFromParcel(Parcel in) {
            return new Scenario(in);
        }

        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };

    /** recreate object from parcel */
    void restoreFromParcel(Parcel in) {
    	scenarioId = in.readString();
    	name = in.readString();
    	applyModes = in.readString();
    	// Maps empty strings back to null, so the isDefault and has checks give the same results
    	// as after the JSON constructor.
    	if (applyModes != null && applyModes.length() == 0)
    		applyModes = null;
    	packages = in.readString();
    	if (packages != null && packages.length() == 0)
    		packages = null;
    	events = in.readString();
    	if (events != null && events.length() == 0)
    		events = null;
    	eventsParam = in.readString();
    	if (eventsParam != null && eventsParam.length() == 0)
    		eventsParam = null;
    	applyTime = in.readString();
    	if (applyTime != null && applyTime.length() == 0)
    		applyTime = null;
    	goNext = TextUtil.getStringArrayForCommadString(in.readString());
    	
    	int len = in.readInt();
    	// readTypedArray fills the given array in place and fails if its length differs from the
    	// written count, so the array is sized from that count first.
    	actions = new ScenarioAction[len];
    	if (len > 0)
    		in.readTypedArray(actions, ScenarioAction.CREATOR);
    	
        preActions = in.readString();
        if (preActions != null && preActions.length() == 0)
        	preActions = null;
        
        states = TextUtil.getStringArrayForCommadString(in.readString());
        ignoreStates = TextUtil.getStringArrayForCommadString(in.readString());
        scenarioStates = TextUtil.getStringArrayForCommadString(in.readString());
        stateAction = in.readString();
        if (stateAction != null && stateAction.length() == 0)
        	stateAction = null;
        
        uiCmd = in.readString();
        if (uiCmd != null && uiCmd.length() == 0)
        	uiCmd = null;
        
        // Read last because writeToParcel writes it last.
        ignorePercent = in.readFloat();
    }
}
