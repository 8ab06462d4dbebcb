/*
 * The two outcomes that LicenseStore.gateState returns for the trial window.
 */
package com.brireto.app.data

enum class LicenseGateState {
    ACTIVE,
    BLOCKED
}
