/*
 * Sign-in choice between Email and Phone; stored by name, defaulting to Email.
 */
package com.ixlatix.storagesmartentry.helpers

enum class LoginMethod {
    Email,
    Phone
}
