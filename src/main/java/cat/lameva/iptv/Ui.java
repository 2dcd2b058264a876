/*
 * Shared look for the TV screens: a fixed dark palette, a dp-to-pixel helper, and factories for
 * text views, focus-aware buttons and vertical layouts. button builds on focusBackground, which
 * builds on shape, and sizes itself through dp so it keeps the same physical size across screen
 * densities.
 */
package cat.lameva.iptv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int BG = Color.rgb(12, 20, 34);
    static final int PANEL = Color.rgb(23, 36, 54);
    static final int ACCENT = Color.rgb(99, 224, 189);
    static final int WHITE = Color.rgb(239, 245, 250);
    static final int MUTED = Color.rgb(162, 180, 198);

    static int dp(Context context, int value) {
        // Multiplies by the display density and rounds; for example 48 at density 1.5 gives 72
        // pixels and at 2.0 gives 96.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Corner radius and stroke width are raw pixels, not passed through dp, so they look
        // smaller on denser screens.
        drawable.setCornerRadius(12f);
        drawable.setStroke(3, stroke);
        return drawable;
    }

    static StateListDrawable focusBackground() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states all match, so focused, pressed and
        // selected views share the teal fill with an accent border.
        background.addState(new int[] {android.R.attr.state_focused}, shape(Color.rgb(36, 71, 76), ACCENT));
        background.addState(new int[] {android.R.attr.state_pressed}, shape(Color.rgb(36, 71, 76), ACCENT));
        background.addState(new int[] {android.R.attr.state_selected}, shape(Color.rgb(36, 71, 76), ACCENT));
        // The empty state set matches any view, so it must stay last or it would hide the
        // highlight entries; its stroke matches the fill, so no border shows.
        background.addState(new int[0], shape(PANEL, PANEL));
        return background;
    }

    static TextView text(Context context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The one-argument setTextSize takes scaled pixels, so size is in sp.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    static Button button(Context context, String label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14f);
        button.setTextColor(WHITE);
        button.setAllCaps(false);
        button.setBackground(focusBackground());
        // The layout height below is also 48 dp, so the button keeps exactly that height inside a
        // LinearLayout.
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48));
        // Only a right margin is set, which spaces buttons placed side by side in a horizontal
        // row.
        params.setMargins(0, 0, dp(context, 8), 0);
        button.setLayoutParams(params);
        return button;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
}
