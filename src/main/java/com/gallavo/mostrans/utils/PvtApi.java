package com.gallavo.mostrans.utils;

/**
 * Retrofit service for lkcar.transport.mos.ru (created in activity/RoutesActivity). No request goes
 * through it: the screens use Volley.
 */
public interface PvtApi {
}
