/*
 * Robolectric tests that drive MainActivity through its views and check what it shows and plays.
 * Before each test, start builds the activity and reads its private sound pool by reflection, so
 * touches can be checked against the ShadowSoundPool's recorded playbacks. Tests call loadStaff
 * before touching rows, because the staff rows exist only after the main looper's clock is
 * advanced. Clicks, dialog buttons and back presses are each followed by idling the main looper so
 * posted work runs before the assertions.
 */
package com.selmetor.notesounds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Rebuilt by start before every test, so no state carries between tests.
	 */
	private MainActivity activity;
	private ShadowSoundPool soundPool;

	@Before
	public void start() throws Exception {
		// The sounds load on the calling thread, so the test does not race the load.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Reads the private field by name; if that field is renamed, getDeclaredField throws and
		// every test fails in start.
		Field field = MainActivity.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		soundPool = shadowOf((SoundPool) field.get(activity));
	}

	private void loadStaff() {
		// Advances the paused main looper's clock by 300 ms, running everything posted up to then;
		// before this the intro shows and the G clef layout has no rows.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private LinearLayout gclefRows() {
		return activity.findViewById(R.id.main_layout_gclef_note);
	}

	private LinearLayout fclefRows() {
		return activity.findViewById(R.id.main_layout_fclef_note);
	}

	private int clefImage() {
		ImageView clef = activity.findViewById(R.id.main_iv_clef);
		// The resource id the drawable was created from, compared against R.drawable ids.
		return shadowOf(clef.getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Touches the row and returns the loop count it played the sound with. */
	private int assertPlays(int sound, LinearLayout rows, int row) {
		// Earlier touches must not count, since exactly one playback is expected below.
		soundPool.clearPlayed();
		// Only an ACTION_DOWN at time 0 and position 0,0 is sent, with no ACTION_UP, yet one
		// playback is expected.
		rows.getChildAt(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(1, soundPool.getResourcePlaybacks(sound).size());
		ShadowSoundPool.Playback playback = soundPool.getResourcePlaybacks(sound).get(0);
		assertEquals(1f, playback.leftVolume, 0f);
		assertEquals(1f, playback.rightVolume, 0f);
		// The loop count the activity passed to play, which the repeat dialog sets.
		return playback.loop;
	}

	/** g and b mark the rows drawn with a gray or a black line, a dot the rows without one. */
	private void assertLines(String lines, LinearLayout rows, int firstId) {
		// One character per row, so the string's length is the row count.
		assertEquals(lines.length(), rows.getChildCount());
		for (int row = 0; row < lines.length(); row++) {
			ImageButton button = (ImageButton) rows.getChildAt(row);
			// Row ids run consecutively: with firstId 122 the third row must have id 124.
			assertEquals(firstId + row, button.getId());
			// A row with no drawable gives 0, which is what a dot expects.
			int image = button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
			int line = lines.charAt(row) == 'b' ? R.drawable.black : lines.charAt(row) == 'g' ? R.drawable.gray : 0;
			assertEquals("row " + row, line, image);
		}
	}

	@Test
	public void startLoadsBothStavesAndHidesTheIntro() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_intro).getVisibility());
		assertEquals(0, gclefRows().getChildCount());

		loadStaff();

		assertEquals(View.GONE, activity.findViewById(R.id.main_layout_intro).getVisibility());
		assertEquals(View.VISIBLE, gclefRows().getVisibility());
		assertEquals(View.GONE, fclefRows().getVisibility());
		// 18 G clef rows with ids 122 to 139 and 20 F clef rows with ids 228 to 247, both built
		// although only the G rows are visible.
		assertLines("g.g.b.b.b.b.b.g.g.", gclefRows(), 122);
		assertLines(".g.g.g.g.b.b.b.b.b.g", fclefRows(), 228);
	}

	/** A SoundPool that cannot open its sounds, so every load fails. */
	@Implements(SoundPool.class)
	public static class ShadowFailingSoundPool extends ShadowSoundPool {
		/**
		 * Every load throws NotFoundException; only the test carrying the Config annotation below
		 * gets this shadow.
		 */
		@Implementation
		@Override
		protected int load(Context context, int resId, int priority) {
			throw new Resources.NotFoundException();
		}
	}

	@Test
	@Config(shadows = ShadowFailingSoundPool.class)
	public void aFailedLoadShowsAnErrorAndKeepsTheIntro() {
		loadStaff();

		// On failure the intro stays visible and no rows are added.
		assertEquals("LoadSound Error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_intro).getVisibility());
		assertEquals(0, gclefRows().getChildCount());
	}

	@Test
	public void touchingARowPlaysItsNoteWithTheStartingLoopCount() {
		loadStaff();

		// Before the repeat dialog is used, each touch plays with a loop count of 1.
		assertEquals(1, assertPlays(R.raw.s_49, gclefRows(), 0));
		assertEquals(1, assertPlays(R.raw.s_41, gclefRows(), 5));
	}

	@Test
	public void clefAndAccidentalChooseTheNote() {
		loadStaff();

		// Tapping the selected clef, here and again on F below, must not toggle the clef.
		click(R.id.main_rdo_gclef);
		assertEquals(View.VISIBLE, gclefRows().getVisibility());

		click(R.id.main_rdo_fclef);
		assertEquals(R.drawable.fclef, clefImage());
		assertEquals(View.VISIBLE, fclefRows().getVisibility());
		assertEquals(View.GONE, gclefRows().getVisibility());
		// With natural selected, F clef row 9 plays s_22; sharp then gives s_23 and flat gives
		// s_21.
		assertPlays(R.raw.s_22, fclefRows(), 9);
		click(R.id.main_rdo_sharp);
		assertPlays(R.raw.s_23, fclefRows(), 9);
		click(R.id.main_rdo_flat);
		assertPlays(R.raw.s_21, fclefRows(), 9);

		click(R.id.main_rdo_fclef);
		assertEquals(View.VISIBLE, fclefRows().getVisibility());
		// Flat stays selected after the clef is tapped again.
		assertPlays(R.raw.s_21, fclefRows(), 9);

		click(R.id.main_rdo_gclef);
		assertEquals(R.drawable.gclef, clefImage());
		assertEquals(View.VISIBLE, gclefRows().getVisibility());
		assertEquals(View.GONE, fclefRows().getVisibility());
		// Flat is still selected after the switch to G, so row 5 plays s_40, not the natural s_41
		// seen earlier.
		assertPlays(R.raw.s_40, gclefRows(), 5);
		click(R.id.main_rdo_sharp);
		assertPlays(R.raw.s_42, gclefRows(), 5);
		click(R.id.main_rdo_natural);
		assertPlays(R.raw.s_41, gclefRows(), 5);
	}

	@Test
	public void repeatDialogSetsTheLoopCountOnlyOnOk() {
		loadStaff();
		TextView repeat = activity.findViewById(R.id.main_tv_repeat);
		assertEquals("1", repeat.getText().toString());

		pickRepeat(3, DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", repeat.getText().toString());
		// OK both updates the label and sets the loop count for later touches.
		assertEquals(3, assertPlays(R.raw.s_41, gclefRows(), 5));

		pickRepeat(7, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("3", repeat.getText().toString());
		// Cancel discards the picked 7, so label and loop count stay at 3.
		assertEquals(3, assertPlays(R.raw.s_41, gclefRows(), 5));
	}

	private void pickRepeat(int value, int button) {
		click(R.id.main_tv_repeat);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.how_many_repeat), shadowOf(dialog).getTitle().toString());
		NumberPicker picker = dialog.findViewById(R.id.repeat_np_val);
		// The picker is limited to 1 through 10, so the values 3 and 7 picked here are in range.
		assertEquals(1, picker.getMinValue());
		assertEquals(10, picker.getMaxValue());
		picker.setValue(value);
		dialog.getButton(button).performClick();
		// Runs what the button click posted before the caller checks the label.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void backTwiceWithinTheDelayFinishes() {
		loadStaff();

		activity.onBackPressed();
		// The first press only warns with the exit toast.
		assertEquals(activity.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// After the delay the count starts over, so the next press only warns again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// The second press within the delay finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
