// Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip, android-simple-tooltip), which is
// not served here. A small working popup: the text is shown at the anchor view, a tap dismisses it and the
// dismiss listener is called. It loads and sends nothing.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final View anchorView;
    private final int gravity;
    private final TextView textView;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;

        Context context = builder.context;
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        textView = new TextView(context);
        textView.setText(builder.textResId);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(padding, padding, padding, padding);

        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        textView.setOnClickListener(v -> dismiss());
        final OnDismissListener listener = builder.onDismissListener;
        popupWindow.setOnDismissListener(() -> {
            if (listener != null) {
                listener.onDismiss(SimpleTooltip.this);
            }
        });
    }

    /** Shows the popup inside the anchor's bounds, at its top, bottom or centre; once the anchor is attached. */
    public void show() {
        anchorView.post(() -> {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            textView.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(anchorView.getWidth(), 1), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int x = location[0] + (anchorView.getWidth() - textView.getMeasuredWidth()) / 2;
            int y;
            switch (gravity) {
                case Gravity.TOP:
                    y = location[1];
                    break;
                case Gravity.BOTTOM:
                    y = location[1] + anchorView.getHeight() - textView.getMeasuredHeight();
                    break;
                default:
                    y = location[1] + (anchorView.getHeight() - textView.getMeasuredHeight()) / 2;
                    break;
            }
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        });
    }

    private void dismiss() {
        popupWindow.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textResId;
        private int gravity = Gravity.BOTTOM;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textResId) {
            this.textResId = textResId;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
