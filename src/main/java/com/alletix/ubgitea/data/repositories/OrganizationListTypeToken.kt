/*
 * Gson TypeToken subclass capturing List<GiteaRepositoryBrowserApi.OrganizationDto> as a
 * reflectable type.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class OrganizationListTypeToken : TypeToken<List<GiteaRepositoryBrowserApi.OrganizationDto>>()
