package com.ixmevik.bosomset

// ── Model data ───────────────────────────────────────────────────────
data class OutletOmset(
    val id: String,
    val name: String,
    val address: String,
    val omset: Long,
    val txCount: Int
)
