package com.gallavo.mostrans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.gallavo.mostrans.R;

/**
 * Binding for R.layout.text_button. layout is the root LinearLayout and textTextView is its child
 * with that id.
 */
public abstract class TextButtonBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView textTextView;

  /**
   * The views arrive in the order the subclass passes them, and the constructor only stores them.
   */
  protected TextButtonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout layout, TextView textTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.layout = layout;
    this.textTextView = textTextView;
  }

  @NonNull
  public static TextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @NonNull
  @Deprecated
  public static TextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TextButtonBinding>inflateInternal(inflater, R.layout.text_button, root, attachToRoot, component);
  }

  @NonNull
  public static TextButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @NonNull
  @Deprecated
  public static TextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent is null and attachToRoot is false, so the returned root is detached. The caller
    // must add it.
    return ViewDataBinding.<TextButtonBinding>inflateInternal(inflater, R.layout.text_button, null, false, component);
  }

  @NonNull
  public static TextButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated and added for compatibility with existing binding components. Use
   * the version without the {@code DataBindingComponent} parameter when beginning new work.
   */
  @Deprecated
  public static TextButtonBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from text_button. The cast returns the binding registered for that
    // layout.
    return (TextButtonBinding)bind(component, view, R.layout.text_button);
  }
}
