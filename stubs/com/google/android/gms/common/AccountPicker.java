// Stand-in for Google Play services' AccountPicker (called by google-api-client-android's GoogleAccountCredential):
// no chooser is shown; the intent already holds the answer, the account named to it.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent();
        if (selectedAccount != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, selectedAccount.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, selectedAccount.type);
        }
        return intent;
    }
}
