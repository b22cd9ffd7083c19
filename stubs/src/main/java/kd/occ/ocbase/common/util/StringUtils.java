// Stand-in for the base module's string helpers.
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Not null and not blank.
     */
    public static boolean isNotNull(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static String join(String separator, Object... parts) {
        return join(separator, Arrays.asList(parts));
    }

    public static String join(String separator, Collection<?> parts) {
        return parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
