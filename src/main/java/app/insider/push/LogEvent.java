/*
 * Catalogs log messages as enum constants, each pairing a java.util.Formatter-style template with
 * a LogLevel flag. Constants that take caller data embed placeholders such as %s, %b, %d or %f, so
 * whoever formats a template must pass arguments in the same order and of matching kinds. The
 * constructor stores the template as a String and the flag as given, and both stay reachable
 * through public fields of each constant.
 */
package app.insider.push;

/**
 * Each constant is a single shared instance, so its template and level are the same objects
 * wherever the constant is referenced, and reordering constants changes their ordinal values.
 */
public enum LogEvent {
    /**
     * Constants from here through testInAppReceived carry LogLevel.ENABLED, and a single %s takes
     * the string form of the whole argument.
     */
    tagEvent("%s", LogLevel.ENABLED),
    /**
     * Two %s slots are filled in order, event name first and parameters second, so "purchase" and
     * {price=5} give eventName: purchase parameters: {price=5}.
     */
    tagEventWithParameters("eventName: %s parameters: %s", LogLevel.ENABLED),
    setCustomAttribute("key: %s, value: %s, type: %s", LogLevel.ENABLED),
    setUserAttribute("key: %s, value: %s, type: %s", LogLevel.ENABLED),
    unsetCustomAttribute("%s", LogLevel.ENABLED),
    setUserIdentifier("%s", LogLevel.ENABLED),
    unsetUserIdentifier("%s", LogLevel.ENABLED),
    /**
     * %b prints false for a null or Boolean false argument, and true for Boolean true or any other
     * non-null object.
     */
    setPushOptIn("%b", LogLevel.ENABLED),
    setLocationOptIn("%b", LogLevel.ENABLED),
    /**
     * Fixed text with no placeholders, so any arguments passed when formatting are ignored.
     */
    nativeLocationWarning("The location_enabled value was not changed because the fine location and always allow were not selected for native location permission", LogLevel.ENABLED),
    setGDPRConsent("%b", LogLevel.ENABLED),
    createNewProduct("%s", LogLevel.ENABLED),
    itemAddedToCart("%s", LogLevel.ENABLED),
    itemRemovedFromCart("%s", LogLevel.ENABLED),
    cartCleared("Cart cleared.", LogLevel.ENABLED),
    itemPurchased("%s", LogLevel.ENABLED),
    visitProductDetailPage("%s", LogLevel.ENABLED),
    visitHomepage("", LogLevel.ENABLED),
    visitListingPage("%s", LogLevel.ENABLED),
    visitCartPage("%s", LogLevel.ENABLED),
    removeInapp("", LogLevel.ENABLED),
    registerInsiderCallback("", LogLevel.ENABLED),
    startTrackingGeofence("Geofence is enabled.", LogLevel.ENABLED),
    deviceLocation("", LogLevel.ENABLED),
    /**
     * %d accepts only integral arguments such as Integer or Long, so passing a String for the
     * recommendation ID makes Formatter throw an IllegalFormatConversionException.
     */
    getSmartRecommendationWithProduct("recommendationID: %d, locale: %s, product: %s", LogLevel.ENABLED),
    getSmartRecommendation("recommendationID: %d, locale: %s, currency: %s", LogLevel.ENABLED),
    getMessageCenterData("%s", LogLevel.ENABLED),
    getStringWithName("variableName: %s , defaultValue: %s , dataType: %s", LogLevel.ENABLED),
    getIntWithName("variableName: %s , defaultValue: %s , dataType: %s", LogLevel.ENABLED),
    getBoolWithName("variableName: %s , defaultValue: %s , dataType: %s", LogLevel.ENABLED),
    pushReceived("%s", LogLevel.ENABLED),
    testInAppReceived("", LogLevel.ENABLED),
    /**
     * Constants from here to the end carry LogLevel.DISABLED instead of ENABLED.
     */
    init("application: %s, partnerName: %s", LogLevel.DISABLED),
    checkGDPRConsent("%b", LogLevel.DISABLED),
    initEmptyValues("partnerName cannot be empty.", LogLevel.DISABLED),
    initializeGeofence("Insider geofence initialized.", LogLevel.DISABLED),
    geofenceRequest("%s", LogLevel.DISABLED),
    /**
     * %f renders six decimal places by default, so a latitude of 41.0 becomes 41.000000, and it
     * needs a floating-point argument such as Double.
     */
    buildGeofences("latitude: %f, longitude: %f, identifier: %s", LogLevel.DISABLED),
    addGeofencesToClient("Geofencing request successfully added.", LogLevel.DISABLED),
    sessionStartRequest("%s", LogLevel.DISABLED),
    sessionStartResponseError("Invalid JSON: %s", LogLevel.DISABLED),
    sessionStartResponse("%s", LogLevel.DISABLED),
    sessionStopRequest("%s", LogLevel.DISABLED),
    /**
     * The second %s follows the literal ", ts: ", so arguments go payload first and timestamp
     * second.
     */
    sessionStopRequestEncrypted("%s, ts: %s", LogLevel.DISABLED),
    getSmartRecommendationRequestURL("%s", LogLevel.DISABLED),
    getSmartRecommendationWithProductWarning("All the parameters should have value and product should be valid. recommendationID: %d, locale: %s, product: %s", LogLevel.DISABLED),
    getSmartRecommendationWarning("All the parameters should have value. recommendationID: %d, locale: %s, currency: %s", LogLevel.DISABLED),
    getMessageCenterDataResponse("%s", LogLevel.DISABLED),
    getPushToken("%s Token: %s", LogLevel.DISABLED),
    pushTokenRenewal("%s Push Token is changed.", LogLevel.DISABLED),
    addAsNewContentVariable("variableName: %s , defaultValue: %s , dataClass: %s , dataType: %s", LogLevel.DISABLED),
    addContentOptimizerLog("Value changed for variable %s", LogLevel.DISABLED),
    visitProductDetailPageNotEnabled("Social Proof is not enabled.", LogLevel.DISABLED),
    isNameValidEmpty("Your event or attribute name is empty.", LogLevel.DISABLED),
    isNameValid("%s is not valid name for event or attribute.", LogLevel.DISABLED),
    getDeepLinkData("key: %s value: %s", LogLevel.DISABLED),
    assurance("%s", LogLevel.DISABLED),
    /**
     * %d again expects an integral value, here the TTL.
     */
    setAlarmForTTL("Icon will revert back after TTL expires: %d", LogLevel.DISABLED),
    /**
     * Order matters here, because the first %s is the previous icon and the second is the new one.
     */
    changeIcon("Icon changed from %s to %s", LogLevel.DISABLED),
    cleanViewError("Activities are not matched, cleaning view will not be possible", LogLevel.DISABLED),
    processTemplateStoreURL("%s", LogLevel.DISABLED),
    exception("%s", LogLevel.DISABLED),
    noActiveServiceProvider("No Active Service Provider found", LogLevel.DISABLED),
    login("Login successful", LogLevel.DISABLED),
    logout("Logout successful", LogLevel.DISABLED),
    removeInappSilently("Inapp has been removed silently", LogLevel.DISABLED),
    setCustomRegularFont("%s", LogLevel.DISABLED),
    setCustomBoldFont("%s", LogLevel.DISABLED),
    setCustomItalicFont("%s", LogLevel.DISABLED),
    enableIDFACollection("%b", LogLevel.DISABLED),
    enableIpCollection("%b", LogLevel.DISABLED),
    enableLocationCollection("%b", LogLevel.DISABLED),
    enableCarrierCollection("%b", LogLevel.DISABLED),
    getCurrentProvider("Current provider is: %s", LogLevel.DISABLED),
    setUserIdentifierSuccess("insiderID: %s", LogLevel.DISABLED),
    openLogRequestReceived("%s", LogLevel.DISABLED),
    insiderIdentifierRequestJSON("%s", LogLevel.DISABLED),
    removeCachedInsiderID("Cached InsiderID has been removed.", LogLevel.DISABLED),
    showNativeRating("Native rating has been called.", LogLevel.DISABLED),
    showNativeRatingSuccess("Native rating has been succeed.", LogLevel.DISABLED),
    showNativeRatingFlowSuccess("Native rating flow has been finished.", LogLevel.DISABLED),
    showNativeRatingFail("Native rating has been failed.", LogLevel.DISABLED),
    insiderAmplificationServiceStatus("Insider amplification service has been set to cache. Status is %b", LogLevel.DISABLED),
    insiderAmplificationServiceStarting("Insider amplification service is starting...", LogLevel.DISABLED),
    insiderAmplificationServiceStart("Insider amplification service has been started.", LogLevel.DISABLED),
    insiderAmplificationServiceRunning("Insider amplification service is already running.", LogLevel.DISABLED),
    insiderAmplificationServiceFrequencyDiff("Insider amplification service had been already running but frequency is broken. Job needs to be canceled and recreated.", LogLevel.DISABLED),
    insiderAmplificationServiceFail("Insider amplification service has been failed. Job is not scheduled.", LogLevel.DISABLED),
    insiderAmplificationServiceRunAndReschedule("Insider amplification job has been run and rescheduled.", LogLevel.DISABLED),
    insiderAmplificationServiceCancel("Insider amplification service is has been cancelled.", LogLevel.DISABLED),
    insiderAmplificationServiceRemoveJobID("Insider amplification job has been removed from cache.", LogLevel.DISABLED),
    insiderAmplificationServiceSetJobID("Insider amplification job has been set to cache.", LogLevel.DISABLED),
    signUpConfirmation("User sign up event sent", LogLevel.DISABLED),
    /**
     * The semicolon after the last constant is required because fields and a constructor follow.
     */
    insiderEmailSessionRequest("Insider Email session data sent URL: %s", LogLevel.DISABLED);


    /**
     * Template text that is public and not final, so any code can replace it, and the change shows
     * for every user of the constant.
     */
    public String message;
    /**
     * Flag set for each constant at declaration, and it is also public and reassignable.
     */
    public LogLevel level;

    /**
     * Enum constructors are implicitly private, so only the declarations above call it, and
     * String.valueOf turns a null message into the text "null" instead of storing null.
     */
    LogEvent(Object message, LogLevel level) {
        this.message = String.valueOf(message);
        this.level = level;
    }

    /**
     * Nested enum, implicitly static, giving the two values that each constant's level can take.
     */
    public enum LogLevel {
        ENABLED, DISABLED
    }
}
