// Stand-in for the Baidu speech SDK's factory: "asr" gives the stand-in recogniser (SpeechInput).
package com.baidu.speech;

import android.content.Context;

public final class EventManagerFactory {
    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("unsupported event manager: " + name);
        }
        return new SpeechInput();
    }
}
