/*
 * Gson TypeToken subclass whose captured type is simply Any.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.reflect.TypeToken

private class ParseListTypeToken : TypeToken<Any>()
