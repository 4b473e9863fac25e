package com.alletix.ubgitea.core.update

/** Estado da verificação e instalação de atualizações, observado pela UI. */
data class AppUpdateUiState(
    val installedVersionName: String,
    val check: UpdateCheck = UpdateCheck.IDLE,
    /** Última release conhecida. */
    val available: AppRelease? = null,
    /** Release proposta ao utilizador. */
    val prompt: AppRelease? = null,
    val install: InstallStep = InstallStep.IDLE,
    /** Progresso da transferência. */
    val downloaded: Float = 0f,
)
