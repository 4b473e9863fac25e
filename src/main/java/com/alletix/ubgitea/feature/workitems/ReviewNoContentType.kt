package com.alletix.ubgitea.feature.workitems

// Тип содержимого по умолчанию: для любого элемента возвращает null.
internal object ReviewNoContentType : (Any?) -> Nothing? {
    /**
     * Typed Nothing?, so null is the only value it can return.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
