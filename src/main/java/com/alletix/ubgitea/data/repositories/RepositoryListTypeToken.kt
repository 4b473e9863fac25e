/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.RepositoryDto> as a reflectable
 * type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class RepositoryListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.RepositoryDto>>()
