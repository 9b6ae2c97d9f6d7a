/*
 * Declares the static native entry points that Java dialogs, input validation, URI opening and
 * store purchase flows use to hand results to native code, together with the enum of validation
 * codes. ValidatePassword is the only method with a Java body: it turns the native int result into
 * a CltMessages constant. The native bodies live outside Java, so these signatures have to stay in
 * step with the native side.
 */
package com.selvotro.client;

public class Native
{
    /**
     * Constants are declared in the same order as their values, because ValidatePassword looks
     * them up by position in values() and never reads getValue.
     */
    public enum CltMessages
    {
        Ok(0),
        NameTooLong(1),
        NameTooShort(2),
        NameNotLatin(3),
        LocationUnderConstruction(4),
        EmailTooShort(5),
        EmailNotValid(6),
        PasswordTooShort(7),
        PasswordNotLatin(8);

        private final int value;
        CltMessages(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static CltMessages ValidatePassword(String str)
    {
        int res = mdValidatePassword(str);
        // Example: a native result of 7 selects PasswordTooShort, and 0 selects Ok; a result below
        // 0 or above 8 throws ArrayIndexOutOfBoundsException.
        return  CltMessages.values()[res];
    }

    /**
     * Renaming any of these methods, or moving the class to another package, breaks their binding
     * to the native implementations.
     */
    public static native boolean mdValidateStringValue(String str);
    public static native boolean mdValidateEmail(String email);
    public static native int mdValidatePassword(String pass);
    public static native String mdGetValidationResult();


    /**
     * Each dialog close call delivers the entered text and the isOkClick flag to native code in a
     * single call.
     */
    public static native void mdCloseChangePasswordDialog(String oldPass, String newPass,
                                                          String repeatPass, boolean isOkClick, boolean resultIsOk);
    public static native boolean mdCheckOldPassword(String oldPass);
    public static native void mdCloseChangeEmailDialog(String email, String newPass,
                                                        String repeatPass, boolean isOkClick);
    public static native void mdCloseUserInputDialog(String message, boolean isOkClick);

    public static native void mdOpenURIByType(int type);

    // Google Play
    public static native void mdGooglePlayEndTransaction(String signedData, String signature);
    public static native void mdGooglePlayTransactionError(boolean isCanceled);

    // Yandex Store
    public static native void mdYandexStoreEndTransaction(String signedData, String signature);
    public static native void mdYandexStoreTransactionError(boolean isCanceled);

    // Huawei Store
    public static native void mdHuaweiEndTransaction(String signedData, String signature);
    public static native void mdHuaweiTransactionError(boolean isCanceled);

    public static native void mdCloseDialogEnterLoginAndPassword(String login, String pass,
                                                                 boolean allowNewAccount, int buttonIndex);
    public static native void mdCloseDialogCaptcha(String captchaChars, boolean isOkClick);
    public static native void mdCloseLoginConfirmDialog(boolean isOkClick, String email,
                                                        boolean requestConfirm);

}
