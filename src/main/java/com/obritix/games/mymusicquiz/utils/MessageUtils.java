package com.obritix.games.mymusicquiz.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Utility class for page messages 
 *
 */
public class MessageUtils {

	/** The maximum length of the message description */
	protected static final int MAX_MESSAGE_LENGTH = 500;
	/** The default waiting time before hiding the message */ 
	protected static final long MESSAGE_DURATION = 5000;

	/** Helper enumeration class for message popup positions */ 
	public static class enumMessagePosition {
		/**
		 * TOP_CENTER and BOTTOM_CENTER only choose a different animation; their gravity is CENTER
		 * in showMessage().
		 */
		public static final int CENTER = 1;
		public static final int TOP = 2;
		public static final int TOP_CENTER = 3;
		public static final int BOTTOM = 4;
		public static final int BOTTOM_CENTER = 5;  
	}

	/** Waiting queue of messages */ 
	protected static Queue<Message> messageQueue = new LinkedList<Message>();
	
	/** Current message */
	protected static PopupWindow popupMessage = null;

	/** True while the runner is posted, from the first message until the last one and its gap are over */
	protected static boolean isRunnerPosted = false;

	/** Handler for showing other messages after the current one */
	protected static Runnable messageRunner = new Runnable() {
		@Override			
		public void run() {
			// Shows one message and then reschedules itself, so only one chain runs at a time. The
			// chain ends when it finds the queue empty after a message's time and gap.
			if(messageQueue != null && !messageQueue.isEmpty()) {
				Message m = messageQueue.poll();
				try {
					// While the activity is finishing, the polled message is dropped, but the
					// chain still moves on to the next one.
					if(!BaseActivity.getActivityContext().isFinishing()) {
						showMessage(m);
						BaseActivity.postDelayed(dismissRunner, m.duration);
					}
				} catch (Exception e) {
				} finally {
					// The next message appears twice the current duration after this one: with
					// 5000 ms it is shown 10000 ms later, which is 5000 ms after this one is
					// dismissed. A message shown meanwhile waits for it, even if none is queued now.
					BaseActivity.postDelayed(this, m.duration*2);
				}
			}
			else {
				isRunnerPosted = false;
			}
		}
	};
	
