/*
 * Checks the `ObjUtil` copy helpers on a bean with a public field and private fields behind
 * getters and setters. `override` copies every value. `update` skips null and zero values and
 * refuses a source of another class. `updateUnsafe` copies fields by matching name across classes.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.ObjUtil;

import org.junit.jupiter.api.Test;

class ObjUtilTest {
    public static class Bean {
        /**
         * This constant and the read-only `getLabel` give the copy helpers members they must not
         * try to set.
         */
        public static final String KIND = "bean";
        public String tag;
        private String name;
        private Integer count;

        public Bean(String tag, String name, Integer count) {
            this.tag = tag;
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public String getLabel() {
            return tag + ":" + name;
        }
    }

    public static class Other {
        String name = "other";
    }

    @Test
    void overrideCopiesFieldsAndProperties() {
        // Traced: the public field and both getter/setter properties reach the empty target.
        Bean to = ObjUtil.override(new Bean("t", "n", 1), new Bean(null, null, null));
        assertEquals("t", to.tag);
        assertEquals("n", to.getName());
        assertEquals(1, to.getCount());
    }

    @Test
    void updateSkipsNullAndZero() {
        // Traced: `tag` changes to "t2", null `name` keeps "n", and a count of 0 counts as empty
        // and keeps 1.
        Bean a = ObjUtil.update(new Bean("t", "n", 1), new Bean("t2", null, 0));
        assertEquals("t2", a.tag);
        assertEquals("n", a.getName());
        assertEquals(1, a.getCount());
        // `Other` is a different class, so the checked `update` throws.
        assertThrows(RuntimeException.class, () -> ObjUtil.update(a, (Object) new Other()));

        // `Other` has a field `name`, and its value "other" is copied into the bean.
        assertEquals("other", ObjUtil.updateUnsafe(a, new Other()).getName());
    }
}
