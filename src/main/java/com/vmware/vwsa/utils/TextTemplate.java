package com.vmware.vwsa.utils;

import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template utilities
 */
public class TextTemplate {

    /**
     * Set only by fromResource(). Used only to label error messages.
     */
    private String resourceId;
    private String template;
    private boolean strict = true;

    private final Map<String,String> replacements = new HashMap<>();

    /**
     * Creates template from {@code template}
     * @param template template text
     */
    public TextTemplate(String template) {
        this.template = template;
    }

    /**
     * Resolves the resource with TextTemplate's own class loader.
     */
    public static TextTemplate fromResource(@NotNull String id) {
        return fromResource(id, TextTemplate.class);
    }

    /**
     * Loads template from resource
     * @param id resource identifier
     */
    public static TextTemplate fromResource(@NotNull String id, @NotNull Class<?> ownerClass) {
        TextTemplate ret = new TextTemplate(null);
        ret.resourceId = id;
        ret.loadFromResource(ownerClass);
        return ret;
    }

    /**
     * Loads content of resource specified with {@code resourceId}
     * @throws RuntimeException if it can't find the resource
     */
    private void loadFromResource(Class<?> ownerClass) {
        // The path is taken as a class loader name: no leading "/" and not relative to
        // ownerClass's package. ownerClass only chooses the loader.
        InputStream ins = ownerClass.getClassLoader().getResourceAsStream(resourceId);
        if (ins != null) {
            try (ins) {
                template = inputStreamToString(ins, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throwError("Fail loading template", e);
            }
        } else {
            throwError("Template not found", null);
        }
    }

    /**
     * Replaces variable in the template with value
     * @param key placeholder key
     * @param value string value, which should not be null
     * @return this object
     */
    public TextTemplate replace(@NotNull String key, @NotNull String value) {
        // A second value for the same key is rejected even if it is identical.
        if (replacements.containsKey(key)) {
            throwError("Key value has already been set: " + key, null);
        }
        replacements.put(key, value);
        return this;
    }

    /**
     * Reads to end of stream but does not close it. Closing stays with the caller.
     */
    public static String inputStreamToString(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[4096];
        while ((nRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        byte[] byteArray = buffer.toByteArray();
        return new String(byteArray, charset);
    }

    private void throwError(String reason, Throwable cause) {
        if (resourceId != null) {
            reason += " (template: " + resourceId + ")";
        }
        throw new RuntimeException(reason, cause);
    }

    /**
     * Gets final content. Unless "strict" is false, it will check and raise up errors if values of variable is unspecified.
     *
     * @return template content with values
     * @throws RuntimeException if (1) a variable is not specified with a value and "strict" is true; (2) some of the variables defined is not found in the template
     */
    public String text() {
        String resultText = template;

        // HashMap order is unspecified, so a value that itself contains "${other}" may or may not
        // be replaced by a later entry.
        for (Map.Entry<String, String> en : replacements.entrySet()) {
            String key = en.getKey();
            String value = en.getValue();

            if (value == null) {
                if (strict)
                    throwError("Value is null. Variable: " + key, null);
                else
                    value = "";
            }

            // The key is quoted, so key "a.b" matches only "${a.b}" and not "${axb}".
            String regex = "\\$\\{" + Pattern.quote(key) + "\\}";
            // Detects a change by comparing hashes. A value equal to its own placeholder leaves
            // the text unchanged, so strict mode reports it as not found.
            int oldHash = resultText.hashCode();

            try {
                // Stops "$" and "\" in the value from being read as group references.
                resultText = resultText.replaceAll(regex, Matcher.quoteReplacement(value));
            } catch (Exception e) {
                String msg = String.format("Fail replacing variable: key=%s, value=%s", key, value);
                throwError(msg, e);
            }

            if (strict && oldHash == resultText.hashCode()) {
                // Haven't changed, meaning that the variable is not found in the template
                throwError("Variable not found in template: " + key, null);
            }
        }

        // Detect if there's variable not specified with value yet

        if (strict) {
            // The greedy match stays on one line but runs to the last "}". With "${a} and ${b}",
            // the reported key is "a} and ${b".
            Pattern pattern = Pattern.compile("\\$\\{(.+)\\}");
            Matcher matcher = pattern.matcher(resultText);
            if (matcher.find()) {
                String key = matcher.group(1);
                throwError("Template variable not provided: " + key, null);
            }
        }

        return resultText;
    }

    @Override
    public String toString() {
        // Throws like text() when a strict template is incomplete.
        return text();
    }

    public String template() {
        return template;
    }

    public boolean strict() {
        return strict;
    }

    /**
     * @param strict if TRUE then it raises error on the case of some missing variable definition without value specified
     * @return this object
     */
    public TextTemplate strict(boolean strict) {
        this.strict = strict;
        return this;
    }
}
