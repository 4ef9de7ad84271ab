package com.ixlatix.storagesmartentry.models

interface CountryCodeTappedDelegate {
    fun countryCodeTapped()
}

/** The country code shown before a phone field, and who picks another one. */
class CountryCodeConfiguration(val countryCode: CountryCode, val delegate: CountryCodeTappedDelegate)
