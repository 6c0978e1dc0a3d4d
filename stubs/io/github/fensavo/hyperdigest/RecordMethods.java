/*
 * Stand-in for the record helper that R8's record desugaring synthesises: hashCode over a record's
 * fields, and toString from its field names. The build tool that writes it is not served here.
 */
package io.github.fensavo.hyperdigest;

import java.util.Arrays;

final class RecordMethods {
    private RecordMethods() {
    }

    static int hash(Object a, Object b, Object c) {
        return Arrays.hashCode(new Object[]{a, b, c});
    }

    static String describe(Object[] values, Class<?> recordClass, String names) {
        String[] fields = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder out = new StringBuilder(recordClass.getSimpleName()).append('[');
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) out.append(", ");
            out.append(fields[i]).append('=').append(values[i]);
        }
        return out.append(']').toString();
    }
}
