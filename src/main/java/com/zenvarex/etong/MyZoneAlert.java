/*
 * Dialog in the app's own style, built through the nested Builder. The setters record a title, a
 * message, an extra view and up to three button texts with their listeners. create inflates the
 * layout, hides each part that was left unset and wires the buttons, and show is create followed
 * by showing the dialog. The dialog class adds nothing to Dialog beyond the themed constructor.
 */
package com.zenvarex.etong;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 应用统一样式的对话框，用 MyZoneAlert.Builder 创建
 * 按钮点击只调用监听器，不会自动关闭对话框，由调用者 dismiss。
 */
public class MyZoneAlert extends Dialog {
	private static final String TAG = "=== MyZoneAlert ===";

	public MyZoneAlert(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The setters return the builder for chaining and only store values. Nothing is inflated until
	 * create, so the order of setter calls does not matter.
	 */
	public static class Builder {
		private Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mContentView;
		private CharSequence mPositiveText;
		private CharSequence mNeutralText;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNeutralListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			// Resource ids are turned into text at once through the builder's context. A later
			// call to the same setter replaces the earlier value.
			mTitle = mContext.getText(titleId);
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessage = mContext.getText(messageId);
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * 自定义内容，放在消息下方的 llContent 中
		 */
		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			mNeutralText = mContext.getText(textId);
			mNeutralListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textId);
			mNegativeListener = listener;
			return this;
		}

		/**
		 * Each call inflates a new layout and makes a new dialog, so calling create or show twice
		 * gives two separate dialogs that share the same listeners.
		 */
		public MyZoneAlert create() {
			final MyZoneAlert dialog = new MyZoneAlert(mContext, R.style.MyAlertDialog);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_zone_alert, null);

			TextView txtTitle = (TextView) layout.findViewById(R.id.title);
			// A null title or message hides its TextView with GONE rather than INVISIBLE, so no
			// blank space is left.
			if (mTitle != null) {
				txtTitle.setText(mTitle);
				txtTitle.setVisibility(View.VISIBLE);
			} else {
				txtTitle.setVisibility(View.GONE);
			}

			TextView txtMessage = (TextView) layout.findViewById(R.id.message);
			if (mMessage != null) {
				txtMessage.setText(mMessage);
				txtMessage.setVisibility(View.VISIBLE);
			} else {
				txtMessage.setVisibility(View.GONE);
			}

			LinearLayout llContent = (LinearLayout) layout.findViewById(R.id.llContent);
			if (mContentView != null) {
				// Any views the layout already placed in llContent are removed first. The given
				// view then fills the width and wraps its height.
				llContent.removeAllViews();
				llContent.addView(mContentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				llContent.setVisibility(View.VISIBLE);
			} else {
				llContent.setVisibility(View.GONE);
			}

			// Each button passes back its own constant as which, so one listener can serve several
			// buttons and still tell them apart.
			setupButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
					mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			setupButton(dialog, (Button) layout.findViewById(R.id.neturalButton),
					mNeutralText, mNeutralListener, DialogInterface.BUTTON_NEUTRAL);
			setupButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
					mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			return dialog;
		}

		public MyZoneAlert show() {
			MyZoneAlert dialog = create();
			dialog.show();
			return dialog;
		}

		/**
		 * 没有设置的按钮隐藏；没有监听器的按钮点击后直接关闭对话框
		 */
		private void setupButton(final MyZoneAlert dialog, Button button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button with no text is hidden and gets no click handler.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With a listener, a click only calls it with this dialog and the button
					// constant, and closing is then the listener's job. With no listener, a click
					// just closes the dialog.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
