package com.telvaria.ui.account;

import com.telvaria.wizards.BasePrefsWizard;

/**
 * Account editor screen that adds nothing to the preferences wizard it inherits.
 */
public class AccountEdit extends BasePrefsWizard {}
