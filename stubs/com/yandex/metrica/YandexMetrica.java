// Stand-in for Yandex AppMetrica (com.yandex.metrica, mobmetricalib), which is not served here.
// It collects and sends nothing.
package com.yandex.metrica;

import android.content.Context;

public class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }
}
