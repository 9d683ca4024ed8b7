/*
 * Holds WizardInfo, whose only field is an id.
 */
package com.telvaria.wizards;

/**
 * The account wizards of this build.
 */
public class WizardUtils {

	public static class WizardInfo {
		/** Stored in the account's "wizard" column. */
		public String id;
	}
}
