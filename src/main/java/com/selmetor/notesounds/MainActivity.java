/*
 * Shows a treble or bass clef staff of tappable rows that play note samples. Startup is a chain:
 * onCreate builds the views, and 300 ms later the handler starts LoadSoundTask. That task loads
 * every sample into one SoundPool and builds the row buttons in the background, and its result
 * step adds the buttons to their layouts and hides the intro. A row's view ID, minus the offset
 * for its clef, indexes a per-clef table for the current accidental mode. That table gives a slot
 * in the loaded sample IDs, which is then played. The clef and accidental radio buttons and the
 * repeat picker change the shared mode fields and the loop count that each tap reads.
 */
package com.selmetor.notesounds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

	private final String tag = getClass().getSimpleName();

	// Sound Pool
	private final int MSG_LOAD_START = 400;
	private final int MSG_LOAD_END = 401;
	/**
	 * With one stream, a new tap takes the only stream from whatever is already sounding.
	 */
	private final int MAX_STREAMS = 1;
	private final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private final int QUALITY = 0;
	// Raw sound resources
	private final int[] SOUNDS = { 
			R.raw.s_50, R.raw.s_49, R.raw.s_48, R.raw.s_47, R.raw.s_46, 
			R.raw.s_45, R.raw.s_44, R.raw.s_43, R.raw.s_42, R.raw.s_41, 
			R.raw.s_40, R.raw.s_39, R.raw.s_38, R.raw.s_37, R.raw.s_36, 
			R.raw.s_35, R.raw.s_34, R.raw.s_33, R.raw.s_32, R.raw.s_31, 
			R.raw.s_30, R.raw.s_29, R.raw.s_28, R.raw.s_27, R.raw.s_26, 
			R.raw.s_25, R.raw.s_24, R.raw.s_23, R.raw.s_22, R.raw.s_21, 
			R.raw.s_20, R.raw.s_19, R.raw.s_18, R.raw.s_17, R.raw.s_16, 
			R.raw.s_15, R.raw.s_14, R.raw.s_13, R.raw.s_12, R.raw.s_11, 
			R.raw.s_10, R.raw.s_09, R.raw.s_08, R.raw.s_07, R.raw.s_06, 
			R.raw.s_05, R.raw.s_04 };
	/**
	 * Each entry is an index into SOUNDS, not a resource. Index 0 is s_50, and indexes rise as the
	 * file numbers fall. For example, 6 selects s_44.
	 */
	private final int[] SOUNDS_NATURAL = {
			1, 2, 4, 6, 8, 9, 11, 13, 14, 16,
			18, 20, 21, 23, 25, 26, 28, 30, 32, 33,
			35, 37, 38, 40, 42, 44, 45
	};
	/**
	 * Each entry is an index into SOUNDS, matched position for position with SOUNDS_NATURAL. Its
	 * lowest value, 0, is the first sample.
	 */
	private final int[] SOUNDS_SHARP = {
			0, 1, 3, 5, 7, 8, 10, 12, 13, 15, 17,
			19, 20, 22, 24, 25, 27, 29, 31, 32, 34,
			36, 37, 39, 41, 43, 44
	};
	/**
	 * Each entry is an index into SOUNDS, matched position for position with SOUNDS_NATURAL. Its
	 * highest value, 46, is the last of the 47 samples.
	 */
	private final int[] SOUNDS_FLAT = {
			2, 3, 5, 7, 9, 10, 12, 14, 15, 17,
			19, 21, 22, 24, 26, 27, 29, 31, 33, 34,
			36, 38, 39, 41, 43, 45, 46
	};
	// Soundpool 계산 Variable
	// Calculate G Clef Sounds
	private final int GCLEF_SOUND_COUNT = 18;
	/**
	 * The G clef takes table positions 0 to 17.
	 */
	private final int GCLEF_START_IDX = 0;
	/**
	 * Only even indices 4, 6, 8, 10 and 12 fall in this range and get the black image, which makes
	 * five.
	 */
	private final int GCLEF_LINE_START = 4;
	private final int GCLEF_LINE_END = 12;
	// Calculate F Clef Sounds
	private final int FCLEF_SOUND_COUNT = 20;
	/**
	 * The F clef takes table positions 7 to 26. Position 26 is the last of the 27 entries, so a
	 * larger start or count would overrun the tables.
	 */
	private final int FCLEF_START_IDX = 7;
	/**
	 * Only odd indices 9, 11, 13, 15 and 17 fall in this range and get the black image.
	 */
	private final int FCLEF_LINE_START = 9;
	private final int FCLEF_LINE_END = 17;
	// Sound ID Header 값
	private final int GCLEF_ID_HEADER = 122;
	private final int FCLEF_ID_HEADER = 228;
	
	// Sound Pool
	private int[] mLoadSoundArray = null;
	private int[] mGclefNaturalSoundArray = null;
	private int[] mGclefSharpSoundArray = null;
	private int[] mGclefFlatSoundArray = null;
	private int[] mFclefNaturalSoundArray = null;
	private int[] mFclefSharpSoundArray = null;
	private int[] mFclefFlatSoundArray = null;
	private Context mContext = null;
	private SoundPool mSoundPool = null;
	/**
	 * Passed as SoundPool's loop argument, which counts repeats after the first play. The default
	 * of 1 plays each tap twice.
	 */
	private int mLoopCnt = 1;

	// AdMob
	private AdView adIntro;

	// UI
	private LinearLayout layoutIntro, layoutGclefNote, layoutFclefNote;
	private ImageButton[] ibtnGclefSound;
	private ImageButton[] ibtnFclefSound;
	private ImageView ivClef;
	private RadioButton rdoGclef, rdoFclef, rdoNatural, rdoSharp, rdoFlat;
	private TextView tvRepeat;
	private NumberPicker np;
	private Toast mToast;
	/**
	 * Counts back presses within the exit window. A delayed runnable resets it to zero.
	 */
	private int	mBackCount = 0;
	private int mAppExitDelay = 1500;

	// Mode Check
	private boolean isGclef = true;
	private boolean isSharp = false;
	private boolean isFlat = false;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_START:
				new LoadSoundTask().execute(MSG_LOAD_START);
				break;
			case MSG_LOAD_END:
				layoutIntro.setVisibility(View.GONE);
				break;
			}
		}
	};

	private class LoadSoundTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				loadView();
			} else {
				if (mContext != null) {
					Toast.makeText(mContext, "LoadSound Error", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (params[0]) {
			case MSG_LOAD_START:
				return loadSound();
			}

			return false;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate ==============");
		setContentView(R.layout.activity_main);

		this.mContext = getApplicationContext();
		// Must exist before initView, because the delayed load and every tap use this pool.
		mSoundPool = new SoundPool(MAX_STREAMS, STREAM_TYPE, QUALITY);
		
		// Toast 생성
		mToast = Toast.makeText(mContext, R.string.app_exit, Toast.LENGTH_SHORT);
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSoundPool.autoResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mToast.cancel();
		mSoundPool.autoPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mSoundPool.release();

		setNull();

	}
	
	@Override
	public void onBackPressed() {
		
		// The first press shows the toast and schedules a reset after 1500 ms. A second press
		// before that reset finishes the activity.
		mBackCount++;
		
		if (mBackCount > 1) {
			finish();
		} else {
			// 현재 Toast의 내용을 Text를 변경하여 메시지를 표시
			mToast.setText(R.string.app_exit);
			mToast.show();
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reset the back press count after mAppExitDelay
					mBackCount = 0;
				}
			}, mAppExitDelay);
		}
	}

	/*
	 * View
	 */
	private void initView() {
		Log.i(tag, "initView ==============");
		// UI
		layoutIntro = findViewById(R.id.main_layout_intro);
		layoutGclefNote = findViewById(R.id.main_layout_gclef_note);
		layoutFclefNote = findViewById(R.id.main_layout_fclef_note);

		ivClef = findViewById(R.id.main_iv_clef);
		rdoGclef = findViewById(R.id.main_rdo_gclef);
		rdoFclef = findViewById(R.id.main_rdo_fclef);
		rdoNatural = findViewById(R.id.main_rdo_natural);
		rdoSharp = findViewById(R.id.main_rdo_sharp);
		rdoFlat = findViewById(R.id.main_rdo_flat);
		tvRepeat = findViewById(R.id.main_tv_repeat);

		rdoGclef.setOnClickListener(rdoClefsClick);
		rdoFclef.setOnClickListener(rdoClefsClick);
		rdoNatural.setOnClickListener(rdoAccidentalsClick);
		rdoSharp.setOnClickListener(rdoAccidentalsClick);
		rdoFlat.setOnClickListener(rdoAccidentalsClick);
		tvRepeat.setOnClickListener(onClick);

		// AdMob Request
	    AdRequest adRequest = null;
	    AdRequest.Builder adBuilder = new AdRequest.Builder();
	    adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); // For Testing in emulator
	    adBuilder.addTestDevice("58F6299E3D8F880A2D9BA0E68B9695EA"); // For Testing on a device
	    adBuilder.addTestDevice("7E490C744E5E559DB96296F443770F11"); // For Testing on a device
		adRequest = adBuilder.build();
		
		// Create an ad.
		adIntro = findViewById(R.id.main_ad);
		// Start loading the ad.
		adIntro.loadAd(adRequest);

		// The F clef rows start hidden, matching isGclef being true.
		layoutFclefNote.setVisibility(View.GONE);
		// The 300 ms delay lets the first frame appear before loading starts.
		mHandler.sendEmptyMessageDelayed(MSG_LOAD_START, 300);
	}

	/*
	 * Load
	 */
	private Boolean loadSound() {
		// Any exception during loading or button building leaves the result false, and the caller
		// then shows "LoadSound Error".
		Boolean result = false;
		try {

			// load sound
			mLoadSoundArray = new int[SOUNDS.length];
			for (int i = 0; i < SOUNDS.length; i++) {
				// Load order matches SOUNDS, so later table lookups can index this array directly.
				mLoadSoundArray[i] = mSoundPool.load(mContext, SOUNDS[i], 1);
			}

			// Line
			// G Clef
			mGclefNaturalSoundArray = new int[GCLEF_SOUND_COUNT];
			mGclefSharpSoundArray = new int[GCLEF_SOUND_COUNT];
			mGclefFlatSoundArray = new int[GCLEF_SOUND_COUNT];
			ibtnGclefSound = new ImageButton[GCLEF_SOUND_COUNT];
			for (int i = 0; i < GCLEF_SOUND_COUNT; i++) {
				mGclefNaturalSoundArray[i] = SOUNDS_NATURAL[i + GCLEF_START_IDX];
				mGclefSharpSoundArray[i] = SOUNDS_SHARP[i + GCLEF_START_IDX];
				mGclefFlatSoundArray[i] = SOUNDS_FLAT[i + GCLEF_START_IDX];

				// ui
				ibtnGclefSound[i] = new ImageButton(mContext);
				ibtnGclefSound[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) getResources().getDimension(R.dimen.btn_height)));
				ibtnGclefSound[i].setOnTouchListener(onLineTouch);
				ibtnGclefSound[i].setId(i + GCLEF_ID_HEADER);
				ibtnGclefSound[i].setBackgroundResource(R.drawable.btn_line);
				ibtnGclefSound[i].setScaleType(ImageView.ScaleType.FIT_XY);

				// space
				if (i % 2 == 0) {
					if (GCLEF_LINE_START <= i && i <= GCLEF_LINE_END) {
						ibtnGclefSound[i].setImageResource(R.drawable.black);
					} else {
						ibtnGclefSound[i].setImageResource(R.drawable.gray);
					}
				}

			}

			// F Clef
			mFclefNaturalSoundArray = new int[FCLEF_SOUND_COUNT];
			mFclefSharpSoundArray = new int[FCLEF_SOUND_COUNT];
			mFclefFlatSoundArray = new int[FCLEF_SOUND_COUNT];
			ibtnFclefSound = new ImageButton[FCLEF_SOUND_COUNT];
			for (int i = 0; i < FCLEF_SOUND_COUNT; i++) {
				mFclefNaturalSoundArray[i] = SOUNDS_NATURAL[i + FCLEF_START_IDX];
				mFclefSharpSoundArray[i] = SOUNDS_SHARP[i + FCLEF_START_IDX];
				mFclefFlatSoundArray[i] = SOUNDS_FLAT[i + FCLEF_START_IDX];

				// ui
				ibtnFclefSound[i] = new ImageButton(mContext);
				ibtnFclefSound[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) getResources().getDimension(R.dimen.btn_height)));
				ibtnFclefSound[i].setOnTouchListener(onLineTouch);
				ibtnFclefSound[i].setId(i + FCLEF_ID_HEADER);
				ibtnFclefSound[i].setBackgroundResource(R.drawable.btn_line);
				ibtnFclefSound[i].setScaleType(ImageView.ScaleType.FIT_XY);

				// space
				if (i % 2 == 1) {
					if (FCLEF_LINE_START <= i && i <= FCLEF_LINE_END) {
						ibtnFclefSound[i].setImageResource(R.drawable.black);
					} else {
						ibtnFclefSound[i].setImageResource(R.drawable.gray);
					}
				}

			}
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Runs on the UI thread after a successful load. It attaches the prebuilt buttons, then posts
	 * the message that hides the intro.
	 */
	private void loadView() {

		for (int i = 0; i < ibtnGclefSound.length; i++) {
			layoutGclefNote.addView(ibtnGclefSound[i]);
		}
		for (int i = 0; i < ibtnFclefSound.length; i++) {
			layoutFclefNote.addView(ibtnFclefSound[i]);
		}

		mHandler.sendEmptyMessage(MSG_LOAD_END);
	}

	/*
	 * Listener
	 */
	View.OnClickListener rdoClefsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_rdo_gclef:
				// Tapping the clef that is already active returns early, so the toggle in
				// changeClefMode runs only on a real switch.
				if (isGclef)
					return;
				break;
			case R.id.main_rdo_fclef:
				if (!isGclef)
					return;
				break;
			}

			changeClefMode();
		}
	};

	View.OnClickListener rdoAccidentalsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both flags are cleared first, so the natural button, which matches neither case,
			// leaves natural mode with both false.
			isSharp = false;
			isFlat = false;

			switch (v.getId()) {
			case R.id.main_rdo_sharp:
				isSharp = true;
				break;
			case R.id.main_rdo_flat:
				isFlat = true;
				break;
			}
		}
	};

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_tv_repeat:
				showNumberPicker();
				break;
			}
		}
	};

	View.OnTouchListener onLineTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {

				// 기준 변경을 위해 사용
				int offset = GCLEF_ID_HEADER;
				int[] soundIdxArray = null;

				if (isGclef) {
					offset = GCLEF_ID_HEADER;

					// Sharp wins if both flags were somehow set; with neither set, natural is
					// used.
					if (isSharp) {
						soundIdxArray = mGclefSharpSoundArray;
					} else if (isFlat) {
						soundIdxArray = mGclefFlatSoundArray;
					} else {
						soundIdxArray = mGclefNaturalSoundArray;
					}

				} else {
					offset = FCLEF_ID_HEADER;

					if (isSharp) {
						soundIdxArray = mFclefSharpSoundArray;
					} else if (isFlat) {
						soundIdxArray = mFclefFlatSoundArray;
					} else {
						soundIdxArray = mFclefNaturalSoundArray;
					}
				}

				int id = (v.getId() - offset);
				Log.i(tag, "id : " + id);
				// Example: a G row at index 3 has ID 125. Subtracting 122 gives 3, and natural
				// table entry 3 is SOUNDS_NATURAL[3], which is 6. Slot 6 plays s_44.
				int loadSoundIdx = soundIdxArray[id];

				playSound(mLoadSoundArray[loadSoundIdx]);

				break;
			}
			}

			// Returning false leaves the event unconsumed, so the button still shows its pressed
			// state.
			return false;
		}
	};

	private void changeClefMode() {
		// Flips the clef, then swaps the clef image and which note layout is visible to match.
		isGclef = !isGclef;

		if (isGclef) {
			ivClef.setImageResource(R.drawable.gclef);
			layoutGclefNote.setVisibility(View.VISIBLE);
			layoutFclefNote.setVisibility(View.GONE);
		} else {
			ivClef.setImageResource(R.drawable.fclef);
			layoutFclefNote.setVisibility(View.VISIBLE);
			layoutGclefNote.setVisibility(View.GONE);
		}
	}

	private void showNumberPicker() {
		View view = getLayoutInflater().inflate(R.layout.dialog_repeat, null, false);

		np = view.findViewById(R.id.repeat_np_val);
		// Blocking descendant focus stops the picker's text field from taking focus and opening
		// the keyboard.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setMaxValue(10);
		np.setMinValue(1);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.how_many_repeat));
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The chosen loop count applies to the next tap. The label shows the same value.
				// Cancel keeps the previous count.
				mLoopCnt = np.getValue();
				tvRepeat.setText(String.valueOf(np.getValue()));
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/*
	 * Other
	 */
	private void playSound(int soundID) {
		// A zero ID is skipped instead of being passed to play.
		if (soundID == 0) {
			return;
		}

		mSoundPool.play(soundID, 1, 1, 0, mLoopCnt, 1);
	}

	/**
	 * Called after the pool is released, so nothing here can reach the released pool or the built
	 * views through these fields.
	 */
	private void setNull() {
		mSoundPool = null;
		mContext = null;
		mLoadSoundArray = null;
		mGclefNaturalSoundArray = null;
		mGclefSharpSoundArray = null;
		mGclefFlatSoundArray = null;
		ibtnGclefSound = null;
		mFclefNaturalSoundArray = null;
		mFclefSharpSoundArray = null;
		mFclefFlatSoundArray = null;
		ibtnFclefSound = null;
	}
}
