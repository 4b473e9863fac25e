package com.alletix.ubgitea.feature.codebrowser

/** 파일 뷰어 안의 탐색 도구 묶음 — 검색, 보기 설정, 그리고 워크벤치 기능들. */
internal class ViewerTools(
    val preferences: CodeViewerPreferences,
    val searching: Boolean,
    val canPair: Boolean, // 헤더·소스 짝 이동/대조를 쓸 수 있는가?
    val sideBySide: Boolean, // 좌우 대조로 보고 있는 중인가?
    val syncPanes: Boolean, // 대조 스크롤을 연동하는가?
    val onSearch: () -> Unit,
    val onOutline: () -> Unit,
    val onToggleWrap: () -> Unit,
    val onSetFontSize: (Int) -> Unit,
    val onToggleSideBySide: () -> Unit,
    val onToggleSync: () -> Unit,
    val text: String,
    val workbench: WorkbenchTools?,
)
