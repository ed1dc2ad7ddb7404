/*
 * Extends ObjInfo with a pet's species and gender, read from the JSON keys "species" and "gender"
 * or from a Parcel, and reports the species as its target type.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class PetInfo extends ObjInfo {
	String species;
	String gender;
		
	public PetInfo(JSONObject json) {
		super(json);
		species = JSONUtil.getJsonString(json, "species");
		gender = JSONUtil.getJsonString(json, "gender");
	}
	
	/**
	 * Only hands the parcel to ObjInfo; species and gender are set in this class only by
	 * readFromParcel.
	 */
	public PetInfo(Parcel in) {
		super(in);
	}	
	
	public String getSpecies()
	{
		return species;
	}
	
	public String getGender()
	{
		return gender;
	}
	
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public PetInfo createFromParcel(Parcel in) {
            return new PetInfo(in);
        }

        public PetInfo[] newArray(int size) {
            return new PetInfo[size];
        }
    };
    
	@Override
	public String targetType() {
		return species;
	}
	
	/**
	 * Reads the ObjInfo fields first and then species and gender, the same order writeToParcel
	 * writes them.
	 */
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		species = in.readString();
		gender = in.readString();
	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(species);
		out.writeString(gender);
	}

	/**
	 * Returns true only for three exact species codes. Because the literals call equals, a null
	 * argument returns false.
	 */
	public static boolean isChick(String species)
	{
		return "2011".equals(species) || "2012".equals(species) || "2013".equals(species
		);
	}
}