	/** Handler for hiding messages */
	protected static Runnable dismissRunner = new Runnable() {
		@Override
		public void run() {
			try {
				// Dismisses whichever popup was shown last; a missing or already closed popup is
				// ignored.
				popupMessage.dismiss();
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * @param title The title of the message
	 * @param description The description of the message
	 * @param iconId The id of the icon of the message
	 * @return The Message object
	 */
	public static Message createMessage(CharSequence title, CharSequence description, int iconId) {
		return new Message(title, description, iconId);
	}

	/**
	 * @param title The title of the message
	 * @param description The description of the message
	 * @return The Message object
	 */
	public static Message createMessage(CharSequence title, CharSequence description) {
		// An iconId of -1 means no icon.
		return new Message(title, description, -1);
	}

	/**
	 * @param description The description of the message
	 * @param iconId The id of the icon of the message
	 * @return The Message object
	 */
	public static Message createMessage(CharSequence description, int iconId) {
		return new Message("", description, iconId);
	}

	/**
	 * Message object
	 */
	public static class Message {
		
		/** The title of the message */
		private CharSequence title;
		/** The description of the message */
		private CharSequence description;
		/** Position of the message on screen (center by default) */
		private int position = enumMessagePosition.CENTER;
		/** The message position animation */
		private int animation = -1;
		/** The id of the icon of the message */
		private int iconId = -1;
		/** The dimension of the text in scaled pixel */
		private int textDimension = -1;
		/** The dimension of the icon in pixel */
		private int iconDimension = -1;
		/** The duration of the message */
		private long duration = MESSAGE_DURATION;
		/** True if the message can be dismissed by tapping it */
		private boolean isCancelable = false;
		
		/**
		 * @param title The title of the message
		 * @param description The description of the message
		 * @param iconId The id of the icon of the message
		 */
		private Message(CharSequence title, CharSequence description, int iconId) {
			this.title = title;
			this.description = description;
			this.iconId = iconId; 
		}

		/**
		 * @param textDimension The dimension of the text in scaled pixel
		 * @return The Message object
		 */
		public Message setTextDimension(int textDimension) {
			this.textDimension = textDimension;
			return this;
		}

		/**
		 * @param iconDimension The size of the icon in pixel
		 * @return The Message object
		 */
		public Message setIconDimension(int iconDimension) {
			this.iconDimension = iconDimension;
			return this;
		}
		
		/**
		 * @param isCancelable True if the message can be dismissed by tapping it
		 * @return The Message object
		 */
		public Message setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
			return this;
		}
		
		/**
		 * @param position The position - see {@linkplain MessageUtils.enumMessagePosition}
		 * @param animation The animation style, or a value not above 0 for the default of the position
		 * @param duration
		 * @param delay
		 */
		public void show(int position, int animation, long duration, long delay) {
			this.position = position;
			this.animation = animation;
			this.duration = duration;
			messageQueue.offer(this);
			// The runner is started only when no chain runs; otherwise the message waits for the
			// chain, also while the last message polled is still on screen.
			if(!isRunnerPosted) {
				isRunnerPosted = true;
				if(delay > 0) {
					BaseActivity.postDelayed(messageRunner, delay);
				} else {
					BaseActivity.post(messageRunner);					
				}
			}
		}
		
		/**
		 * @param position The position - see {@linkplain MessageUtils.enumMessagePosition}
		 * @param duration
		 * @param delay
		 */
		public void show(int position, long duration, long delay) {
			show(position, -1, duration, delay);
		}
		
		/**
		 * @param position The position - see {@linkplain MessageUtils.enumMessagePosition}
		 * @param duration
		 */
		public void show(int position, long duration) {
			show(position, -1, duration, 0);
		}

		/**
		 * @param position The position - see {@linkplain MessageUtils.enumMessagePosition}
		 */
		public void show(int position) {
			show(position, -1, MESSAGE_DURATION, 0);
		}
		
	}

	/**
	 * Shows the message
	 * 
	 * @param m The Message object
	 */
	@SuppressLint("InflateParams")
	private static void showMessage(Message m) {

		LayoutInflater layoutInflater = (LayoutInflater) BaseActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.message_dialog, null);
		popupMessage = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		if(m.isCancelable) {
			popupView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the pending timed dismissal with one 200 ms after the tap.
					BaseActivity.removeCallbacks(dismissRunner);
					BaseActivity.postDelayed(dismissRunner, 200);
				}
			});
		}

		// A value of 0 or less is replaced by the position's default animation, and that choice is
		// stored back into the message.
		if(m.animation <= 0) {
			switch (m.position) {
			case enumMessagePosition.TOP_CENTER:   // Centered at the top of the screen
				m.animation = R.style.MessageTopCenterAnimation;
				break;
			case enumMessagePosition.TOP:   // Animate from the top
				m.animation = R.style.MessageTopAnimation;
				break;
			case enumMessagePosition.BOTTOM_CENTER:   // Center at the bottom of the screen
				m.animation = R.style.MessageBottomCenterAnimation;
				break;
			case enumMessagePosition.BOTTOM:   // Animate from the bottom
				m.animation = R.style.MessageBottomAnimation;
				break;
			default:   // Centered on the screen
				m.animation = R.style.MessageCenterAnimation;
				break;
			}
		}
		popupMessage.setAnimationStyle(m.animation);

		TextView messageTitle = (TextView) popupView.findViewById(R.id.message_title);
		if (m.title != null && m.title.length() > 0) {
			messageTitle.setText(m.title);
			messageTitle.setTypeface(BaseActivity.getMyTypeface(), Typeface.BOLD);
			if(m.textDimension != -1) {
				// The title is twice the description size: textDimension 12 gives a 24 sp title
				// and a 12 sp description.
				messageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, m.textDimension*2);
			}
		} else {
			// A null or empty title hides both the title and its separator.
			messageTitle.setVisibility(View.GONE);
			popupView.findViewById(R.id.separator).setVisibility(View.GONE);
		}

		TextView messageDescription = (TextView) popupView.findViewById(R.id.message_description);

		// description must not be null. It is cut to its first 500 characters.
		if(m.description.length() > MAX_MESSAGE_LENGTH) {
			m.description = m.description.subSequence(0, MAX_MESSAGE_LENGTH);
		}

		messageDescription.setText(m.description);
		messageDescription.setTypeface(BaseActivity.getMyTypeface());
		if(m.textDimension != -1) {
			messageDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, m.textDimension);
		}

		if(m.iconId >= 0) {
			// Square icon, by default a sixth of the screen width: 1080 px gives 180 px.
			int dim = (m.iconDimension > -1) ? m.iconDimension : (int) (BaseActivity.getScreenWidth()/6.0f);
			Drawable icon = GraphicUtils.getDrawableFromResource(m.iconId, dim);
			// setCompoundDrawables() uses the bounds that getDrawableFromResource() set.
			messageDescription.setCompoundDrawables(icon, null, null, null);
		} else {
			messageDescription.setCompoundDrawables(null, null, null, null);
		}

		int gravity;
		switch (m.position) {
		case enumMessagePosition.TOP:   // Animate from the top
			gravity = Gravity.TOP;
			break;
		case enumMessagePosition.BOTTOM:   // Animate from the bottom
			gravity = Gravity.BOTTOM;
			break;
		default:   // Centered on the screen
			gravity = Gravity.CENTER;
			break;
		}
		// Activity doesn't need any offset
		popupMessage.showAtLocation(BaseActivity.getActivityContext().getWindow().getDecorView(), gravity, 0, 0);
	}

	/**
	 * @return True if the message queue is empty
	 */
	public static boolean isMessageQueueEmpty() {
		return messageQueue.isEmpty();
	}
	
	/**
	 * Remove all the messages
	 */
	public static void removeAllMessages() {
		// The pending dismissal is not cancelled, so a message already on screen still closes on
		// schedule.
		BaseActivity.removeCallbacks(messageRunner);
		messageQueue.clear();
		isRunnerPosted = false;
	}

}
