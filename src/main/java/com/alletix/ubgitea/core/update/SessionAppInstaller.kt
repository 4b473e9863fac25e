/*
 * The order of steps matters: stale results are cleared before the session exists, the APK is
 * fully written and synced before onInstalling and commit, and only then is the outcome awaited.
 * Any exit, whether success, failure or cancellation, closes the session.
 */
package com.alletix.ubgitea.core.update

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transfere [AppUpdateLocations.DOWNLOAD] para uma sessão do [PackageInstaller] e confirma-a com o
 * [AppInstallReceiver] como destino do estado; depois aguarda o resultado em [AppInstallResults].
 * Cancelar a corrotina abandona a sessão.
 */
internal class SessionAppInstaller(
    private val application: Application,
    private val client: OkHttpClient = updateClient,
) : AppUpdateInstaller {
    override suspend fun install(onProgress: (Float) -> Unit, onInstalling: () -> Unit): InstallFailure {
        val packageInstaller = application.packageManager.packageInstaller
        // A failure left by an earlier attempt must not end this one.
        AppInstallResults.clear()
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id is also the PendingIntent request code below.
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url(AppUpdateLocations.DOWNLOAD).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body!!
                    // contentLength is -1 when the server sends no length, and openWrite accepts
                    // -1 as an unknown size.
                    val total = body.contentLength()
                    session.openWrite("app.apk", 0, total).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                // Checked before each chunk, so cancelling stops the copy within
                                // one 64 KiB read by throwing CancellationException.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                copied += read
                                // Fraction of the download, e.g. 16 MiB copied of 32 MiB gives
                                // 0.5; with an unknown length no progress is reported.
                                if (total > 0) onProgress(copied.toFloat() / total)
                            }
                        }
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(output)
                    }
                }
            }
            onInstalling()
            // FLAG_MUTABLE lets the installer add its status extras to the intent; the session-id
            // request code keeps one session's PendingIntent from replacing another's.
            val statusReceiver = PendingIntent.getBroadcast(
                application,
                sessionId,
                Intent(application, AppInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(statusReceiver.intentSender)
            return AppInstallResults.await()
        } catch (cancelled: CancellationException) {
            // The partial session is discarded, and the exception is rethrown so the cancellation
            // still reaches the caller.
            session.abandon()
            throw cancelled
        } catch (_: IOException) {
            session.abandon()
            return InstallFailure.FAILED
        } finally {
            session.close()
        }
    }
}
