package com.gallavo.mostrans.utils;

/**
 * Retrofit service for www.mosgortrans.org (created in activity/RoutesActivity). No request goes
 * through it: the screens use Volley.
 */
public interface MgtApi {
}
