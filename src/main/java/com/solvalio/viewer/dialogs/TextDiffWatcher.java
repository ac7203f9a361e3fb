package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvalio.notes.views.annotcomps.fields.FieldComponent;

/**
 * Watches an EditText and sends each edit that really changes text to the owner's widget for
 * formatting on a background thread. The three callbacks run in order for each edit:
 * beforeTextChanged saves the replaced text, onTextChanged saves the inserted text, its start and
 * the text around it, and afterTextChanged uses them. On the UI thread the formatted string
 * replaces the inserted text only if that text is still in place.
 */
public class TextDiffWatcher implements TextWatcher
{
	private EditText editText;
	/**
	 * newText is the inserted segment, oldText the segment it replaced, and previousText the rest
	 * of the text with the segment removed.
	 */
	private String newText, oldText, previousText;
	private int start, removedCount;
	private boolean changed;
	private FieldComponent owner;

	public TextDiffWatcher(EditText editText, FieldComponent aOwner)
	{
		this.editText = editText;
		this.owner = aOwner;
	}

	@Override
	public synchronized void afterTextChanged(final Editable s)
	{
		// Nothing is sent when the inserted text equals the text it replaced.
		if (changed)
		{
			// Copies into locals keep later edits, which overwrite the fields, from changing this
			// request.
			final String lNewText = newText;
			final String lPreviousText = previousText;
			final int lStart = start;
			final int lRemovedCount = removedCount;
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					final String pattern = owner.getWidget().formatText(lNewText, lPreviousText, lStart);

					((Activity) editText.getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							// The replace happens only if the same range still holds the inserted
							// text; typing "5" at position 3 gives start 3 and count 1, so [3,4)
							// must still read "5".
							if (s.length() >= lStart + lRemovedCount
									&& s.subSequence(lStart, lStart + lRemovedCount).toString().equals(lNewText))
								s.replace(lStart, lStart + lRemovedCount, pattern);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		oldText = s.subSequence(start, start + count).toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		this.start = start;
		this.removedCount = count;
		// Text before and after the insertion is joined; inserting "X" into "abc" at 2 gives
		// "abXc" and a previousText of "abc".
		this.previousText = s.subSequence(0, start).toString();

		if(s.length() > start + count)
			previousText += s.subSequence(start + count, s.length()).toString();

		newText = s.subSequence(start, start + count).toString();
		// changed is false when an edit puts back identical text, such as replacing "a" with "a".
		changed = !oldText.equals(newText);
	}
}
