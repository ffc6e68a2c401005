/*
 * hotkey: the native side of SettingsGUI.
 *
 * watchForHotKeys grabs the hotkey on the X root window and calls the
 * SettingsGUI's toggle_visibility() at each press; getPID, getLWPID and
 * getTID give the ids that printThreadInfo writes.
 */

#include <jni.h>
#include <X11/Xlib.h>
#include <pthread.h>
#include <sys/syscall.h>
#include <unistd.h>

static Display *hotkey_display = NULL;
static int grab_failed = 0;
static XErrorHandler previous_handler = NULL;

/* errors on our own connection mark the grab as refused; others go on to
   the handler that was there before (AWT's) */
static int
grab_error_handler(Display *d, XErrorEvent *e)
{
	if (d != hotkey_display)
		return previous_handler ? previous_handler(d, e) : 0;
	grab_failed = 1;
	return 0;
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_watchForHotKeys(JNIEnv *env, jobject gui, jstring hot_key,
	jboolean shift, jboolean ctrl, jboolean alt, jboolean meta)
{
	/* Caps Lock and Num Lock must not block the hotkey */
	static const unsigned int extra[] = { 0, LockMask, Mod2Mask, LockMask | Mod2Mask };
	unsigned int modifiers = 0;
	const char *key_name;
	KeySym keysym;
	KeyCode keycode;
	jmethodID toggle;
	XEvent event;
	int i;

	if (hot_key == NULL)
		return 1;
	if ((hotkey_display = XOpenDisplay(NULL)) == NULL)
		return 2;

	key_name = (*env)->GetStringUTFChars(env, hot_key, NULL);
	keysym = XStringToKeysym(key_name);
	(*env)->ReleaseStringUTFChars(env, hot_key, key_name);
	if (keysym == NoSymbol)
		return 3;
	if ((keycode = XKeysymToKeycode(hotkey_display, keysym)) == 0)
		return 4;

	if (shift) modifiers |= ShiftMask;
	if (ctrl) modifiers |= ControlMask;
	if (alt) modifiers |= Mod1Mask;
	if (meta) modifiers |= Mod4Mask;

	previous_handler = XSetErrorHandler(grab_error_handler);
	for (i = 0; i < 4; i++)
		XGrabKey(hotkey_display, keycode, modifiers | extra[i],
			DefaultRootWindow(hotkey_display), True, GrabModeAsync, GrabModeAsync);
	XSync(hotkey_display, False);
	XSetErrorHandler(previous_handler);
	if (grab_failed)
		return 5;

	toggle = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gui),
		"toggle_visibility", "()V");
	if (toggle == NULL)
		return 6;

	for (;;) {
		XNextEvent(hotkey_display, &event);
		if (event.type == KeyPress) {
			(*env)->CallVoidMethod(env, gui, toggle);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionDescribe(env);
		}
	}
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getPID(JNIEnv *env, jclass cls)
{
	return (jint) getpid();
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getLWPID(JNIEnv *env, jclass cls)
{
	return (jint) syscall(SYS_gettid);
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getTID(JNIEnv *env, jclass cls)
{
	return (jint) pthread_self();
}
