// Stand-in for Facebook Audience Network's AdError: the error an ad listener receives.
package com.facebook.ads;

public class AdError {
}
