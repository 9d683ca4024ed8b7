/*
 * Swaps in a ContextImpl shadow whose service-intent check does nothing, so implicit service
 * intents reach the app's code.
 */
package com.telvaria;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: the app targets SDK 19, where Android binds and starts services through
 * implicit intents (the SIP engine's action); Robolectric refuses those for every target.
 */
@Implements(className = "android.app.ContextImpl")
public class TargetSdk19ContextShadow extends ShadowContextImpl {

	/**
	 * The empty body accepts every intent, whether or not it names a component.
	 */
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
