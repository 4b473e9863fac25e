package com.alletix.ubgitea.feature.home

/** 홈 상단의 "내 일감" 컨텍스트. */
data class HomeSummary(
    /** "오늘 한 일": 당일(로컬, 내 활동) push/issue_opened 건수. */
    val todayPushes: Int? = null,
    val todayIssuesOpened: Int? = null,
    /** true면 오늘 건수가 하한이다("N건 이상"). */
    val todayIsLowerBound: Boolean = false,
    /** 내 저장소의 열린 PR 수. */
    val openPullRequests: Int? = null,
    /** 나를 reviewer로 잡은 열린 PR 수. */
    val reviewRequested: Int? = null,
    /** 나에게 배정된 열린 issue 수. */
    val assignedIssues: Int? = null,
    /** 수치를 불러오는 중인지 여부. 읽지 못한 필드는 null이다. */
    val isLoading: Boolean = true,
) {
    /** 검토 요청 PR 수와 배정 issue 수의 합계. 둘 다 읽히지 않았으면 null. */
    val attentionCount: Int? =
        if (reviewRequested == null && assignedIssues == null) null
        else (reviewRequested ?: 0) + (assignedIssues ?: 0)
}
