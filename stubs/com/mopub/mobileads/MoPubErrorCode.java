// Stand-in for the MoPub ads SDK's MoPubErrorCode.
package com.mopub.mobileads;

/**
 * Only two of the SDK's codes.
 */
public enum MoPubErrorCode {
    NO_FILL,
    UNSPECIFIED
}
