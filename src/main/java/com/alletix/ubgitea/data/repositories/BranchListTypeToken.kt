/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.BranchDto> as a reflectable
 * type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class BranchListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.BranchDto>>()
