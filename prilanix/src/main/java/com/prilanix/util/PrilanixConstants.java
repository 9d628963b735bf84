/*
 * Shared constants: server URL templates whose {intrayId}, {documentId} and {number} placeholders
 * are filled with String.replace, login form field names and values, prefixes and a date pattern
 * for temp file names, and per-platform temp folders.
 */
package com.prilanix.util;

/**
 * Prilanix constants.
 */
public class PrilanixConstants {

    public static final String loginUrl = "https://upload-service.example/token";

    public static final String loginGrantTypeFieldName = "grant_type";

    public static final String loginGrantTypeFieldValue = "password";

    public static final String loginUsernameField = "username";

    public static final String loginPasswordField = "password";

    public static final String intraysUrl = "https://upload-service.example/api/intrays";

    public static final String metadataUrl = "https://upload-service.example/api/intrays/{intrayId}/documents";

    public static final String uploadUrl = "https://upload-service.example/api/documents/{documentId}/chunks?number={number}";

    public static final String tempImage = "img_";

    public static final String tempPdf = "doc_";

    /**
     * SimpleDateFormat pattern for temp file names, down to the second.
     */
    public static final String dateFormat = "yyyy_MM_dd_HH_mm_ss";

    // mac temp folder
    public static final String macPrilanixTempFolder = "/tmp/";

    // windows temp folder
    public static final String winPrilanixTempFolder = "./";
}
