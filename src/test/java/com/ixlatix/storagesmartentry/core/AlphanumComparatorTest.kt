/*
 * Checks that AlphanumComparator orders units by name with runs of digits compared by numeric
 * value.
 */
package com.ixlatix.storagesmartentry.core

import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.AlphanumComparator
import org.junit.Assert.assertEquals
import org.junit.Test

class AlphanumComparatorTest {
    @Test
    fun numbersInsideNamesSortByValue() {
        val names = listOf("Unit 10", "B1", "A10", "unit 2", "A2", "A02b", "100", "9")
        val units = names.map { SEUnitandDevices().apply { unit = SEUnit(name = it) } }
        // Names that start with digits come first, and 2 and 02 compare equal, so A02b follows A2
        // only for its extra letter. Letters ignore case, which puts unit 2 before Unit 10.
        assertEquals(listOf("9", "100", "A2", "A02b", "A10", "B1", "unit 2", "Unit 10"),
            units.sortedWith(AlphanumComparator()).map { it.unit.name })
    }
}
