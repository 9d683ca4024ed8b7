/*
 * Fragment for editing an account, created through newInstance so the account id travels in its
 * arguments.
 */
package com.telvaria.ui.account;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class AccountEditFragment extends SherlockFragment {
	
	public static AccountEditFragment newInstance(long id) {
        
		AccountEditFragment f = new AccountEditFragment();
 
        // Supply the profile id as an argument.
        Bundle args = new Bundle();
        // Stored under the key "id" so the fragment can read it back.
        args.putLong("id", id);
        f.setArguments(args);
 
        return f;
    }
}
