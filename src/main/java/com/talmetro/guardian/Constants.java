/*
 * Holds app-wide constants: web page addresses, a broadcast action name, preference and bundle
 * keys, crop-intent extra names, and file names. Nothing here has behavior; other classes read
 * these values. Changing a key string therefore makes any data already stored or passed under the
 * old string unreachable, and senders and receivers must both use the constant rather than a copy
 * of its text.
 */
package com.talmetro.guardian;

public class Constants {

    // /////////////////////////////////////
    // General
    // /////////////////////////////////////
    public static final String TALMETRO_URL = "http://www.app.example";
    /**
     * These addresses share one host with the first address; only the first carries the www
     * prefix.
     */
    public static final String TALMETRO_WORKSHOP_URL = "http://app.example/m/connection-workshop";
    public static final String TALMETRO_FAQ_URL = "http://app.example/faq";
    public static final String TALMETRO_HELP_URL = "http://app.example/main/help";
    public static final String TALMETRO_SHOP_URL = "http://app.example/shop";
    public static final String TALMETRO_PRICACY_URL = "http://app.example/main/private";
    
    // /////////////////////////////////////
    // BROADCAST PACKAGE
    // /////////////////////////////////////
    public static final String ACTION_ALERT_DIALOG_SHOW = "android.intent.action.TALMETRO_ALERT_DIALOG_SHOW";

    /**
     * A static final boolean is a compile-time constant, so code that tests it has the result
     * fixed when it is compiled, and changing it needs a rebuild of every class that reads it.
     */
    public static final boolean TEST_FOR_CHINA = false;    
        
    // /////////////////////////////////////
    // IMAGE
    // /////////////////////////////////////
    public static final String TALMETRO_DRAWABLE_URI = "drawable://";

    // /////////////////////////////////////
    // LOG FILE
    // /////////////////////////////////////
    public static final String LOG_FILE_NAME = "Guardian";
        
    // /////////////////////////////////////
    // ADD DEVICE TIME OUT
    // /////////////////////////////////////
    public static final int TALMETRO_ADD_DEVICE_TIME_OUT = 5 * 1000;
    /**
     * Key string under which a pending device name is held while a device is added.
     */
    public static final String TEMP_ADD_DEVICE_NAME = "temp_add_device_name";
    
    
    // /////////////////////////////////////
    // SharedPreferences
    // /////////////////////////////////////      
    public static final String LONG_POLLING_LAST_TIME = "long_polling_last_time";
    /**
     * Preference keys. The string value, not the constant's name, is what is written to storage,
     * so renaming the constant is harmless but editing the string orphans saved values.
     */
    public static final String TALMETRO_UID = "talmetro_uid";
    public static final String TALMETRO_ACCESS_TOKEN = "talmetro_access_token";
    public static final String TALMETRO_CONNECT_FACEBOOK = "talmetro_connect_facebook";
    public static final String TUTORIAL_FRAGMENT_PAGE_NUMBER = "tutorial_fragment_page_number";
    public static final String TALMETRO_GCM_REGID = "talmetro_gcm_regid";
    public static final String TALMETRO_GA_TRACE_ID = "talmetro_ga_tracker_id";
    
    // /////////////////////////////////////
    // BUNDLE KEY
    // /////////////////////////////////////
    public static final String TALMETRO_KEY_TYPE = "talmetro_key_type";
    /**
     * Keys for extras handed between components. A mismatch between writer and reader yields a
     * missing extra rather than an error.
     */
    public static final String TALMETRO_KEY_UID = "talmetro_key_uid";
    public static final String TALMETRO_KEY_DEVICE_UUID = "talmetro_key_device_uuid";
    public static final String TALMETRO_KEY_DEVICE_NAME = "talmetro_key_device_name";
    public static final String TALMETRO_KEY_DEVICE_ALERT_TYPE = "talmetro_key_device_alert_type";
    public static final String TALMETRO_KEY_EULA = "talmetro_key_eula";  
    
    // app update key
    public static final String TALMETRO_KEY_APP_UPDATE_TYPE = "talmetro_key_app_update_type";
    /**
     * Keys for the app update prompt's state and its download locations.
     */
    public static final String TALMETRO_KEY_APP_UPDATE_REMIND_LATER = "talmetro_key_app_update_remind_later";
    public static final String TALMETRO_KEY_APP_STORE_URL = "talmetro_key_app_store_url";
    public static final String TALMETRO_KEY_APP_DIRECT_DOWNLOAD_URL = "talmetro_key_app_direct_download_url";
    public static final String TALMETRO_KEY_APP_CHECK_UPDATE_TYPE_VERSION = "talmetro_key_app_check_update_type_version";

    // /////////////////////////////////////
    // SharedPreferences
    // /////////////////////////////////////
    public static final String TALMETRO_USER_THUMBNAIL = "talmetro_user_thumbnail";
    /**
     * Keys for the stored user profile and emergency contact values, kept in the same preferences
     * as the keys above.
     */
    public static final String TALMETRO_USER_PHOTO = "talmetro_user_photo";
    public static final String TALMETRO_USER_NAME = "talmetro_user_name";
    public static final String TALMETRO_USER_EMERGENCY_PHONE = "talmetro_user_emergency_phone";
    public static final String TALMETRO_USER_EMERGENCY_EMAIL = "talmetro_user_emergency_email";
    
    // /////////////////////////////////////
    // CAMERA ACTION
    // /////////////////////////////////////
    public static final String CAMERA_CROP_IMAGE = "com.android.camera.action.CROP";
    /**
     * Extra names passed along with the crop action above. They are plain strings that must match
     * the names the receiving crop activity reads, so they cannot be renamed freely.
     */
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_CROP = "crop";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_SCALE = "scale";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_ASPECTX = "aspectX";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_ASPECTY = "aspectY";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_OUTPUTX = "outputX";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_OUTPUTY = "outputY";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_NO_FACE_DETECTION = "noFaceDetection";
    public static final String CAMERA_CROP_IMAGE_BUNDLE_EXTRA_RETURN_DATA = "return-data";
    
    
    // /////////////////////////////////////
    // APK
    // /////////////////////////////////////
    public static final String GUARDIAN_APK = "guardian.apk";
    
}
