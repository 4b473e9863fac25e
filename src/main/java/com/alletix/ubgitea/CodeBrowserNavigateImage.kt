/*
 * Function object taking an Int index and passing it unchanged to viewModel.navigateImage on every
 * call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel

private class CodeBrowserNavigateImage(private val viewModel: CodeBrowserViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.navigateImage(index)
    }
}
