/*
 * Loads the list of supported languages from a JSON file in the app cache directory and keeps it
 * in a SparseArray keyed by language id. When the cache file is missing, the bundled asset is
 * copied there first and then parsed. One shared instance is created by build; its constructor
 * registers a receiver for the location-change action and loads the table at once. getLanguage
 * reloads when the table is empty or the receiver has flagged a change, and configChanged forces a
 * reload. destroy unregisters the receiver and clears the shared instance, so the next build
 * creates and registers a new one.
 */
package com.fenrorex.library.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.fenrorex.library.entity.speech.LangBean;
import com.fenrorex.library.entity.speech.Language;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.location.CountryHelper;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LanguageHelper {

	public static final String LANGUAGE_CONFIG_PATH = "language.json";
	private static final String ASSETS_LANGUAGE = "language.json";

	private static volatile LanguageHelper mHelper;
	/**
	 * Null until the first load succeeds; a reload that yields no entries keeps the previous
	 * table.
	 */
	private SparseArray<Language> mLanguages;
	/**
	 * Set by the receiver and cleared by getLanguage; atomic because the broadcast and the reads
	 * can happen on different threads.
	 */
	private AtomicBoolean isLocationChange = new AtomicBoolean(false);
	private Context mContext;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only flags the change; the reload waits for the next getLanguage call.
			if (CountryHelper.ACTION_LOCATION_CHANGE.equals(action)) {
				isLocationChange.set(true);
				Logger.d("on config update");
			}
		}
	};

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CountryHelper.ACTION_LOCATION_CHANGE);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered, for example when destroy is
	 * called twice, so the exception is logged and swallowed.
	 */
	private void unregisterReceiver() {
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The context is kept for the life of the instance; once it exists, later calls ignore the
     * argument.
     */
    public static LanguageHelper build(Context context) {
    	if (mHelper == null) {
			synchronized (LanguageHelper.class) {
				if (mHelper == null) {
					mHelper = new LanguageHelper(context);
				}
			}
		}
    	return mHelper;
    }

    private LanguageHelper(Context context) {
		mContext = context;
		registerReceiver();
		getLanguage();
	}

	public void destroy() {
    	unregisterReceiver();
    	// The old instance stays usable after this but gets no more location broadcasts.
    	mHelper = null;
	}

    public void configChanged() {
    	mLanguages = getLanguages();
	}

    public SparseArray<Language> getLanguage() {
    	if (mLanguages == null || mLanguages.size() <= 0 || isLocationChange.get()) {
    		// The flag is cleared before loading, so a broadcast that arrives during the load sets
    		// it again and causes one more reload on the next call.
    		isLocationChange.compareAndSet(true, false);
			mLanguages = getLanguages();
		}
		return mLanguages;
	}

	/**
	 * Writes mLanguages as a side effect. Null entries are skipped, and with a duplicate id the
	 * later entry replaces the earlier one.
	 */
	private SparseArray<Language> getLanguages() {
    	File file = new File(mContext.getCacheDir(), LANGUAGE_CONFIG_PATH);
		List<Language> languageList = getSupportLanguage(file);
		if (languageList != null && languageList.size() > 0) {
			mLanguages = new SparseArray<>();
			for (Language language : languageList) {
				if (language != null) {
					mLanguages.put(language.getId(), language);
				}
			}
		}
		return mLanguages;
	}

	public Language getLanguage(int id) {
		Language language = null;
		SparseArray<Language> mLanguages = getLanguage();
		// Returns null when nothing has loaded or the id is absent.
		if (mLanguages != null) {
			language = mLanguages.get(id);
		}
		return language;
	}

	// Copies the bundled language config from assets into the cache directory
	private File getDefault() {
		boolean isSuccess = false;
		InputStream is = null;
        OutputStream os = null;
		File cacheFile = null;
		try {
			is = mContext.getResources().getAssets().open(ASSETS_LANGUAGE);
			cacheFile = new File(mContext.getCacheDir(), LANGUAGE_CONFIG_PATH);
			if (!cacheFile.exists()) {
				cacheFile.createNewFile();
			}
			os = new FileOutputStream(cacheFile);
			// Copied in 4 KiB chunks until read returns no more bytes.
			byte[] buffer = new byte[1024 * 4];
			int temp = -1;
			while ((temp = is.read(buffer)) > 0) {
				os.write(buffer, 0, temp);
				os.flush();
			}
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null tells getSupportLanguage that no config file is available.
		return isSuccess ? cacheFile : null;
	}

	private List<Language> getSupportLanguage(final File file) {
		List<Language> languages = null;
        FileInputStream fis = null;
		try {
			File tmpFile = file;
			// Once the cache file exists, this class does not read the asset again.
			if (!tmpFile.exists()) {
				tmpFile = getDefault();
			}
			if (tmpFile == null) {
				// 默认语言表也未能复制出来
				return null;
			}
			fis = new FileInputStream(tmpFile);
			Reader reader = new InputStreamReader(fis);
			LangBean bean = GsonFactory.getGson().fromJson(reader, LangBean.class);
			// If the parse yields no bean, the method returns null.
			if (bean != null) {
				languages = bean.getLanguage();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return languages;
	}

}
