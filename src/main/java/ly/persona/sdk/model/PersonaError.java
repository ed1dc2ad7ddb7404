/*
 * A checked exception that pairs a message, a cause or both with an int code from ErrorType. The
 * constructors are private, so instances come only from the static create factories. getErrorCode
 * hands the stored code back to whoever catches it. The String constants are ready-made texts for
 * create's message argument.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PersonaError extends Exception {

    public static final String AD_IS_INITIALIZED = "Advertise already has been initialized";
    public static final String GOOGLE_PLAY_ERROR = "Can't open Google Play";
    public static final String NO_NETWORK = "No network";
    public static final String NO_TOKEN = "Token is empty";
    public static final String NO_APP_ID = "You need to setAppId() first";
    public static final String NO_OFFERS_APP_ID = "appId should not be empty.";
    public static final String NO_PLACEMENT_ID = "placementId should not be empty.";
    public static final String NO_INIT = "You should initialize sdk first.";
    public static final String NO_ADVERTISE = "No ads available now";
    public static final String AD_IS_NOT_SHOWING = "Please show an cached ad in order to load more";
    public static final String AD_IS_SHOWING = "Advertise already has been showed";
    public static final String WHILE_LOADING = "Error while loading";
    public static final String AD_IS_LOADING = "This ad is loading now, please wait some while";
    public static final String USE_LOAD_AD = "Use load() first before show()";
    public static final String POPULATING_NATIVE_VIEW_ERROR = "Error on populating native view with data set";

    public static PersonaError create(@ErrorType int code, String message) {
        return new PersonaError(code, message);
    }

    /**
     * Goes through Exception(Throwable), which sets the detail message to the cause's toString(),
     * or to null when the cause is null.
     */
    public static PersonaError create(@ErrorType int code, Throwable throwable) {
        return new PersonaError(code, throwable);
    }

    public static PersonaError create(@ErrorType int code, String message, Throwable throwable) {
        return new PersonaError(code, message, throwable);
    }

    /**
     * Assigned once in each constructor and never validated, so any int passed in is kept, even
     * one that is not an ErrorType value.
     */
    private int errorCode;

    private PersonaError(@ErrorType int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    private PersonaError(@ErrorType int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    private PersonaError(@ErrorType int errCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errCode;
    }

    public @ErrorType
    int getErrorCode() {
        return errorCode;
    }

    /**
     * SOURCE retention means the annotation only guides compile-time checks on int arguments and
     * return values. Nothing of it remains at runtime, so the codes travel as plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int ERROR_INIT = 1;
        int ERROR_INTERNAL = 2;
        int ERROR_NETWORK = 3;
        int ERROR_NO_AD = 4;
        int ERROR_BUSY_AD = 5;
        /**
         * Codes from 101 up are named as warnings; the ones below are named as errors.
         */
        int WARNING_INIT = 101;
        int WARNING_AD_LOADED = 121;
    }
}
