/*
 * Holds a deletion flag plus counts of removed study records and review items.
 */
package com.bs3001.korean

data class AccountDeleteResult(
    val deleted: Boolean,
    val studyRecordsDeleted: Int,
    val reviewItemsDeleted: Int,
)
