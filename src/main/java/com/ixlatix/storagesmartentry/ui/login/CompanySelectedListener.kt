/*
 * A callback through which a company picker reports the user's choice.
 */
package com.ixlatix.storagesmartentry.ui.login

import com.ixlatix.storagesmartentry.models.Company

interface CompanySelectedListener {
    fun companySelected(company: Company)
}
