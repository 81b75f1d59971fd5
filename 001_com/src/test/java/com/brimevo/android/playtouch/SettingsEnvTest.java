/*
 * Tests TPXEnv, TPXEnvDetail and TPXEnvPkg as a chain of activities started for result. data
 * builds a starting intent, open builds an activity from it, next reads what a screen started for
 * result, and result hands a finished screen's answer back to its caller. The screens fill their
 * lists on a loader thread, so ready must run before a list is read and again after a result makes
 * a screen reload. Installed apps are faked through the shadow package manager by launcher and
 * install, and saved reads touchpassx.cfg back to show what an exit wrote.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.app;
import static com.brimevo.android.playtouch.TestSupport.bindService;
import static com.brimevo.android.playtouch.TestSupport.idle;
import static com.brimevo.android.playtouch.TestSupport.parcel;
import static com.brimevo.android.playtouch.TestSupport.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;

/** Settings home (TPXEnv), its detail screen (TPXEnvDetail) and the app list (TPXEnvPkg). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class SettingsEnvTest
{
	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** An intent to c with an empty pattern and the locked apps of these names (package "p." + name). */
	static Intent data(Class<?> c, String... names)
	{
		// Each name n becomes app "n" with package "p.n", the same form launcher and install use,
		// so a listed name matches a fake app only when both use the same name.
		TPXCfg cfg = new TPXCfg();
		for (String name : names)
			cfg.add(new TPPkg(name, "p." + name));
		return new Intent(app(), c).putExtra("TPFW_DAT", new TPFWDat()).putExtra("TPX_CFG", cfg);
	}

	static <T extends Activity> T open(Class<T> c, Intent intent)
	{
		return Robolectric.buildActivity(c, parcel(intent)).setup().get();
	}

	static boolean back(Activity a)
	{
		// Sends only the key-down event; the return value tells whether the screen handled it,
		// which SettingsPrefsTest uses to detect a refused back.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static Preference click(PreferenceActivity a, String key)
	{
		Preference p = a.findPreference(key);
		// Runs the click as a tap would, including any dialog or activity start it triggers; idle
		// then lets posted work finish.
		p.performClick(a.getPreferenceScreen());
		idle();
		return p;
	}

	/** What a user's pick in a list dialog does. */
	static void choose(PreferenceActivity a, String key, String value)
	{
		ListPreference p = (ListPreference) a.findPreference(key);
		// The listener must be set, or this throws NullPointerException; the value is stored only
		// when the listener accepts it, as a real pick in the dialog does.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			p.setValue(value);
	}

	static Intent next(Activity a)
	{
		// Throws NullPointerException when nothing was started for result.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Hands the result of b, opened by request, back to a. */
	static void result(Activity a, Intent request, Activity b)
	{
		// Delivers b's result code and its result intent, passed through parcel, to a as the
		// answer to request.
		shadowOf(a).receiveResult(request, shadowOf(b).getResultCode(), parcel(shadowOf(b).getResultIntent()));
		idle();
	}

	static String message()
	{
		// Only the most recently shown AlertDialog is read; earlier dialogs are not checked.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Waits for the screen's package loader to hand its list to the main thread. */
	private static void ready(Object screen) throws Exception
	{
		// The private flag is read by reflection; per the method's comment it turns true once the
		// loader has handed over its list.
		Field f = screen.getClass().getDeclaredField("bKeyInput");
		f.setAccessible(true);
		// Up to 1000 rounds of 10 ms, about ten seconds, with idle() each round so the handoff to
		// the main thread can run; the assert then fails on a timeout instead of letting the test
		// read a half-filled list.
		for (int i = 0; i < 1000 && !f.getBoolean(screen); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(f.getBoolean(screen));
	}

	/** Installs an app with a launcher activity and its own icon. */
	private static Drawable launcher(String name)
	{
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = name;
		// Icon id 1 matches the drawable registered below for package "p." + name and id 1, so the
		// screen's icon lookup yields this very instance, which tests compare with assertSame.
		ri.iconResourceId = 1;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "p." + name;
		ri.activityInfo.name = "p." + name + ".Main";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		Drawable icon = new ColorDrawable();
		shadowOf(app().getPackageManager()).addDrawableResolution("p." + name, 1, icon);
		// Registered only as a MAIN/LAUNCHER match, not as an installed package, so with
		// TPX_SYSTEM on, the systemApps test expects it to be left out.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		return icon;
	}

	/** Installs a package without a launcher activity. */
	private static void install(String name, String version)
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = "p." + name;
		// versionName may be null; the systemApps test expects a package without a version to be
		// left out when TPX_SYSTEM is on.
		pi.versionName = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = name;
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	/**
	 * Joins the adapter's items by toString with single spaces, such as "Alpha Beta"; an empty
	 * adapter gives "".
	 */
	private static String names(AdapterView<?> list)
	{
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += list.getAdapter().getItem(i) + " ";
		return s.trim();
	}

	private static String saved() throws Exception
	{
		// The file must hold one serialized TPXCfg; if the screen never wrote it, openFileInput
		// throws.
		try (ObjectInputStream in = new ObjectInputStream(app().openFileInput("touchpassx.cfg")))
		{
			TPXCfg cfg = (TPXCfg) in.readObject();
			String s = "";
			for (int i = 0; i < cfg.size(); i++)
				s += cfg.get(i).getAppName() + " ";
			return s.trim();
		}
	}

	private static CheckBox row(AdapterView<?> list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Builds a fresh view for every row, so a later call shows the state the adapter keeps
			// rather than an earlier view; null means no row has that label.
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.pkgtxt)).getText().toString().equals(name))
				return v.findViewById(R.id.pkgchk);
		}
		return null;
	}

	/** The loader edits the list the grid shows: the test lets it finish before the first layout. */
	private static ActivityController<TPXEnv> env(String... names) throws Exception
	{
		ActivityController<TPXEnv> c = Robolectric.buildActivity(TPXEnv.class, parcel(data(TPXEnv.class, names))).create();
		ready(c.get());
		return c.start().postCreate(null).resume().visible();
	}

	private static void tap(TPXEnv env, int position)
	{
		AdapterView<?> grid = env.findViewById(R.id.setgrd);
		// With a null view, this fires the grid's item-click listener for the position; idle then
		// lets any dialog it opens appear.
		grid.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void envGridShowsInstalledLockedAppsTapRemovesAskingOnceAndExitSavesTheList() throws Exception
	{
		// TPX_FIRST false keeps the quick guide from opening first; TPX_SETTING true is expected
		// to be cleared only when the screen is destroyed.
		prefs().edit().putBoolean("TPX_FIRST", false).putBoolean("TPX_SETTING", true).commit();
		launcher("Alpha");
		Drawable beta = launcher("Beta");
		launcher("Gamma");
		// "Gone" has no launcher entry, so four names go in and three cells come out.
		ActivityController<TPXEnv> controller = env("Alpha", "Gone", "Beta", "Gamma");
		TPXEnv env = controller.get();
		AdapterView<?> grid = env.findViewById(R.id.setgrd);
		assertEquals("Alpha Beta Gamma", names(grid));
		View cell = grid.getAdapter().getView(1, null, grid);
		// assertSame shows that the cell holds the icon registered for p.Beta, not a copy or a
		// default.
		assertSame(beta, ((ImageView) cell.findViewById(R.id.pkgicn)).getDrawable());
		assertEquals("Beta", ((TextView) cell.findViewById(R.id.pkgtxt)).getText().toString());

		// The first tap asks; after OK, Alpha is gone, and the second tap at position 0 (now Beta)
		// removes it with no new dialog, leaving Gamma.
		tap(env, 0);
		assertEquals(app().getString(R.string.setenvpkgremove), message());
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(env, 0);
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Gamma", names(grid));

		// Exit saves the list and sets TPX_CFG 4, TPX_LOCK 1 and TPX_CFGUSE032 1; TPX_SETTING is
		// cleared only by destroy, after the screen has finished.
		env.findViewById(R.id.setexit).performClick();
		assertTrue(env.isFinishing());
		assertEquals("Gamma", saved());
		assertEquals(4, prefs().getInt("TPX_CFG", 0));
		assertEquals(1, prefs().getInt("TPX_LOCK", 0));
		assertEquals(1L, prefs().getLong("TPX_CFGUSE032", 0));
		controller.pause().stop().destroy();
		assertFalse(prefs().getBoolean("TPX_SETTING", true));
	}

	@Test
	public void envSavesTheListWithoutUninstalledAppsSoTheServiceLocksEveryAppLeft() throws Exception
	{
		prefs().edit().putBoolean("TPX_FIRST", false).putLong("TPX_CFGUSE032", 7).commit();
		launcher("Notes");
		launcher("Chess");
		// The list includes Maps, which has no launcher entry; start code 3 plus the password
		// makes TPXKey open TPXEnv as its next activity.
		Intent toKey = data(TPXKey.class, "Notes", "Maps", "Chess").putExtra("TPX_START", 3);
		// The same three-app list is also saved as touchpassx.cfg before TPXKey opens.
		TestSupport.save("touchpassx.cfg", toKey.getSerializableExtra("TPX_CFG"));
		TPXKey key = open(TPXKey.class, toKey);
		((EditText) key.findViewById(R.id.password)).setText("0000");
		key.findViewById(R.id.ok).performClick();
		ActivityController<TPXEnv> controller = Robolectric.buildActivity(TPXEnv.class, parcel(shadowOf(key).getNextStartedActivity())).create();
		ready(controller.get());
		controller.start().postCreate(null).resume().visible();
		prefs().edit().putString("TPX_PERIOD", "60000").commit();
		controller.get().findViewById(R.id.setexit).performClick();
		// Exit drops the uninstalled Maps from the file, and the rebound service then locks both
		// remaining apps.
		assertEquals("Notes Chess", saved());

		bindService();
		assertEquals(TouchPassX.class.getName(), watch("p.Notes").getComponent().getClassName());
		assertEquals(TouchPassX.class.getName(), watch("p.Chess").getComponent().getClassName());
	}

	@Test
	public void detailOpensThePkgListWhoseEditsReachTheEnvAndItsFile() throws Exception
	{
		prefs().edit().putBoolean("TPX_FIRST", false).commit();
		launcher("Alpha");
		launcher("Beta");
		TPXEnv env = env("Alpha").get();
		env.findViewById(R.id.setdetail).performClick();
		// The request is kept because result needs it to route the answer back to env.
		Intent toDetail = next(env);
		TPXEnvDetail detail = open(TPXEnvDetail.class, toDetail);
		click(detail, "TPX_APPLST");
		Intent toPkg = next(detail);
		TPXEnvPkg pkg = open(TPXEnvPkg.class, toPkg);
		ready(pkg);
		AdapterView<?> list = pkg.findViewById(R.id.pkglst);
		assertEquals("Alpha Beta", names(list));
		// Alpha starts checked because it is in the passed list, and Beta unchecked although
		// installed; clicking both swaps them.
		assertTrue(row(list, "Alpha").isChecked());
		assertFalse(row(list, "Beta").isChecked());
		row(list, "Beta").performClick();
		row(list, "Alpha").performClick();
		assertTrue(row(list, "Beta").isChecked());
		assertFalse(row(list, "Alpha").isChecked());

		// Each screen returns its edits on back, and the results travel pkg to detail to env; env
		// then reloads its grid, hence the second ready.
		back(pkg);
		assertTrue(pkg.isFinishing());
		result(detail, toPkg, pkg);
		back(detail);
		assertTrue(detail.isFinishing());
		result(env, toDetail, detail);
		ready(env);
		assertEquals("Beta", names((AdapterView<?>) env.findViewById(R.id.setgrd)));
		env.findViewById(R.id.setexit).performClick();
		assertEquals("Beta", saved());
		// The saved file and TPX_CFG 4 match the first test's exit.
		assertEquals(4, prefs().getInt("TPX_CFG", 0));
	}

	@Test
	public void envResultsReplaceDataOnlyWhenTheyDifferAndExitWritesPerBranch() throws Exception
	{
		prefs().edit().putBoolean("TPX_FIRST", false).putInt("TPX_LOCK", 1).putBoolean("KEEPER_ENABLE", true).commit();
		launcher("Alpha");
		launcher("Beta");
		TPXEnv env = env("Alpha", "Beta").get();
		env.findViewById(R.id.setdetail).performClick();
		Intent request = next(env);
		// The detail screen answers with the same two apps in the opposite order.
		shadowOf(env).receiveResult(request, Activity.RESULT_OK, parcel(data(TPXEnvDetail.class, "Beta", "Alpha")));
		env.findViewById(R.id.settpfw).performClick();
		request = next(env);
		assertEquals(TPFW.class.getName(), request.getComponent().getClassName());
		// Handing back the request itself writes no touchpass.dat, while a TPFWDat carrying an
		// image does.
		shadowOf(env).receiveResult(request, Activity.RESULT_OK, parcel(request));
		assertFalse(app().getFileStreamPath("touchpass.dat").exists());
		TPFWDat dat = new TPFWDat();
		dat.setImage("user");
		shadowOf(env).receiveResult(request, Activity.RESULT_OK, parcel(new Intent().putExtra("TPFW_DAT", dat)));
		assertTrue(app().getFileStreamPath("touchpass.dat").exists());
		// After these results, exit writes neither touchpassx.cfg nor TPX_CFG.
		env.findViewById(R.id.setexit).performClick();
		assertFalse(app().getFileStreamPath("touchpassx.cfg").exists());
		assertFalse(prefs().contains("TPX_CFG"));

		// Preferences persist across the screens built in this test, so each block sets only what
		// it changes; here back finishes, writes no list file, and sets TPX_CFG 1 and
		// TPX_CFGUSE032 3.
		env = env("Alpha", "Beta").get();
		prefs().edit().putBoolean("TPX_SCREEN", false).commit();
		back(env);
		assertTrue(env.isFinishing());
		assertFalse(app().getFileStreamPath("touchpassx.cfg").exists());
		assertEquals(1, prefs().getInt("TPX_CFG", 0));
		assertEquals(3L, prefs().getLong("TPX_CFGUSE032", 0));

		// After removing Beta with TPX_USE false, exit saves "Alpha", leaves TPX_CFG reading 0 and
		// TPX_LOCK 1, and stops TPServices and then PTXKeeper.
		prefs().edit().putInt("TPX_CFG", 0).commit();
		env = env("Alpha", "Beta").get();
		prefs().edit().putBoolean("TPX_USE", false).commit();
		tap(env, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		env.findViewById(R.id.setexit).performClick();
		assertEquals("Alpha", saved());
		assertEquals(0, prefs().getInt("TPX_CFG", 0));
		assertEquals(1, prefs().getInt("TPX_LOCK", 0));
		assertEquals("com.brimevo.android.TPServices", shadowOf(app()).getNextStoppedService().getAction());
		assertEquals("com.brimevo.android.PTXKeeper", shadowOf(app()).getNextStoppedService().getAction());

		// With TPX_USE true, exit starts both services in the same order and sets TPX_CFG 1 and
		// TPX_CFGUSE032 1.
		env = env("Alpha").get();
		prefs().edit().putBoolean("TPX_USE", true).commit();
		env.findViewById(R.id.setexit).performClick();
		assertEquals("com.brimevo.android.TPServices", shadowOf(app()).getNextStartedService().getAction());
		assertEquals("com.brimevo.android.PTXKeeper", shadowOf(app()).getNextStartedService().getAction());
		assertEquals(1, prefs().getInt("TPX_CFG", 0));
		assertEquals(1L, prefs().getLong("TPX_CFGUSE032", 0));
	}

	@Test
	public void envFirstRunOpensTheQuickGuideAndClearsTheFlagOnItsReturn() throws Exception
	{
		// With TPX_FIRST unset, the screen opens TPHelp for result on the quick-guide page.
		TPXEnv env = env().get();
		Intent request = next(env);
		assertEquals("file:///android_asset/help_00_PTX quick_cv_eng.htm", request.getStringExtra("TPHELP"));
		TPHelp help = open(TPHelp.class, request);
		// The flag stays set after the help screen's back and clears only when its result reaches
		// env.
		back(help);
		assertTrue(prefs().getBoolean("TPX_FIRST", true));
		result(env, request, help);
		assertFalse(prefs().getBoolean("TPX_FIRST", true));
	}

	@Test
	public void whileTheLoadersRunTheGridIsEmptyDetailWaitsAndAClosedPkgListTakesItsDialog() throws Exception
	{
		prefs().edit().putBoolean("TPX_FIRST", false).commit();
		launcher("Alpha");
		// Only create has run and the looper has not been idled, so the grid is still empty and a
		// detail click starts nothing.
		TPXEnv env = Robolectric.buildActivity(TPXEnv.class, parcel(data(TPXEnv.class, "Alpha", "Gone"))).create().get();
		AdapterView<?> grid = env.findViewById(R.id.setgrd);
		assertEquals(0, grid.getAdapter().getCount());
		env.findViewById(R.id.setdetail).performClick();
		assertNull(shadowOf(env).getNextStartedActivity());
		// After ready, the grid holds Alpha ("Gone" is dropped), and the same click now opens
		// TPXEnvDetail.
		ready(env);
		assertEquals("Alpha", names(grid));
		env.findViewById(R.id.setdetail).performClick();
		assertEquals(TPXEnvDetail.class.getName(), next(env).getComponent().getClassName());

		ActivityController<TPXEnvPkg> pkg = Robolectric.buildActivity(TPXEnvPkg.class, parcel(data(TPXEnvPkg.class, "Alpha"))).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The package screen shows a loading dialog during create; destroy must dismiss it, and
		// ready then checks that the loader still finishes on the destroyed screen.
		assertTrue(loading.isShowing());
		pkg.destroy(); // a rotation while loading
		assertFalse(loading.isShowing());
		ready(pkg.get());
	}

	@Test
	public void systemAppsSettingMatchesEveryInstalledPackageWithAVersion() throws Exception
	{
		// With TPX_SYSTEM on, only installed packages with a version count: Beta stays, while
		// Alpha (a launcher entry only) and Nover (null version) are left out of both the grid and
		// the package list.
		prefs().edit().putBoolean("TPX_FIRST", false).putBoolean("TPX_SYSTEM", true).commit();
		launcher("Alpha");
		install("Beta", "1.0");
		install("Nover", null);
		assertEquals("Beta", names((AdapterView<?>) env("Alpha", "Beta", "Nover").get().findViewById(R.id.setgrd)));
		TPXEnvPkg pkg = open(TPXEnvPkg.class, data(TPXEnvPkg.class, "Beta"));
		ready(pkg);
		AdapterView<?> list = pkg.findViewById(R.id.pkglst);
		assertTrue(row(list, "Beta").isChecked());
		assertNull(row(list, "Alpha"));
		assertNull(row(list, "Nover"));
	}

	@Test
	public void pkgListOfVersionTwoTakesNoMoreThanFiveApps() throws Exception
	{
		// The list already holds five uninstalled apps A..E; under TPX_VERSION 2, picking a sixth
		// is refused with a toast and the box stays unchecked, and the result still holds all
		// five.
		prefs().edit().putInt("TPX_VERSION", 2).commit();
		launcher("Beta");
		TPXEnvPkg pkg = open(TPXEnvPkg.class, data(TPXEnvPkg.class, "A", "B", "C", "D", "E"));
		ready(pkg);
		CheckBox beta = row((AdapterView<?>) pkg.findViewById(R.id.pkglst), "Beta");
		beta.performClick();
		assertFalse(beta.isChecked());
		assertEquals(app().getString(R.string.pkgavailable), ShadowToast.getTextOfLatestToast());
		back(pkg);
		assertEquals(5, ((TPXCfg) shadowOf(pkg).getResultIntent().getSerializableExtra("TPX_CFG")).size());
	}

	@Test
	public void detailAllAppsDisablesTheListAndSystemAppsOkClearsItCancelReverts()
	{
		TPXEnvDetail detail = open(TPXEnvDetail.class, data(TPXEnvDetail.class, "Alpha"));
		Preference list = detail.findPreference("TPX_APPLST");
		assertTrue(list.isEnabled());
		// TPX_ALLAPPS disables the app-list entry, and a second click enables it again.
		click(detail, "TPX_ALLAPPS");
		assertFalse(list.isEnabled());
		click(detail, "TPX_ALLAPPS");
		assertTrue(list.isEnabled());
		// The icon title becomes the icon string, " : ", then entry 1 of objview_icon.
		choose(detail, "TPX_ICON", "1");
		assertEquals(app().getString(R.string.icon) + " : " + app().getResources().getStringArray(R.array.objview_icon)[1],
				detail.findPreference("TPX_ICON").getTitle().toString());

		// Turning TPX_SYSTEM on asks first; cancel leaves both the box and the preference false,
		// and OK stores true.
		CheckBoxPreference system = (CheckBoxPreference) click(detail, "TPX_SYSTEM");
		assertEquals(app().getString(R.string.changesystem), message());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(system.isChecked());
		assertFalse(prefs().getBoolean("TPX_SYSTEM", true));
		click(detail, "TPX_SYSTEM");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("TPX_SYSTEM", false));
		back(detail);
		// After the system-app switch is accepted, the detail screen returns an empty list, though
		// it opened with Alpha.
		assertEquals(0, ((TPXCfg) shadowOf(detail).getResultIntent().getSerializableExtra("TPX_CFG")).size());
	}
}
