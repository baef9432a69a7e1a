package com.gallavo.mostrans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.gallavo.mostrans.R;

/**
 * Binding for R.layout.activity_main. Each public field holds the view with the matching id and is
 * set once, in the constructor.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout chooseSourceButtons;

  @NonNull
  public final TextView favoritesButton;

  @NonNull
  public final RelativeLayout favoritesLayout;

  @NonNull
  public final ImageButton newNotificationButton;

  @NonNull
  public final ImageButton notificationButton;

  @NonNull
  public final TextView searchRouteButton;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView version;

  /**
   * The views are passed by position. Swapping two of the same type would quietly bind each field
   * to the other view.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout chooseSourceButtons, TextView favoritesButton, RelativeLayout favoritesLayout,
      ImageButton newNotificationButton, ImageButton notificationButton,
      TextView searchRouteButton, TextView textView2, TextView version) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chooseSourceButtons = chooseSourceButtons;
    this.favoritesButton = favoritesButton;
    this.favoritesLayout = favoritesLayout;
    this.newNotificationButton = newNotificationButton;
    this.notificationButton = notificationButton;
    this.searchRouteButton = searchRouteButton;
    this.textView2 = textView2;
    this.version = version;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component so callers need not pass one. root and attachToRoot keep their
    // LayoutInflater meaning.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent is null and attachToRoot is false, so the returned root is not attached to any
    // parent. The caller must add it.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from activity_main. The cast returns the binding registered for that
    // layout.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
