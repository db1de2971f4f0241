/*
 * Thin singleton front for catalog lookups: getInstance lazily creates one instance under
 * double-checked locking on a volatile field, and getCatalogItem hands each key and index straight
 * to the shared client.
 */
package com.ads.sdk.impl.content;

import com.mirevik.common.client.content.catalog.ContentCatalogClient;

public class ContentCatalog
{
    private ContentCatalog() {}

    /**
     * Volatile, so a thread that skips the lock never sees a half-built instance.
     */
    private static volatile ContentCatalog contentCatalogObj = null;

    public static ContentCatalog getInstance()
    {
        if (contentCatalogObj == null)
        {
            synchronized (ContentCatalog.class)
            {
                if (contentCatalogObj == null)
                {
                    contentCatalogObj = new ContentCatalog();
                }
            }
        }
        return contentCatalogObj;
    }

    /**
     * Returns the client's result for this key and index unchanged, with no caching or checks
     * here.
     */
    public String getCatalogItem(String itemKey, int index)
    {
        return ContentCatalogClient.INSTANCE.getCatalogItem(itemKey, index);
    }
}
