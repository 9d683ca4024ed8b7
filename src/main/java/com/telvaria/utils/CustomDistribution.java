/*
 * Fixed switches that callers consult: both methods return constants and read no settings.
 */
package com.telvaria.utils;

import com.telvaria.wizards.WizardUtils;

/**
 * Settings of this build of the app.
 */
public class CustomDistribution {

	/** This build has no first settings screen: PingService sets the defaults itself. */
	public static boolean showFirstSettingScreen() {
		return false;
	}

	/** No fixed wizard: BasePrefsWizard is started without one. */
	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		// Callers must accept a null wizard here.
		return null;
	}
}
