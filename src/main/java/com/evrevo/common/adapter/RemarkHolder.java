/*
 * Base holder for user-content rows. The constructor looks up the shared views and, when savePoint
 * is set, registers itself as click listener on the image and name. bind fills the date and text
 * and starts the avatar load, but only when a MainActivity can be found from the views. Subclasses
 * supply the image URL and may override the text and date.
 */
package com.evrevo.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.UserContent;

public abstract class RemarkHolder<T extends UserContent> implements View.OnClickListener {
	public final TextView nameView;
	public final ViewGroup imageView;
	public final TextView commentsView;
	public final TextView textView;

	protected RemarkHolder(View itemView, int commentsRes, boolean savePoint) {
		nameView = (TextView) itemView.findViewById(R.id.ru_yell_remark_name);

		imageView = (ViewGroup) itemView.findViewById(R.id.ru_yell_remark_image);

		// A commentsRes of 0 means the layout has no date view.
		commentsView = commentsRes != 0 ? (TextView) itemView.findViewById(commentsRes) : null;
		textView = (TextView) itemView.findViewById(R.id.ru_yell_remark_text);

		if (savePoint) {
			if (imageView != null) {
				imageView.setOnClickListener(this);
			}
			if (nameView != null) {
				nameView.setOnClickListener(this);
			}
		}

	}

	protected final Context getContext() {
		return imageView != null ? imageView.getContext() : textView != null ? textView.getContext() : null;
	}

	protected abstract String getImageUrl(T comment);

	protected void loadImage(MainActivity activity, T comment, int width) {
		activity.getUiController().loadPreview(getImageUrl(comment), imageView, width);
	}

	protected final void bind(T comment, int width) {
		MainActivity activity = YellViewHelper.getMainActivity(imageView != null ? imageView : textView);
		if (activity != null) {
			if (commentsView != null) {
				commentsView.setText(comment.timestamp > 0 ? getDate(comment) : "");
			}
			if (textView != null) {
				// The authored flag is stored on the text view and also chooses between expanded
				// and collapsed text.
				textView.setTag(comment.authored);

				CharSequence text = getText(comment);
				// Whitespace-only text hides the view; String text is trimmed, while other
				// CharSequences such as styled text are shown unchanged.
				if (text != null && text.length() > 0 && text.toString().trim().length() > 0) {
					textView.setText(text instanceof String ? ((String) text).trim() : text);
					setExpanded(comment.authored);
					CommonUtils.setVisible(textView, true);
				}
				else {
					CommonUtils.setVisible(textView, false);
				}
			}

			loadImage(activity, comment, width);
		}
	}

	protected final void setExpanded(boolean expand) {
		// Collapsed text is limited to three lines that end in an ellipsis.
		textView.setMaxLines(expand ? Integer.MAX_VALUE : 3);
		textView.setEllipsize(expand ? null : TextUtils.TruncateAt.END);
	}

	protected CharSequence getText(T comment) {
		return comment.text;
	}

	protected String getDate(T comment) {
		return CommonUtils.formatDate(comment.timestamp);
	}
}
