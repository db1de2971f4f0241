/*
 * Looks up one catalog string by key and index through ContentCatalogCore.
 */
package com.mirevik.common.client.content.catalog

import com.mirevik.common.core.content.catalog.ContentCatalogCore

object ContentCatalogClient {

    fun getCatalogItem(key: String, index: Int): String {
        return ContentCatalogCore.getCatalogItem(key, index)
    }
}
