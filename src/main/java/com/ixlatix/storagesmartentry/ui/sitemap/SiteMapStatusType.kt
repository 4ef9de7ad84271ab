/*
 * The kinds of unit status the site map can colour units by.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

enum class SiteMapStatusType { RentalState, LockStatus, Battery, SignalStrength, Temperature, SetupFlag }
