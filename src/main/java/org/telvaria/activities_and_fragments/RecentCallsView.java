/*
 * An activity with no behaviour of its own.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;

public class RecentCallsView extends Activity {

}
