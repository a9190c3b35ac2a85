/*
 * Creates a TextToSpeech engine with this object as its init listener, and sets US English once
 * the engine reports it is ready. A toast tells the user when initialization fails or when the
 * language data is missing or unsupported.
 */
package com.norlaren.codex.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.norlaren.codex.R;
import com.norlaren.codex.Tools;

import java.util.Locale;

public class TextToSpeechWrapper implements TextToSpeech.OnInitListener {
	private TextToSpeech tts;
	private Context context;

	public TextToSpeechWrapper(Context context) {
		this.context = context;
		this.tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// setLanguage returns a status code, and only the missing-data and not-supported codes
			// trigger the warning.
			int result = this.tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Tools.makeToast(this.context, this.context.getResources().getString(
                        R.string.tts_language_unsupported), Toast.LENGTH_LONG);
			}
		} else {
			Tools.makeToast(this.context, this.context.getResources().getString(
                    R.string.tts_initialization_failed), Toast.LENGTH_LONG);
		}

	}

}
