/*
 * Lets the user choose between two UI languages, Chinese (zh-CN) and English (en-US), and applies
 * the choice to contexts and activities. The map from display name to locale is filled only by
 * attachBaseContext, so that method has to run before the lookups in getCurLanguage and
 * changeLanguage. A language and country pair saved in SPHelper wins over the system locale; with
 * nothing saved, the system locale is used. changeLanguage saves and applies the choice, fires
 * each registered listener once and recreates the activity. onActivityCreate reapplies the saved
 * pair without saving it again.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.torrelin.baselib.SPHelper;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MultiLanguageUtil {

    private static final String ENGLISH = "English";
    private static final String CHINESE = "中文";
    /**
     * Copy-on-write, so listeners can be removed while notifyLanguageChanged iterates. As a set,
     * it keeps one entry when the same listener is added twice.
     */
    private static final Set<OnLanguageChangedListener> mCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Keys are the names shown to users, and HashMap order decides the order getSupportLanguages
     * returns them in.
     */
    private static HashMap<String, Locale> languages = new HashMap<>();

    //初始化
    private static void init(Context context) {
        // Runs on every attachBaseContext; putting the same two keys again only replaces them with
        // equal locales.
        languages.put(CHINESE, new Locale("zh", "CN"));
        languages.put(ENGLISH, new Locale("en", "US"));
    }


    //获得支持的语言
    public static List<String> getSupportLanguages() {
        return new ArrayList<>(languages.keySet());
    }

    //获得当前语言
    public static String getCurLanguage(Context context) {

        String lang_lang = SPHelper.getInstance().getLanguage();
        String lang_country = SPHelper.getInstance().getCountry();

        // The system locale decides only when both saved values are empty. A device on zh-TW, for
        // example, reports English, because only zh-CN counts as Chinese.
        if (TextUtils.isEmpty(lang_lang) && TextUtils.isEmpty(lang_country)) {
            Locale appLocale = getAppLocale(context);
            Locale targetLocale = languages.get(CHINESE);
            if (appLocale.getLanguage().equals(targetLocale.getLanguage()) && appLocale.getCountry().equals(targetLocale.getCountry())) {
                return CHINESE;
            } else {
                return ENGLISH;
            }
        } else {

            Locale targetLocale = languages.get(CHINESE);
            // Any saved pair other than zh and CN reports English, including zh with an empty
            // country.
            if (lang_lang.equals(targetLocale.getLanguage()) && lang_country.equals(targetLocale.getCountry())) {
                return CHINESE;
            } else {
                return ENGLISH;
            }
        }
    }

    //是否是中文
    public static boolean isChinese(Context context) {
        return getCurLanguage(context).equals(CHINESE);
    }

    //是否是英语
    public static boolean isEnglish(Context context) {
        return getCurLanguage(context).equals(ENGLISH);
    }


    //在Activity中调用onCreate件开始修改APP的语言
    public static void onActivityCreate(Activity activity) {
        String lang_lang = SPHelper.getInstance().getLanguage();
        String lang_country = SPHelper.getInstance().getCountry();
        // Only a complete saved pair is applied, and only when the resources don't already use it.
        // savePreference is false because the pair is already stored.
        if (!TextUtils.isEmpty(lang_lang) && !TextUtils.isEmpty(lang_country)) {
            if (!isSameWithSetting(activity)) {
                Locale newLocaleObj = new Locale(lang_lang, lang_country);
                configAppLanguage(activity, newLocaleObj, false);
            }
        }
    }

    //添加监听器
    public static void addLanguageChangedListener(OnLanguageChangedListener callback) {
        mCallbacks.add(callback);
    }

    //移除监听器
    public static void removeListener(OnLanguageChangedListener callback) {
        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
    }

    //通知监听器，语言改变了
    private static void notifyLanguageChanged() {
        // Each listener is removed right after it is called, so a listener hears one change and
        // must register again to hear the next.
        for (OnLanguageChangedListener callback : mCallbacks) {
            callback.onLanguageChanged();
            mCallbacks.remove(callback);
        }
    }


    public static Context attachBaseContext(Context context) {
        init(context);
        // On API 24 and up, the saved locale is applied through a new configuration context, which
        // the caller must use as its base. Older versions change the context's resources in place
        // and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createConfigurationResources(context);
        } else {
            setConfiguration(context);
            return context;
        }
    }


    public static void changeLanguage(Activity activity, String language) {

        // language must be one of the map's keys. A locale with empty language and country clears
        // the saved pair, so the system locale is used again.
        Locale targetLocale = languages.get(language);
        if (TextUtils.isEmpty(targetLocale.getLanguage()) && TextUtils.isEmpty(targetLocale.getCountry())) {
            SPHelper.getInstance().setLanguage("");
            SPHelper.getInstance().setCountry("");
        } else {
            configAppLanguage(activity, targetLocale, true);
        }

        // Listeners run before recreate, which rebuilds the activity so it picks up the new
        // resources.
        notifyLanguageChanged();
        activity.recreate();
    }


    private static void setConfiguration(Context context) {
        // Pre-API-24 path: the saved pair replaces the current locale only when it is complete and
        // different. updateConfiguration then changes this context's resources in place.
        Locale locale = getAppLocale(context);
        String lang_lang = SPHelper.getInstance().getLanguage();
        String lang_country = SPHelper.getInstance().getCountry();
        if (!TextUtils.isEmpty(lang_lang) && !TextUtils.isEmpty(lang_country)) {
            if (!isSameLocale(locale, lang_lang, lang_country)) {
                locale = new Locale(lang_lang, lang_country);
            }
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, dm);
    }

    private static Context createConfigurationResources(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Picks the locale by the same rule as setConfiguration, then returns a new context built
        // from the changed configuration; its LocaleList holds only that one locale.
        Locale locale = getAppLocale(context);
        String lang_lang = SPHelper.getInstance().getLanguage();
        String lang_country = SPHelper.getInstance().getCountry();
        if (!TextUtils.isEmpty(lang_lang) && !TextUtils.isEmpty(lang_country)) {
            if (!isSameLocale(locale, lang_lang, lang_country)) {
                locale = new Locale(lang_lang, lang_country);
            }
        }
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    public static void configAppLanguage(Context context, Locale targetLocale, boolean savePreference) {

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // Every API level ends in updateConfiguration on this context's resources; the branches
        // only choose how the locale is written into the configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(targetLocale);
            configuration.setLocales(new LocaleList(targetLocale));
            context.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(targetLocale);
        } else {
            configuration.locale = targetLocale;
        }

        resources.updateConfiguration(configuration, dm);
        // When savePreference is true, the target locale is saved as the new preference. When
        // false, it is applied for this process only.
        if (savePreference) {
            saveLanguageSetting(context, targetLocale);
        }
    }


    public static void saveLanguageSetting(Context context, Locale locale) {
        // Stored as the two strings that getCurLanguage and the attach paths later read, for
        // example zh and CN.
        SPHelper.getInstance().setLanguage(locale.getLanguage());
        SPHelper.getInstance().setCountry(locale.getCountry());
    }

    public static Locale getAppLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // API 24 and up read the first entry of the locale list, and older versions read the
        // single locale field.
        Locale curLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
        return curLocale;
    }

    public static boolean isSameWithSetting(Context context) {
        Locale locale = getAppLocale(context);
        String curLanguage = locale.getLanguage();
        String curCountry = locale.getCountry();
        String lang_lang = SPHelper.getInstance().getLanguage();
        String lang_country = SPHelper.getInstance().getCountry();
        // A saved value that is null never matches, because a non-null String's equals(null) is
        // false.
        return curLanguage.equals(lang_lang) && curCountry.equals(lang_country);
    }


    public static boolean isSameLocale(Locale locale, String lang_lang, String lang_country) {
        String curLanguage = locale.getLanguage();
        String curCountry = locale.getCountry();
        return curLanguage.equals(lang_lang) && curCountry.equals(lang_country);
    }
}
