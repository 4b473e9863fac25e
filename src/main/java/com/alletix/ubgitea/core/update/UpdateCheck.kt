package com.alletix.ubgitea.core.update

/** Estado da última verificação de atualizações. */
enum class UpdateCheck {
    IDLE,
    CHECKING,
    AVAILABLE,
    UP_TO_DATE,
    FAILED,
}
