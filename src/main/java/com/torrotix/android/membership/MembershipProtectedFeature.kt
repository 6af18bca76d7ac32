/*
 * Features gated by membership, all decided alike by the access policy.
 */
package com.torrotix.android.membership

enum class MembershipProtectedFeature {
    OCR,
    TRANSFER,
    SYNTAX_CHECK,
    ADVANCED_SIMULATION,
    REFERENCES,
}
