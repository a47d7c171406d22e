/*
 * Checks the `DataUtil` field-copy helpers. `update` copies into an existing document only the
 * fields that match by name, are non-null in the source and differ from the target, including
 * inherited ones, and returns the changed fields. `dto2doc` creates a new document from a DTO, and
 * `deepClone` returns a distinct copy.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.vmware.vwsa.utils.DataUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataUtilTest {
    static class Base {
        String owner;
    }

    static class Doc extends Base {
        String name;
        Integer size;
        String note;
    }

    static class Dto {
        String name;
        Integer size;
        String note;
        String owner;
        String extra;
    }

    @Test
    void updateCopiesNonNullChangedFields() {
        Doc doc = new Doc();
        doc.name = "a";
        doc.size = 1;
        doc.note = "kept";
        Dto dto = new Dto();
        dto.name = "a";
        dto.size = 2;
        dto.owner = "b";
        // `extra` has no counterpart in `Doc` and must be ignored, not rejected.
        dto.extra = "no such field in Doc";

        List<Field> changed = DataUtil.update(doc, dto);
        // Traced: `name` is equal in both and skipped, `size` changes from 1 to 2, null `note` is
        // skipped, and `owner` is found in the superclass `Base`, in that order.
        assertEquals(List.of("size", "owner"), changed.stream().map(Field::getName).toList());
        assertEquals(2, doc.size);
        assertEquals("b", doc.owner);
        // A null value in the DTO leaves the document's field untouched.
        assertEquals("kept", doc.note);
    }

    @Test
    void copiesIntoNewObjects() {
        Dto dto = new Dto();
        dto.name = "a";
        dto.size = 3;
        Doc doc = DataUtil.dto2doc(dto, Doc.class);
        assertEquals("a", doc.name);
        assertEquals(3, doc.size);

        Doc clone = DataUtil.deepClone(doc);
        // The clone is a separate object that holds the same field values.
        assertNotSame(doc, clone);
        assertEquals("a", clone.name);
        assertEquals(3, clone.size);
    }
}
