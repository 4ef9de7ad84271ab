/*
 * Checks that CountryCode.Deserializer turns a JSON array into CountryCode values in input order,
 * keeping the code's case and the dial code's plus sign. Truncated JSON must return null rather
 * than throw.
 */
package com.ixlatix.storagesmartentry.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryCodeTest {
    @Test
    fun deserializeArrayReadsTheCountryListAndGivesNullForBrokenJson() {
        val codes = CountryCode.Deserializer().deserializeArray(
            """[{"name":"Sweden","code":"SE","dial_code":"+46"},{"name":"Canada","code":"CA","dial_code":"+1"}]"""
        )!!
        assertEquals(listOf(CountryCode("Sweden", "SE", "+46"), CountryCode("Canada", "CA", "+1")), codes.toList())
        assertNull(CountryCode.Deserializer().deserializeArray("""[{"name":"""))
    }
}
