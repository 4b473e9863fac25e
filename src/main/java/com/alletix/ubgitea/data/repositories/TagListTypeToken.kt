/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.TagDto> as a reflectable type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class TagListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.TagDto>>()
