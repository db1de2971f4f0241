package com.mirevik.common.core.ads.model.adPlacement

import com.mirevik.common.core.ads.model.PlacementData
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch

/**
 * Định nghĩa các chiến lược đặt quảng cáo liên quan đến Quảng cáo Toàn màn hình (Interstitial Ads).
 * Object này được khởi tạo khi class được nạp lần đầu.
 * Tất cả các thành viên trong object này, nếu cần thiết, cũng sẽ được khởi tạo lúc này.
 */
internal object ItAdPlacement {
  /**
   * Số lần yêu cầu quảng cáo Interstitial trong ngày. Biến static để lưu trữ toàn cục cho các hàm static.
   * Truy cập an toàn giữa các thread, luôn đọc/ghi giá trị mới nhất.
   */
  @Volatile
  internal var requestNumOfDay: Int = 0

  /**
   * Số lượng quảng cáo Interstitial đã xem trong ngày.
   * Truy cập an toàn giữa các thread, luôn đọc/ghi giá trị mới nhất.
   */
  @Volatile
  internal var numAdsWatched: Int = 0

  /**
   * Giá trị CPM (Cost Per Mille) của quảng cáo Interstitial được hiển thị gần nhất.
   * Truy cập an toàn giữa các thread, luôn đọc/ghi giá trị mới nhất.
   */
  @Volatile
  internal var lastAdCpm: Double = 0.0

  /**
   * Dữ liệu về các vị trí hiển thị (placement data) cho Interstitial.
   * Map chứa key là tên placement và value là đối tượng PlacementData.
   * Truy cập an toàn giữa các thread, luôn đọc/ghi giá trị mới nhất.
   */
  @Volatile
  private var placementData: Map<String, PlacementData> = emptyMap()

  /**
   * Tải trạng thái liên quan đến các đối tượng của đối tượng này từ bộ nhớ trong (persistent storage nội bộ).
   * Sử dụng PrefManager để đọc các giá trị đã lưu.
   */
  internal fun loadData() {
    requestNumOfDay = PrefManager.ads_itAdPlacement_RequestNumOfDay
    numAdsWatched = PrefManager.ads_itAdPlacement_NumAdsWatched

    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: ItAdPlacement: loadData: requestNumOfDay: $requestNumOfDay")
    }
    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: ItAdPlacement: loadData: numAdsWatched: $numAdsWatched")
    }
  }

  /**
   * Lưu trữ các đối tượng của đối tượng này vào bộ nhớ trong (persistent storage nội bộ) để sử dụng sau này.
   * Sử dụng PrefManager để ghi các giá trị.
   */
  internal fun saveData() {
    PrefManager.ads_itAdPlacement_RequestNumOfDay = requestNumOfDay
    PrefManager.ads_itAdPlacement_NumAdsWatched = numAdsWatched

    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: ItAdPlacement: saveData: requestNumOfDay: $requestNumOfDay")
    }
    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: ItAdPlacement: saveData: numAdsWatched: $numAdsWatched")
    }
  }

  /**
   * Tải lại dữ liệu đã lưu và đặt lại các bộ đếm khi sang ngày mới.
   * Sử dụng Coroutine để thực hiện công việc bất đồng bộ.
   * @param newDay Cờ cho biết liệu có phải là một ngày mới hay không. Nếu là ngày mới, số lần yêu cầu trong ngày và số quảng cáo đã xem sẽ được đặt lại về 0.
   */
  internal fun updateDailyInfo(newDay: Boolean) {
    // Both counters change asynchronously, so callers may read the old values right after this
    // call.
    CoroutineManager.scopeFeatures.launch {
      loadData()                  // Tải dữ liệu hiện có
      // loadData runs first so that the zeros replace the stored counts. The zeros are written
      // back to PrefManager only when saveData runs.
      if (newDay) {
        requestNumOfDay = 0         // Đặt lại số lần yêu cầu cho ngày mới
        numAdsWatched = 0           // Đặt lại số quảng cáo đã xem cho ngày mới
      }
    }
  }

  /**
   * Đặt (cập nhật) dữ liệu về các vị trí hiển thị (placement data) cho Interstitial.
   * @param adTypeData Map chứa thông tin placement. Key là tên placement, Value là đối tượng PlacementData.
   */
  internal fun setPlacementData(adTypeData: Map<String, PlacementData>) {
    // toMap copies the caller's map, so later changes to adTypeData do not reach placementData.
    placementData = adTypeData.toMap()
    if (Util.shouldLog()) {
      platformLog("MireVikSDK: Kmp: ItAdPlacement: setPlacementData: $placementData")
    }
  }

  /**
   * Lấy dữ liệu cấu hình (PlacementData) cho một vị trí hiển thị (placement) cụ thể dựa trên loại quảng cáo (adType).
   * Nếu key không tồn tại hoặc giá trị tương ứng là null, trả về một đối tượng PlacementData mới (mặc định).
   * @param adType Tên định danh duy nhất của vị trí hiển thị quảng cáo Interstitial cần lấy dữ liệu.
   * @return Đối tượng PlacementData tương ứng hoặc đối tượng mặc định nếu không tìm thấy.
   */
  internal fun getPlacementData(adType: String): PlacementData {
    // A single read of the volatile field means containsKey and get see the same map, even if
    // setPlacementData replaces it in between.
    val placementData = this.placementData
    // A missing key or a null value both give a new default PlacementData, so this never returns
    // null.
    return if ((placementData.containsKey(adType) && (placementData[adType] != null))) {
      placementData[adType]!!
    } else {
      PlacementData()
    }
  }
}
