package com.alletix.ubgitea.core.update

/** Transfere o APK e entrega-o ao instalador; devolve o resultado como [InstallFailure]. */
interface AppUpdateInstaller {
    /**
     * onProgress receives transfer progress as a Float.
     */
    suspend fun install(onProgress: (Float) -> Unit, onInstalling: () -> Unit): InstallFailure
}
