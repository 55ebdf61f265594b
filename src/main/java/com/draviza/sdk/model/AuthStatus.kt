package com.draviza.sdk.model

/**
 * Progress of an authentication attempt.
 */
enum class AuthStatus {
    UNAUTHENTICATED,      // Not authenticated yet
    FAILED,  // authenticate fail
    AUTHENTICATED,        // Authentication successfully
    AUTHENTICATING        // Authenticating
}
