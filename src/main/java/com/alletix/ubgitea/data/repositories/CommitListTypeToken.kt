/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.CommitDto> as a reflectable
 * type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class CommitListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.CommitDto>>()
