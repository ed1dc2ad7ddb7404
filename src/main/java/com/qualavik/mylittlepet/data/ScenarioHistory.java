/*
 * Plain record of a past scenario, the pet it involved and a time value.
 */
package com.qualavik.mylittlepet.data;

import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;

// Data model : previous scenario history
public class ScenarioHistory
{
    public Scenario scenario;
    public PetInfo petInfo;
    public long time;
}
