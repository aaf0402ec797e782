/* libNativeAudioRecord: starts and stops the AudioRecord that AudioRecordServer hands in,
 * through JNI calls on that object (startRecording() and stop()). */
#include <jni.h>

static void callVoid(JNIEnv *env, jobject audioRecord, const char *name) {
	jclass cls = (*env)->GetObjectClass(env, audioRecord);
	jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
	if (method != NULL) {
		(*env)->CallVoidMethod(env, audioRecord, method);
	}
}

JNIEXPORT void JNICALL
Java_com_cyledex_screenstream_recording_audio_AudioRecordServer_nativeAudioRecordStart(JNIEnv *env, jobject thiz, jobject audioRecord) {
	callVoid(env, audioRecord, "startRecording");
}

JNIEXPORT void JNICALL
Java_com_cyledex_screenstream_recording_audio_AudioRecordServer_nativeAudioRecordStop(JNIEnv *env, jobject thiz, jobject audioRecord) {
	callVoid(env, audioRecord, "stop");
}
