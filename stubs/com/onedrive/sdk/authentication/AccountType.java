// Stand-in for the OneDrive SDK's AccountType: the local stand-in account is a Microsoft account.
package com.onedrive.sdk.authentication;

public enum AccountType {
    MicrosoftAccount
}
