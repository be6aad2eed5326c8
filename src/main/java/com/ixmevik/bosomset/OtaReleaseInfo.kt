/*
 * Holds one parsed release manifest: version code, name, APK URL and notes.
 */
package com.ixmevik.bosomset

data class OtaReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
