/*
 * Static builders for the app's custom dialogs. Each dialog comes from create, which uses a layout
 * with no title bar and the dialog background color. button wires every button and dismisses the
 * dialog before it runs the action, so listener callbacks run with the dialog already closed.
 * Input fields are set up by field, which limits them to the given characters and length. Nothing
 * is kept between calls: each method builds, fills and shows a new dialog.
 */
package com.melroro.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;

import java.util.List;

/**
 * 对话框: 左按钮 = cancel(), 右按钮 = confirm(), 点任一按钮关闭
 */
public class Dialog {

    public interface DialogClickListener {
        void confirm();

        void cancel();
    }

    public interface DialogInputClickListener {
        void confirm(String input);

        void cancel();
    }

    public interface DialogInputconfirmClickListener {
        void confirm(String old, String input, String inputconfirm);

        void cancel();
    }

    public static void showSelectDialog(Context context, String message, DialogClickListener listener) {
        // This form uses the standard cancel and OK labels.
        showSelectDialog(context, message, context.getString(R.string.cancel),
                context.getString(R.string.dialog_ok), listener);
    }

    public static void showSelectDialog(Context context, String message, String leftText, String rightText,
                                        final DialogClickListener listener) {
        android.app.Dialog dialog = create(context, R.layout.dialog_select);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        button(dialog, R.id.dialog_left, leftText, new Runnable() {
            @Override
            public void run() {
                listener.cancel();
            }
        });
        button(dialog, R.id.dialog_right, rightText, confirm(listener));
        dialog.show();
    }

    /**
     * A one-button notice built from the select layout. The left button is hidden, so the buttons
     * can only call confirm.
     */
    public static void showRadioDialog(Context context, String message, final DialogClickListener listener) {
        android.app.Dialog dialog = create(context, R.layout.dialog_select);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        dialog.findViewById(R.id.dialog_left).setVisibility(View.GONE);
        button(dialog, R.id.dialog_right, context.getString(R.string.dialog_ok), confirm(listener));
        dialog.show();
    }

    public static void showInputDialog(Context context, String title, String digits, int maxLength, String hint,
                                       DialogInputClickListener listener) {
        showInputDialog(context, title, digits, maxLength, hint, "", listener);
    }

    /**
     * text: 输入框的初始内容
     */
    public static void showInputDialog(Context context, String title, String digits, int maxLength, String hint,
                                       String text, final DialogInputClickListener listener) {
        android.app.Dialog dialog = create(context, R.layout.dialog_input);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        final EditText input = field(dialog, R.id.dialog_input, digits, maxLength, hint);
        // The initial text also passes through the field's filters, so characters outside digits
        // are dropped and the text is cut to maxLength.
        input.setText(text);
        // The cursor is placed after the initial text so that typing appends to it.
        input.setSelection(input.length());
        button(dialog, R.id.dialog_left, context.getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
                listener.cancel();
            }
        });
        button(dialog, R.id.dialog_right, context.getString(R.string.dialog_ok), new Runnable() {
            @Override
            public void run() {
                // The text is read when the button is pressed, after the dialog has been
                // dismissed.
                listener.confirm(input.getText().toString());
            }
        });
        dialog.show();
    }

    public static void showInputconfirmDialog(Context context, String title, String digits, int maxLength,
                                              String oldHint, String newHint, String confirmHint,
                                              String leftText, String rightText,
                                              final DialogInputconfirmClickListener listener) {
        // Uses the same layout as showInputDialog. field makes the old-value and confirmation
        // fields visible as well as the main one.
        android.app.Dialog dialog = create(context, R.layout.dialog_input);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        final EditText old = field(dialog, R.id.dialog_input_old, digits, maxLength, oldHint);
        final EditText input = field(dialog, R.id.dialog_input, digits, maxLength, newHint);
        final EditText confirm = field(dialog, R.id.dialog_input_confirm, digits, maxLength, confirmHint);
        button(dialog, R.id.dialog_left, leftText, new Runnable() {
            @Override
            public void run() {
                listener.cancel();
            }
        });
        button(dialog, R.id.dialog_right, rightText, new Runnable() {
            @Override
            public void run() {
                // All three texts are passed through as typed, and comparing the new value with
                // its confirmation is left to the listener.
                listener.confirm(old.getText().toString(), input.getText().toString(),
                        confirm.getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * 故障分页: 每页一个故障(图标、标题、提示), 上一页/下一页翻看
     */
    public static void showVPDialog(Context context, final List<String> titles, final List<String> tips,
                                    final List<Integer> icons, final DialogClickListener listener) {
        // With no faults there is nothing to page through, so no dialog is shown and the listener
        // is never called.
        if (titles.isEmpty()) {
            return;
        }
        android.app.Dialog dialog = create(context, R.layout.dialog_vp);
        final ImageView icon = dialog.findViewById(R.id.dialog_vp_icon);
        final TextView title = dialog.findViewById(R.id.dialog_vp_title);
        final TextView tip = dialog.findViewById(R.id.dialog_vp_tip);
        final TextView page = dialog.findViewById(R.id.dialog_vp_page);
        final Button prev = dialog.findViewById(R.id.dialog_prev);
        final Button next = dialog.findViewById(R.id.dialog_next);
        // The page index is kept in a one-element array because the anonymous listener can only
        // capture effectively final locals.
        final int[] index = {0};
        View.OnClickListener turn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view, as in the first call below, leaves the index unchanged and only
                // renders the current page.
                if (v == prev) {
                    index[0]--;
                } else if (v == next) {
                    index[0]++;
                }
                // All three lists are read at the same index, so tips and icons need at least as
                // many entries as titles.
                int i = index[0];
                icon.setImageResource(icons.get(i));
                icon.setContentDescription(titles.get(i));
                title.setText(titles.get(i));
                tip.setText(tips.get(i));
                // Example: the second of three faults shows 2/3 with both arrows visible, and at
                // 3/3 the next arrow becomes invisible.
                page.setText((i + 1) + "/" + titles.size());
                // INVISIBLE, unlike GONE, keeps each arrow's space, so the layout does not shift
                // while paging.
                prev.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
                next.setVisibility(i < titles.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        prev.setOnClickListener(turn);
        next.setOnClickListener(turn);
        // Renders the first page before the dialog is shown.
        turn.onClick(null);
        // The close button reports confirm, and this dialog never calls cancel.
        button(dialog, R.id.dialog_right, context.getString(R.string.dialog_close), confirm(listener));
        dialog.show();
    }

    private static Runnable confirm(final DialogClickListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                listener.confirm();
            }
        };
    }

    private static android.app.Dialog create(Context context, int layout) {
        android.app.Dialog dialog = new android.app.Dialog(context);
        // The title feature has to be requested before setContentView, so this call comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
        return dialog;
    }

    private static EditText field(android.app.Dialog dialog, int id, String digits, int maxLength, String hint) {
        EditText field = dialog.findViewById(id);
        field.setVisibility(View.VISIBLE);
        // One DigitsKeyListener serves as both key listener and input filter, so typed, pasted and
        // set text are all limited to the allowed characters. The length filter caps the text at
        // maxLength.
        DigitsKeyListener listener = DigitsKeyListener.getInstance(digits);
        field.setKeyListener(listener);
        field.setFilters(new InputFilter[]{listener, new InputFilter.LengthFilter(maxLength)});
        field.setHint(hint);
        return field;
    }

    private static void button(final android.app.Dialog dialog, int id, String text, final Runnable action) {
        Button button = dialog.findViewById(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action runs, so an action that shows another
                // dialog leaves only that new dialog open.
                dialog.dismiss();
                action.run();
            }
        });
    }
}
