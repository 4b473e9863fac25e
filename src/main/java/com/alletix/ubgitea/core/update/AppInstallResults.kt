package com.alletix.ubgitea.core.update

import kotlinx.coroutines.channels.Channel

/**
 * Ponte mínima entre o [AppInstallReceiver] e quem aguarda o resultado da instalação.
 * Estado de processo: não sobrevive à morte do processo.
 *
 * [report] nunca bloqueia quem chama. [clear] descarta qualquer falha deixada por
 * uma abertura anterior antes de armar uma nova. [await] suspende até chegar uma falha.
 */
internal object AppInstallResults {
    /**
     * CONFLATED keeps only the latest unread failure, so trySend never suspends and never fails
     * while open.
     */
    private val failures = Channel<InstallFailure>(Channel.CONFLATED)

    fun report(failure: InstallFailure) {
        failures.trySend(failure)
    }

    fun clear() {
        // Drains until the channel is empty.
        while (failures.tryReceive().isSuccess) { }
    }

    suspend fun await(): InstallFailure = failures.receive()
}
