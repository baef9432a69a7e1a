/*
 * Declares an empty public final class with no members.
 */
package com.gallavo.mostrans.adapter;

public final class GroupedFavoritesAdapter$$ExternalSyntheticBackport0 {}
