/*
 * Holds one outlet's identity, turnover total and transaction count.
 */
package com.ixmevik.bosomset

data class OutletOmset(
    val id: String,
    val name: String,
    val address: String,
    val omset: Long,
    val txCount: Int
)
