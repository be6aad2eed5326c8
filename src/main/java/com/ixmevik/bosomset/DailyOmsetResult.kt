/*
 * Carries one date's omset and transaction count for a selected outlet, plus totals across all
 * outlets and a per-outlet list.
 */
package com.ixmevik.bosomset

data class DailyOmsetResult(
    val dateWib: String,
    val selectedOutletId: String,
    val omset: Long,
    val txCount: Int,
    val totalAllOmset: Long,
    val totalAllTxCount: Int,
    val outlets: List<OutletOmset>
)
