/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.ContentsDto> as a reflectable
 * type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class ContentsListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.ContentsDto>>()
