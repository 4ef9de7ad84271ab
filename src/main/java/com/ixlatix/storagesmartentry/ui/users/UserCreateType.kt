/*
 * Kinds of user creation; Service is the only one.
 */
package com.ixlatix.storagesmartentry.ui.users

enum class UserCreateType { Service }
