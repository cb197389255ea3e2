/*
 * Speaks the text once the engine built by speak has started, flushing anything queued; if
 * starting fails the text is shown as a short toast instead.
 */
package com.beltavio.android.backend.utils;

import android.speech.tts.TextToSpeech;
import android.util.Log;

final class TtsInitListener implements TextToSpeech.OnInitListener {
    final String text;

    TtsInitListener(String text) {
        this.text = text;
    }

    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            // Reads the static engine field at callback time, so it speaks on whichever engine
            // speak stored last.
            AppUtils.textToSpeechEngine.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Log.e("TextToSpeech", "Initilization Failed!");
            AppUtils.showShortToast(text);
        }
    }
}
