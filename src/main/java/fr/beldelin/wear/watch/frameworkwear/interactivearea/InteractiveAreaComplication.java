/*
 * Wraps one watch-face complication slot as an interactive area, and falls back to the parent
 * widget behaviour whenever the configured widget type is not the complication type. The system
 * delivers ComplicationData through onComplicationDataUpdate, which waits 500 ms before applying
 * it. sanitizeComplicationData may then swap that data for a synthetic short-text version when the
 * provider's localized app and provider names match one of the static name sets.
 * onComplicationDataUpdateImpl starts an asynchronous icon load, and the listener stores the
 * resulting drawable. setComplicationIcon, called from initVisualContent, turns that drawable into
 * a cached bitmap for display. A tap sends the data's tap action, asks for the complication
 * permission, or opens the chooser activity, depending on the current data.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ComplicationText;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.ComplicationRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveAreaComplication extends InteractiveAreaWidgetWear {
    private static final String TAG = "InteractiveAreaComplication";
    /**
     * Last provider info passed to setProviderInfo. Its appName and providerName are matched by
     * exact string equality against the name sets, so a locale missing from a set turns
     * substitution off for that locale.
     */
    private ComplicationProviderInfo mComplicationProviderInfo;

    /**
     * Maximum number of characters kept for mText and mSubText in initVisualContent. A longer
     * string keeps its first 7 characters plus ".", so "Saturday" (8 chars) becomes "Saturda.".
     */
    private static final int COMPLICATION_TEXT_MAX_LENGTH = 7;

    /**
     * Explicit component targeted by the tap action of the synthetic calendar data built in
     * sanitizeComplicationData.
     */
    private static final String S_CALENDAR_ACTIVITY_NAME = "com.samsung.android.app.calendar.view.daily.DailyActivity";
    private static final String S_CALENDAR_PACKAGE_NAME = "com.samsung.android.calendar";
    private static final String S_HEALTH_PACKAGE_NAME = "com.samsung.android.wear.shealth";

    /**
     * Shared by all instances. Each constructor maps its config key to its complication id, so a
     * later instance with the same key replaces the earlier id.
     */
    private static final HashMap<String, Integer> mComplicationIdAssociation = new HashMap<>();
    /**
     * Every config key passed to any constructor, in construction order. Duplicates are kept
     * because this is a list, not a set.
     */
    private static final ArrayList<String> mConfigKeys = new ArrayList<>();

    // Localized app and provider names used to recognize Samsung complications
    private static final HashSet<String> samsungHealthAppNames = new HashSet<>();
    private static final HashSet<String> oneUIWatchHomeAppNames = new HashSet<>();
    private static final HashSet<String> heartRateProviderNames = new HashSet<>();
    private static final HashSet<String> calendarProviderNames = new HashSet<>();
    private static final HashSet<String> stepsProviderNames = new HashSet<>();

    static {

        // Matched against ComplicationProviderInfo.appName, only in the calendar branch of
        // sanitizeComplicationData.
        oneUIWatchHomeAppNames.add("One UI Watch Home");

        oneUIWatchHomeAppNames.add("شاشة One UI الرئيسية للساعة");
        oneUIWatchHomeAppNames.add("One UI \u0998\u09dc\u09c0\u09f0 \u09b9\u09cb\u09ae");
        oneUIWatchHomeAppNames.add("One UI Saat Əsas ekranı");
        oneUIWatchHomeAppNames.add("Галоўны экран One UI для гадз.");
        oneUIWatchHomeAppNames.add("Начало на часовник с One UI");
        oneUIWatchHomeAppNames.add("One UI \u0998\u09dc\u09bf\u09b0 \u09b9\u09cb\u09ae");
        oneUIWatchHomeAppNames.add("Početni ekran za One UI Watch");
        oneUIWatchHomeAppNames.add("Inici de rellotge One UI");
        oneUIWatchHomeAppNames.add("One UI pro chytré hodinky");
        oneUIWatchHomeAppNames.add("Startside for One UI til ur");
        oneUIWatchHomeAppNames.add("One UI-Uhr-Startbildschirm");
        oneUIWatchHomeAppNames.add("Αρχική ρολογιού One UI");
        oneUIWatchHomeAppNames.add("Inicio de One UI Watch");
        oneUIWatchHomeAppNames.add("One UI kella avaekraan");
        oneUIWatchHomeAppNames.add("One UI erlojuen pant. nagusia");
        oneUIWatchHomeAppNames.add("\u0635\u0641\u062d\u0647 \u0627\u0635\u0644\u06cc \u0633\u0627\u0639\u062a \u0645\u0686\u06cc One UI");
        oneUIWatchHomeAppNames.add("One UI -kellon etusivu");
        oneUIWatchHomeAppNames.add("Écran d'accueil de montre One UI");
        oneUIWatchHomeAppNames.add("Baile Uaireadóra One UI");
        oneUIWatchHomeAppNames.add("Inicio de reloxo One UI");
        oneUIWatchHomeAppNames.add("One UI \u0a98\u0aa1\u0abf\u0aaf\u0abe\u0ab3\u0aa8\u0ac1\u0a82 \u0ab9\u0acb\u0aae");
        oneUIWatchHomeAppNames.add("One UI \u0918\u095c\u0940 \u0939\u094b\u092e");
        oneUIWatchHomeAppNames.add("Početni zaslon za One UI Watch");
        oneUIWatchHomeAppNames.add("One UI kezdőképernyő az órán");
        oneUIWatchHomeAppNames.add("One UI Ժամացույցի Հիմն. էկրան");
        oneUIWatchHomeAppNames.add("Beranda One UI Watch");
        oneUIWatchHomeAppNames.add("Heimaskjár One UI-úrs");
        oneUIWatchHomeAppNames.add("Home di One UI Watch");
        oneUIWatchHomeAppNames.add("בית One UI לשעון");
        oneUIWatchHomeAppNames.add("One UI時計ホーム");
        oneUIWatchHomeAppNames.add("One UI საათის საწყისი გვერდი");
        oneUIWatchHomeAppNames.add("One UI сағат-ң Бастапқы пернесі");
        oneUIWatchHomeAppNames.add("\u1782\u17c1\u17a0 One UI Watch");
        oneUIWatchHomeAppNames.add("One UI Watch ಹೋಮ್");
        oneUIWatchHomeAppNames.add("One UI Watch 홈");
        oneUIWatchHomeAppNames.add("One UI Үй Көзөмөлү");
        oneUIWatchHomeAppNames.add("„One UI“ laikrodžio pradžia");
        oneUIWatchHomeAppNames.add("One UI pulksteņa sākuma ekrāns");
        oneUIWatchHomeAppNames.add("One UI വാച്ച് ഹോം");
        oneUIWatchHomeAppNames.add("One UI Цагийн Гэр");
        oneUIWatchHomeAppNames.add("One UI घड्याळ होम");
        oneUIWatchHomeAppNames.add("One UI-klokkestart");
        oneUIWatchHomeAppNames.add("One UI वाच होम");
        oneUIWatchHomeAppNames.add("Startpagina One UI horloge");
        oneUIWatchHomeAppNames.add("One UI ଘଣ୍ଟା ହୋମ୍");
        oneUIWatchHomeAppNames.add("One UI Watch ਹੋਮ");
        oneUIWatchHomeAppNames.add("Ekran główny One UI do zegarka");
        oneUIWatchHomeAppNames.add("Tela inicial do One UI Watch");
        oneUIWatchHomeAppNames.add("Tasta Acasă a ceasului One UI");
        oneUIWatchHomeAppNames.add("One UI ඔරලෝසු නිවහන");
        oneUIWatchHomeAppNames.add("Domovská obr. One UI pre hodinky");
        oneUIWatchHomeAppNames.add("Domača stran One UI za uro");
        oneUIWatchHomeAppNames.add("Baza One UI për orën");
        oneUIWatchHomeAppNames.add("One UI početni ekran sata");
        oneUIWatchHomeAppNames.add("Hemskärm för One UI-klocka");
        oneUIWatchHomeAppNames.add("One UI வாட்ச் முகப்பு");
        oneUIWatchHomeAppNames.add("One UI గడియారం హోమ్");
        oneUIWatchHomeAppNames.add("Экрани асосии One UI барои соат");
        oneUIWatchHomeAppNames.add("หน้าหลัก One UI Watch");
        oneUIWatchHomeAppNames.add("One UI sagat öýi");
        oneUIWatchHomeAppNames.add("One UI Watch Ana ekranı");
        oneUIWatchHomeAppNames.add("One UI \u0648\u0627\u0686 \u06c1\u0648\u0645");
        oneUIWatchHomeAppNames.add("One UI Soat asosiy tugmasi");
        oneUIWatchHomeAppNames.add("Trang chủ One UI Watch");
        oneUIWatchHomeAppNames.add("One UI 手表主屏幕");
        oneUIWatchHomeAppNames.add("One UI 手錶首頁");
    }

    static {
        // Matched against ComplicationProviderInfo.providerName; together with the app-name set it
        // selects the calendar substitution.
        calendarProviderNames.add("التقويم");
        calendarProviderNames.add("কেলেণ্ডাৰ");
        calendarProviderNames.add("Təqvim");
        calendarProviderNames.add("Каляндар");
        calendarProviderNames.add("Календар");
        calendarProviderNames.add("ক্যালেন্ডার");
        calendarProviderNames.add("Kalendar");
        calendarProviderNames.add("Calendari");
        calendarProviderNames.add("Kalendář");
        calendarProviderNames.add("Kalender");
        calendarProviderNames.add("Ημερολόγιο");
        calendarProviderNames.add("Calendar");
        calendarProviderNames.add("Calendario");
        calendarProviderNames.add("Egutegia");
        calendarProviderNames.add("\u062a\u0642\u0648\u06cc\u0645");
        calendarProviderNames.add("Kalenteri");
        calendarProviderNames.add("Calendrier");
        calendarProviderNames.add("Féilire");
        calendarProviderNames.add("\u0a95\u0ac5\u0ab2\u0ac7\u0aa8\u0acd\u0aa1\u0ab0");
        calendarProviderNames.add("कैलेंडर");
        calendarProviderNames.add("Naptár");
        calendarProviderNames.add("Օրացույց");
        calendarProviderNames.add("Dagatal");
        calendarProviderNames.add("לוח שנה");
        calendarProviderNames.add("カレンダー");
        calendarProviderNames.add("კალენდარი");
        calendarProviderNames.add("Күнтізбе");
        calendarProviderNames.add("ប្រតិទិន");
        calendarProviderNames.add("ಕ್ಯಾಲೆಂಡರ್");
        calendarProviderNames.add("캘린더");
        calendarProviderNames.add("Календарь");
        calendarProviderNames.add("ປະຕິທິນ");
        calendarProviderNames.add("Kalendorius");
        calendarProviderNames.add("Kalendārs");
        calendarProviderNames.add("\u0d15\u0d32\u0d23\u0d4d\u0d1f\u0d30\u0d4d\u200d");
        calendarProviderNames.add("Хуанли");
        calendarProviderNames.add("दिनदर्शिका");
        calendarProviderNames.add("\u1015\u103c\u1000\u1039\u1001\u1012\u102d\u1014\u103a");
        calendarProviderNames.add("\u103b\u1015\u1000\u1061\u1012\u102d\u1014\u1039");
        calendarProviderNames.add("पात्रो");
        calendarProviderNames.add("Agenda");
        calendarProviderNames.add("\u0b15\u0b4d\u0b5f\u0b3e\u0b32\u0b47\u0b23\u0b4d\u0b21\u0b30\u0b4d");
        calendarProviderNames.add("ਕੈਲੇਂਡਰ");
        calendarProviderNames.add("Kalendarz");
        calendarProviderNames.add("Kalyndōrz");
        calendarProviderNames.add("Calendário");
        calendarProviderNames.add("දිනදර්ශනය");
        calendarProviderNames.add("Kalendár");
        calendarProviderNames.add("Koledar");
        calendarProviderNames.add("Kalendari");
        calendarProviderNames.add("நாட்காட்டி");
        calendarProviderNames.add("క్యాలెండర్");
        calendarProviderNames.add("Тақвим");
        calendarProviderNames.add("ปฏิทิน");
        calendarProviderNames.add("Senenama");
        calendarProviderNames.add("Kalendaryo");
        calendarProviderNames.add("Takvim");
        calendarProviderNames.add("\u06a9\u06cc\u0644\u0646\u0688\u0631");
        calendarProviderNames.add("Lịch");
        calendarProviderNames.add("日历");
        calendarProviderNames.add("日曆");
    }

    static {
        // Matched against ComplicationProviderInfo.appName; a match is required by both the steps
        // branch and the heart-rate branch.
        samsungHealthAppNames.add("Samsung Health");
        samsungHealthAppNames.add("三星健康");
        samsungHealthAppNames.add("S 健康");
        samsungHealthAppNames.add("S Health");
        samsungHealthAppNames.add("S\u0f56\u0f51\u0f7a\u0f0b\u0f50\u0f44\u0f0b\u0f0d");
        samsungHealthAppNames.add("삼성 헬스");
        samsungHealthAppNames.add("S헬스");

    }

    static {
        // Matched against providerName to pick the steps branch, which only rewrites short-text
        // data that carries no icon.
        stepsProviderNames.add("Steps");
        stepsProviderNames.add("الخطوات");
        stepsProviderNames.add("খোজ");
        stepsProviderNames.add("Addımlar");
        stepsProviderNames.add("Крокі");
        stepsProviderNames.add("Крачки");
        stepsProviderNames.add("পদক্ষেপ");
        stepsProviderNames.add("পদক্ষেপগুলি");
        stepsProviderNames.add("\u0f42\u0f7c\u0f58\u0f0b\u0f42\u0fb2\u0f44\u0f66\u0f0b\u0f60\u0f47\u0f63");
        stepsProviderNames.add("Koraci");
        stepsProviderNames.add("Passes");
        stepsProviderNames.add("Kroky");
        stepsProviderNames.add("Skridt");
        stepsProviderNames.add("Schritte");
        stepsProviderNames.add("Βήματα");
        stepsProviderNames.add("Pasos");
        stepsProviderNames.add("Sammud");
        stepsProviderNames.add("Pausoak");
        stepsProviderNames.add("قدمها");
        stepsProviderNames.add("Askeleet");
        stepsProviderNames.add("Pas");
        stepsProviderNames.add("Céim");
        stepsProviderNames.add("પગલાં");
        stepsProviderNames.add("कदम");
        stepsProviderNames.add("Lépések");
        stepsProviderNames.add("Քայլեր");
        stepsProviderNames.add("Langkah");
        stepsProviderNames.add("Skref");
        stepsProviderNames.add("Passi");
        stepsProviderNames.add("צעדים");
        stepsProviderNames.add("歩");
        stepsProviderNames.add("ნაბიჯები");
        stepsProviderNames.add("Қадамдар");
        stepsProviderNames.add("ជំហាន");
        stepsProviderNames.add("ಹೆಜ್ಜೆಗಳು");
        stepsProviderNames.add("걸음 수");
        stepsProviderNames.add("Кадамдар");
        stepsProviderNames.add("ກ້າວ");
        stepsProviderNames.add("Žingsniai");
        stepsProviderNames.add("Soļi");
        stepsProviderNames.add("Чекори");
        stepsProviderNames.add("\u0d1a\u0d41\u0d35\u0d1f\u0d41\u0d15\u0d7e");
        stepsProviderNames.add("Алхам");
        stepsProviderNames.add("पाऊले");
        stepsProviderNames.add("\u1001\u103c\u1031\u101c\u103e\u1019\u103a\u1038\u1019\u103b\u102c\u1038");
        stepsProviderNames.add("\u1031\u103b\u1001\u101c\u103d\u1019\u1039\u1038\u1019\u103a\u102c\u1038");
        stepsProviderNames.add("Skritt");
        stepsProviderNames.add("चरणहरू");
        stepsProviderNames.add("Stappen");
        stepsProviderNames.add("ପାଦଗୁଡିକ");
        stepsProviderNames.add("ਕਦਮ");
        stepsProviderNames.add("Kroki");
        stepsProviderNames.add("Krokōw");
        stepsProviderNames.add("Passos");
        stepsProviderNames.add("Pa\u0219i");
        stepsProviderNames.add("Шаги");
        stepsProviderNames.add("පියවර");
        stepsProviderNames.add("Koraki");
        stepsProviderNames.add("Hapat");
        stepsProviderNames.add("Steg");
        stepsProviderNames.add("\u0b95\u0bbe\u0bb2\u0b9f\u0bbf\u0b95\u0bb3\u0bcd");
        stepsProviderNames.add("అడుగులు");
        stepsProviderNames.add("Қадамҳо");
        stepsProviderNames.add("ก้าว");
        stepsProviderNames.add("Ädimler");
        stepsProviderNames.add("Hakbang");
        stepsProviderNames.add("Adım");
        stepsProviderNames.add("计步");
        stepsProviderNames.add("Кроки");
        stepsProviderNames.add("مراحل");
        stepsProviderNames.add("Qadaml");
        stepsProviderNames.add("Các bước");
        stepsProviderNames.add("步數");
    }

    static {
        // Matched against providerName to pick the heart-rate branch, whose text is read from the
        // health content provider instead of the delivered data.
        heartRateProviderNames.add("Heartrate");
        heartRateProviderNames.add("سرعة ضربات القلب");
        heartRateProviderNames.add("হৃদ হাৰ");
        heartRateProviderNames.add("Ürək ritmi");
        heartRateProviderNames.add("Част. пул.");
        heartRateProviderNames.add("Сър. ритъм");
        heartRateProviderNames.add("হৃদস্পন্দনের হার");
        heartRateProviderNames.add("\u09b9\u09c3\u09a6\u09af. \u09b9\u09be\u09b0");
        heartRateProviderNames.add("\u0f66\u0f99\u0f72\u0f44\u0f0b\u0f60\u0f55\u0f62\u0f0b\u0f5a\u0f51\u0f0d");
        heartRateProviderNames.add("Puls");
        heartRateProviderNames.add("Ritme card");
        heartRateProviderNames.add("Srd. tep");
        heartRateProviderNames.add("Καρ. παλμ.");
        heartRateProviderNames.add("Heart rate");
        heartRateProviderNames.add("FC");
        heartRateProviderNames.add("RC");
        heartRateProviderNames.add("Süd. löög.");
        heartRateProviderNames.add("Bihotz frek.");
        heartRateProviderNames.add("ضربان قلب");
        heartRateProviderNames.add("Syke");
        heartRateProviderNames.add("Cardio");
        heartRateProviderNames.add("Fréq. car.");
        heartRateProviderNames.add("Croíráta");
        heartRateProviderNames.add("Ritmo car.");
        heartRateProviderNames.add("હૃદય દર");
        heartRateProviderNames.add("हृदय गति");
        heartRateProviderNames.add("Otk. srca");
        heartRateProviderNames.add("Pulzus");
        heartRateProviderNames.add("Սրտխփ. հճխ");
        heartRateProviderNames.add("Dnyt jntng");
        heartRateProviderNames.add("Púls");
        heartRateProviderNames.add("Freq. card.");
        heartRateProviderNames.add("דופק לב");
        heartRateProviderNames.add("心拍数");
        heartRateProviderNames.add("პულსი");
        heartRateProviderNames.add("Жүрек соғ.");
        heartRateProviderNames.add("អត្រាបេះដូង");
        heartRateProviderNames.add("ಹೃದಯ ಬಡಿತದ ದರ");
        heartRateProviderNames.add("심박수");
        heartRateProviderNames.add("Жүрөк согушу");
        heartRateProviderNames.add("\u0ead\u0eb1\u0e94\u0e95\u0eb2\u0eab\u0ebb\u0ea7\u0ec3\u0e88\u0ec0\u0e95\u0eb1\u0ec9\u0e99");
        heartRateProviderNames.add("Šird. rit.");
        heartRateProviderNames.add("Sirds rit.");
        heartRateProviderNames.add("Пулс");
        heartRateProviderNames.add("ഹൃദയമിടി.");
        heartRateProviderNames.add("Зүрхний цохилт");
        heartRateProviderNames.add("हृदय गती");
        heartRateProviderNames.add("Kdr jntung");
        heartRateProviderNames.add("\u1014\u103e\u101c\u102f\u1036\u1038 \u1001\u102f\u1014\u103a\u1014\u103e\u102f\u1014\u103a\u1038");
        heartRateProviderNames.add("\u108f\u103d\u101c\u102f\u1036\u1038 \u1001\u102f\u1014\u1039\u108f\u1088\u1014\u1039\u1038");
        heartRateProviderNames.add("Hartslag");
        heartRateProviderNames.add("ହାର୍ଟ ରେଟ୍");
        heartRateProviderNames.add("ਦਿਲ ਦੀ ਗਤੀ");
        heartRateProviderNames.add("Tyntno");
        heartRateProviderNames.add("Freq. car.");
        heartRateProviderNames.add("Пульс");
        heartRateProviderNames.add("\u0dc4\u0dd8\u0daf \u0dc0\u0dda\u0d9c\u0dba");
        heartRateProviderNames.add("Srdcový tep");
        heartRateProviderNames.add("Srč. utrip");
        heartRateProviderNames.add("Rr. zemrës");
        heartRateProviderNames.add("இ.து.விகி.");
        heartRateProviderNames.add("హృదయ స్పందన రేటు");
        heartRateProviderNames.add("Тапиши дил");
        heartRateProviderNames.add("อัตราการเต้นหัวใจ");
        heartRateProviderNames.add("Ýürek ritm");
        heartRateProviderNames.add("Klp atş hz");
        heartRateProviderNames.add("心率");
        heartRateProviderNames.add("شرح قلب");
        heartRateProviderNames.add("Yurak puls");
        heartRateProviderNames.add("Nhịp tim");
        heartRateProviderNames.add("心跳率");
    }
    /**
     * Selects the crop shape in getCroppedBitmap: a rounded rect when true, a circle otherwise.
     * Only setRoundRectComplication changes it.
     */
    private boolean mRoundRectPicture = false;

    /**
     * Data currently shown: either the delivered data or its synthetic replacement. null means
     * nothing has arrived yet, which the tap and display code treat like an unconfigured slot.
     */
    private ComplicationData mComplicationData = null;
    /**
     * Last data delivered by the system. It is kept so that a later sanitizeComplicationData call
     * can still read its type, icon and tap action.
     */
    private ComplicationData mRawComplicationData = null;
    /**
     * Cached synthetic data. It is rebuilt only when its short text changes, and it is dropped by
     * setProviderInfo when the provider name changes.
     */
    private ComplicationData mFakeComplicationData = null;
    /**
     * Id sent to the chooser activity by reconfigure, and registered in the static map by the
     * constructor.
     */
    private final int mComplicationId;

    /**
     * Locale.US keeps ASCII digits whatever the device locale is. The 12-hour pattern has no AM/PM
     * marker, so 14:05 renders as "2:05".
     */
    private final SimpleDateFormat timeDateFormatter24h = new SimpleDateFormat("HH:mm", Locale.US);
    private final SimpleDateFormat timeDateFormatter12h = new SimpleDateFormat("h:mm", Locale.US);

    /**
     * Besides building the area, this registers the config key in both static tables. Building the
     * areas again therefore appends the keys to mConfigKeys again.
     */
    public InteractiveAreaComplication(Context context, IInteractiveAreaUser user, String configKey, int type, int complicationId, PathGiver pathGiver) {
        super(context, user, configKey, type, pathGiver);
        this.mComplicationId = complicationId;
        mConfigKeys.add(configKey);
        mComplicationIdAssociation.put(configKey, complicationId);
    }

    /**
     * Returns the registered id, 0 if the key maps to a null value, and -1 if the key was never
     * registered. For example, a key registered with id 3 returns 3, and an unknown key returns
     * -1.
     */
    public static int getComplicationIdByKey(String configKey) {
        if (mComplicationIdAssociation.containsKey(configKey)) {
            Integer complicationId = mComplicationIdAssociation.get(configKey);
            return complicationId == null ? 0 : complicationId;
        }
        return -1;
    }

    /**
     * Linear search over every key registered since class load, duplicates included.
     */
    public static boolean isConfigKey(String configKey) {
        return mConfigKeys.contains(configKey);
    }

    /**
     * Same condition that makes executeInteractivity open the chooser: the complication type with
     * either no data yet or TYPE_NOT_CONFIGURED.
     */
    public boolean shouldDefineComplication() {
        return isType(BaseConfig.WIDGET_TYPE_COMPLICATION) && (mComplicationData == null || mComplicationData.getType() == ComplicationData.TYPE_NOT_CONFIGURED);
    }

    @Override
    public boolean hasNoPerm() {
        // For a complication, only data explicitly typed TYPE_NO_PERMISSION counts. null data,
        // meaning nothing received yet, returns false.
        if (isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            return mComplicationData != null && mComplicationData.getType() == ComplicationData.TYPE_NO_PERMISSION;
        } else {
            return super.hasNoPerm();
        }
    }

    /**
     * Opens the chooser activity for this slot's id. FLAG_ACTIVITY_NEW_TASK is required because
     * startActivity is called on a Context that may not be an Activity.
     */
    public void reconfigure() {
        Intent intent = new Intent(mContext, ComplicationRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ComplicationRequestActivity.COMPLICATION_ID_EXTRA, mComplicationId);
        mContext.startActivity(intent);
    }

    @Override
    public void executeInteractivity() {
        // Unconfigured or missing data opens the chooser. Otherwise a tap does something only
        // while the data is active at the current time, and the data's own tap action wins over
        // the permission request.
        if (isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            if (mComplicationData == null || mComplicationData.getType() == ComplicationData.TYPE_NOT_CONFIGURED) {
                reconfigure();
            } else {
                // Data outside its active time window silently ignores the tap.
                if (mComplicationData.isActive(System.currentTimeMillis())) {
                    Logger.d(TAG, "executeInteractivity: idx = "+ mComplicationId + " complicationData = " + mComplicationData);
                    if (mComplicationData.getTapAction() != null) {
                        try {
                            mComplicationData.getTapAction().send();
                        } catch (PendingIntent.CanceledException e) {
                            Logger.e(TAG, "executeInteractivity: tap action error", e);
                        }
                    } else if (mComplicationData.getType() == ComplicationData.TYPE_NO_PERMISSION) {
                        // Watch face does not have permission to receive complication data, so
                        // launch permission request.
                        try {
                            // Starts the nested activity below, which in turn launches the system
                            // permission helper.
                            Intent intent = new Intent(mContext, ComplicationPermissionRequestActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            Logger.d(TAG, "executeInteractivity: Unable to start activity for complication " + mComplicationId + ".");
                        }
                    } else {
                        Logger.d(TAG, "onComplicationTap: No PendingIntent for complication " + mComplicationId + ".");
                    }
                }
            }
        } else {
            super.executeInteractivity();
        }
    }

    public int getNext() {
        // Computes the widget type that follows this one in the cycle, wrapping to index 0 after
        // the last. Below Android N a complication entry is skipped once. For example, with 5
        // widgets and current index 4, next is 0; if index 0 wraps to the complication type on API
        // 23, index 1 is used instead.
        int next = (BaseConfig.getWidgetIndex(mType) + 1) % BaseConfig.getWidgetsCount();
        int wrappedWidget = BaseConfig.getWrappedWidget(next);
        if (wrappedWidget == BaseConfig.WIDGET_TYPE_COMPLICATION && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            next++;
            wrappedWidget = BaseConfig.getWrappedWidget(next % BaseConfig.getWidgetsCount());
        }
        return wrappedWidget;
    }

    private int getFakeRunnerWidth() {
        // Target side length in pixels for converted icons. With mIconFactor 1 and mScale 0.5 this
        // gives (int) 42.5 = 42.
        return (int) (85 * mIconFactor * mScale);
    }

    /**
     * Renders the drawable into a bitmap that fits inside a getFakeRunnerWidth square while
     * keeping its aspect ratio. For example, a 200x100 drawable with size 85 gives 85x42, because
     * 85*100/200 truncates to 42. It reads mComplicationData, so it must only run after data has
     * been set.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int originalWidth = drawable.getIntrinsicWidth();
        int originalHeight = drawable.getIntrinsicHeight();
        int iconSize = getFakeRunnerWidth();
        Bitmap bitmap;

        // Drawables with no intrinsic size report -1, so a 1x1 placeholder is used instead of
        // dividing by the size.
        if (originalWidth <= 0 || originalHeight <= 0 || iconSize <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            int newBitmapWidth, newBitmapHeight;

            if (originalWidth > originalHeight) {
                newBitmapWidth = iconSize;
                newBitmapHeight = iconSize * originalHeight / originalWidth;
            } else {
                newBitmapWidth = iconSize * originalWidth / originalHeight;
                newBitmapHeight = iconSize;
            }

            // Integer division can round a very thin image to zero, for example 1000x5 at size 85
            // gives 85x0. Bitmap.createBitmap rejects zero dimensions, hence the 1x1 fallback.
            if (newBitmapWidth <= 0 || newBitmapHeight <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // Vector drawables are painted solid white through SRC_ATOP, which keeps only their alpha
        // shape.
        if (drawable instanceof VectorDrawable) {
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            // Only data that is neither TYPE_SMALL_IMAGE nor photo-styled is forced to white.
            // Otherwise the image is desaturated when tinting is on, or has any filter cleared so
            // that a filter set by an earlier call on the same drawable does not persist.
            if (mComplicationData.getType() != ComplicationData.TYPE_SMALL_IMAGE && mComplicationData.getImageStyle() != ComplicationData.IMAGE_STYLE_PHOTO) {
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else if (mConfig.getTintComplication()) {
                ColorMatrix matrixB = new ColorMatrix();
                matrixB.setSaturation(0);
                drawable.setColorFilter(new ColorMatrixColorFilter(matrixB));
            } else {
                drawable.setColorFilter(null);
            }
        }
        drawable.draw(canvas);
        return bitmap;
    }

    public Bitmap getCroppedBitmap(Bitmap srcBmp) // Circle or rounded rect crop
    {
        Bitmap dstBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dstBmp);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
        paint.setAntiAlias(true);
        // A fully transparent start means pixels outside the mask stay transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this paint matters for the mask; SRC_IN replaces its color with the
        // source colors.
        paint.setColor(0xFF424242);

        if (mRoundRectPicture) {
            canvas.drawRoundRect(new RectF(0, 0, srcBmp.getWidth(), srcBmp.getHeight()), srcBmp.getWidth() / 8f, srcBmp.getWidth() / 8f, paint);
        } else {
            canvas.drawCircle(srcBmp.getWidth() / 2f, srcBmp.getHeight() / 2f, srcBmp.getWidth() / 2f, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Draw in grayscale when the user wants tinted complications
        if (mConfig.getTintComplication()) {
            ColorMatrix matrixB = new ColorMatrix();
            matrixB.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrixB));
        }
        canvas.drawBitmap(srcBmp, rect, rect, paint);

        return Utils.createScaledBitmap(dstBmp, mFullWidgetPictureSize, mFullWidgetPictureSize);
    }

    @Override
    protected void initVisualContent(WidgetFormatter bridge, boolean allowUpdateIcon) {
        if (isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            long now = System.currentTimeMillis();

            if (mComplicationData == null) {
                // We set the default button value
                // The idle values will be overriden as soon as the handler called
                // onComplicationDataUpdate As soon as the configuration is
                // modified too
                mText = mBridge.getAsText(bridge.getFormatter(mType));
                // The bridge icon is built once and reused on later calls until mIcon is cleared
                // elsewhere.
                if (mIcon == null) mIcon = mBridge.getBitmap(mScale * mIconFactor);

                mDisplayedIcon = mIcon;
            } else if (mComplicationData.isActive(now)) {

                if (mComplicationData.getType() == ComplicationData.TYPE_SHORT_TEXT) {

                    ComplicationText text = mComplicationData.getShortText();
                    ComplicationText title = mComplicationData.getShortTitle();
                    if (text != null) {
                        mText = text.getText(mContext, now).toString(); // This can hold temperature for example
                        // Rewrites a trailing single-character Celsius or Fahrenheit sign into a
                        // degree sign plus letter, so "21℃" becomes "21°C". indexOf finds the
                        // first occurrence, which is the trailing one when the sign appears only
                        // once.
                        if (mText.endsWith("℃")) {
                            mText = mText.substring(0, mText.indexOf("℃")) + "°C";
                        } else if (mText.endsWith("℉")) {
                            mText = mText.substring(0, mText.indexOf("℉")) + "°F";
                        }
                    }

                    Logger.v(TAG, "initVisualContent: " + mText);
                    // Without a title, mSubText keeps whatever an earlier call set.
                    if (title != null) mSubText = title.getText(mContext, now).toString();


                    // When allowUpdateIcon is false the previously displayed icon stays on screen.
                    if (allowUpdateIcon) {
                        Logger.v(TAG, "initVisualContent: withIcon");
                        setComplicationIcon();
                    }
                } else if (mComplicationData.getType() == ComplicationData.TYPE_ICON) {
                    if (allowUpdateIcon) {
                        Logger.v(TAG, "initVisualContent: withIcon");
                        setComplicationIcon();
                    }
                } else if (mComplicationData.getType() == ComplicationData.TYPE_RANGED_VALUE) {

                    // The range bounds and the current value are copied as delivered, and the log
                    // shows them as min < val < max.
                    mMax = mComplicationData.getMaxValue();
                    mMin = mComplicationData.getMinValue();
                    mVal = mComplicationData.getValue();
                    Logger.v(TAG, "initVisualContent: min=" + mMin + " < val=" + mVal + " < max=" + mMax);

                    ComplicationText text = mComplicationData.getShortText();
                    ComplicationText title = mComplicationData.getShortTitle();
                    if (text != null) {
                        mText = text.getText(mContext, now).toString();
                    }
                    Logger.v(TAG, "initVisualContent: text=" + mText);

                    if (title != null) {
                        mSubText = title.getText(mContext, now).toString();
                        Logger.v(TAG, "initVisualContent: subtext=" + mSubText);
                    }

                    if (allowUpdateIcon) {
                        Logger.v(TAG, "initVisualContent: withIcon");
                        setComplicationIcon();
                    }
                } else if (mComplicationData.getType() == ComplicationData.TYPE_SMALL_IMAGE) {
                    if (allowUpdateIcon) {
                        Logger.v(TAG, "initVisualContent: withIcon");
                        setComplicationIcon();
                        // Blend the icon only when the user wants tinted complications
                        mShouldBlendIcon = mConfig.getTintComplication();
                    }
                } else if (mComplicationData.getType() == ComplicationData.TYPE_NOT_CONFIGURED) {

                    // If it is clicked by the user, the user will be asked to choose for a new
                    // widget
                    mText = mBridge.getAsText(bridge.getFormatter(mType));
                    if (mIcon == null) mIcon = mBridge.getBitmap(mScale * mIconFactor);

                    mDisplayedIcon = mIcon;
                } else if (mComplicationData.getType() == ComplicationData.TYPE_NO_PERMISSION) {

                    // Without permission the default label is shown, together with any icon the
                    // data itself carries.
                    mText = mBridge.getAsText(bridge.getFormatter(mType));
                    if (allowUpdateIcon) {
                        Logger.v(TAG, "initVisualContent: withIcon");
                        setComplicationIcon();
                    }
                } else if (mComplicationData.getType() == ComplicationData.TYPE_NO_DATA && !(mConfig.getHideComplication())) {
                    // no data available yet
                    mText = "--";
                }

                // Example: "12345678" is 8 characters and becomes "1234567." after the cut.
                if (mText.length() > COMPLICATION_TEXT_MAX_LENGTH) {
                    mText = mText.substring(0, COMPLICATION_TEXT_MAX_LENGTH) + ".";
                }
                if (mSubText.length() > COMPLICATION_TEXT_MAX_LENGTH) {
                    mSubText = mSubText.substring(0, COMPLICATION_TEXT_MAX_LENGTH) + ".";
                }
            }
        } else {
            super.initVisualContent(bridge, allowUpdateIcon);
        }
    }

    @Override
    protected void freeIconForRenew() {
        // The cached bitmap is not recycled here. It is only flagged, so the next
        // setComplicationIcon recycles and rebuilds it.
        super.freeIconForRenew();
        needRecycleCachedComplications = true;
    }

    /**
     * Builds the displayed icon from the loaded drawable; photo-style small images are cropped
     * to a circle or a rounded rect.
     */
    private void setComplicationIcon() { // Note: Icon might be uninitialized until system object
        // loaded by Android

        if (needRecycleCachedComplications) {
            // A pending recycle request is honoured before anything else, so a stale bitmap is
            // never shown again after the drawable or the tint setting changes.
            if (cachedComplications != null) {
                cachedComplications.recycle();
                cachedComplications = null;
            }
            needRecycleCachedComplications = false;
        }

        if (cachedComplications == null) {
            // The icon drawable has not finished loading. The display shows the bridge icon if
            // mKeepComplicationIcon is set, or nothing otherwise. The cache stays empty, so the
            // next call tries again once the listener has stored a drawable.
            if (mDrawableComplications == null) {
                if (mKeepComplicationIcon) {
                    if (mIcon == null) mIcon = mBridge.getBitmap(mScale * mIconFactor);
                    mDisplayedIcon = mIcon;
                } else {
                    mDisplayedIcon = null;
                }
                // So, as soon as the icon will be loaded, we will update this complication
                return;
            } else {
                Logger.d(TAG, "setComplicationIcon: GENERATE IMAGE OF TYPE " + mComplicationData.getType() + " STYLE" + " " + mComplicationData.getImageStyle());
                // Small images given as bitmaps are converted directly when icon-styled, and
                // cropped otherwise. Every other drawable goes through drawableToBitmap, which
                // scales and tints it.
                if (mComplicationData.getType() == ComplicationData.TYPE_SMALL_IMAGE) {
                    if (mDrawableComplications instanceof BitmapDrawable) {
                        BitmapDrawable bmdw = (BitmapDrawable) mDrawableComplications;
                        if (mComplicationData.getImageStyle() == ComplicationData.IMAGE_STYLE_ICON) {
                            cachedComplications = drawableToBitmap(mDrawableComplications);
                        } else {
                            cachedComplications = getCroppedBitmap(bmdw.getBitmap());
                        }
                    } else {
                        cachedComplications = drawableToBitmap(mDrawableComplications);
                    }
                } else {
                    cachedComplications = drawableToBitmap(mDrawableComplications);
                }
            }
        }
        // Once built, the cached bitmap is reused on every redraw until it is flagged for
        // recycling.
        mDisplayedIcon = cachedComplications;
    }

    public void setProviderInfo(ComplicationProviderInfo complicationProviderInfo) {
        // null info is ignored, which keeps the previous provider. A different provider name drops
        // the synthetic cache so that it cannot carry over to a new provider.
        if (complicationProviderInfo == null) {
            return;
        }
        if (mComplicationProviderInfo == null || !complicationProviderInfo.providerName.equals(mComplicationProviderInfo.providerName)) {
            mFakeComplicationData = null;
        }
        mComplicationProviderInfo = complicationProviderInfo;
    }

    /**
     * Returns synthetic short-text data for the recognized providers, or null to keep the
     * delivered data. fromHandler is true for periodic refreshes; the steps branch is then
     * skipped, while heart rate and calendar are rebuilt on both paths. Any exception is logged
     * and yields null.
     */
    private ComplicationData sanitizeComplicationData(boolean fromHandler) {
        try {
            // Only for Samsung providers on Samsung Galaxy Watch
            if (WatchFaceUtil.isSamsungGalaxyWatch && isType(BaseConfig.WIDGET_TYPE_COMPLICATION) && mRawComplicationData != null && mComplicationProviderInfo != null) {
                boolean samsungHealthActive = samsungHealthAppNames.contains(mComplicationProviderInfo.appName);

                // Take only the TYPE_SHORT_TEXT steps data which does not have any icon
                if (samsungHealthActive && !fromHandler && stepsProviderNames.contains(mComplicationProviderInfo.providerName) &&
                        mRawComplicationData.getType() == ComplicationData.TYPE_SHORT_TEXT && mRawComplicationData.getIcon() == null) {
                    Logger.d(TAG, "sanitizeComplicationData: steps");
                    String shortText = mRawComplicationData.getShortText().getText(mContext, 0).toString();
                    Logger.d(TAG, "sanitizeComplicationData: shortText = " + shortText);
                    // Comparing against the cached text avoids rebuilding the data, and so avoids
                    // a new icon load, while the value is unchanged.
                    if (mFakeComplicationData == null || !shortText.equals(mFakeComplicationData.getShortText().getText(mContext, 0).toString())) {
                        mFakeComplicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                .setTapAction(mRawComplicationData.getTapAction())
                                .setShortText(ComplicationText.plainText(shortText))
                                .setIcon(Icon.createWithResource(mContext, R.drawable.runner))
                                .build();
                    }
                    return mFakeComplicationData;
                } else if (samsungHealthActive && heartRateProviderNames.contains(mComplicationProviderInfo.providerName) &&
                        (mRawComplicationData.getType() == ComplicationData.TYPE_SMALL_IMAGE || mRawComplicationData.getType() == ComplicationData.TYPE_SHORT_TEXT)) {
                    Logger.d(TAG, "sanitizeComplicationData: heart");
                    String shortText = getSamsungHeartRateData();
                    Logger.d(TAG, "sanitizeComplicationData: shortText = " + shortText);
                    if (mFakeComplicationData == null || !shortText.equals(mFakeComplicationData.getShortText().getText(mContext, 0).toString())) {
                        mFakeComplicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                .setTapAction(mRawComplicationData.getTapAction())
                                .setShortText(ComplicationText.plainText(shortText))
                                .setIcon(Icon.createWithResource(mContext, R.drawable.heart))
                                .build();
                    }
                    return mFakeComplicationData;
                } else if(Build.VERSION.SECURITY_PATCH.startsWith("2022")
                        && oneUIWatchHomeAppNames.contains(mComplicationProviderInfo.appName)
                        && calendarProviderNames.contains(mComplicationProviderInfo.providerName)
                ) {
                    Logger.d(TAG, "sanitizeComplicationData: calendar");
                    CalendarEvent calendarEvent = getSamsungNextCalendarEventData();
                    // Shown as the text when the calendar query returns no event.
                    String nextEvent = "None";
                    if (calendarEvent != null) {
                        // The event start is formatted in the device's default time zone; in
                        // twelve-hour mode 14:05 shows as "2:05".
                        Date date = new Date(calendarEvent.eventStartTimestamp);
                        if (mConfig.getTwelveMode()) {
                            nextEvent = timeDateFormatter12h.format(date);
                        } else {
                            nextEvent = timeDateFormatter24h.format(date);
                        }
                        Logger.d(TAG, "sanitizeComplicationData: nextEvent = " + nextEvent);
                    }
                    if (mFakeComplicationData==null || !nextEvent.equals(mFakeComplicationData.getShortText().getText(mContext, 0).toString())) {
                        // The tap action opens the calendar activity by explicit component. The
                        // PendingIntent is immutable and uses request code 0.
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(S_CALENDAR_PACKAGE_NAME, S_CALENDAR_ACTIVITY_NAME));
                        mFakeComplicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                .setTapAction(PendingIntent.getActivity(mContext, 0,
                                        intent, PendingIntent.FLAG_IMMUTABLE))
                                .setShortText(ComplicationText.plainText(nextEvent))
                                .setIcon(Icon.createWithResource(mContext, R.drawable.ic_calendar_complication))
                                .build();
                    }
                    return mFakeComplicationData;
                } else {
                    // A recognized device with an unmatched provider keeps the delivered data.
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "sanitizeComplicationData: Not able to retrieve associated data");
        }
        return null;
    }

    /**
     * Refreshes the substituted data of the recognized Samsung complications.
     */
    public void updateSanitizedComplicationData() {
        // Periodic refresh entry point. It does nothing until a first system update has stored
        // mRawComplicationData, and it never changes that raw data.
        ComplicationData newComplicationData = sanitizeComplicationData(true);
        if (newComplicationData != null) {
            onComplicationDataUpdateImpl(newComplicationData);
        }
    }

    private String getSamsungHeartRateData() {
        // Calls the provider method "heart_rate" and reads a JSON "value" from the bundle's "data"
        // string. It returns the integer part, so 72.6 gives "72". An error key, missing data, a
        // value of zero or below, a missing value (optDouble default -1) or unparsable JSON all
        // give "--".
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri heartRateUri = Uri.parse("content://" + S_HEALTH_PACKAGE_NAME + ".healthdataprovider");
        Bundle bundle = contentResolver.call(heartRateUri, "heart_rate", null, null);
        if (bundle != null) {
            if (bundle.getString("error") != null) {
                return "--";
            }
            String data = bundle.getString("data");
            if (data == null) {
                return "--";
            }
            try {
                Double value = new JSONObject(data).optDouble("value", -1f);
                if (value > 0) {
                    return value.intValue() + "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "--";
    }

    private CalendarEvent getSamsungNextCalendarEventData() {
        // The query overload that takes a Bundle, and QUERY_ARG_LIMIT, exist from API 26 on, so
        // older versions return null. The limit of 1 asks for only the first upcoming event.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle queryArgs = new Bundle();
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            try {
                Cursor cursor = mContext.getContentResolver().query(Uri.parse(
                        "content://com.samsung.android.calendar.watch/nextEvents"), null, queryArgs, null);
                // A fresh cursor sits before the first row, and isAfterLast is true there only
                // when the result is empty.
                if (cursor == null || cursor.isAfterLast()) {
                    Logger.d(TAG, "getSamsungCalendarData: No event");
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                cursor.moveToFirst();
                String eventTitle = cursor.getString(cursor.getColumnIndex("title"));
                // "begin" is read as a long and later passed to Date, so it is treated as epoch
                // milliseconds.
                long eventStartTimestamp = cursor.getLong(cursor.getColumnIndex("begin"));
                cursor.close();

                return new CalendarEvent(eventTitle, eventStartTimestamp);
            } catch (SQLiteException sqlEx) {
                Logger.d(TAG, "getSamsungCalendarData: SQLiteException " + sqlEx);
            } catch (Exception ex) {
                Logger.d(TAG, "getSamsungCalendarData: Basic Exception " + ex);
            }
        }
        return null;
    }

    /**
     * Holds the first row of the next-events query: its title and its start time in epoch
     * milliseconds.
     */
    private static class CalendarEvent {
        private final String eventTitle;
        private final long eventStartTimestamp;

        public CalendarEvent(String eventTitle, long eventStartTimestamp) {
            this.eventTitle = eventTitle;
            this.eventStartTimestamp = eventStartTimestamp;
        }
    }

    /**
     * Transparent hop that launches the system permission helper for the watch face class in
     * onStart, and finishes itself as soon as any result comes back.
     */
    public static class ComplicationPermissionRequestActivity extends Activity {
        private static final String TAG = "CompPermRequestActivity";


        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
            finish();
        }

        @Override
        protected void onStart() {
            super.onStart();

            // Ask the user to let the watch face receive complication data.
            ComponentName watchFace = new ComponentName(getApplicationContext(), AbstractWearApplication.getInstance().getWatchFaceClass());
            Intent permissionRequestIntent = ComplicationHelperActivity.createPermissionRequestHelperIntent(getApplicationContext(), watchFace);
            try {
                // Request code 100 is only logged in onActivityResult; the result code does not
                // change the behaviour.
                startActivityForResult(permissionRequestIntent, 100);
            } catch (Exception e) {
                Logger.d(TAG, "onComplicationTap: Unable to start activity for complication????");
            }
        }
    }

    /**
     * Receives drawables from Icon.loadDrawableAsync on the main looper. A drawable whose constant
     * state equals the current one is ignored. Any other drawable, null included, replaces
     * mDrawableComplications and flags the cached bitmap for rebuilding.
     */
    class ComplicationDrawableLoadedListener implements Icon.OnDrawableLoadedListener {
        @Override
        public void onDrawableLoaded(final Drawable drawable) {
            Logger.d(TAG, "onDrawableLoaded: ");
            if (drawable != null && mDrawableComplications != null && drawable.getConstantState().equals(mDrawableComplications.getConstantState())) {
                Logger.d(TAG, "onDrawableLoaded: Same drawable!");
            } else {
                needRecycleCachedComplications = true;
                mDrawableComplications = drawable;
            }
        }
    }

    @Override
    public boolean isNone() {
        // Data typed TYPE_EMPTY makes a complication area count as empty, on top of the parent's
        // own rule.
        return super.isNone() || (isType(BaseConfig.WIDGET_TYPE_COMPLICATION) && mComplicationData != null && mComplicationData.getType() == ComplicationData.TYPE_EMPTY);
    }

    /**
     * Created lazily by new Handler(), which binds it to the looper of the thread that first
     * delivers complication data.
     */
    Handler mHandlerComplication = null;

    /**
     * Debounces updates. Each call drops any pending update and schedules this one 500 ms later,
     * so only the last update in a burst is applied. For example, updates at t=0 and t=300 ms
     * result in a single apply at t=800 ms.
     */
    public void onComplicationDataUpdate(ComplicationData complicationData) {
        if (mHandlerComplication == null) {
            mHandlerComplication = new Handler();
        }
        mHandlerComplication.removeCallbacksAndMessages(null);
        mHandlerComplication.postDelayed(() -> {
            mRawComplicationData = complicationData;
            ComplicationData newComplicationData = sanitizeComplicationData(false);
            onComplicationDataUpdateImpl(newComplicationData == null ? complicationData : newComplicationData);
        }, 500);
    }

    /**
     * Stores the data, then picks its icon by type: the icon for short text, no permission and
     * icon types; icon first, then small image, for ranged values; the small image for small-image
     * types. With no icon the drawable is dropped and the cached bitmap recycled at once.
     * Otherwise the old drawable stays until the async load finishes.
     */
    private void onComplicationDataUpdateImpl(ComplicationData fixedComplicationData) {
        mComplicationData = fixedComplicationData;
        Icon icon = null;
        // Retrieve icon
        switch (mComplicationData.getType()) {
            case ComplicationData.TYPE_SHORT_TEXT:
            case ComplicationData.TYPE_NO_PERMISSION: {
                icon = mComplicationData.getIcon();
                break;
            }
            case ComplicationData.TYPE_RANGED_VALUE: {
                if (mComplicationData.getIcon() != null) {
                    Logger.d(TAG, "run: GOT AN ICON!!");
                    icon = mComplicationData.getIcon();
                } else if (mComplicationData.getSmallImage() != null) {
                    Logger.d(TAG, "run: GOT A SMALL_IMAGE!!");
                    icon = mComplicationData.getSmallImage();
                }
                break;
            }
            case ComplicationData.TYPE_ICON: {
                icon = mComplicationData.getIcon();
                break;
            }
            case ComplicationData.TYPE_SMALL_IMAGE: {
                icon = mComplicationData.getSmallImage();
                break;
            }
            case ComplicationData.TYPE_EMPTY:
            default:
                break;
        }

        if (icon == null) {
            mDrawableComplications = null;
            if (cachedComplications != null) {
                cachedComplications.recycle();
                cachedComplications = null;
            }
        } else {
            Logger.d(TAG, "run: Load drawable");
            icon.loadDrawableAsync(mContext, mDrawableComplicationListeners, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Single listener instance shared by every asynchronous icon load of this area.
     */
    ComplicationDrawableLoadedListener mDrawableComplicationListeners = new ComplicationDrawableLoadedListener();
    /**
     * Last loaded icon drawable; null until a load completes or after data without an icon.
     */
    Drawable mDrawableComplications = null;
    /**
     * Bitmap built from mDrawableComplications by setComplicationIcon and shown as mDisplayedIcon
     * until it is recycled.
     */
    Bitmap cachedComplications = null;
    /**
     * Deferred recycle flag, set by the listener, freeIconForRenew and freeForTint, and consumed
     * at the start of setComplicationIcon.
     */
    boolean needRecycleCachedComplications = false;


    @Override
    protected boolean canTapMobileBattery() {
        return true;
    }

    @Override
    protected boolean canTapWatchBattery() {
        return true;
    }

    /**
     * The tint choice is baked into the cached bitmap, so after a tint change the cache must be
     * rebuilt on the next setComplicationIcon.
     */
    public void freeForTint() {
        needRecycleCachedComplications = true;
    }

    public int getComplicationId() {
        return mComplicationId;
    }

    /**
     * Affects only bitmaps generated from now on; nothing in this class switches back to the
     * circle crop.
     */
    public void setRoundRectComplication() {
        mRoundRectPicture = true;
    }
}
