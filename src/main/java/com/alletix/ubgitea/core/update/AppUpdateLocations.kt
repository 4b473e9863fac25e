package com.alletix.ubgitea.core.update

/** Endereços de onde se lê a versão publicada e se transfere o APK. */
object AppUpdateLocations {
    /**
     * Both files share this base, so moving one moves both.
     */
    private const val RELEASES =
        "https://updates.example/releases/" +
            "mobile-app/raw/branch/apk/"

    /** JSON com { "versionCode": n, "versionName": "x.y.z", "notes": "..." }. */
    const val LATEST_VERSION = "${RELEASES}version.json"

    /** APK da release. */
    const val DOWNLOAD = "${RELEASES}app.apk"
}
