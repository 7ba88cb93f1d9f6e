/*
 * Checks ErrorTranslator's two mappings through fixed message pairs: translate, which maps known
 * Chinese device messages to English sentences, keeps some English text and wraps other text with
 * its original, and translateForPos, which picks short POS wording by keyword.
 */
package com.brilario.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorTranslatorTest {

    @Test
    fun translateMapsChineseKeepsPlainAsciiAndWrapsTheRest() {
        assertEquals("Feature matching failed. Please try again.", ErrorTranslator.translate("特征匹配失败"))
        // A partial match takes the specific phrase before the bare "超时" and "失败".
        assertEquals("Registration timeout. Please try again.", ErrorTranslator.translate("设备：注册超时，失败"))
        assertEquals("Palm not found, try again!", ErrorTranslator.translate("Palm not found, try again!"))
        // Unlike the English sentence above, "code: 42" is not kept as it is but wrapped, original
        // text included.
        assertEquals("Operation failed. Please try again. (Original: code: 42)", ErrorTranslator.translate("code: 42"))
        // Blank text and null both give the generic message.
        assertEquals("An error occurred. Please try again.", ErrorTranslator.translate("  "))
        assertEquals("An error occurred. Please try again.", ErrorTranslator.translate(null))
    }

    @Test
    fun translateForPosTakesTheFirstKeywordBranch() {
        // The first message names both balance and network and gets the balance text, so the
        // balance branch is tried first; each message also serves as the assertion's label.
        mapOf(
            "Insufficient balance, network down" to "Insufficient balance.",
            "Identification timeout" to "Timed out. Please try again.",
            "No network" to "Connection issue. Please try again.",
            "No matching palm found" to "Palm not recognized. Please try again.",
            "Hand not detected" to "Hand not detected. Please try again.",
            "USB scanner unplugged" to "Scanner not connected. Please contact staff.",
            "Invalid amount" to "Please enter a valid amount.",
            "User not found" to "User not registered. Please enroll.",
            "Signing service down" to "Service unavailable. Please try again.",
            "Payment failed" to "Transaction could not be completed. Please try again.",
            "Something odd" to "Please try again.",
            "设备未初始化" to "Connection issue. Please try again."
        ).forEach { (message, expected) ->
            assertEquals(message, expected, ErrorTranslator.translateForPos(message))
        }
        // translateForUser must agree with translateForPos on this Chinese message.
        assertEquals(ErrorTranslator.translateForPos("图像质量不佳"), ErrorTranslator.translateForUser("图像质量不佳"))
    }
}
