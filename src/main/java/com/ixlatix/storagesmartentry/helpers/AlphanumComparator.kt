/*
 * Comparator for sorting units by name, which splits each name into runs of digits and non-digits
 * and compares them run by run.
 */
package com.ixlatix.storagesmartentry.helpers

import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices

/** Orders units by name with the numbers inside names compared as numbers: "A2" < "A10" < "B1". */
class AlphanumComparator : Comparator<SEUnitandDevices> {

    override fun compare(a: SEUnitandDevices, b: SEUnitandDevices): Int {
        val left = chunks(a.unit.name)
        val right = chunks(b.unit.name)
        for (i in 0 until minOf(left.size, right.size)) {
            val (x, y) = left[i] to right[i]
            // Digit runs compare by length after leading zeros are stripped, then by text: 2 vs 10
            // is length 1 vs 2, so negative, and 007 equals 7. Text runs ignore case.
            val result = if (x[0].isDigit() && y[0].isDigit()) {
                val (m, n) = x.trimStart('0') to y.trimStart('0')
                if (m.length != n.length) m.length - n.length else m.compareTo(n)
            } else {
                x.compareTo(y, ignoreCase = true)
            }
            if (result != 0) return result
        }
        // When all shared runs are equal, the name with fewer runs sorts first.
        return left.size - right.size
    }

    private fun chunks(name: String): List<String> = Regex("\\d+|\\D+").findAll(name).map { it.value }.toList()
}
