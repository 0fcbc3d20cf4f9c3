package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * Tip提示框
 * @param type Tip提示框类型
 *   TIP_TOAST
 *   TIP_ALERT
 *   TIP_CONFIRM
 *   TIP_GOLD_TOAST
 *   TIP_VIP_TOAST
 *   TIP_MIX_TOAST
 * @param message 显示内容
 * @param cancelUrl 取消按钮点击URL
 * @param cancelName 取消按钮名称
 * @param okUrl 确定按钮点击URL
 * @param okName 确定按钮名称
 * @param isClosePage 是否关闭窗口
 */
@Serializable
data class TipAction(
    val type: String = TIP_TOAST,
    val message: String = "",
    val cancelUrl: String = "",
    val cancelName: String = "取消",
    val okUrl: String = "",
    val okName: String = "确定",
    val isClosePage: Boolean = false
) {
    /**
     * Serialized values of type. Because type is a plain String, any other string still decodes,
     * and TIP_TOAST is used when the field is absent.
     */
    companion object {
        const val TIP_TOAST = "toast"
        const val TIP_ALERT = "alert"
        const val TIP_CONFIRM = "confirm"
        const val TIP_GOLD_TOAST = "goldToast"
        const val TIP_VIP_TOAST = "vipToast"
        /**
         * The value is "mixedToast", which does not follow the constant's name.
         */
        const val TIP_MIX_TOAST = "mixedToast"
    }
}
