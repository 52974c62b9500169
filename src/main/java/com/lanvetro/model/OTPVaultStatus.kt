/*
 * The vault states an OTPSession reports through its vaultStatus getter.
 */
package com.lanvetro.model

enum class OTPVaultStatus { AVAILABLE, EXHAUSTED, MISSING }
