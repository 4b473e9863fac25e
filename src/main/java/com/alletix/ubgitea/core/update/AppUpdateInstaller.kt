package com.alletix.ubgitea.core.update

/** Transfere o APK e entrega-o ao instalador; devolve o resultado como [InstallFailure]. */
interface AppUpdateInstaller {
    /**
     * onDownloaded receives transfer progress as a Float.
     */
    suspend fun install(onDownloaded: (Float) -> Unit, onHandedOver: () -> Unit): InstallFailure
}
