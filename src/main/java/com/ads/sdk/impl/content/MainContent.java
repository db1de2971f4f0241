/*
 * Connects the game to main content. It finds the local folder of downloaded assets, passes level
 * fetch requests to the core content module, and sends variant status and level JSON back to the
 * game through GameCallbacksManager. The instance is created lazily with double-checked locking.
 */
package com.ads.sdk.impl.content;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.GameCallbacksManager;

import java.io.File;

public class MainContent
{
    private MainContent() {}

    private static volatile MainContent mainContentObj = null;

    public static MainContent getInstance()
    {
        if (mainContentObj == null)
        {
            synchronized (MainContent.class)
            {
                if (mainContentObj == null)
                {
                    mainContentObj = new MainContent();
                }
            }
        }
        return mainContentObj;
    }

    /**
     * Returns "" when no activity is set yet or the folder is missing. Otherwise it returns the
     * folder "app_main_content" beside the files directory, inside that directory's parent.
     */
    public String getDownloadedPathForAssets()
    {
        if (SdkManager.getInstance().appActivity == null)
        {
            return "";
        }
        File data = SdkManager.getInstance().appActivity.getFilesDir();
        File path = new File(data.getParent(), "app_main_content");
        if (!path.isDirectory() || !path.exists())
        {
            return "";
        }
        return path.getAbsolutePath();
    }

    /**
     * Returns nothing to the caller, and any result of the core call is dropped here.
     */
    public void fetchLevelData(int levelNumber, int curLevelNum)
    {
        com.mirevik.common.core.content.main.MainContent.INSTANCE.fetchLevelDataAsString(levelNumber, curLevelNum);
    }

    public void sendMainContentVariantUserStatus(boolean isVariantUser)
    {
        // The lambda reads SdkManager's gameCallbacks only when the forwarded event runs, not when
        // this method is called.
        GameCallbacksManager.forwardUnityEvent(() -> SdkManager.getInstance().gameCallbacks.sendMainContentVariantUserStatus(isVariantUser));
    }
    
    public void sendMainContentLevelAsString(String levelJSONString)
    {
        GameCallbacksManager.forwardUnityEvent(() -> SdkManager.getInstance().gameCallbacks.sendMainContentLevelAsString(levelJSONString));
    }
}
