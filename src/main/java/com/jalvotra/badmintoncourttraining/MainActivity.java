/*
 * Main menu that seeds built-in trainings on first launch, applies the chosen interface language
 * and starts the other screens. On creation it records the first-start time in the default shared
 * preferences. If the database then holds no trainings, it imports the ones bundled in an XML
 * resource. It also connects a billing client; once setup succeeds, and again when the purchase
 * screen returns, it checks purchases to decide whether the edit button opens the editor selection
 * or the purchase screen.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalvotra.badmintoncourttraining.files.BadmintonXML;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Главное окно приложения
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
		BillingClientStateListener, PurchasesUpdatedListener
{
	public static final String LOG_TAG = "badminton";
	public static final String BLUETOOTH_SERVER = "badminton";
	public static final String BADMINTON_UUID = "7ed30ba7-a60c-4e53-81d1-c76b45358d5a";

	// код запроса покупки
	public static final int REQUEST_PURCHASE = 2;

	// код запроса ожидания подключения
	public static final int REQUEST_WAIT_FOR_CONNECTION = 1;
	// название параметра для передачи id тренировки
	public static final String PARAM_TRAINING_ID = "TrainingId";
	// название параметра настроек для хранения даты первого запуска
	public static final String PREFERENCES_FIRST_STARTING_DATE = "first_starting";
	// название параметра настроек для количества ходов
	public static final String PREFERENCES_MOVES_COUNT = "moves_count";
	// название параметра настроек для количества этапов
	public static final String PREFERENCES_STAGE_COUNT = "stage_count";

	// название параметра настроек со скоростью
	public static final String PREFERENCES_SPEED = "speed";
	// название параметра настроек со скоростью игрока номер один
	public static final String PREFERENCES_SPEED1 = "speed1";
	// название параметра настроек со скоростью игрока номер два
	public static final String PREFERENCES_SPEED2 = "speed2";
	// название параметра настроек с атакой
	public static final String PREFERENCES_ATTACK = "attack";
	// название параметра настроек с вероятностями
	public static final String PREFERENCES_PROBABILITY = "probability";

	// название параметра настроек с очками
	public static final String PREFERENCES_POINTS = "points";

	public static final String SKU_TRAINING_EDITOR = "bct_training_editor";
	/**
	 * Set only from the purchase query, so it stays false until billing setup succeeds and until
	 * then the edit button leads to the purchase screen.
	 */
	private boolean trainingEditor;
	private BillingClient billingClient;

	/**
	 * Добавить тренировки, зашитые в приложении
	 */
	private void loadInnerTrainings() {
		try {
			// Every training read from the bundled XML is flagged inner before it is stored. Any
			// failure while reading or storing is swallowed so startup continues, possibly with
			// only some trainings added.
			List<Training> trainings = BadmintonXML.readTrainings(getResources().getXml(R.xml.trainings));
			for (Training training : trainings) {
				training.setInner(true);
			}
			Database db = new Database(this);
			for (Training training : trainings) {
				db.addTraining(training);
			}
			db.close();
		} catch (Exception ignore) {

		}
	}

	/**
	 * Определяет, пуст ли список тренировок
	 *
	 * @return true, если список тренировок пуст
	 */
	private boolean isTrainingListEmpty() {
		List<Training> trainings = new ArrayList<>();
		Database db = new Database(this);
		// Loads into a fresh list only to count it; the database is closed before returning.
		db.loadTrainingList(trainings, -1);
		db.close();
		return trainings.size() == 0;
	}

	/**
	 * Установка языка согласно текущих настроек приложения
	 * @param activity текущая activity
	 */
	public static void setLanguage(AppCompatActivity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The value auto keeps the device locale; any other stored value is used as a language
		// code, as in new Locale("ru").
		String lang = preferences.getString("language", "auto");
		Locale locale;
		if (lang.equals("auto")) {
			locale = Locale.getDefault();
		} else {
			locale = new Locale(lang);
		}

		Configuration config = new Configuration();
		config.locale = locale;
		// Updates the resource configuration so later resource lookups in this activity use the
		// chosen locale.
		activity.getResources().updateConfiguration(config, null);
		try {
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null) {
				PackageManager packageManager = activity.getPackageManager();
				// The action bar title is set again from the manifest label resource so that it
				// resolves in the new locale; lookup failures are ignored and leave the title
				// unchanged.
				ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(),PackageManager.GET_META_DATA);
				if (info.labelRes != 0) {
					ab.setTitle(info.labelRes);
				}
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing value or a stored time of 0 marks the first start.
		boolean isFirstStarting = preferences.getLong(PREFERENCES_FIRST_STARTING_DATE, 0) == 0;
		if (isFirstStarting) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(PREFERENCES_FIRST_STARTING_DATE, (new Date()).getTime());
			editor.apply();

			// Bundled trainings are imported only on first start and only when the database is
			// empty; a database that already has trainings gets none added.
			if (isTrainingListEmpty()) {
				loadInnerTrainings();
			}
		}

		// The language is applied before setContentView so the layout is inflated with the chosen
		// locale's strings.
		setLanguage(this);
		setContentView(R.layout.activity_main);

		findViewById(R.id.buttonStartTraining).setOnClickListener(this);
		findViewById(R.id.buttonStartTrainingTwo).setOnClickListener(this);
		findViewById(R.id.buttonWaitForConnection).setOnClickListener(this);
		findViewById(R.id.buttonEditTraining).setOnClickListener(this);
		findViewById(R.id.buttonSettings).setOnClickListener(this);
		findViewById(R.id.buttonAbout).setOnClickListener(this);

		// This activity serves as both purchase listener and connection listener; the purchase
		// flag is first set in onBillingSetupFinished.
		billingClient = BillingClient.newBuilder(this).setListener(this).build();
		billingClient.startConnection(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the wait-for-connection screen closes the main screen too, whatever the
		// result code.
		if (requestCode == REQUEST_WAIT_FOR_CONNECTION) {
			this.finish();
		}
		if (requestCode == REQUEST_PURCHASE) {
			// Purchases are checked again after the purchase screen returns, whatever its result,
			// so a finished purchase unlocks editing without a restart.
			getTrainingEditor();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonWaitForConnection:
				// Starts the training screen in player mode and waits for its result so this
				// activity can close afterwards.
				Intent intent = new Intent(this, TrainingActivity.class);
				intent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.PLAYER);
				startActivityForResult(intent, REQUEST_WAIT_FOR_CONNECTION);
				break;

			case R.id.buttonStartTraining:
				Intent intent1 = new Intent(this, SelectActivity.class);
				intent1.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.TRAINING);
				startActivity(intent1);
				break;

			case R.id.buttonStartTrainingTwo:
				Intent intent2 = new Intent(this, SelectActivity.class);
				intent2.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.TRAINING_TWO_DEVICES);
				startActivity(intent2);
				break;

			case R.id.buttonEditTraining:
				// Without the purchase, the button opens the purchase screen instead of the editor
				// selection.
				if (trainingEditor) {
					Intent intent3 = new Intent(this, SelectActivity.class);
					intent3.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.EDIT);
					startActivity(intent3);
				} else {
					Intent intent4 = new Intent(this, PurchaseActivity.class);
					startActivityForResult(intent4, REQUEST_PURCHASE);
				}

				break;

			case R.id.buttonSettings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;

			case R.id.buttonAbout:
				startActivity(new Intent(this, AboutActivity.class));
				break;
		}
	}

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

	}

	public static boolean isPaid(List<Purchase> purchases, String sku) {
		// Returns true as soon as any purchase carries the given product id; an empty list gives
		// false.
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private void getTrainingEditor() {
		// Reads the in-app purchases the billing client already knows about, so it needs a
		// connected client.
		Purchase.PurchasesResult m = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		trainingEditor = isPaid(m.getPurchasesList(), SKU_TRAINING_EDITOR);
	}

	@Override
	public void onBillingSetupFinished(int responseCode) {
		// 0 - подключение к сервису оплаты прошло успешно
		if (responseCode == 0) {
			getTrainingEditor();
		}
	}

	@Override
	public void onBillingServiceDisconnected() {

	}
}
