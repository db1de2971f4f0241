package com.mirevik.common.core.ads.model.adPlacement

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch

/**
 * Định nghĩa các chiến lược đặt quảng cáo liên quan đến Banner.
 * Object này được khởi tạo khi class được nạp lần đầu.
 * Tất cả các thành viên trong object này, nếu cần thiết, cũng sẽ được khởi tạo lúc này.
 */
internal object BannerAdPlacement {
  /**
   * Số lần yêu cầu quảng cáo Banner trong ngày. Biến static để lưu trữ toàn cục cho các hàm static.
   * Truy cập an toàn giữa các thread, luôn đọc/ghi giá trị mới nhất.
   */
  @Volatile
  internal var requestNumOfDay: Int = 0

  /**
   * Tải trạng thái liên quan đến các đối tượng của đối tượng này từ bộ nhớ trong (persistent storage nội bộ).
   * Sử dụng PrefManager để đọc các giá trị đã lưu.
   */
  internal fun loadData() {
    requestNumOfDay = PrefManager.ads_bannerAdPlacement_RequestNumOfDay
    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: BannerAdPlacement: loadData: requestNumOfDay: $requestNumOfDay")
    }
  }

  /**
   * Lưu trữ các đối tượng của đối tượng này vào bộ nhớ trong (persistent storage nội bộ) để sử dụng sau này.
   * Sử dụng PrefManager để ghi các giá trị.
   */
  internal fun saveData() {
    PrefManager.ads_bannerAdPlacement_RequestNumOfDay = requestNumOfDay
    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: BannerAdPlacement: saveData: requestNumOfDay: $requestNumOfDay")
    }
  }

  /**
   * Tải lại dữ liệu đã lưu và đặt lại bộ đếm khi sang ngày mới.
   * Sử dụng Coroutine để thực hiện công việc bất đồng bộ.
   * @param newDay Cờ cho biết liệu có phải là một ngày mới hay không. Nếu là ngày mới, số lần yêu cầu trong ngày sẽ được đặt lại về 0.
   */
  internal fun updateDailyInfo(newDay: Boolean) {
    // This runs asynchronously, so requestNumOfDay may still hold the old value when this function
    // returns.
    CoroutineManager.scopeFeatures.launch {
      loadData()                  // Tải dữ liệu hiện có
      // The reset comes after loadData so that a new day replaces the stored count. The zero stays
      // in memory only until saveData writes it back.
      if (newDay) {
        requestNumOfDay = 0         // Đặt lại số lần yêu cầu cho ngày mới
      }
    }
  }
}
