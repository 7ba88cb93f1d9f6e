package com.brilario.util

import java.util.Locale

/**
 * Maps scanner error text to English, then to short POS messages.
 */
object ErrorTranslator {
    
    // Chinese to English error mapping
    private val translations = mapOf(
        // Feature extraction/matching errors
        "特征相似度太低" to "Feature quality too low. Please try again with better hand positioning.",
        "特征提取失败" to "Feature extraction failed. Please ensure your hand is properly positioned.",
        "特征匹配失败" to "Feature matching failed. Please try again.",
        
        // Device errors
        "设备未初始化" to "Device not initialized. Please reconnect the scanner.",
        "设备连接失败" to "Device connection failed. Please check USB connection.",
        "设备忙" to "Device busy. Please wait and try again.",
        
        // Image capture errors
        "图像采集失败" to "Image capture failed. Please try again.",
        "图像质量不佳" to "Image quality poor. Please adjust hand position.",
        "ROI检测失败" to "Hand detection failed. Please position your hand correctly.",
        
        // Registration errors
        "注册失败" to "Registration failed. Please try again.",
        "注册超时" to "Registration timeout. Please try again.",
        
        // Authentication errors
        "识别失败" to "Authentication failed. No matching palm found.",
        "识别超时" to "Authentication timeout. Please try again.",
        
        // General errors
        "超时" to "Operation timeout. Please try again.",
        "失败" to "Operation failed. Please try again.",
        "错误" to "An error occurred. Please try again."
    )
    
    /**
     * Translates Chinese error messages to English.
     * Messages made only of plain ASCII letters, digits and punctuation are returned as-is.
     */
    fun translate(errorMessage: String?): String {
        // Null, empty or whitespace-only input gets the generic message.
        if (errorMessage.isNullOrBlank()) {
            return "An error occurred. Please try again."
        }
        
        // Check for exact matches first
        translations[errorMessage]?.let { return it }
        
        // Check for substring matches
        for ((chinese, english) in translations) {
            // mapOf keeps insertion order, so the specific phrases are tried before the bare "超时",
            // "失败" and "错误" at the end of the map, which would match inside many of them.
            if (errorMessage.contains(chinese)) {
                return english
            }
        }
        
        // Plain ASCII text is returned as-is
        if (Regex("^[a-zA-Z0-9\\s.,!?'-]+$").matches(errorMessage)) {
            // Any other character, such as ':' or '(', skips this branch and gets the wrapped
            // generic message below.
            return errorMessage
        }
        
        // No mapping found, return generic English message with the original
        return "Operation failed. Please try again. (Original: $errorMessage)"
    }
    
    /**
     * Translates error message for end-user display.
     * Same result as translateForPos.
     */
    fun translateForUser(errorMessage: String?): String {
        // Same result as translateForPos.
        return translateForPos(errorMessage)
    }
    
    /**
     * Translates error message for POS display.
     * Maps the translated message to a short, simple message.
     */
    fun translateForPos(errorMessage: String?): String {
        val translated = translate(errorMessage)
        
        // Apply POS-specific simplifications based on keywords
        val lowerTranslated = translated.lowercase(Locale.ROOT)
        
        // The first matching branch wins. "Device not initialized. Please reconnect the scanner."
        // contains "connect" in "reconnect", so it shows the connection message rather than the
        // scanner one. Wrapped unknown messages contain "failed" and land on the generic failure
        // branch unless an earlier keyword matches.
        return when {
            // Balance/funds issues
            lowerTranslated.contains("insufficient") -> 
                "Insufficient balance."
            
            // Timeout and network issues
            lowerTranslated.contains("timeout") -> 
                "Timed out. Please try again."
            
            lowerTranslated.contains("network") || 
            lowerTranslated.contains("connection") || 
            lowerTranslated.contains("connect") -> 
                "Connection issue. Please try again."
            
            // Palm recognition issues
            lowerTranslated.contains("no matching palm") ||
            lowerTranslated.contains("palm not recognized") -> 
                "Palm not recognized. Please try again."
            
            // "Image quality poor. Please adjust hand position." maps here through "hand
            // position".
            lowerTranslated.contains("hand not detected") ||
            lowerTranslated.contains("hand position") -> 
                "Hand not detected. Please try again."
            
            // Device issues
            lowerTranslated.contains("device") ||
            lowerTranslated.contains("scanner") ||
            lowerTranslated.contains("usb") -> 
                "Scanner not connected. Please contact staff."
            
            // Validation errors
            lowerTranslated.contains("invalid amount") ||
            lowerTranslated.contains("amount must") -> 
                "Please enter a valid amount."
            
            // User not found
            lowerTranslated.contains("user not found") ||
            lowerTranslated.contains("register") -> 
                "User not registered. Please enroll."
            
            // Service issues
            lowerTranslated.contains("service") ||
            lowerTranslated.contains("signing") -> 
                "Service unavailable. Please try again."
            
            // Generic failures
            lowerTranslated.contains("failed") ||
            lowerTranslated.contains("error") -> 
                "Transaction could not be completed. Please try again."
            
            // Default
            else -> "Please try again."
        }
    }
}
