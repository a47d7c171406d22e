/*
 * Checks `TextTemplate`, which fills `${name}` placeholders. In strict mode, a repeated or unknown
 * replacement fails, `text()` fails while a placeholder is still unfilled, and a missing resource
 * fails. Non-strict mode ignores unknown names and leaves unfilled placeholders as written.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.TextTemplate;

import org.junit.jupiter.api.Test;

class TextTemplateTest {
    @Test
    void fillsVariables() {
        // Both occurrences of `${name}` in the resource are filled by one `replace`.
        assertEquals("Hello Ann, Ann", TextTemplate.fromResource("greeting.txt").replace("name", "Ann").text());
        // Traced: "a" is filled, "c" matches nothing and is ignored, and `${b}` stays as written.
        assertEquals("1 ${b}", new TextTemplate("${a} ${b}").strict(false).replace("a", "1").replace("c", "3").text());
    }

    @Test
    void strictModeRefusesMistakes() {
        // Replacing the same name twice is refused.
        assertThrows(RuntimeException.class, () -> new TextTemplate("${a}").replace("a", "1").replace("a", "2"));
        // "b" is not in the template.
        assertThrows(RuntimeException.class, () -> new TextTemplate("${a}").replace("a", "1").replace("b", "2").text());
        // `${b}` is still unfilled when `text()` is called.
        assertThrows(RuntimeException.class, () -> new TextTemplate("${a} ${b}").replace("a", "1").text());
        assertThrows(RuntimeException.class, () -> TextTemplate.fromResource("no-such-template.txt"));
    }
}
