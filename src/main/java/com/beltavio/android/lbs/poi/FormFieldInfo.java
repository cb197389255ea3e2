package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.forms.AbstractFormField;
import com.beltavio.android.lbs.poi.forms.BinaryField;
import com.beltavio.android.lbs.poi.forms.EmailField;
import com.beltavio.android.lbs.poi.forms.FieldTypes;
import com.beltavio.android.lbs.poi.forms.LocationField;
import com.beltavio.android.lbs.poi.forms.NumberField;
import com.beltavio.android.lbs.poi.forms.RepetitionElementField;
import com.beltavio.android.lbs.poi.forms.SubformField;
import com.beltavio.android.lbs.poi.forms.TextField;
import com.beltavio.android.lbs.poi.forms.TimePointField;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * The class wrap a field, which is required data, or optional data, with some
 * note.
 * </p>
 */
public class FormFieldInfo {


    private String customLabel = null;
    private Set<String> notes = new HashSet<String>();

    /**
     * wrapped field
     **/
    private final AbstractFormField field;

    /**
     * Also sets the wrapped field's parent, replacing any parent it had, so timestamp updates from
     * the field reach this parent.
     */
    public FormFieldInfo(AbstractFormField field, AbstractFormField parent) {
        this.field = field;
        this.field.setParent(parent);
    }

    public void setCustomLabel(String label) {
        customLabel = label;
    }

    /**
     * add a note
     */
    public void addNote(String note) {
        // Notes are a set, so adding the same note twice keeps one copy.
        if (!notes.contains(note)) {
            notes.add(note);
        }

    }

    public void removeNote(String note) {
        if (notes.contains(note)) {
            notes.remove(note);
        }
    }

    /**
     * return field type
     */
    public FieldTypes getFieldType() {
        return field.getFieldType();
    }

    /**
     * @return the wrapped field
     */
    public AbstractFormField getField() {
        return this.field;
    }


    public TextField asTextField() {
        return (field instanceof TextField) ? (TextField) field : null;
    }

    public LocationField asLocationField() {
        return (field instanceof LocationField) ? (LocationField) field : null;
    }

    public EmailField asEmailField() {
        return (field instanceof EmailField) ? (EmailField) field : null;
    }

    public BinaryField asBinaryField() {
        return (field instanceof BinaryField) ? (BinaryField) field : null;
    }

    public TimePointField asTimePointField() {
        return (field instanceof TimePointField) ? (TimePointField) field : null;
    }

    public NumberField asNumberField() {
        return (field instanceof NumberField) ? (NumberField) field : null;
    }

    public RepetitionElementField asRepetitionField() {
        return (field instanceof RepetitionElementField) ? (RepetitionElementField) field : null;
    }

    public SubformField asSubformField() {
        return (field instanceof SubformField) ? (SubformField) field : null;
    }


    /**
     * @return field's custom's label which user set, and if have none,return its original label;
     */
    public String getLabel() {
        // A custom label is used even when it is empty; only null falls back to the field's label.
        return (customLabel != null) ? customLabel : field.getLabel();
    }
    public String getDateText() {
        Date d = field.getTimestamp();
        // A field that has no timestamp gives an empty string.
        return (d != null)? AppUtils.formatTimestamp(d) : "";
    }

    /**
     * Return a deep copy with new unique id
     */
    public FormFieldInfo copy() {
        // Deep copy by an XStream XML round trip. The copy gets a fresh id and the original's
        // parent, but it has no notes and no custom label.
        XStream xs = new XStream();
        // XStream reads only the types it is allowed to; the form types are.
        xs.allowTypesByWildcard(new String[] {"com.beltavio.android.lbs.poi.forms.*"});
        String xml = xs.toXML(this.field);
        AbstractFormField f = (AbstractFormField) xs.fromXML(xml);
        f.generateUniqueId();
        return new FormFieldInfo(f, this.field.getParent());
    }

    /**
     * @return file object which is the value of the field. Null is returned if the field has no file.
     */
    public static File resolveBinaryFile(BinaryField bf, File filesDir) {
        // Only the file name is kept, and the stored directory is replaced by filesDir. For
        // example, x/y/img.jpg with filesDir /data/files gives /data/files/img.jpg.
        File imgFile = bf.getFile();
        File absResultFile =
                (imgFile != null) ?
                new File(filesDir.getAbsolutePath(), imgFile.getName()) : null;
        return absResultFile;
    }

    /**
     * Set a required flag to this field
     */
    public void setRequired(Boolean required) {
        this.field.setRequired(required);
    }

    /**
     * @return field required or not
     */
    public boolean isRequired() {
        // Returns false when there is no field.
        return (this.field != null && this.field.isRequired()) ? this.field.isRequired() : false;
    }

    /**
     * Field Description Info
     */
    public String getSummary() {
        List<String> infos = new ArrayList<String>();
        // This always adds an entry, even an empty one. Empty entries are skipped when joining
        // below.
        infos.add((isRequired()) ? AppUtils.getStringRes(R.string.mandatory) : "");
        if (this.field.getFieldType() == FieldTypes.REPETITION_ELEMENT_TYPE) {
            // The cast holds because this type is only assigned to exactly RepetitionElementField.
            RepetitionElementField rf = (RepetitionElementField) this.field;
            // Range text: start 1 and end 3 give "1-3", only end 3 gives "-3", and neither gives
            // an empty entry.
            infos.add(
                    (rf.getRangeStart() != null ? rf.getRangeStart() : "")
                            + (rf.getRangeEnd() != null ? "-" + rf.getRangeEnd() : ""));
        }
        // Notes come from a HashSet, so their order in the summary is not fixed.
        infos.addAll(notes);
        String delim = "; ";
        String result = "";
        for (int i = 0, len = infos.size(); i < len; i++) {
            String info = infos.get(i).trim();
            // Each entry is appended as entry + " ; ". For example, ["Mandatory", "1-3"] builds
            // "Mandatory ; 1-3 ; ".
            String suffix = (!info.isEmpty()) ? info + " " + delim : "";
            result += suffix;
        }
        // Cuts the trailing " ; ", which leaves "Mandatory ; 1-3".
        result = (result.length() > 0) ? result.substring(0, result.length() - delim.length()).trim() : result;
        return result;
    }


}
