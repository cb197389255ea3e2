/*
 * Represents one entry of the launcher screen as mapped from XML. It picks which of its items to
 * show for a locale, decides whether the entry is available on a date, and produces the bitmap for
 * an item's icon. Items of any mix of weblink, database and appAction elements are parsed into one
 * list. An icon is either inline base64 text or a reference resolved through the entry's shared
 * icons, which are indexed on the first lookup.
 */
package com.beltavio.android.backend.launchConfiguration;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.beltavio.android.backend.utils.AppUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * a screen entry.<br/>
 * contains ...
 * <ul>
 * <li>a list of weblinks OR</li>
 * <li>a list of databases OR</li>
 * <li>a list of app actions</li>
 * </ul>
 * 
 */
@Root(name = "screenEntry")
public class ScreenEntry {
    @Attribute(name = "type", required = true)
    public LaunchConfiguration.ScreenEntryType type;

    // optional security mode of this screen entry
    @Attribute(name = "securityMode", required = false)
    public LaunchConfiguration.SecurityModeType securityMode;

    // optional credentials for the security mode
    @Attribute(name = "securityCredentials", required = false)
    public String securityCredentials;

    // the default item of this screen entry
    @Attribute(name = "defaultItemId", required = true)
    public int defaultItemId;

    // the availability (date range) of this screen entry
    @ElementList(entry = "availability", inline = true, required = false)
    public java.util.List<Availability> availabilities;

    // (optional) shared icons
    @ElementList(entry = "sharedIcon", inline = true, required = false)
    public java.util.List<SharedIcon> sharedIcons;

    // the weblink, database or app action items
    @ElementListUnion( {
            // Each element name maps to its own subclass. The list keeps document order, which
            // findItemForLocale relies on when it takes the first language match.
            @ElementList(entry = "weblink", inline = true, required = true, type = Weblink.class),
            @ElementList(entry = "integratedDatabase", inline = true, required = true, type = IntegratedDatabase.class),
            @ElementList(entry = "downloadableDatabase", inline = true, required = true, type = DownloadableDatabase.class),
            @ElementList(entry = "importedDatabase", inline = true, required = true, type = ImportedDatabase.class),
            @ElementList(entry = "localUserDatabase", inline = true, required = true, type = LocalUserDatabase.class),
            @ElementList(entry = "appAction", inline = true, required = true, type = AppActionEntry.class) })
    public java.util.List<ScreenItem> items;

    /* helper objects */

    private Map<Integer, SharedIcon> iconMap;

    /**
     * Builds the id index once, on the first call, so later changes to sharedIcons are not seen.
     * With duplicate ids the later icon wins, and an unknown refId yields null. The int refId is
     * boxed to match the Integer keys.
     */
    private IconText lookupSharedIcon(IconReference iconReference) {
        if (iconMap == null) {
            iconMap = new HashMap<Integer, SharedIcon>();
            if (sharedIcons != null) {
                for (SharedIcon si : sharedIcons) {
                    iconMap.put(si.id, si);
                }
            }
        }

        return iconMap.get(iconReference.refId);
    }

    /**
     * Returns null when the icon is neither inline text nor a resolvable reference. The text is
     * trimmed before decoding because element text can carry surrounding whitespace.
     */
    public Bitmap loadIconBitmap(ScreenItem item, int width, int height) {
        IconText iconText = null;
        if (item.icon instanceof IconText) {
            iconText = (IconText) item.icon;
        } else if (item.icon instanceof IconReference) {
            iconText = lookupSharedIcon((IconReference) item.icon);
        }

        if (iconText != null) {
            return AppUtils.decodeBase64Bitmap(iconText.text.trim(), width, height);
        }

        return null;
    }

    /**
     * enables i18n
     * 
     * @param locale
     *            the locale of the screen, e.g. "de". if there is no item of the correct locale,
     *            then the default item of the ScreenEntry (defaultItemId) is returned
     * @return the item matching the locale, else the default item
     */
    public ScreenItem findItemForLocale(Locale locale) {
        // Works in one pass. It records the item whose itemId equals defaultItemId and the first
        // item with a matching language. An exact language and country match replaces that first
        // match and ends the loop. For example, with items de-DE and de-AT and the locale de_AT,
        // de-DE is taken first and de-AT then ends the search. A language match wins over the
        // default item; the result is null if neither exists.
        ScreenItem defaultItem = null;
        ScreenItem itemForLocaleLang = null;

        for (ScreenItem item : items) {
            if (item.itemId == defaultItemId) {
                defaultItem = item;
            }

            if (item instanceof LocalizedItem) {
                LocalizedItem li = (LocalizedItem) item;
                if (li.languageCode.locale.getLanguage().equals(locale.getLanguage())) {
                    if (itemForLocaleLang == null) {
                        itemForLocaleLang = li;
                    }

                    if (li.languageCode.locale.getCountry().equals(locale.getCountry())) {
                        itemForLocaleLang = li;
                        break;
                    }
                }
            }
        }

        if (itemForLocaleLang != null) {
            return itemForLocaleLang;
        }

        return defaultItem;
    }

    /**
     * @param date
     *            the current date
     * @return true if no availabilities are defined, or the date lies between the firstDate and
     *         lastDate of one of the availabilities (a missing bound is not checked)
     */
    public boolean isAvailableOn(Date date) {
        // Bounds are exclusive: a date equal to firstDate or lastDate fails, because after and
        // before are false on equality. One matching availability is enough.
        boolean noAvailabilities = availabilities == null || availabilities.size() <= 0;
        boolean isAvailableOnDate = noAvailabilities;
        if (!noAvailabilities) {
            for (Availability current : availabilities) {
                boolean isAfterFirstDate = (current.firstDate != null ? date.after(current.firstDate.date) : true);
                boolean isBeforeLastDate = (current.lastDate != null ? date.before(current.lastDate.date) : true);

                if (isAfterFirstDate && isBeforeLastDate) {
                    isAvailableOnDate = true;
                    break;
                }
            }
        }

        return isAvailableOnDate;
    }
}
