/*
 * Engine stand-in: the game engine (game logic, renderer, game server client) is a native library
 * named "warspear" that is not part of this project. This small JNI library takes its place so the
 * Java shell can be built, started and tested. It implements every native method of the classes in
 * the build, reports each call with its arguments through android.util.Log (tag "Engine"), and
 * answers the methods that return a value from their input. It does not play the game and never
 * calls Java back on its own.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define REPORT_SIZE 4096

static char validation_result[256] = "";

/* Appends one argument to the report; types: Z boolean, I int, F float, S string, O object. */
static void append_arg(JNIEnv *env, char *buf, size_t size, char type, va_list *args)
{
    size_t len = strlen(buf);
    switch (type) {
    case 'Z': snprintf(buf + len, size - len, "%s", va_arg(*args, int) ? "true" : "false"); break;
    case 'I': snprintf(buf + len, size - len, "%d", va_arg(*args, int)); break;
    case 'F': snprintf(buf + len, size - len, "%g", va_arg(*args, double)); break;
    case 'S': {
        jstring s = va_arg(*args, jstring);
        if (s == NULL) { snprintf(buf + len, size - len, "null"); break; }
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf + len, size - len, "\"%s\"", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        break;
    }
    default: {
        jobject o = va_arg(*args, jobject);
        if (o == NULL) { snprintf(buf + len, size - len, "null"); break; }
        jclass cls = (*env)->GetObjectClass(env, o);
        jclass class_class = (*env)->GetObjectClass(env, cls);
        jmethodID get_name = (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");
        jstring name = (jstring)(*env)->CallObjectMethod(env, cls, get_name);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(buf + len, size - len, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        break;
    }
    }
}

/* Logs "name(arg, ...)" through android.util.Log.i("Engine", ...). */
static void report(JNIEnv *env, const char *name, const char *types, ...)
{
    char buf[REPORT_SIZE];
    va_list args;
    snprintf(buf, sizeof buf, "%s(", name);
    va_start(args, types);
    for (const char *t = types; *t; t++) {
        if (t != types)
            strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
        append_arg(env, buf, sizeof buf, *t, &args);
    }
    va_end(args);
    strncat(buf, ")", sizeof buf - strlen(buf) - 1);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_selvotro_##cls##_##name
#define MD(name) FN(mobiledragon_Native, name)
#define CL(name) FN(client_Native, name)

/* com.selvotro.mobiledragon.Native */
MD(mdInitGlobalPtr)(JNIEnv *e, jclass c, jobject activity, jobject utils) { report(e, "mdInitGlobalPtr", "OO", activity, utils); }
MD(mdInitFileSystem)(JNIEnv *e, jclass c, jobject assets, jstring writable, jstring diff) { report(e, "mdInitFileSystem", "OSS", assets, writable, diff); }
MD(mdStart)(JNIEnv *e, jclass c) { report(e, "mdStart", ""); }
MD(mdDestroy)(JNIEnv *e, jclass c) { report(e, "mdDestroy", ""); }
MD(mdStop)(JNIEnv *e, jclass c) { report(e, "mdStop", ""); }
MD(mdPause)(JNIEnv *e, jclass c) { report(e, "mdPause", ""); }
MD(mdResume)(JNIEnv *e, jclass c) { report(e, "mdResume", ""); }
MD(mdTouch)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint down) { report(e, "mdTouch", "FFI", (double)x, (double)y, down); }
MD(mdDateCallback)(JNIEnv *e, jclass c, jint y, jint mo, jint d, jint h, jint mi, jint s) { report(e, "mdDateCallback", "IIIIII", y, mo, d, h, mi, s); }
MD(mdOnBatteryStatusChange)(JNIEnv *e, jclass c, jint level, jboolean charging) { report(e, "mdOnBatteryStatusChange", "IZ", level, charging); }
MD(onSurfaceCreated)(JNIEnv *e, jclass c, jboolean gles2) { report(e, "onSurfaceCreated", "Z", gles2); }
MD(onSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h, jfloat density, jboolean xlarge) { report(e, "onSurfaceChanged", "IIFZ", w, h, (double)density, xlarge); }
MD(onDrawFrame)(JNIEnv *e, jclass c) { report(e, "onDrawFrame", ""); }
MD(mdLog)(JNIEnv *e, jclass c, jstring s) { report(e, "mdLog", "S", s); }

/* GLES 2 is preferred whenever the first argument says version 2 or later is supported. */
JNIEXPORT jboolean JNICALL Java_com_selvotro_mobiledragon_Native_IsOpenGLES2Preferred(JNIEnv *e, jclass c, jint major, jint minor)
{
    report(e, "IsOpenGLES2Preferred", "II", major, minor);
    return major >= 2;
}

/* com.selvotro.client.Native: validations answer from the text they are given. */
static int is_latin(const char *s)
{
    for (; *s; s++)
        if ((unsigned char)*s < 0x21 || (unsigned char)*s > 0x7E)
            return 0;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_selvotro_client_Native_mdValidateStringValue(JNIEnv *e, jclass c, jstring str)
{
    report(e, "mdValidateStringValue", "S", str);
    const char *s = (*e)->GetStringUTFChars(e, str, NULL);
    int ok = s[strspn(s, " \t\r\n")] != '\0';
    (*e)->ReleaseStringUTFChars(e, str, s);
    strcpy(validation_result, ok ? "" : "The value is empty");
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_selvotro_client_Native_mdValidateEmail(JNIEnv *e, jclass c, jstring email)
{
    report(e, "mdValidateEmail", "S", email);
    const char *s = (*e)->GetStringUTFChars(e, email, NULL);
    const char *at = strchr(s, '@');
    int ok = is_latin(s) && at != NULL && at != s && strchr(at + 1, '@') == NULL
        && strchr(at + 1, '.') != NULL && strchr(at + 1, '.') != at + 1 && s[strlen(s) - 1] != '.';
    (*e)->ReleaseStringUTFChars(e, email, s);
    strcpy(validation_result, ok ? "" : "The e-mail is not valid");
    return ok;
}

/* Answers a CltMessages value: 0 Ok, 7 PasswordTooShort (under 6 characters), 8 PasswordNotLatin. */
static int validate_password(JNIEnv *e, jstring pass)
{
    const char *s = (*e)->GetStringUTFChars(e, pass, NULL);
    int res = strlen(s) < 6 ? 7 : !is_latin(s) ? 8 : 0;
    (*e)->ReleaseStringUTFChars(e, pass, s);
    return res;
}

JNIEXPORT jint JNICALL Java_com_selvotro_client_Native_mdValidatePassword(JNIEnv *e, jclass c, jstring pass)
{
    report(e, "mdValidatePassword", "S", pass);
    return validate_password(e, pass);
}

JNIEXPORT jstring JNICALL Java_com_selvotro_client_Native_mdGetValidationResult(JNIEnv *e, jclass c)
{
    report(e, "mdGetValidationResult", "");
    return (*e)->NewStringUTF(e, validation_result);
}

/* The stand-in keeps no account: an old password is accepted when it is one the engine allows. */
JNIEXPORT jboolean JNICALL Java_com_selvotro_client_Native_mdCheckOldPassword(JNIEnv *e, jclass c, jstring pass)
{
    report(e, "mdCheckOldPassword", "S", pass);
    return validate_password(e, pass) == 0;
}

CL(mdCloseChangePasswordDialog)(JNIEnv *e, jclass c, jstring o, jstring n, jstring r, jboolean a, jboolean b) { report(e, "mdCloseChangePasswordDialog", "SSSZZ", o, n, r, a, b); }
CL(mdCloseChangeEmailDialog)(JNIEnv *e, jclass c, jstring m, jstring n, jstring r, jboolean ok) { report(e, "mdCloseChangeEmailDialog", "SSSZ", m, n, r, ok); }
CL(mdCloseUserInputDialog)(JNIEnv *e, jclass c, jstring m, jboolean ok) { report(e, "mdCloseUserInputDialog", "SZ", m, ok); }
CL(mdOpenURIByType)(JNIEnv *e, jclass c, jint type) { report(e, "mdOpenURIByType", "I", type); }
CL(mdGooglePlayEndTransaction)(JNIEnv *e, jclass c, jstring p, jstring r) { report(e, "mdGooglePlayEndTransaction", "SS", p, r); }
CL(mdGooglePlayTransactionError)(JNIEnv *e, jclass c, jboolean f) { report(e, "mdGooglePlayTransactionError", "Z", f); }
CL(mdYandexStoreEndTransaction)(JNIEnv *e, jclass c, jstring p, jstring r) { report(e, "mdYandexStoreEndTransaction", "SS", p, r); }
CL(mdYandexStoreTransactionError)(JNIEnv *e, jclass c, jboolean f) { report(e, "mdYandexStoreTransactionError", "Z", f); }
CL(mdHuaweiEndTransaction)(JNIEnv *e, jclass c, jstring p, jstring r) { report(e, "mdHuaweiEndTransaction", "SS", p, r); }
CL(mdHuaweiTransactionError)(JNIEnv *e, jclass c, jboolean f) { report(e, "mdHuaweiTransactionError", "Z", f); }
CL(mdCloseDialogEnterLoginAndPassword)(JNIEnv *e, jclass c, jstring l, jstring p, jboolean a, jint b) { report(e, "mdCloseDialogEnterLoginAndPassword", "SSZI", l, p, a, b); }
CL(mdCloseDialogCaptcha)(JNIEnv *e, jclass c, jstring s, jboolean ok) { report(e, "mdCloseDialogCaptcha", "SZ", s, ok); }
CL(mdCloseLoginConfirmDialog)(JNIEnv *e, jclass c, jboolean ok, jstring m, jboolean r) { report(e, "mdCloseLoginConfirmDialog", "ZSZ", ok, m, r); }

/* com.selvotro.mobiledragon.input.InputEvents */
FN(mobiledragon_input_InputEvents, NativeOnBatch)(JNIEnv *e, jclass c, jboolean begin) { report(e, "NativeOnBatch", "Z", begin); }
FN(mobiledragon_input_InputEvents, NativeOnSymbol)(JNIEnv *e, jclass c, jint s, jint n) { report(e, "NativeOnSymbol", "II", s, n); }
FN(mobiledragon_input_InputEvents, NativeOnSymbols)(JNIEnv *e, jclass c, jstring s) { report(e, "NativeOnSymbols", "S", s); }
FN(mobiledragon_input_InputEvents, NativeOnKeyDown)(JNIEnv *e, jclass c, jint k, jint n) { report(e, "NativeOnKeyDown", "II", k, n); }
FN(mobiledragon_input_InputEvents, NativeOnKeyUp)(JNIEnv *e, jclass c, jint k) { report(e, "NativeOnKeyUp", "I", k); }

/* com.selvotro.warspear.SoftKeyboard */
FN(warspear_SoftKeyboard, NativeOnKeyboardVisibilityChanged)(JNIEnv *e, jclass c, jboolean v) { report(e, "NativeOnKeyboardVisibilityChanged", "Z", v); }
FN(warspear_SoftKeyboard, NativeOnKeyboardResize)(JNIEnv *e, jclass c) { report(e, "NativeOnKeyboardResize", ""); }

/* Plugins */
FN(warspear_fcm_Implementation, NativeOnCloudMessagingTokenReceived)(JNIEnv *e, jclass c, jstring t) { report(e, "NativeOnCloudMessagingTokenReceived", "S", t); }
FN(warspear_FacebookImplementation, NativeOnFacebookActionResult)(JNIEnv *e, jclass c, jint code, jstring m) { report(e, "NativeOnFacebookActionResult", "IS", code, m); }
FN(warspear_GoogleAchievements, NativeOnAchievementUpdateResult)(JNIEnv *e, jclass c, jstring id, jboolean r) { report(e, "NativeOnAchievementUpdateResult", "SZ", id, r); }
FN(warspear_GoogleSaveGame, NativeOnSnapshotLoadResult)(JNIEnv *e, jclass c, jstring d) { report(e, "NativeOnSnapshotLoadResult", "S", d); }
FN(google_GoogleApiHelper, NativeOnGoogleApiConnectionChanged)(JNIEnv *e, jclass c, jboolean on) { report(e, "NativeOnGoogleApiConnectionChanged", "Z", on); }

/*
 * com.selvotro.mobiledragon.diff.DirEntry.DoFileTest: really tests the folder by writing a pattern
 * to the file, reading it back, overwriting it in place, reading it again and removing it. The
 * answer is errno << 16 | status, the status being the ordinal of DirEntry.FileTestStatus.
 */
enum { SUCCESS = 1, FILE_NAME_NULL, FILE_NAME_EMPTY, BUFF_MALLOC_FAILED, FILE_BUFF_MALLOC_FAILED,
       FILE_OPEN_FAILED_WPB, FILE_WRITE_FAILED_WPB, FILE_OPEN_FAILED_RPB, FILE_READ_FAILED_RPB,
       DATA_HALF_DIFF_FAILED, FILE_SEEK_FAILED_RPB, FILE_WRITE_FAILED_RPB, FILE_OPEN_FAILED_RB,
       FILE_READ_FAILED_RB, DATA_DIFF_FAILED, FILE_REMOVE_FAILED };

static int file_test(const char *path)
{
    unsigned char pattern[4096], data[4096];
    size_t i;
    FILE *f;
    for (i = 0; i < sizeof pattern; i++)
        pattern[i] = (unsigned char)(i * 31 + 7);
    if ((f = fopen(path, "wb")) == NULL) return FILE_OPEN_FAILED_WPB;
    if (fwrite(pattern, 1, sizeof pattern, f) != sizeof pattern) { fclose(f); return FILE_WRITE_FAILED_WPB; }
    if (fclose(f) != 0) return FILE_WRITE_FAILED_WPB;
    if ((f = fopen(path, "r+b")) == NULL) return FILE_OPEN_FAILED_RPB;
    if (fread(data, 1, sizeof data, f) != sizeof data) { fclose(f); return FILE_READ_FAILED_RPB; }
    if (memcmp(data, pattern, sizeof data) != 0) { fclose(f); return DATA_HALF_DIFF_FAILED; }
    if (fseek(f, 0, SEEK_SET) != 0) { fclose(f); return FILE_SEEK_FAILED_RPB; }
    for (i = 0; i < sizeof pattern; i++)
        pattern[i] = (unsigned char)~pattern[i];
    if (fwrite(pattern, 1, sizeof pattern, f) != sizeof pattern || fclose(f) != 0) return FILE_WRITE_FAILED_RPB;
    if ((f = fopen(path, "rb")) == NULL) return FILE_OPEN_FAILED_RB;
    if (fread(data, 1, sizeof data, f) != sizeof data) { fclose(f); return FILE_READ_FAILED_RB; }
    fclose(f);
    if (memcmp(data, pattern, sizeof data) != 0) return DATA_DIFF_FAILED;
    if (remove(path) != 0) return FILE_REMOVE_FAILED;
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_selvotro_mobiledragon_diff_DirEntry_DoFileTest(JNIEnv *e, jclass c, jstring name)
{
    report(e, "DoFileTest", "S", name);
    if (name == NULL)
        return FILE_NAME_NULL;
    const char *path = (*e)->GetStringUTFChars(e, name, NULL);
    int status = path[0] == '\0' ? FILE_NAME_EMPTY : (errno = 0, file_test(path));
    (*e)->ReleaseStringUTFChars(e, name, path);
    return status == SUCCESS ? SUCCESS : (errno & 0xFFFF) << 16 | status;
}
