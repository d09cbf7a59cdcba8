/*
 * Shared holder for version, version code, device id and language, filled by loadURL.
 */
package com.aldedex.betway

object Setup : MainActivity() {
    var version : String? = null
    var versionCode: Int? = 0
    lateinit var Uid: String
    lateinit var language: String
}
