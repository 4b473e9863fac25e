package com.alletix.ubgitea.feature.home

/** 홈 화면 오류 종류. */
enum class HomeError { OFFLINE, AUTHENTICATION_EXPIRED, PERMISSION_DENIED, SERVER }
