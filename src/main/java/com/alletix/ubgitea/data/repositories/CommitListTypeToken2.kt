/*
 * Gson TypeToken subclass that also captures List<GiteaRepositoryBrowserApi.CommitDto> as a type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class CommitListTypeToken2 : TypeToken<List<GiteaRepositoryBrowserApi.CommitDto>>()
