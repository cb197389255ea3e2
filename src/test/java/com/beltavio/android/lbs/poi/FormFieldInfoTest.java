/*
 * Reads the raw XML form templates through Simple XML with FormTransformMatcher, then checks the
 * resulting field tree and FormFieldInfo's view of it. The checks cover types, labels, required
 * flags, options, repetition ranges, hidden values, validity, summaries, timestamps that spread
 * from a field to the forms containing it, copies of a field, and equality of unnamed fields. The
 * example template's fields are addressed by index, so reordering them in the template changes
 * what each test checks.
 */
package com.beltavio.android.lbs.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.forms.AbstractFormField;
import com.beltavio.android.lbs.poi.forms.FieldTypes;
import com.beltavio.android.lbs.poi.forms.FormTransformMatcher;
import com.beltavio.android.lbs.poi.forms.SubformField;
import com.beltavio.android.lbs.poi.forms.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormFieldInfoTest {

    /**
     * Opens the raw resource by id and parses it as the root SubformField, with the matcher
     * supplying the conversions for the template's values.
     */
    private static SubformField read(Activity a, int rawId) throws Exception {
        return new Persister(new FormTransformMatcher())
                .read(SubformField.class, a.getResources().openRawResource(rawId));
    }

    @Test
    public void shippedTemplatesReadIntoTheirFields() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SubformField form = read(a, R.raw.form_template_example);
        assertEquals("Tree report", form.getLabel());
        List<AbstractFormField> fields = form.getFields();
        // The example has seven top-level fields: index 4 is binary, 5 a repetition from 1 to 3,
        // and 6 a subform.
        assertEquals(7, fields.size());

        FormFieldInfo species = new FormFieldInfo(fields.get(0), form);
        assertEquals(FieldTypes.TEXT_TYPE, species.getFieldType());
        assertEquals("Species", species.getLabel());
        assertTrue(species.isRequired());
        // Option values are kept in template order.
        assertEquals("[Oak, Beech, Lime]", fields.get(0).getOptionValues().toString());
        assertTrue(fields.get(0).allowsOther());
        assertFalse(new FormFieldInfo(fields.get(1), form).isRequired());

        FormFieldInfo damage = new FormFieldInfo(fields.get(5), form);
        assertEquals(1, (int) damage.asRepetitionField().getRangeStart());
        assertEquals(3, (int) damage.asRepetitionField().getRangeEnd());
        assertNotNull(new FormFieldInfo(fields.get(4), form).asBinaryField());
        assertEquals("Name", new FormFieldInfo(fields.get(6), form).asSubformField().getFields().get(0).getLabel());

        SubformField mail = read(a, R.raw.email_form_template_example);
        // The mail template's first field carries a preset hidden value, and its second must be
        // filled in.
        assertEquals("reports@example.org", mail.getFields().get(0).getValue());
        assertTrue(mail.getFields().get(0).isHidden());
        assertTrue(mail.getFields().get(1).isRequired());
    }

    @Test
    public void valueInSubformStampsTheSubformAndCopyIsEqualAndIndependent() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SubformField form = read(a, R.raw.form_template_example);
        SubformField observer = (SubformField) form.getFields().get(6);
        new FormFieldInfo(observer, form); // the observer subform lies in the form
        FormFieldInfo name = new FormFieldInfo(observer.getFields().get(0), observer);
        // A fresh subform has no timestamp until one of its fields is given a value.
        assertNull(observer.getTimestamp());

        // setUserValue returns true when the value is taken, and it stamps the field, its subform
        // and the outer form with one and the same timestamp.
        assertTrue(name.getField().setUserValue("Anna"));
        assertNotNull(observer.getTimestamp());
        assertEquals(name.getField().getTimestamp(), observer.getTimestamp());
        assertEquals(observer.getTimestamp(), form.getTimestamp());

        // copy gives a field that is equal to the original under equals and has the same parent,
        // but has its own unique id and value; setting one doesn't touch the other.
        FormFieldInfo copy = name.copy();
        assertEquals(name.getField(), copy.getField());
        assertSame(observer, copy.getField().getParent());
        assertFalse(name.getField().getUniqueId().equals(copy.getField().getUniqueId()));
        copy.getField().setUserValue("Ben");
        assertEquals("Anna", name.getField().getValue());
        assertEquals("Ben", copy.getField().getValue());
    }

    @Test
    public void requiredFieldWithoutValueIsInvalidAndSummaryTellsMandatoryRangeAndNotes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        SubformField form = read(a, R.raw.form_template_example);
        AbstractFormField observed = form.getFields().get(2);
        // Field 2 is required and empty, so it is invalid until it gets a date-time value in ISO
        // form.
        assertFalse(observed.isValid());
        observed.setUserValue("2016-05-01T12:00:00");
        assertTrue(observed.isValid());
        // Field 1 isn't required, so it stays valid while empty.
        assertTrue(form.getFields().get(1).isValid());

        FormFieldInfo damage = new FormFieldInfo(form.getFields().get(5), form);
        // Once marked required, the repetition field's summary joins "Mandatory", its range as
        // start-end, and each note, separated by " ; ".
        damage.setRequired(true);
        damage.addNote("one per branch");
        assertEquals("Mandatory ; 1-3 ; one per branch", damage.getSummary());
    }

    @Test
    public void aFieldWithoutUniqueNameIsUnequalToANamedOneAndNamedEmpty() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AbstractFormField species = read(a, R.raw.form_template_example).getFields().get(0);
        // A TextField built directly has no unique name.
        TextField unnamed = new TextField();
        // The two fields are unequal in both directions, so equals stays symmetric for this pair.
        assertFalse(species.equals(unnamed));
        assertFalse(unnamed.equals(species));
        // The display name is an empty string, not null.
        assertEquals("", unnamed.getDisplayName());
    }
}
