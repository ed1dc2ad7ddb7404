/*
 * Declares an empty class with no fields or methods.
 */
package com.qualavik.mylittlepet.global;

public class QuestMngr {
}
