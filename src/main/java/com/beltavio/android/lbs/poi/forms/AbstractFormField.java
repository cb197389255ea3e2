package com.beltavio.android.lbs.poi.forms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

// XML attribute order: uniqueName, name, type (DataType)
// XML element order: meta, displayOptions, dataOptions, userValue
@Order(attributes = {"uniqueName", "name", "type"},
        elements = {"meta", "displayOptions", "dataOptions", "userValue"})
abstract public class AbstractFormField {

    // This has no annotation, so it is not written to XML. Only getDisplayName reads it.
    private String customName; // not serialized!

    /**
     * Return the field value.
     *
     * @return value from a user as a string
     */
    public String getValue() {
        return getStoredValue();
    }

    /**
     * Simple text-based mapping of a value to this field
     *
     * @param newValue the value for a this field as string
     */
    public boolean setUserValue(String newValue) {
        this.userValue = new UserValue(newValue);
        // Every value change stamps the current time on this field and on all its parents.
        setTimestamp(Calendar.getInstance().getTime());
        return true;
    }

    @Attribute(name = "uniqueName", required = false)
    private UniqueId uniqueId;

    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "type", required = false)
    private FieldDataType dataType;

    @Element(name = "meta", required = false)
    private Meta meta;

    @Element(name = "displayOptions", required = false)
    protected DisplayOptions displayOptions;

    @Element(name = "dataOptions", required = false)
    protected DataOptions dataOptions;

    @Element(name = "userValue", required = false)
    private UserValue userValue;

    // These fields have no annotations, so Simple XML does not write them.
    private AbstractFormField parent = null;
    private Boolean requiredFlag = null;
    private final FieldTypes fieldType;

    public AbstractFormField() {

        FieldTypes eType = FieldTypes.UNKNOWN;

        // get the FieldType the respective FieldTypes.values()
        // of the current class instance
        // field types are connected over javaClass attributes
        // new FieldTypes values have to set into Java class attribute
        Class c = getClass();

        // Needs an exact class match, so a subclass of a listed class stays UNKNOWN. The first
        // matching constant wins.
        for (FieldTypes t : FieldTypes.values()) {
            if (t.getJavaClass().equals(c)) {
                eType = t;
                break;
            }
        }

        this.fieldType = eType;
    }

    public void setParent(AbstractFormField parent) {
        this.parent = parent;
    }

    public AbstractFormField getParent() {
        return this.parent;
    }

    public FieldTypes getFieldType() {
        return this.fieldType;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public void setRequired(Boolean required) {
        this.requiredFlag = required;
    }

    /**
     * Always generate a new UniqueId
     * @return the new Id
     */
    public String generateUniqueId() {
        final String id = UUID.randomUUID().toString();
        return setUniqueId(id);
    }

    public String getUniqueId() {

        // This getter creates and stores an id when none exists, so calling it can change meta.
        if (meta == null ||meta.uniqueId == null) {
            generateUniqueId();
        }
        return meta.uniqueId.value;
    }

    private String setUniqueId(String newUId) {

        if (meta == null ) {
            meta = new Meta();
        }
        meta.uniqueId = new UniqueId(newUId);
        // meta is non-null here, so getUniqueId returns without generating again.
        return getUniqueId();
    }

    /**
     * @return label from DisplayOptions or an empty string
     */
    public String getLabel() {

        return displayOptions != null ? displayOptions.getLabel() : "";
    }

    /**
     * @return value from a user as a string
     */
    protected String getStoredValue() {

        String result = "";
        if(this.userValue != null && this.userValue.value != null ) {
            result = this.userValue.value;
        }
        return result;
    }

    protected void setTimestamp(Date d) {

        if (meta == null) {
            meta = new Meta();
        }
        // Propagates up the parent chain recursively, so the chain must not loop back to this
        // field.
        meta.timestamp = new DateTransform(d);

        if ( this.parent != null ) {
            this.parent.setTimestamp(d);
        }
    }

    public Date getTimestamp() {

        Date d = null;

        if (meta != null && meta.timestamp != null) {
            DateTransform dateTransform = meta.timestamp;
            d = dateTransform.getDate();
        }

        return d;
    }

    /**
     * @return field requriedFlag or requirements from DataOptions, or false
     */
    public boolean isRequired() {

        // dataOptions.required takes precedence when present, so setRequired then has no effect.
        return (dataOptions != null && dataOptions.required != null) ? dataOptions.required
                : ((requiredFlag != null) && requiredFlag);
    }

    public boolean isValid() {

        // A required field is valid only with a non-empty stored value. Optional fields are always
        // valid.
        return (isRequired()) ? !this.getStoredValue().isEmpty() : true;
    }

    /**
     * @return hidden flag from DisplayOptions, or false
     */
    public boolean isHidden() {

        return (displayOptions != null) ? displayOptions.isHidden() : false;
    }

    public boolean allowsOther() {

        final boolean optionSet = hasOptions();
        // Without options any value is allowed. With options, other values are allowed only when
        // allowsOther is set.
        return (optionSet && dataOptions.optionSet.allowsOther) || (!optionSet);
    }

    /**
     * @return OptionValues from DataOptions, or an empty list
     */
    public List<String> getOptionValues() {

        List<String> result = new ArrayList<String>();

        if (hasOptions()) {
            for (Option opt : dataOptions.optionSet.options) {
                result.add(opt.value);
            }
        }

        return result;
    }

    // An empty option list counts as having no options.
    public boolean hasOptions() {
        return dataOptions != null && dataOptions.optionSet != null
                && dataOptions.optionSet.options != null
                && dataOptions.optionSet.options.size() > 0;
    }

    /**
     * @return DataType from the type attribute
     */
    public FieldDataType getDataType() {
        return dataType;
    }

    public List<Choice> getItems() {
        // Returns null, not an empty list, when there are no choices.
        return (dataOptions != null && this.dataOptions.choices != null) ? dataOptions.choices : null;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the uniqueName attribute, not the id kept in meta that generateUniqueId sets. A
        // field without one equals only itself.
        return other == this || other instanceof AbstractFormField && uniqueId != null &&
                uniqueId.equals(((AbstractFormField) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : super.hashCode();
    }

    public String getDisplayName() {
        // Falls back to the uniqueName attribute when no custom name is set, else to "".
        return customName != null ? customName : uniqueId != null ? uniqueId.toString() : "";
    }
}
