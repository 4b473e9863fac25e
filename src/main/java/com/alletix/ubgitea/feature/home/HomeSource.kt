package com.alletix.ubgitea.feature.home

/**
 * 홈을 어떤 데이터로 채울지 고르는 소스.
 *
 * [encode]/[decode]는 소스를 문자열로 저장하고 되살리는 표현이다.
 * 알 수 없거나 손상된 값은 [Mine]으로 되돌려 어떤 입력이 들어와도 화면이 안전하게 열리게 한다.
 */
sealed interface HomeSource {
    /** 내 할일. */
    data object Mine : HomeSource

    /** 즐겨찾기 저장소 모음. */
    data object Favorites : HomeSource

    /** 특정 조직. */
    data class Organization(val name: String) : HomeSource

    fun encode(): String = when (this) {
        Mine -> ENCODED_MINE
        Favorites -> ENCODED_FAVORITES
        is Organization -> "$ENCODED_ORGANIZATION_PREFIX$name"
    }

    companion object {
        private const val ENCODED_MINE = "mine"
        private const val ENCODED_FAVORITES = "favorites"
        private const val ENCODED_ORGANIZATION_PREFIX = "org:"

        /**
         * Only the exact "favorites" string maps to Favorites; null, "mine", unknown values and an
         * "org:" prefix with a blank name all fall back to Mine.
         */
        fun decode(encoded: String?): HomeSource = when {
            encoded == ENCODED_FAVORITES -> Favorites
            // Only the first prefix is removed, so "org:a:b" decodes to Organization("a:b").
            encoded?.startsWith(ENCODED_ORGANIZATION_PREFIX) == true ->
                encoded.removePrefix(ENCODED_ORGANIZATION_PREFIX)
                    .takeIf { it.isNotBlank() }
                    ?.let { Organization(it) }
                    ?: Mine
            else -> Mine
        }
    }
}
