package com.alletix.ubgitea.feature.work

import com.alletix.ubgitea.ui.components.ActivityTone

/**
 * This class is private, so only code in this file can create or read it.
 */
private class WorkStatus(val icon: Int, val tone: ActivityTone, val label: Int)
