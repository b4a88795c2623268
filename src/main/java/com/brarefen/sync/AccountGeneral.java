package com.brarefen.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * The one account that the question-updates sync runs under. The app signs nobody in, so it holds
 * no password.
 */
public class AccountGeneral {
    public static final String ACCOUNT_TYPE = "com.brarefen.account";
    public static final String ACCOUNT_NAME = "brarefen";
    /**
     * Seconds between periodic syncs: one day.
     */
    private static final long SYNC_FREQUENCY = 24 * 60 * 60;

    public static Account getAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    public static void createSyncAccount(Context context) {
        Account account = getAccount();
        AccountManager accountManager = AccountManager.get(context);
        // false when the account already exists; the sync settings are made only once.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            String authority = QuestionProvider.BASE_CONTENT_URI.getAuthority();
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), SYNC_FREQUENCY);
            SyncAdapter.performSync();
        }
    }
}
